/*
 * Looks up each person's primary employment-organization relation through the remote hrpi service
 * and returns one record per person. getInstance shares a single eagerly created instance.
 * queryMainInfo builds the request, returns early if the response is empty or reports failure, and
 * then keeps the primary record with the latest start date for each person.
 */
package kd.hr.hspm.formplugin.web.schedule.service;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;

/**
 * 日程动态业务类
 *
 */
public class BusinessService {

    private static Log LOGGER = LogFactory.getLog(BusinessService.class);

    private  static  final BusinessService BUSINESS_SERVICE = new BusinessService();

    public static BusinessService getInstance() {
        return BUSINESS_SERVICE;
    }

    /**
     * 查询人员的主抽象入离调岗数据
     *
     * @param personIds
     * @return
     */
    public Map<String, Map<String, Object>> queryMainInfo(List<Long> personIds) {
        Map<String, Map<String, Object>> mainDyMap = new HashMap<>(16);
        // 调用hrpi服务查询任职关系
        Map<String, Object> requestMap = new HashMap<>();
        // The lookup is by person, with the ids in signList and "*" passed as the business status.
        requestMap.put("sign", "person");
        requestMap.put("signList", personIds);
        requestMap.put("businessStatus", "*");
        Map<String, Object> empPosMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIDepempService", "listEmpOrgRelGroup",
                new Object[]{requestMap});
        // A null or empty response gives the same empty result as a failed call, but without a log
        // entry.
        if (HRMapUtils.isEmpty(empPosMap)) {
            return mainDyMap;
        }
        Boolean success = (Boolean) empPosMap.get("success");
        if (!success) {
            LOGGER.warn("getPersonInfoEmpty");
            return mainDyMap;
        }
        // The payload must be a map from person id to a list of records. Any other shape, and any
        // entry whose value is not a list, is skipped.
        Object dataObj = empPosMap.get("data");
        Map<String, Object> dataMap;
        if (dataObj instanceof Map) {
            dataMap = (Map<String, Object>) dataObj;
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                String personIdKey = entry.getKey();
                Object dataListObj = entry.getValue();
                if (dataListObj instanceof List) {
                    // Example: a person with primary records ("isprimary" is "1") starting on
                    // dates A and a later date B, plus a non-primary record, is mapped to the
                    // record that starts on B.
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataListObj;
                    // 只取主任职记录，有多个时取开始日期最新的
                    Map<String, Object> firstMainMap = dataList.stream()
                            .filter(map -> "1".equals(map.get("isprimary")))
                            .max(Comparator.comparing(map -> (Comparable<Object>) map.get("startdate"))).orElse(null);
                    // People with no primary record are left out of the map entirely, not mapped
                    // to null.
                    if (HRMapUtils.isEmpty(firstMainMap)) {
                        continue;
                    }
                    mainDyMap.put(personIdKey, firstMainMap);
                }
            }
        }
        return mainDyMap;
    }



}
