/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
}
