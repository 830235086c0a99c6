/*
 * Request body for the model data upload open API. It carries a scheme number, budget period
 * numbers, source and target version numbers, target entity numbers and a lock flag. Each field is
 * marked required through javax validation NotNull and ApiParam required=true. The class is
 * Serializable so it can be passed between services.
 */
package kd.epm.eb.service.openapi.dto;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Marks the class as an API model so its ApiParam fields are described as request parameters.
 */
@ApiModel()
public class ModelDataUploadRequestDto implements Serializable {

    /**
     * 上传方案编码
     */
    @NotNull
    @ApiParam(value = "上传方案编码", required = true)
    private String schemeNumber;

    /**
     * 预算期间编码列表
     */
    @NotNull
    @ApiParam(value = "预算期间编码列表", required = true)
    private List<String> periodNumbers;

    /**
     * 源版本编码
     */
    @NotNull
    @ApiParam(value = "源版本编码", required = true)
    private String srcVersion;

    /**
     * 目标版本编码
     */
    @NotNull
    @ApiParam(value = "目标版本编码", required = true)
    private String tarVersion;

    /**
     * 目标组织编码列表
     */
    @NotNull
    @ApiParam(value = "目标组织编码列表", required = true)
    private List<String> tarEntityNumbers;

    /**
     * 是否锁定源数据及目标数据
     */
    @NotNull
    @ApiParam(value = "是否锁定源数据及目标数据", required = true)
    private Boolean isLock;

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    /**
     * Returns the stored list reference itself, so changes made by the caller show up in this
     * object.
     */
    public List<String> getPeriodNumbers() {
        return periodNumbers;
    }

    public void setPeriodNumbers(List<String> periodNumbers) {
        this.periodNumbers = periodNumbers;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getTarVersion() {
        return tarVersion;
    }

    public void setTarVersion(String tarVersion) {
        this.tarVersion = tarVersion;
    }

    /**
     * Returns the same list object that was set, not a copy.
     */
    public List<String> getTarEntityNumbers() {
        return tarEntityNumbers;
    }

    public void setTarEntityNumbers(List<String> tarEntityNumbers) {
        this.tarEntityNumbers = tarEntityNumbers;
    }

    /**
     * The accessor pair is named getLock/setLock but backs the isLock field. The type is a boxed
     * Boolean, so it is null until set.
     */
    public Boolean getLock() {
        return isLock;
    }

    public void setLock(Boolean lock) {
        isLock = lock;
    }
}
