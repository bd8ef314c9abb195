/*
 * Runs each of the four workflow plug-ins of the info-change bill alone through the host runner on
 * one data file and checks what it wrote to the store. notify builds the run JSON from a plug-in
 * class name and a business key and returns only the "store" part. updatedBill then reads the
 * first updated hspm_infoapproval row. The tests compare the bill's status codes, its cleared
 * entry rows or the deleted cache rows.
 */
package kd.hr.hspm.formplugin.web.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** W1–W4: the workflow plug-ins of the info-change bill, notified through the host runner. */
class ApprovalWorkflowTest {
    /**
     * The key is pasted into the JSON unescaped, so it must be a plain digit string; for key 1001
     * the bill number becomes INFO-1001.
     */
    static JSONObject notify(String plugin, String businessKey) throws Exception {
        return Runs.run("{\"data\": \"examples/infoapproval-data.json\", \"kind\": \"workflow\","
                + "\"workflow\": {\"businessKey\": \"" + businessKey + "\", \"billNo\": \"INFO-" + businessKey + "\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.approval.workflow." + plugin + "\"]}").getJSONObject("store");
    }

    /**
     * Fails with a NullPointerException when the plug-in updated nothing, so the no-update cases
     * compare "updated" with "{}" instead.
     */
    static JSONObject updatedBill(JSONObject store) {
        return store.getJSONObject("updated").getJSONArray("hspm_infoapproval").getJSONObject(0);
    }

    @Test
    void auditNodeMovesTheBillToAuditing() throws Exception {
        JSONObject bill = updatedBill(notify("TransforAuditPlugin", "1001"));

        // The letters are stored codes, compared as written.
        assertEquals("D", bill.get("billstatus"));
        assertEquals("B", bill.get("auditstatus"));
    }

    @Test
    void rejectMarksTheBillRejectedUnlessItAlreadyIs() throws Exception {
        JSONObject bill = updatedBill(notify("UpdateBillstatusWhenReject", "1001"));
        assertEquals("G", bill.get("billstatus"));
        assertEquals("A", bill.get("auditstatus"));
        assertEquals(true, bill.get("rejectrecord"));

        // The test expects bill 1002 to be left alone, so the updated map stays empty.
        assertEquals("{}", notify("UpdateBillstatusWhenReject", "1002").getString("updated"));
    }

    @Test
    void agreeClearsEveryEntrysStatusAndReason() throws Exception {
        JSONObject bill = updatedBill(notify("UpdateDataAfterAgreeAuditPlugin", "1001"));

        // Boolean.FALSE.equals fails both a true and a missing status, so every row must carry an
        // explicit false; reason must be null or absent.
        assertTrue(bill.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .allMatch(row -> Boolean.FALSE.equals(row.get("status")) && row.get("reason") == null));
    }

    @Test
    void discardDeletesThePersonsApprovalCache() throws Exception {
        JSONObject store = notify("ClearCacheAfterDiscard", "1001");

        assertEquals(7001, store.getJSONObject("deleted").getJSONArray("hspm_infoapprovalcache").getJSONObject(0).getIntValue("id"));
        // Business key 1009 has no cache row in the data, so the deleted map stays empty.
        assertEquals("{}", notify("ClearCacheAfterDiscard", "1009").getString("deleted"));
    }
}
