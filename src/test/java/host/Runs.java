package host;

import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** Runs a run file through the host runner in process and reads its output as the printed JSON. */
public final class Runs {
    private Runs() {
    }

    public static JSONObject run(String runFile) throws Exception {
        JSONObject result = HostRunner.run(JSON.parseObject(runFile, Feature.OrderedField), Path.of("."));
        return JSON.parseObject(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }
}
