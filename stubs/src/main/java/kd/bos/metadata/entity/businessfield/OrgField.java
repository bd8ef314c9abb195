/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
    public void setOrgViewScheme(kd.bos.entity.property.org.OrgViewSchemeProp orgViewScheme) {
    }
}
