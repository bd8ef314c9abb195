/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

/** A column of a data set, named by its alias. */
public class Field {
    private final String alias;

    public Field(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return alias;
    }
}
