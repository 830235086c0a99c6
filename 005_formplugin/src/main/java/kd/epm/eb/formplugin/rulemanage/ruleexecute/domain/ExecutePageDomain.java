/*
 * Serializable snapshot of the execution page: model and business model ids, dimension order, the
 * chosen case and the rules to run. Getters and setters pass the array and the list by reference,
 * so callers share them with this object.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 规则执行界面的内容：体系、业务模型、维度排序、执行方案和要执行的规则。
 */
public class ExecutePageDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;

    private long bizModelId;

    /**
     * The getter returns this array itself, so changes made through it alter this object; ids are
     * primitives and default to 0.
     */
    private String[] dimSort;

    private ExecuteCase executeCase;

    private List<ExecuteVo> executeVoList;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String[] getDimSort() {
        return dimSort;
    }

    public void setDimSort(String[] dimSort) {
        this.dimSort = dimSort;
    }

    public ExecuteCase getExecuteCase() {
        return executeCase;
    }

    public void setExecuteCase(ExecuteCase executeCase) {
        this.executeCase = executeCase;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return executeVoList;
    }

    public void setExecuteVoList(List<ExecuteVo> executeVoList) {
        this.executeVoList = executeVoList;
    }
}
