/*
 * Drives the personal certificate plugin through Runs.run on a stored example run file, with a
 * JSON string of overrides for each test. The tests cover birthday and gender taken from a
 * resident ID number, and the fields, image labels and attachment panel each credential type
 * shows. They also cover duplicate-type and taken-number errors whichever of person and type is
 * set last, the locked major flag, and images set with OCR switched on. newCard and set build
 * action lists, and withRows puts one entity's rows into the example data so a run can start with
 * stored certificates.
 */
package kd.hr.hspm.formplugin.web.infoclassify.percre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The personal certificate editor, run through the host runner on examples/percre-data.json. */
class PercreEditPluginTest {
    /**
     * This is the error expected when the person already has a card of the type these runs use as
     * the resident ID card (1010).
     */
    static final String DUPLICATE = "证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。";

    /**
     * overrides is a JSON object string passed along with the example path; "{}" runs the example
     * as stored.
     */
    static JSONObject run(String overrides) throws Exception {
        return Runs.run(Path.of("examples/percre-idcard.json"), overrides);
    }

    /**
     * Joins the action strings with commas into the actions array of the overrides.
     */
    static JSONObject newCard(String... actions) throws Exception {
        return run("{\"actions\": [" + String.join(",", actions) + "]}");
    }

    /**
     * Quotes strings and writes other values as they are; for example, set("person", 1001) gives
     * {"set": "person", "value": 1001}.
     */
    static String set(String field, Object value) {
        return "{\"set\": \"" + field + "\", \"value\": " + (value instanceof String ? "\"" + value + "\"" : value) + "}";
    }

    /**
     * Returns the messages array as a List, so tests can compare it with List.of().
     */
    static List<Object> messages(JSONObject result) {
        return result.getJSONArray("messages");
    }

