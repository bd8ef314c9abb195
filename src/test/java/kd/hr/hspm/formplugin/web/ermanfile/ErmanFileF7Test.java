/*
 * Tests the file F7 tree-list pickers, a plain file F7 and the print-file list on the ermanfile
 * example data. f7List runs the tree list form with a chosen tree plugin plus the base list
 * plugin, a permission on the file type for all orgs and the f7 bill form; extra JSON is spliced
 * in before the actions. BranchOnly is registered through the extensions key to replace the orgs
 * of a node, and numbers reads the number column via ErmanFileListTest.column.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.sdk.hr.hrmp.hrpi.extpoint.F7TreeExtParam;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.ermanfile.IERManFileF7TreeListExt;

/** The file F7 pickers with their tree and base list, and the print-file list. */
class ErmanFileF7Test {
    /** A customer's extension that limits every node to the branch office. */
    public static class BranchOnly implements IERManFileF7TreeListExt {
        /**
         * Returns org 102 whatever node is passed, so every node shows only that org's files.
         */
        public Set<Long> getOrgSetByCurrentNode(F7TreeExtParam param) {
            return Set.of(102L);
        }
    }

    /**
     * extra is spliced straight after the plugins array, so it must be empty or begin with a
     * comma.
     */
    static JSONObject f7List(String treePlugin, String extra, String actions) throws Exception {
        return Runs.run("{\"data\": \"examples/ermanfile-data.json\", \"user\": {\"id\": 7}, \"kind\": \"list\", \"form\": \"hspm_erfiletreelist\","
                + "\"permissions\": [{\"entity\": \"hspm_erfiletype\", \"item\": \"47150e89000000ac\", \"orgs\": \"all\"}],"
                + "\"billFormId\": \"hspm_ermanfilef7\", \"plugins\": [\"kd.hr.hspm.formplugin.web.ermanfile." + treePlugin + "\","
                + "\"kd.hr.hspm.formplugin.web.ermanfile.ERManFileBaseListPlugin\"]" + extra + ", \"actions\": [" + actions + "]}");
    }

    static List<Object> numbers(JSONObject result) {
        return ErmanFileListTest.column(result, "number");
    }

    @Test
    void treeNodeTakesTheOrgsUnderItsLongNumberAndTheRootNone() throws Exception {
        JSONObject child = f7List("ErmanFileF7TreeListPlugin", "", "{\"treeNode\": 101}");
        // The node's org filter lists only org 101, and the active and initialised filters are
        // always added.
        assertEquals("[\"affiliateadminorg.id in [101]\",\"businessstatus = 1\",\"initstatus = 2\"]", child.getJSONObject("list").getString("filters"));
        assertEquals(List.of("F002"), numbers(child));
        assertEquals("ERManFileBaseListDataProvider", child.getJSONObject("list").get("provider"));
        // The show-disabled switch is hidden in the picker.
        assertEquals(false, child.getJSONObject("view").getJSONObject("isshowdisabled").get("visible"));

        // The root node adds no org filter; the default-order parameter decides the row order
        // F002, F003, F001.
        JSONObject root = f7List("ErmanFileF7TreeListPlugin", ", \"parameters\": {\"hspm_ermanfile_opendefaultorder\": \"true\"}", "{\"treeNode\": 100}");
        assertEquals("[\"businessstatus = 1\",\"initstatus = 2\"]", root.getJSONObject("list").getString("filters"));
        assertEquals(List.of("F002", "F003", "F001"), numbers(root));
    }

    @Test
    void leftTreeUsesARegisteredExtensionElseTheTemplatesOrgs() throws Exception {
        // Without an extension, the left tree takes the orgs from the template, which gives F001
        // and F002 for the root.
        assertEquals(List.of("F001", "F002"), numbers(f7List("ErmanFileF7LeftTreeListPlugin", "", "{\"treeNode\": 100}")));

        JSONObject extended = f7List("ErmanFileF7LeftTreeListPlugin", ", \"extensions\": {\"" + IERManFileF7TreeListExt.class.getName()
                + "\": [\"" + BranchOnly.class.getName() + "\"]}", "{\"treeNode\": 100}");
        // With BranchOnly registered, the root shows only the file of org 102.
        assertEquals(List.of("F003"), numbers(extended));
    }

    @Test
    void fileF7ListsOnlyActiveFiles() throws Exception {
        // With no plugins, the picker on the ermanfile field still applies the active-only filter
        // and lists all three files.
        JSONObject result = Runs.run("{\"data\": \"examples/ermanfile-data.json\", \"form\": \"hspm_erfilelistsort\", \"plugins\": [],"
                + "\"actions\": [{\"f7\": \"ermanfile\"}]}");

        assertEquals("{\"field\":\"ermanfile\",\"cancelled\":false,\"customParams\":{},\"filters\":[\"businessstatus = 1\"],\"rows\":[3001,3002,3003]}", result.getString("f7"));
    }

    @Test
    void printFileListKeepsActiveFilesOfThePrintableTypes() throws Exception {
        JSONObject result = Runs.run("{\"data\": \"examples/ermanfile-data.json\", \"kind\": \"list\", \"form\": \"bos_list\", \"billFormId\": \"hspm_printfilelist\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.ermanfile.PrintFileBaseListPlugin\", \"kd.hr.hspm.formplugin.web.ermanfile.CommonSortListPlugin\"]}");

        // The print list keeps active files whose file type is one of the listed numbers.
        assertEquals("[\"businessstatus = 1\",\"filetype.number in [1010_S, 1050_S, 1060_S, 1070_S, 1110_S, 1150_S, 1190_S]\"]",
                result.getJSONObject("list").getString("filters"));
        assertEquals(List.of("F001", "F002"), numbers(result));
    }
}
