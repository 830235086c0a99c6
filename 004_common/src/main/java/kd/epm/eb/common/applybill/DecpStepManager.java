/*
 * Keeps allocation steps in two structures that must agree: a map from step number to step data
 * for lookup by number, and an ordered list of step numbers for lookup by position. addStepData,
 * delStepData and cleaAllData update both together. The plain setters replace either structure
 * alone and so can let them diverge.
 */
package kd.epm.eb.common.applybill;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 下步数据管理者
 */
public class DecpStepManager implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 所有下步
     */
    private Map<String, DecpStepData> allStepData = new HashMap<>();

    public void setAllStepData(Map<String, DecpStepData> allStepData) {
        this.allStepData = allStepData;
    }

    public Map<String, DecpStepData> getAllStepData() {
        return allStepData;
    }


    public List<String> getStepKeys() {
        return stepKeys;
    }

    public void setStepKeys(List<String> stepKeys) {
        this.stepKeys = stepKeys;
    }

    /**
     * 步骤key列表，便于快速索引
     */
    private List<String> stepKeys = new LinkedList<>();

    /**
     * 根据步骤编码获取步骤
     *
     * @param stepNumber
     * @return
     */
    public DecpStepData getStepDataByNumber(String stepNumber) {
        return allStepData.get(stepNumber);
    }

    /**
     * 根据步骤索引获取步骤
     *
     * @param index
     * @return
     */
    public DecpStepData getStepDataByIndex(int index) {
        // Only the upper bound is checked: an index past the end returns null (e.g. index 3 with
        // three steps), while a negative index throws IndexOutOfBoundsException from the list.
        if (index < stepKeys.size()) {
            String stepNum = stepKeys.get(index);
            if (stepNum != null) {
                // 步骤信息
                return allStepData.get(stepNum);
            }
        }
        return null;

    }

    /**
     * 新增步骤
     *
     * @param stepData
     */
    public void addStepData(DecpStepData stepData) {
        // No duplicate check is made. Adding the same number twice leaves two keys in the list
        // while the map keeps only the latest step, and size then counts 2.
        stepKeys.add(stepData.getNumber());
        allStepData.put(stepData.getNumber(), stepData);
    }

    /**
     * 移除步骤
     *
     * @param stepNumber
     */
    public void delStepData(String stepNumber) {
        // Uses remove(Object), so only the first occurrence of the number is dropped from the
        // list.
        stepKeys.remove(stepNumber);
        allStepData.remove(stepNumber);
    }

    /**
     * 清理所有数据
     */
    public void cleaAllData() {
        stepKeys.clear();
        allStepData.clear();
    }

    /**
     * 获取所有步骤步骤数据
     */
    @JsonIgnore
    public List<DecpStepData> getStepDataList() {
        // Builds a fresh list in key order, so changing it does not touch the manager; a key
        // absent from the map adds null. It is excluded from Jackson output since it is derived
        // from the two stored fields.
        List<DecpStepData> allData = new ArrayList<>(10);
        for (String key : stepKeys) {
            allData.add(allStepData.get(key));
        }
        return allData;
    }

    /**
     * 返回下步数量
     */
    public int size() {
        return stepKeys.size();
    }

    /**
     * 返回步骤下标
     */
    public int getStepIndex(String stepNumber) {
        return stepKeys.indexOf(stepNumber);
    }
}
