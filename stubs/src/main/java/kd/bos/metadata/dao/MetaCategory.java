/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
