/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class I18nNameField extends Field<Object> {
}
