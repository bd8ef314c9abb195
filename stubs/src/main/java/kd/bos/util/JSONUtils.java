/* Stand-in of the host platform, for running the module here. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON text to plain maps and lists, and back. */
public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        return type.cast(host.Plain.of(JSON.parse(text)));
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
