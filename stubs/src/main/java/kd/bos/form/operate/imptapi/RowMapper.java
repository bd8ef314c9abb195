/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.operate.imptapi;

import com.alibaba.fastjson.JSONObject;

/** One row of an import file, as its columns hold it. */
public class RowMapper {
    private final JSONObject source;

    public RowMapper(JSONObject source) {
        this.source = source;
    }

    public Object getValueFromSourceObj(String key, boolean fromSource) {
        return source.get(key);
    }
}
