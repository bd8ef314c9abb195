/*
 * Covers card plugins for employee-owned entities through Cards on the example data: tutors,
 * trainings, jobs, non-employment relations and employment relations. EMPLOYEE supplies the person
 * and employee params. employment and employmentRow build hrpi_empentrel rows that replace the
 * example's, so the service-length tests can place start dates relative to today. Texts are
 * compared as whole lists, which fixes both which labels are drawn and their order.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The cards of an employee's tutors, trainings, jobs, employments and non-employment relations, run through the host runner. */
class EmployeeCardsTest {
    static final String EMPLOYEE = "\"person\": 1001, \"employee\": " + Cards.EMPLOYEE;

    @Test
    void tutorCardShowsTheTutorsMainPostAndDeleteRemovesEveryVersion() throws Exception {
        String fields = "tutor:basedata:导师,companytext:text:公司,adminorgtext:text:部门,positiontext:text:岗位";
        JSONObject result = Cards.open("EmpTutorCardPlugin", "hrpi_emptutor", fields, EMPLOYEE, PersonCardsTest.EDIT_DELETE, "", "");

        // The tutor's company, department and post come from the tutor's main post; the ids of the
        // shown tutors are cached as a JSON array.
        assertEquals(List.of("王经理", "修改", "|", "删除", "公司：总部", "部门：研发部", "岗位：架构师"), Cards.texts(result));
        assertEquals("[1002]", result.getJSONObject("pageCache").get("tutors"));

        // Deleting tutor record 5001 removes both of its versions and leaves the card showing
        // 暂无数据.
        JSONObject deleted = Cards.open("EmpTutorCardPlugin", "hrpi_emptutor", fields, EMPLOYEE, PersonCardsTest.EDIT_DELETE, "",
                "{\"click\": \"hspm_emptutor_dv_shamdel_5001\"}, {\"confirm\": \"Yes\"}");
        assertEquals(2, Cards.deleted(deleted, "hrpi_emptutor").size());
        assertEquals(List.of("暂无数据"), Cards.texts(deleted));
        // Index 1 is the success message that follows the confirm prompt.
        assertEquals("{\"success\":\"删除成功\"}", deleted.getJSONArray("messages").getString(1));
    }

    @Test
    void aTutorRecordWithoutATutorStillShowsBesideTheOthers() throws Exception {
        // Both rows are current. Row 5002 has no tutor, so its card has no name label and shows a
        // dash for the empty company; here the row created in 2022 is drawn first.
        JSONObject result = Cards.open("EmpTutorCardPlugin", "hrpi_emptutor", "tutor:basedata:导师,companytext:text:公司", EMPLOYEE, List.of(),
                "\"hrpi_emptutor\": [{\"id\": 5001, \"employee\": " + Cards.EMPLOYEE + ", \"tutor\": 1002, \"boid\": 5001, \"createtime\": \"2021-01-01\","
                        + " \"iscurrentversion\": true, \"datastatus\": \"1\"}, {\"id\": 5002, \"employee\": " + Cards.EMPLOYEE + ", \"boid\": 5002,"
                        + " \"createtime\": \"2022-01-01\", \"iscurrentversion\": true, \"datastatus\": \"1\"}]", "");

        assertEquals(List.of("修改", "|", "删除", "公司：-", "王经理", "修改", "|", "删除", "公司：总部"), Cards.texts(result));
    }

    @Test
    void trainingTypeIsAGreenTag() throws Exception {
        JSONObject result = Cards.open("EmpTrainFileCardPlugin", "hrpi_emptrainfile",
                "name:text:培训名称,traintype:text:培训类型,startdate:date:开始日期,organizer:text:组织方", "\"person\": 1001", List.of(), "", "");

        assertEquals(List.of("安全培训", "内部培训", "修改", "|", "删除", "开始日期：2021-03-01", "组织方：HR"), Cards.texts(result));
        // The training type label is coloured #1BA854.
        assertEquals("#1BA854", Cards.control(result, "traintype0").get("foreColor"));
    }

