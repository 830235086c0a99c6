package kd.epm.eb.common.central;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class ContralVO {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Long getBussinessModelId() {
        // GAP: body to write
        return null;
    }

    public ILocaleString getDescription() {
        // GAP: body to write
        return null;
    }

    public Dimension getControlDimension() {
        // GAP: body to write
        return null;
    }

    public boolean isEnable() {
        // GAP: body to write
        return false;
    }

    public List<Member> getAccountMembers() {
        // GAP: body to write
        return null;
    }

    public List<ContralCell> getCells() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setDescription(ILocaleString description) {
        // GAP: body to write
    }

    public void setEnable(boolean enable) {
        // GAP: body to write
    }

    public void setControlDimension(Dimension controlDimension) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setBussinessModelId(Long bussmodelId) {
        // GAP: body to write
    }

    public void setAccountMembers(List accountMembers) {
        // GAP: body to write
    }

    public void setCells(List cellVOs) {
        // GAP: body to write
    }

    public void setControlDimIds(Object controlDimension) {
        // GAP: body to write
    }

    public void setDescription(Object description) {
        // GAP: body to write
    }

    public List<Long> getControlDimIds() {
        // GAP: body to write
        return null;
    }
}