    @Test
    void newResidentIdCardTakesBirthdayAndGenderFromItsNumberAndSaves() throws Exception {
        // As stored, the example saves one new card whose birthday and gender were filled from its
        // number.
        JSONObject result = run("{}");

        Map<String, Object> saved = (Map<String, Object>) result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_percre").get(0);
        assertEquals("1949-12-31 00:00:00", saved.get("birthday"));
        assertEquals(1020, saved.get("gender"));
        assertEquals("张三", saved.get("percardname"));
        assertEquals(List.of(saved.get("id"), true, "1"), List.of(saved.get("boid"), saved.get("iscurrentversion"), saved.get("datastatus")));
        assertEquals(saved.get("id"), result.get("returnData"));
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(List.of(), messages(result));

        // a row an earlier save stored keeps its id: the new card gets another
        JSONObject afterSave = run("{\"data\": " + withRows("\"hrpi_percre\": [{\"id\": 2147483649, \"person\": 1001, \"credentialstype\": 1020,"
                + " \"number\": \"E1234\", \"iscurrentversion\": true, \"datastatus\": \"1\"}]") + "}");
        // updated stays empty, so the stored row 2147483649, which is larger than
        // Integer.MAX_VALUE, was not overwritten, and the new card is inserted beside it.
        assertEquals("{}", afterSave.getJSONObject("store").getString("updated"));
        assertEquals("11010519491231002X", afterSave.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_percre").getJSONObject(0).get("number"));
    }

    @Test
    void credentialTypeDecidesTheFieldsTheImageLabelsAndTheAttachmentPanel() throws Exception {
        // The type is switched from 1010 to 1020 after idcardaddress was filled. This hides that
        // field and clears its value, shows nationality with a default value, and relabels the
        // face image. It also hides the reverse image and the attachment panel.
        JSONObject passport = newCard(set("person", 1001), set("credentialstype", 1010), set("idcardaddress", "北京"),
                set("credentialstype", 1020));
        JSONObject view = passport.getJSONObject("view");
        assertEquals(true, view.getJSONObject("nationality").get("visible"));
        assertEquals(false, view.getJSONObject("idcardaddress").get("visible"));
        assertEquals(false, view.getJSONObject("reverseimageshowlabel").get("visible"));
        assertEquals("个人资料页", view.getJSONObject("faceimageshowlabel").get("name"));
        assertEquals(false, view.getJSONObject("attachmentpanelap_std").get("visible"));
        assertEquals(null, passport.getJSONObject("model").get("idcardaddress"));
        assertEquals(1000001, passport.getJSONObject("model").get("nationality"));

        // For type 1150 the attachment panel is shown, while the face image label and gender are
        // hidden. The uploaded file is held in pageCache under the panel key.
        JSONObject other = newCard(set("credentialstype", 1150), "{\"updateView\": true}",
                "{\"upload\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"u-a\", \"name\": \"a.pdf\", \"size\": 10}]}");
        assertEquals(1, com.alibaba.fastjson.JSON.parseArray(other.getJSONObject("pageCache").getString("attachmentpanelap_std")).size());
        assertEquals(true, other.getJSONObject("view").getJSONObject("attachmentpanelap_std").get("visible"));
        assertEquals(false, other.getJSONObject("view").getJSONObject("faceimageshowlabel").get("visible"));
        assertEquals(false, other.getJSONObject("view").getJSONObject("gender").get("visible"));
    }

    @Test
    void idNumberParseFillsOnlyAValidResidentIdCard() throws Exception {
        // A valid 18-digit number of type 1010 fills the birthday 19491231 from the number, and
        // gender 1010 for this number.
        JSONObject male = newCard(set("credentialstype", 1010), set("number", "110105194912310011"));
        assertEquals(1010, male.getJSONObject("model").get("gender"));
        assertEquals("1949-12-31 00:00:00", male.getJSONObject("model").get("birthday"));

        // Changing the last digit from 1 to 2 makes the number invalid. The gender and birthday
        // filled earlier are cleared, and a format error is shown.
        JSONObject invalid = newCard(set("credentialstype", 1010), set("number", "110105194912310011"), set("number", "110105194912310012"));
        assertEquals(null, invalid.getJSONObject("model").get("gender"));
        assertEquals(null, invalid.getJSONObject("model").get("birthday"));
        assertEquals("[{\"error\":\"“证件号码”格式不正确，请修改。\"}]", invalid.getString("messages"));

        // For type 1020 the same number fills nothing.
        JSONObject passport = newCard(set("credentialstype", 1020), set("number", "110105194912310011"));
        assertEquals(null, passport.getJSONObject("model").get("birthday"));
    }

    @Test
    void aSecondResidentIdCardOrATakenNumberWarns() throws Exception {
        String idCard = "\"hrpi_percre\": [{\"id\": 5002, \"person\": 1001, \"credentialstype\": 1010, \"number\": \"110105194912310011\","
                + " \"iscurrentversion\": true, \"datastatus\": \"1\"}]";
        // With no stored card, setting the person and then the type raises no message.
        JSONObject typeLast = run("{\"actions\": [" + set("person", 1001) + "," + set("credentialstype", 1010) + "]}");
        assertEquals(List.of(), messages(typeLast));

        // withCard seeds a current 1010 card for person 1001. The duplicate error has to appear
        // whichever of person and type is set last, so the check runs on both changes.
        String withCard = "{\"data\": " + withRows(idCard) + ", \"actions\": [";
        assertEquals("[{\"error\":\"" + DUPLICATE + "\"}]",
                Runs.run(Path.of("examples/percre-idcard.json"), withCard + set("person", 1001) + "," + set("credentialstype", 1010) + "]}").getString("messages"));
        assertEquals("[{\"error\":\"" + DUPLICATE + "\"}]",
                Runs.run(Path.of("examples/percre-idcard.json"), withCard + set("credentialstype", 1010) + "," + set("person", 1001) + "]}").getString("messages"));
        // A different type for the same person is not a duplicate.
        assertEquals("[]", Runs.run(Path.of("examples/percre-idcard.json"), withCard + set("person", 1001) + "," + set("credentialstype", 1020) + "]}")
                .getString("messages"));
        // Setting the type and then the stored card's number gives the taken-number error and not
        // the duplicate-type one.
        assertEquals("[{\"error\":\"证件号码“110105194912310011”已被其他人员使用，请修改。\"}]",
                Runs.run(Path.of("examples/percre-idcard.json"), withCard + set("credentialstype", 1010) + "," + set("number", "110105194912310011") + "]}")
                        .getString("messages"));
    }

    @Test
    void theOnlyCredentialOfAPersonKeepsItsMajorFlagLocked() throws Exception {
        // Opens the stored certificate 5001 in EDIT with no actions. Because it is the person's
        // only credential, its ismajor field is disabled.
        JSONObject only = run("{\"status\": \"EDIT\", \"pk\": 5001, \"actions\": []}");
        assertEquals(false, only.getJSONObject("view").getJSONObject("ismajor").get("enable"));
    }

    @Test
    void faceImageOcrStopsAtTheLicenceCheck() throws Exception {
        // With the OCR parameter on, a face image for type 1010 raises no message and leaves the
        // number empty.
        JSONObject result = run("{\"parameters\": {\"hspm_openocr\": \"true\"}, \"actions\": [" + set("credentialstype", 1010) + ","
                + set("faceimage", "/img/face.png") + "]}");
        assertEquals(List.of(), messages(result));
        assertEquals(null, result.getJSONObject("model").get("number"));
    }

    @Test
    void imagesUploadedBeforeATypeIsPickedAreKept() throws Exception {
        // Images set before any credential type is picked stay in the model, and no message is
        // raised.
        JSONObject result = run("{\"parameters\": {\"hspm_openocr\": \"true\"}, \"actions\": [" + set("faceimage", "/img/face.png") + ","
                + set("reverseimage", "/img/back.png") + "]}");
        assertEquals(List.of(), messages(result));
        assertEquals(List.of("/img/face.png", "/img/back.png"),
                List.of(result.getJSONObject("model").get("faceimage"), result.getJSONObject("model").get("reverseimage")));
    }

    /** The example's rows with the given entity's rows put in their place. */
    static String withRows(String rows) throws Exception {
        // Reads the example data file. putAll replaces whole entity arrays, so the given rows take
        // the place of that entity's rows while other entities stay as they were.
        JSONObject data = JSONObject.parseObject(java.nio.file.Files.readString(Path.of("examples/percre-data.json")));
        data.putAll(JSONObject.parseObject("{" + rows + "}"));
        return data.toJSONString();
    }
}
