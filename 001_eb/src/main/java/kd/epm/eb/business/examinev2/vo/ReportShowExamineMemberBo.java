package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * A member operand of a check formula as shown on the report: its name, value, the key that ties
 * it to the formula, its dataset and the member of each dimension it reads.
 */
public class ReportShowExamineMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    private String memberKey;

    private Long datasetId;

    private Map<String, String> dimToMemMap;

    public ReportShowExamineMemberBo() {
    }

    public ReportShowExamineMemberBo(String name, String value, String memberKey, Long datasetId) {
        this.name = name;
        this.value = value;
        this.memberKey = memberKey;
        this.datasetId = datasetId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDimToMemMap(Map<String, String> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getDimToMemMap() {
        return dimToMemMap;
    }
}
