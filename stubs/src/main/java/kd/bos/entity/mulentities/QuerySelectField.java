/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.mulentities;

import kd.bos.dataentity.entity.LocaleString;

/** A field a query entity selects: its alias (a dotted path) and display name ("entity.field"). */
public class QuerySelectField {
    private final String alias;
    private final String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getId() {
        return alias;
    }

    public LocaleString getLocaleDisplayName() {
        return new LocaleString(displayName);
    }
}
