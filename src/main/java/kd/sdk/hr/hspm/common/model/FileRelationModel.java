/*
 * Holds the two lists for a file's reporting relations, direct superiors and department heads,
 * each person a map of display values; both lists are exposed as given.
 */
package kd.sdk.hr.hspm.common.model;

import java.util.List;
import java.util.Map;

/**
 * 档案的汇报关系：直接上级与所在组织的主要负责人（每人一个 map：name、number、headsculpture、depemp、adminorg.name）
 */
public class FileRelationModel {

    private final List<Map<String, Object>> superList;

    private final List<Map<String, Object>> depChargeInfoList;

    public FileRelationModel(List<Map<String, Object>> superList, List<Map<String, Object>> depChargeInfoList) {
        this.superList = superList;
        this.depChargeInfoList = depChargeInfoList;
    }

    public List<Map<String, Object>> getSuperList() {
        return superList;
    }

    public List<Map<String, Object>> getDepChargeInfoList() {
        return depChargeInfoList;
    }
}
