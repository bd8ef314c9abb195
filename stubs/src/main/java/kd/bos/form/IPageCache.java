/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Every key and value held. */
    java.util.Map<String, String> getAll();

    void batchRemove(java.util.List<String> keys);
}
