/*
 * Row mapper that swaps selected columns for historical-version values. Each hisVersionDysMap key
 * is the alias of a boid column in the row. Each value pairs the alias of the column to replace
 * with a map from boid to the historical value. Columns with no matching entry are copied by
 * position, and the source RowMeta is kept.
 */
package kd.hr.hspm.formplugin.web.report.func;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpReportShowHisNameCalculateMapFunction extends MapFunction {

    private static final long serialVersionUID = -947693555489046503L;

    private final RowMeta sourceRowMeta;

    private final Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap;

    public EmpReportShowHisNameCalculateMapFunction(RowMeta sourceRowMeta, Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap) {
        this.sourceRowMeta = sourceRowMeta;
        this.hisVersionDysMap = hisVersionDysMap;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Tracks whether an entry claimed this column, so it is not overwritten by the row's
            // own value.
            boolean isMatchField = false;
            // 字段匹配时按boid取历史版本的值替换
            for(Map.Entry<String, Tuple2<String, Map<Long, Object>>> hisVersionDysEntry : hisVersionDysMap.entrySet()){
                String listBoidName = hisVersionDysEntry.getKey();
                Tuple2<String, Map<Long, Object>> hisVersionDysTuple = hisVersionDysEntry.getValue();
                String listFieldName = hisVersionDysTuple.t1;
                // Matches on the target field alias in t1, not on the map key; the key only names
                // where the boid is read from.
                if(HRStringUtils.equals(field.getAlias(), listFieldName)){
                    Long boid = row.getLong(listBoidName);
                    // If the boid has no entry in t2, the column becomes null rather than keeping
                    // the row's current value.
                    result[i] = hisVersionDysTuple.t2.get(boid);
                    isMatchField = true;
                    // Only the first matching entry is used, and which one comes first follows the
                    // map's iteration order.
                    break;
                }
            }
            if(!isMatchField){
                result[i] = row.get(i);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
