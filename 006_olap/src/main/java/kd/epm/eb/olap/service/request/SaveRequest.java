package kd.epm.eb.olap.service.request;

import java.util.LinkedList;
import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;

public class SaveRequest {

    public SaveRequest() {
        // GAP: body to write
    }

    public SaveRequest(Object modelId, Object datasetId, LinkedList changeCells) {
        // GAP: body to write
    }

    public Long getDatasetId() {
        // GAP: body to write
        return null;
    }

    public List<BGCell> getDatas() {
        // GAP: body to write
        return null;
    }

    public void setDatas(List datas) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public List<FixMember> getFixMemberList() {
        // GAP: body to write
        return null;
    }

    public void setFixMemberList(List fixMemberList) {
        // GAP: body to write
    }

    public SaveRequest(Long modelId, Long datasetId, List changeCells) {
        // GAP: body to write
    }

    public SaveRequest(Long id, long datasetId, List changeCells) {
        // GAP: body to write
    }

    public SaveRequest(long modelId, long datasetId, List cells) {
        // GAP: body to write
    }
}
