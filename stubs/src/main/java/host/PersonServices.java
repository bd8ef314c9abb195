/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * The hrpi and hpfs services the file pages call by name, answered from the run's store: the
 * posts of persons, deleting a report relation type, syncing persons to their users, the
 * change records of deleted data, the person of the current user and whether persons are in service.
 */
public final class PersonServices {
    private static final List<String> METHODS = List.of("hrpi.IHRPIDepempService.listEmpOrgRelGroup", "hrpi.IHRPIWorkRoleService.delSuperior",
            "hrpi.IHRPIPersonService.syncPersonToUser", "hpfs.IHPFSPersonChgService.saveChgRecords", "hrpi.IHRPIEmployeeService.checkEmployeeStatus",
            "hrpi.IHRPIWorkRoleService.addSuperior", "hrpi.IHRPIWorkRoleService.updateSuperior", "hrpi.IHRPIWorkRoleService.expireSuperior",
            "hpfs.IHPFSPersonChgService.getChgInfoDetailByRecordId", "hbjm.IHBJMHisVerService.selectJobHisinfo",
            "hbjm.IHBJMJobClassService.getJobClassLongNameByJobAndBsed", "hbjm.IHBJMJobLevelGradeService.getJobLevelRangeByJobId",
            "hbjm.IHBJMJobLevelGradeService.getJobGradeRangeByJobId",
            "hrpi.IHRPIPersonService.getPersonModelId");

    private PersonServices() {
    }

    public static boolean serves(String method) {
        return METHODS.contains(method);
    }

    public static Object invoke(String method, Object[] params) {
        // Dispatch is by position in METHODS, so each name's index there must match its case
        // label. Index 3 (saveChgRecords) has no case of its own and is handled by the default
        // branch.
        switch (METHODS.indexOf(method)) {
        case 0:
            return listEmpOrgRelGroup((Map<String, Object>) params[0]);
        case 1:
            return delSuperior((List<Map<String, Object>>) params[0]);
        case 2:
            // In this stub the sync is only written to the log. No person or user data is read or
            // changed, and the call gives null.
            Host.current().log("hrpi: persons " + params[0] + " synced to their users");
            return null;
        case 4:
            return checkEmployeeStatus((List<Long>) params[0]);
        case 5:
        case 6:
            return saveSuperiors((List<Map<String, Object>>) params[0]);
        case 7:
            return expireSuperiors((List<Map<String, Object>>) params[0]);
        case 8:
            return chgInfoDetail(params[0]);
        case 9:
            return jobHisinfo((List<Long>) params[0]);
        case 10:
            return jobClassLongNames((List<Long>) params[0]);
        case 11:
            return jobRange((List<Long>) params[0], "hbjm_joblevelhr", "joblevelscm", "jobLevelRange", "jobLevelId");
        case 12:
            return jobRange((List<Long>) params[0], "hbjm_jobgradehr", "jobgradescm", "jobGradeRange", "jobGradeId");
        case 13:
            return personModelId();
        default:
            ((List<Map<String, Object>>) params[0]).forEach(record -> {
                Map<String, Object> row = new LinkedHashMap<>(record);
                row.put("id", Host.current().store().genLongId());
                Host.current().store().insert("hpfs_chgrecord", row);
            });
            return null;
        }
    }