    @Test
    void jobCardsShowNameValueHeadsAndOfferAdjustOnlyWhenThereAreJobs() throws Exception {
        String fields = "startdate:date:开始日期,enddate:date:结束日期,job:basedata:职位,joblevel:basedata:职级,description:text:说明";
        JSONObject result = Cards.open("EmpJobRelCardPlugin", "hrpi_empjobrel", fields, EMPLOYEE, List.of(), "", "");

        // The job head is a blank label, the start date, 至 and 今 for the open end. It is followed
        // by the edit button and name-value lines.
        assertEquals(List.of(" ", "2020-01-01", "至", "今", "修改", "职位：工程师", "说明：-"), Cards.texts(result));
        // Add is offered only when there are no jobs, and adjust only when there are.
        assertEquals(false, result.getJSONObject("view").getJSONObject("button_add").get("visible"));
        assertEquals(true, result.getJSONObject("view").getJSONObject("button_adjust").get("visible"));

        JSONObject none = Cards.open("EmpJobRelCardPlugin", "hrpi_empjobrel", fields, EMPLOYEE, List.of(), "\"hrpi_empjobrel\": []", "");
        assertEquals(true, none.getJSONObject("view").getJSONObject("button_add").get("visible"));
        assertEquals(false, none.getJSONObject("view").getJSONObject("button_adjust").get("visible"));
    }

    @Test
    void nonEmploymentRelationsRunOnATimeAxisToToday() throws Exception {
        JSONObject result = Cards.open("EmpNonEntRelCardPlugin", "hrpi_empnonentrel",
                "startdate:date:开始日期,enddate:date:结束日期,enterprise:text:企业,laborrelstatus:text:状态", EMPLOYEE, List.of(), "", "");

        // The end date 2999-12-31 shows as 今 in the head but stays raw in the field line.
        assertEquals(List.of(" ", "2019-01-01", "至", "今", "修改", "外包公司", "开始日期：2019-01-01", "结束日期：2999-12-31", "状态：实习"), Cards.texts(result));
    }

    static JSONObject employment(String rows) throws Exception {
        return Cards.open("EmpEntCardPlugin", "hrpi_empentrel", "startdate:date:开始日期,enterprise:text:企业,servicelength:decimal:司龄",
                EMPLOYEE, List.of(), "\"hrpi_empentrel\": [" + rows + "]", "");
    }

    static String employmentRow(long id, LocalDate start, String end, String more) {
        return "{\"id\": " + id + ", \"employee\": " + Cards.EMPLOYEE + ", \"enterprise\": \"星河科技\", \"startdate\": \"" + start + "\", \"enddate\": \"" + end
                + "\", \"boid\": " + id + ", \"initstatus\": \"2\", \"iscurrentversion\": true, \"datastatus\": \"1\"" + more + "}";
    }

    @Test
    void serviceLengthAddsTheAdjustmentToTheYearsSinceTheStart() throws Exception {
        // The start is round(3.25 × 365) = 1186 days back. The card adds the 1.5 adjustment to
        // roughly 3.25 years and shows 司龄：4.8.
        LocalDate start = LocalDate.now().minusDays(Math.round(3.25 * 365));
        JSONObject result = employment(employmentRow(9001, start, "2999-12-31", ", \"adjustlength\": 1.5"));

        assertEquals(List.of(" ", start.toString(), "至", "修改", "星河科技", "司龄：4.8"), Cards.texts(result));
        // totaltext counts the one employment shown.
        assertEquals("1", result.getJSONObject("view").getJSONObject("totaltext").get("text"));
    }

    @Test
    void serviceLengthOfSchemeTwoContinuesTheEarlierEmploymentsAndLeavesTheAdjustmentOut() throws Exception {
        LocalDate start = LocalDate.now().minusDays(365);
        // Under scheme 2, the current year continues the earlier employment from start − 1095 to
        // start − 365 days (two years). 1 + 2 = 3, and the 1.5 adjustment is not added.
        JSONObject result = employment(employmentRow(9002, start, "2999-12-31", ", \"adjustlength\": 1.5, \"serviceagescheme\": \"2\"") + ","
                + employmentRow(9003, start.minusDays(3 * 365), start.minusDays(365).toString(), ""));

        // Index 5 is the service-length line of the first card.
        assertEquals("司龄：3", Cards.texts(result).get(5));
    }

    @Test
    void serviceLengthWithoutAStartDateIsZero() throws Exception {
        // A row with no startdate shows a service length of 0, even with an adjustment of 1.5.
        JSONObject result = employment("{\"id\": 9004, \"employee\": " + Cards.EMPLOYEE + ", \"adjustlength\": 1.5, \"initstatus\": \"1\","
                + "\"iscurrentversion\": true, \"datastatus\": \"1\"}");

        assertEquals("司龄：0", Cards.texts(result).get(Cards.texts(result).size() - 1));
    }
}
