/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The revise operations of the history model, on the store. A revise form's entity keeps its rows
 * in the table of the business entity; its metadata names the "log" entity each revision writes a
 * row to (revisebo, revisetype 0 add / 1 delete / 5 modify, revisebefore, reviseafter, revisenumber,
 * revisereason, revisedesc, creator, createtime). The outcome goes back in the operation's option:
 * resultFlag (success, noInfoChange, fail), errMsg, newHisId, newBoId, reviseHisId.
 *
 * revisesave of a row the store does not hold yet inserts it as a new business object's first
 * version. Of a version (reviseversion) it keeps the old values as a deleted copy (datastatus -2)
 * and writes the new ones in place; the core fields it changed are set on the other versions too.
 * revisedeletebo marks every version of the business object deleted.
 */
public final class ReviseOperations {
    private ReviseOperations() {
    }

    public static boolean handles(String type) {
        return "revisesave".equals(type) || "revisedeletebo".equals(type);
    }

    public static void apply(FormView view, FormOperate operate) {
        Store store = Host.current().store();
        DynamicObject edited = view.getModel().getDataEntity();
        String table = Metadata.tableOf(view.getEntityId());
        OperateOption option = operate.getOption();
        DynamicObject current = store.toObject(table, store.toRow(edited), 0);
        DynamicObject stored = store.load(table, current.getPkValue());
        boolean newBo = stored == null && "revisesave".equals(operate.getType());
        if (!newBo && (stored == null || "-2".equals(stored.getString("datastatus")))) {
            option.setVariableValue("resultFlag", "fail");
            option.setVariableValue("errMsg", "数据不存在或已被删除，请刷新页面。");
            return;
        }
        if ("revisedeletebo".equals(operate.getType())) {
            for (DynamicObject version : store.query(table, new QFilter("boid", "=", stored.get("boid")))) {
                version.set("datastatus", "-2");
                store.save(version);
            }
            log(view, edited, "1", stored, null);
            option.setVariableValue("resultFlag", "success");
            return;
        }
        if (newBo) {
            current.set("boid", current.getPkValue());
            current.set("datastatus", "1");
            current.set("iscurrentversion", Boolean.TRUE);
            store.save(current);
            log(view, edited, "0", null, current);
        } else {
            if (store.toRow(current).equals(store.toRow(stored))) {
                option.setVariableValue("resultFlag", "noInfoChange");
                option.setVariableValue("errMsg", "无信息变更，请确认是否已变更信息。");
                return;
            }
            DynamicObject before = store.toObject(table, store.toRow(stored), 0);
            before.set("id", 0L);
            before.set("datastatus", "-2");
            before.set("iscurrentversion", Boolean.FALSE);
            store.save(before);
            store.save(current);
            propagateCoreFields(table, stored, current);
            option.setVariableValue("reviseHisId", String.valueOf(before.getPkValue()));
            log(view, edited, "5", before, current);
        }
        option.setVariableValue("resultFlag", "success");
        option.setVariableValue("newHisId", String.valueOf(current.getPkValue()));
        option.setVariableValue("newBoId", String.valueOf(current.get("boid")));
    }

    /** The core fields (hrpi_attachrevisecon, type 1010) the revision changed hold for every version of the business object. */
    private static void propagateCoreFields(String table, DynamicObject before, DynamicObject after) {
        Store store = Host.current().store();
        List<String> coreFields = (List<String>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIAttachReviseConService",
                "getFieldsByEntityNameAndType", table, List.of(1010L));
        coreFields.removeIf(field -> Objects.equals(store.toRow(before).get(field), store.toRow(after).get(field)));
        for (DynamicObject version : store.query(table, new QFilter("boid", "=", after.get("boid")), new QFilter("datastatus", "<>", "-2"))) {
            coreFields.forEach(field -> version.set(field, after.get(field)));
            store.save(version);
        }
    }

    private static void log(FormView view, DynamicObject edited, String reviseType, DynamicObject before, DynamicObject after) {
        Store store = Host.current().store();
        String logEntity = Metadata.file(view.getFormShowParameter().getFormId()).getString("log");
        DynamicObject version = after != null ? after : before;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", store.genLongId());
        row.put("revisebo", version.get("boid"));
        row.put("revisetype", reviseType);
        row.put("revisebefore", before == null ? null : before.getPkValue());
        row.put("reviseafter", after == null ? null : after.getPkValue());
        row.put("revisenumber", version.getDynamicObjectType().getName());
        row.put("revisereason", edited.get("revisereason"));
        row.put("revisedesc", edited.get("revisedesc"));
        row.put("creator", Host.current().userId());
        row.put("createtime", new Date());
        store.save(store.toObject(logEntity, row, 0));
    }
}
