package kd.epm.eb.ebBusiness.model;

import java.util.Stack;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class UserSelectModel {

    public void setId(String id) {
        // GAP: body to write
    }

    public void setModel(String model) {
        // GAP: body to write
    }

    public void setOrg(String org) {
        // GAP: body to write
    }

    public void setCurrency(String currency) {
        // GAP: body to write
    }

    public void setModifier(Long modifier) {
        // GAP: body to write
    }

    public void setPeriod(String period) {
        // GAP: body to write
    }

    public void setScene(String scene) {
        // GAP: body to write
    }

    public void setYear(String year) {
        // GAP: body to write
    }

    public void setVersion(String version) {
        // GAP: body to write
    }

    public void setApplication(ApplicationTypeEnum application) {
        // GAP: body to write
    }

    public void setOnlyModel(boolean onlyModel) {
        // GAP: body to write
    }

    public void setFormid(String formid) {
        // GAP: body to write
    }

    public int getModifier() {
        // GAP: body to write
        return 0;
    }

    public Stack getFormid() {
        // GAP: body to write
        return null;
    }

    public Object getApplication() {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public boolean isOnlyModel() {
        // GAP: body to write
        return false;
    }

    public Object getOrg() {
        // GAP: body to write
        return null;
    }

    public Object getYear() {
        // GAP: body to write
        return null;
    }

    public Object getScene() {
        // GAP: body to write
        return null;
    }

    public Object getPeriod() {
        // GAP: body to write
        return null;
    }

    public boolean isSPConfig() {
        // GAP: body to write
        return false;
    }

    public Object getCurrency() {
        // GAP: body to write
        return null;
    }

    public Object getVersion() {
        // GAP: body to write
        return null;
    }
}
