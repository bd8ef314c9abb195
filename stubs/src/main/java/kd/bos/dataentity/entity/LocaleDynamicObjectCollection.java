/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** The per-language rows of a multi-language field, keyed by "localeid". */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    /** The row of the language; the stand-in keeps the language rows it was given and adds none. */
    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        return stream().filter(item -> localeId.equals(item.getString("localeid"))).findFirst().orElse(null);
    }
}
