/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.filter;

/** A saved filter scheme of a form: its content as JSON text. */
public class FilterScheme {
    private final String scheme;

    public FilterScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
