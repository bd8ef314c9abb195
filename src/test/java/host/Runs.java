package host;

import java.nio.file.Files;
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

    /** Runs a run file with some of its keys replaced; a data file it names is read beside it. */
    public static JSONObject run(Path runFile, String overrides) throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(runFile), Feature.OrderedField);
        run.putAll(JSON.parseObject(overrides, Feature.OrderedField));
        if (run.get("data") instanceof String) {
            run.put("data", runFile.resolveSibling(run.getString("data")).toString());
        }
        return run(run.toJSONString());
    }
}
