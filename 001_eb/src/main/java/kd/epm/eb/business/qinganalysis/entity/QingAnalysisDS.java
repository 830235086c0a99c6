package kd.epm.eb.business.qinganalysis.entity;

import java.util.Date;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

public class QingAnalysisDS {

    public DsDataModel getDataModel() {
        // GAP: body to write
        return null;
    }

    public long getModelId() {
        // GAP: body to write
        return 0L;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setStatus(String status) {
        // GAP: body to write
    }

    public void setCreatorId(long currUserId) {
        // GAP: body to write
    }

    public void setCreateTime(Date now) {
        // GAP: body to write
    }

    public void setModifierId(Long modifierId) {
        // GAP: body to write
    }

    public void setModifyTime(Date modifyTime) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setBizModelId(Long bizModelId) {
        // GAP: body to write
    }

    public void setDataset(Long dataset) {
        // GAP: body to write
    }

    public void setTextField(String textField) {
        // GAP: body to write
    }

    public void setValueField(String valueField) {
        // GAP: body to write
    }

    public void setData(String data) {
        // GAP: body to write
    }

    public void setFilterEmpty(boolean filterEmpty) {
        // GAP: body to write
    }

    public void setBpFieldType(String bpFieldType) {
        // GAP: body to write
    }

    public CharSequence getData() {
        // GAP: body to write
        return null;
    }

    public void setDataModel(Object dataModel) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getCreatorId() {
        // GAP: body to write
        return null;
    }

    public Object getCreateTime() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getBizModelId() {
        // GAP: body to write
        return null;
    }

    public long getDataset() {
        // GAP: body to write
        return 0L;
    }

    public Object getTextField() {
        // GAP: body to write
        return null;
    }

    public Object getValueField() {
        // GAP: body to write
        return null;
    }

    public boolean getFilterEmpty() {
        // GAP: body to write
        return false;
    }

    public Object getBpFieldType() {
        // GAP: body to write
        return null;
    }

    public Object getModifierId() {
        // GAP: body to write
        return null;
    }
}
