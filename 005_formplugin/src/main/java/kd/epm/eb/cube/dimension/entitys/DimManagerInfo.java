package kd.epm.eb.cube.dimension.entitys;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public class DimManagerInfo {

    public DimManagerInfo() {
        // GAP: body to write
    }

    public DimManagerInfo(long value, long dimensionId, Object value2) {
        // GAP: body to write
    }

    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
        // GAP: body to write
    }

    public void setDataset(Long datasetId) {
        // GAP: body to write
    }

    public void setMember(Long selectMemberId) {
        // GAP: body to write
    }

    public Member getMember() {
        // GAP: body to write
        return null;
    }

    public void setModel(Long modelId) {
        // GAP: body to write
    }

    public Model getModel() {
        // GAP: body to write
        return null;
    }

    public void setView(long view) {
        // GAP: body to write
    }

    public DimensionInfo getDimension() {
        // GAP: body to write
        return null;
    }

    public Long getViewId() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public void setDimension(Long dimension) {
        // GAP: body to write
    }

    public void setMemberNull() {
        // GAP: body to write
    }

    public Object getView() {
        // GAP: body to write
        return null;
    }

    public long getMemberId() {
        // GAP: body to write
        return 0L;
    }

    public Long getDimensionId() {
        // GAP: body to write
        return null;
    }
}
