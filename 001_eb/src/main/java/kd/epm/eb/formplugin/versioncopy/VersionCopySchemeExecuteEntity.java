package kd.epm.eb.formplugin.versioncopy;

import java.util.Collection;
import java.util.List;

public class VersionCopySchemeExecuteEntity {

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getBusinessModelId() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getTrial_1() {
        // GAP: body to write
        return null;
    }

    public String getVersion_1() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getTrial_2() {
        // GAP: body to write
        return null;
    }

    public String getVersion_2() {
        // GAP: body to write
        return null;
    }

    public List<String> getDataType() {
        // GAP: body to write
        return null;
    }

    public List<String> getPeriod() {
        // GAP: body to write
        return null;
    }

    public Object getVersion_1_id() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getTrial_1_ids() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getTrial_2_ids() {
        // GAP: body to write
        return null;
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setBusinessModelId(List businessModelId) {
        // GAP: body to write
    }

    public void setVersion_1(Object srcVersion) {
        // GAP: body to write
    }

    public void setVersionName_1(String name) {
        // GAP: body to write
    }

    public void setVersion_1_id(Long id) {
        // GAP: body to write
    }

    public void setVersion_2(Object targetVersion) {
        // GAP: body to write
    }

    public void setVersionName_2(String name) {
        // GAP: body to write
    }

    public void setVersion_2_id(Long id) {
        // GAP: body to write
    }

    public void setDataType(Object datatypeNumbers) {
        // GAP: body to write
    }

    public void setPeriod(Object priodNumbers) {
        // GAP: body to write
    }

    public void setTrial_1(List numberlist) {
        // GAP: body to write
    }

    public void setTrial_2(List numberlist) {
        // GAP: body to write
    }

    public void setTrialName_1(List namelist) {
        // GAP: body to write
    }

    public void setTrialName_2(List namelist) {
        // GAP: body to write
    }

    public void setTrial_1_ids(List idList) {
        // GAP: body to write
    }

    public void setTrial_2_ids(List idList) {
        // GAP: body to write
    }

    public String getVersionName_1() {
        // GAP: body to write
        return null;
    }

    public String getVersionName_2() {
        // GAP: body to write
        return null;
    }

    public List<String> getTrialName_1() {
        // GAP: body to write
        return null;
    }

    public List<String> getTrialName_2() {
        // GAP: body to write
        return null;
    }

    public VersionCopySchemeExecuteEntity(List dataType, List period, String version_1, String version_2, List trail_1, List trail_2, boolean isLeaf, List businessModel, Long viewId) {
        // GAP: body to write
    }

    public Object getOrgView() {
        // GAP: body to write
        return null;
    }
}
