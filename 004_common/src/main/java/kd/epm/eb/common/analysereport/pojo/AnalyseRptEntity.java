/*
 * Serializable state of one analysis report: its template, a file id, number, name, model id, two
 * boolean flags and member-variable values grouped under string keys. The variable map is created
 * on first read, so callers can add entries without a null check.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;

public class AnalyseRptEntity implements Serializable {
    /**
     * Fixed serial version so serialized instances stay readable while the class keeps a
     * compatible shape.
     */
    private static final long serialVersionUID = 1179687674668133376L;
    AnalyseReportTemplate rptTemp;
    Long fileId;
    String rptNumber;
    String rptName;
    private Long modelId;
    /**
     * Both flags start false until a caller sets them.
     */
    private boolean status = false;
    private boolean saved = false;
    Map<String, List<MemberVarValObj>> memberVarInfo;

    /**
     * Creates an empty map on first access and returns the live instance, so entries put into the
     * result are stored in the entity.
     */
    public Map<String, List<MemberVarValObj>> getMemberVarInfo() {
        if (memberVarInfo == null) {
            memberVarInfo = new HashMap<>(16);
        }
        return memberVarInfo;
    }

    /**
     * Accepts null; the next getter call then replaces it with a fresh empty map.
     */
    public void setMemberVarInfo(Map<String, List<MemberVarValObj>> memberVarInfo) {
        this.memberVarInfo = memberVarInfo;
    }

    public AnalyseReportTemplate getRptTemp() {
        return rptTemp;
    }

    public void setRptTemp(AnalyseReportTemplate rptTemp) {
        this.rptTemp = rptTemp;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getRptNumber() {
        return rptNumber;
    }

    public void setRptNumber(String rptNumber) {
        this.rptNumber = rptNumber;
    }

    public String getRptName() {
        return rptName;
    }

    public void setRptName(String rptName) {
        this.rptName = rptName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The text covers only the template, file id, number, name and status; modelId, saved and
        // the variable map are left out.
        return "AnalyseWebOfficeEntity{" +
                "rptTemp=" + rptTemp +
                ", fileId=" + fileId +
                ", rptNumber='" + rptNumber + '\'' +
                ", rptName='" + rptName + '\'' +
                ", status=" + status +
                '}';
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