    /**
     * The current posts of the persons ("signList") by person id as text: per post isprimary
     * ("1"/"0"), startdate, apositiontype and the names of company, adminorg, position, job and
     * stdposition.
     */
    private static Map<String, Object> listEmpOrgRelGroup(Map<String, Object> request) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (DynamicObject post : Host.current().store().query("hrpi_empposorgrel", new QFilter("person", "in", request.get("signList")),
                new QFilter("iscurrentversion", "=", true))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("isprimary", post.getBoolean("isprimary") ? "1" : "0");
            row.put("startdate", post.getDate("startdate"));
            row.put("apositiontype", post.getString("apositiontype"));
            for (String name : new String[] { "company", "adminorg", "position", "job", "stdposition" }) {
                row.put(name, post.getString(name + ".name"));
            }
            ((List<Object>) data.computeIfAbsent(post.getString("person.id"), k -> new ArrayList<>())).add(row);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * Per person: whether on board, that is, a current employment of the person has a labor relation status of the
     * working class ("1"), or the person holds a current post.
     */
    private static Map<Long, Boolean> checkEmployeeStatus(List<Long> personIds) {
        Map<Long, Boolean> onBoard = new LinkedHashMap<>();
        for (Long personId : personIds) {
            // A null id counts as not on board, without any query. Otherwise either a current
            // employment with labor relation class "1" or any current post is enough.
            onBoard.put(personId, personId != null && (!Host.current().store().query("hrpi_empentrel", new QFilter("person", "=", personId),
                    new QFilter("iscurrentversion", "=", true), new QFilter("laborrelstatus.labrelstatuscls", "=", "1")).isEmpty()
                    || !Host.current().store().query("hrpi_empposorgrel", new QFilter("person", "=", personId),
                    new QFilter("iscurrentversion", "=", true)).isEmpty()));
        }
        return onBoard;
    }

    /**
     * Adds or changes the superiors of each {depemp, reporttype, superiordepemp: [ids], startdate}:
     * from the start date on the new superiors hold, one row each (superior and superioremployee
     * of the superior's depemp, open end 2999-12-31). The rows of that type that reach the start
     * date end the day before it, those starting on or after it go.
     */
    private static HrApiResponse<Map<String, Object>> saveSuperiors(List<Map<String, Object>> relations) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> relation : relations) {
            Date start = (Date) relation.get("startdate");
            for (DynamicObject row : currentSuperiors(relation)) {
                // Rows that ended before the new start date are left as they are. Rows that reach
                // the start date are cut short if they began earlier, and deleted if they begin on
                // or after it.
                if (!row.getDate("enddate").before(start)) {
                    if (row.getDate("startdate").before(start)) {
                        // The new end is midnight of the start date minus 24 hours, which is the
                        // day before the new superiors take over.
                        row.set("enddate", new Date(kd.hr.hbp.common.util.HRDateTimeUtils.truncateDate(start).getTime() - 24L * 3600 * 1000));
                        row.set("businessstatus", "2");
                        Host.current().store().save(row);
                    } else {
                        Host.current().store().delete("hrpi_empsuprel", row.getPkValue());
                    }
                }
            }
            for (Object superiorDepemp : (List<?>) relation.get("superiordepemp")) {
                DynamicObject depemp = Host.current().store().load("hrpi_depemp", superiorDepemp);
                DynamicObject row = Host.current().store().newObject("hrpi_empsuprel");
                long id = Host.current().store().genLongId();
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("id", id);
                values.put("boid", id);
                values.put("depemp", relation.get("depemp"));
                values.put("reporttype", relation.get("reporttype"));
                values.put("superiordepemp", superiorDepemp);
                values.put("superior", depemp == null ? null : depemp.get("person"));
                values.put("superioremployee", depemp == null ? null : depemp.get("employee"));
                values.put("startdate", start);
                values.put("enddate", kd.hr.hbp.common.util.HRDateTimeUtils.getSysMaxDate());
                values.put("businessstatus", "1");
                values.put("initstatus", "2");
                values.put("datastatus", "1");
                values.put("iscurrentversion", true);
                // Each value goes through the store's convert for the property's declared type
                // before it is set, so an id or date given in another form still fits the field.
                values.forEach((name, value) -> row.set(name, Host.current().store().convert(row.getDynamicObjectType().getProperties().get(name), value, 0)));
                Host.current().store().save(row);
                ids.add(id);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ids", ids);
        return HrApiResponse.success(data);
    }

    /** Ends the effective superiors of each {depemp, reporttype, enddate} on the end date. */
    private static HrApiResponse<Map<String, Object>> expireSuperiors(List<Map<String, Object>> relations) {
        int count = 0;
        for (Map<String, Object> relation : relations) {
            for (DynamicObject row : currentSuperiors(relation)) {
                if ("1".equals(row.getString("businessstatus"))) {
                    row.set("enddate", relation.get("enddate"));
                    row.set("businessstatus", "2");
                    Host.current().store().save(row);
                    count++;
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", count);
        return HrApiResponse.success(data);
    }

    /** The details of a change record: the rows of hpfs_chgrecord with its recordid (entity, chgmode, idafter). */
    private static Map<String, Object> chgInfoDetail(Object recordId) {
        java.util.ArrayList<java.util.HashMap<String, Object>> details = new java.util.ArrayList<>();
        for (Map<String, Object> row : Host.current().store().rows("hpfs_chgrecord")) {
            if (String.valueOf(recordId).equals(String.valueOf(row.get("recordid")))) {
                java.util.HashMap<String, Object> detail = new java.util.HashMap<>();
                detail.put("entity", row.get("entity"));
                detail.put("chgmode", row.get("chgmode"));
                detail.put("idafter", row.get("idafter"));
                details.add(detail);
            }
        }
        java.util.HashMap<String, Object> data = new java.util.HashMap<>();
        data.put("data", details);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** The person of the current user ("data": {"person": id}): the run's hrpi_personuserrel rows (person, user); 0 when none. */
    private static Map<String, Object> personModelId() {
        DynamicObjectCollection links = Host.current().store().query("hrpi_personuserrel", new QFilter("user", "=", Host.current().userId()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("person", links.isEmpty() ? 0L : links.get(0).getLong("person.id"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** Per job: the ids of its level and grade schemes (0 when none). */
    private static Map<String, Object> jobHisinfo(List<Long> jobIds) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long jobId : jobIds) {
            Map<String, Object> job = Host.current().store().row("hbjm_jobhr", jobId);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", jobId);
            info.put("joblevelscmid", job == null || job.get("joblevelscm") == null ? 0L : ((Number) job.get("joblevelscm")).longValue());
            info.put("jobgradescmid", job == null || job.get("jobgradescm") == null ? 0L : ((Number) job.get("jobgradescm")).longValue());
            data.add(info);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    /** Per job: the name of its job class. */
    private static Map<Long, String> jobClassLongNames(List<Long> jobIds) {
        Map<Long, String> names = new LinkedHashMap<>();
        for (Long jobId : jobIds) {
            DynamicObject job = Host.current().store().load("hbjm_jobhr", jobId);
            if (job != null && job.getDynamicObject("jobclass") != null) {
                names.put(jobId, job.getDynamicObject("jobclass").getString("name"));
            }
        }
        return names;
    }

    /** Per job: the levels (grades) of its level (grade) scheme, as {range: [{idKey: id}]}. */
    private static Map<String, Object> jobRange(List<Long> jobIds, String entity, String scheme, String rangeKey, String idKey) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long jobId : jobIds) {
            Map<String, Object> job = Host.current().store().row("hbjm_jobhr", jobId);
            List<Map<String, Object>> range = new ArrayList<>();
            if (job != null && job.get(scheme) != null) {
                for (DynamicObject row : Host.current().store().query(entity, new QFilter(scheme, "=", job.get(scheme)))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put(idKey, row.getPkValue());
                    range.add(item);
                }
            }
            Map<String, Object> jobRange = new LinkedHashMap<>();
            jobRange.put("jobId", jobId);
            jobRange.put(rangeKey, range);
            data.add(jobRange);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    private static List<DynamicObject> currentSuperiors(Map<String, Object> relation) {
        return Host.current().store().query("hrpi_empsuprel", new QFilter("depemp", "=", relation.get("depemp")),
                new QFilter("reporttype", "=", relation.get("reporttype")), new QFilter("iscurrentversion", "=", true),
                new QFilter("datastatus", "=", "1"));
    }

    /** Deletes the report relations of each {depemp, reporttype} that have not ended. */
    private static HrApiResponse<Map<String, Object>> delSuperior(List<Map<String, Object>> relations) {
        int count = 0;
        for (Map<String, Object> relation : relations) {
            for (DynamicObject row : Host.current().store().query("hrpi_empsuprel", new QFilter("depemp", "=", relation.get("depemp")),
                    new QFilter("reporttype", "=", relation.get("reporttype")), new QFilter("enddate", ">=", new Date()))) {
                Host.current().store().delete("hrpi_empsuprel", row.getPkValue());
                count++;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", count);
        // Finding no relation to delete is reported as a failure, not as a success with a count of
        // 0.
        return count > 0 ? HrApiResponse.success(data) : HrApiResponse.fail("no report relation of that type");
    }
}
