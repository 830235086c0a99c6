/*
 * Holds one version-copy request as plain fields with getters and setters. Nothing is checked or
 * defaulted, so any field left unset reads as null, including the three lists.
 */
package kd.epm.eb.service.versioncopy;

import java.io.Serializable;
import java.util.List;

/**
 * 版本复制执行请求：体系、业务模型、源/目标版本编码，及数据类型、期间、组织编码范围。
 * 属性名即接口参数名（copyExecuteV1 通过 JSON 转换得到本对象）。
 */
public class VersionCopyExecuteRequestEntry implements Serializable {

    /**
     * The id is fixed, so the serialized form keeps the same id rather than one computed from the
     * class's members.
     */
    private static final long serialVersionUID = 1L;

    private String modelNumber;

    private String businessModelNumber;

    private String srcVersion;

    private String targetVersion;

    /**
     * The setters store the lists as passed, so a caller that changes its list afterwards also
     * changes the request.
     */
    private List<String> datatypeNumbers;

    private List<String> priodNumbers;

    private List<String> entityNumbers;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBusinessModelNumber() {
        return businessModelNumber;
    }

    public void setBusinessModelNumber(String businessModelNumber) {
        this.businessModelNumber = businessModelNumber;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public List<String> getDatatypeNumbers() {
        return datatypeNumbers;
    }

    public void setDatatypeNumbers(List<String> datatypeNumbers) {
        this.datatypeNumbers = datatypeNumbers;
    }

    public List<String> getPriodNumbers() {
        return priodNumbers;
    }

    public void setPriodNumbers(List<String> priodNumbers) {
        this.priodNumbers = priodNumbers;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    @Override
    public String toString() {
        // Prints every field, with lists shown through their own toString; an unset field shows as
        // null, for example srcVersion=null.
        return "VersionCopyExecuteRequestEntry{modelNumber=" + modelNumber + ", businessModelNumber=" + businessModelNumber
                + ", srcVersion=" + srcVersion + ", targetVersion=" + targetVersion + ", datatypeNumbers=" + datatypeNumbers
                + ", priodNumbers=" + priodNumbers + ", entityNumbers=" + entityNumbers + '}';
    }
}
