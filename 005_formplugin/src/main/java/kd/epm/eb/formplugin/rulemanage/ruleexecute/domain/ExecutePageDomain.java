package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.util.List;

public class ExecutePageDomain {

    public long getModelId() {
        // GAP: body to write
        return 0L;
    }

    public ExecuteCase getExecuteCase() {
        // GAP: body to write
        return null;
    }

    public long getBizModelId() {
        // GAP: body to write
        return 0L;
    }

    public List<ExecuteVo> getExecuteVoList() {
        // GAP: body to write
        return null;
    }

    public void setModelId(long modelId) {
        // GAP: body to write
    }

    public void setBizModelId(long bizModelId) {
        // GAP: body to write
    }

    public void setDimSort(String[] rightDimSort) {
        // GAP: body to write
    }

    public void setExecuteCase(ExecuteCase executeCase) {
        // GAP: body to write
    }

    public void setExecuteVoList(List executeVoList) {
        // GAP: body to write
    }
}
