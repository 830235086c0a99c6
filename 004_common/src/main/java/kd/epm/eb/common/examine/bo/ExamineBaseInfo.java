package kd.epm.eb.common.examine.bo;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class ExamineBaseInfo {

    public String getGroup() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public String getMainDimension() {
        // GAP: body to write
        return null;
    }

    public Object getStatus() {
        // GAP: body to write
        return null;
    }

    public Object getExplain() {
        // GAP: body to write
        return null;
    }

    public Object getCheckInfluence() {
        // GAP: body to write
        return null;
    }

    public Object getEbtemplates() {
        // GAP: body to write
        return null;
    }

    public void setGroup(String group) {
        // GAP: body to write
    }

    public void setExplain(String explain) {
        // GAP: body to write
    }

    public void setStatus(Object status) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setCheckInfluence(String checkInfluence) {
        // GAP: body to write
    }

    public void setMainDimension(String mainDimension) {
        // GAP: body to write
    }

    public void setEbtemplates(MulBasedataDynamicObjectCollection ebtemplates) {
        // GAP: body to write
    }

    public Long getBizModelId() {
        // GAP: body to write
        return null;
    }

    public long getModelId() {
        // GAP: body to write
        return 0L;
    }

    public void setModelId(Long curModelId) {
        // GAP: body to write
    }

    public void setBizModelId(Long bizModelId) {
        // GAP: body to write
    }
}
