/*
 * Carries the settings of one roll copy. The constructor takes the source and target data type,
 * version, audit trial and period dimensions, and the "actual" source period, target period, data
 * type and version are set later through setters. rollType and intiType both default to ROLL_ALL
 * ("1"), and logRecordId defaults to 0. getProgressKey builds its key lazily from the model id and
 * the number of the first target data type member, then caches it on the instance.
 */
package kd.epm.eb.formplugin.rollingbudget;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

import org.jetbrains.annotations.NotNull;

public class RollInitObject {
    /**
     * Default value for both rollType and intiType.
     */
    public static final String ROLL_ALL = "1";
    private String rollType = ROLL_ALL;
    private String intiType = ROLL_ALL;
    // 源数据类型
    private Dimension srcDataType;
    // 目标数据类型
    private Dimension tarDataType;
    // 源版本
    private Dimension srcVersion;
    // 目标版本
    private Dimension tarVersion;
    // 源审计轮次
    private Dimension srcTrial;
    // 目标审计轮次
    private Dimension tarTrial;
    // 源期间
    private Dimension srcPeriod;
    // 目标期间
    private Dimension tarPeriod;
    //实际滚动复制源期间
    private Dimension actualSrcPeriod;
    //实际滚动复制目标期间
    private Dimension actualTarPeriod;
    //实际滚动复制源数据类型
    private Dimension actualSrcDataType;
    //实际滚动复制源版本
    private Dimension actualSrcVersion;

    /**
     * The four actual-* dimensions are not set here and stay null until their setters run.
     */
    public RollInitObject(Dimension srcDataType, Dimension tarDataType, Dimension srcVersion, Dimension tarVersion,
                          Dimension srcTrial, Dimension tarTrial, Dimension srcPeriod, Dimension tarPeriod) {
        this.srcDataType = srcDataType;
        this.tarDataType = tarDataType;
        this.srcVersion = srcVersion;
        this.tarVersion = tarVersion;
        this.srcTrial = srcTrial;
        this.tarTrial = tarTrial;
        this.srcPeriod = srcPeriod;
        this.tarPeriod = tarPeriod;
    }

    public Dimension getSrcDataType() {
        return srcDataType;
    }

    public void setSrcDataType(Dimension srcDataType) {
        this.srcDataType = srcDataType;
    }

    public Dimension getTarDataType() {
        return tarDataType;
    }

    public void setTarDataType(Dimension tarDataType) {
        this.tarDataType = tarDataType;
    }

    public Dimension getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(Dimension srcVersion) {
        this.srcVersion = srcVersion;
    }

    public Dimension getTarVersion() {
        return tarVersion;
    }

    public void setTarVersion(Dimension tarVersion) {
        this.tarVersion = tarVersion;
    }

    public Dimension getSrcTrial() {
        return srcTrial;
    }

    public void setSrcTrial(Dimension srcTrial) {
        this.srcTrial = srcTrial;
    }

    public Dimension getTarTrial() {
        return tarTrial;
    }

    public void setTarTrial(Dimension tarTrial) {
        this.tarTrial = tarTrial;
    }

    public Dimension getSrcPeriod() {
        return srcPeriod;
    }

    public void setSrcPeriod(Dimension srcPeriod) {
        this.srcPeriod = srcPeriod;
    }

    public Dimension getTarPeriod() {
        return tarPeriod;
    }

    public void setTarPeriod(Dimension tarPeriod) {
        this.tarPeriod = tarPeriod;
    }

    public Dimension getActualSrcPeriod() {
        return actualSrcPeriod;
    }

    public void setActualSrcPeriod(Dimension actualSrcPeriod) {
        this.actualSrcPeriod = actualSrcPeriod;
    }

    public Dimension getActualTarPeriod() {
        return actualTarPeriod;
    }

    public void setActualTarPeriod(Dimension actualTarPeriod) {
        this.actualTarPeriod = actualTarPeriod;
    }

    public Dimension getActualSrcDataType() {
        return actualSrcDataType;
    }

    public void setActualSrcDataType(Dimension actualSrcDataType) {
        this.actualSrcDataType = actualSrcDataType;
    }

    public Dimension getActualSrcVersion() {
        return actualSrcVersion;
    }

    public void setActualSrcVersion(Dimension actualSrcVersion) {
        this.actualSrcVersion = actualSrcVersion;
    }

    public void setRollType(@NotNull String rollType) {
        this.rollType = rollType;
    }

    public String getRollType() {
        return rollType;
    }

    public String getIntiType() {
        return intiType;
    }

    public void setIntiType(String intiType) {
        this.intiType = intiType;
    }

    /**
     * The first call builds "ROLL-" + modelId + "-" + the first target data type member's number,
     * for example "ROLL-5-X" for model 5 and member X. Later calls return that cached key even for
     * a different modelId or after setTarDataType. tarDataType must therefore hold at least one
     * member on the first call.
     */
    public String getProgressKey(@NotNull Long modelId){
        if (progressKey==null){
            progressKey = "ROLL-"+modelId + "-" + tarDataType.getMembers().get(0).getNumber();
        }
        return progressKey;
    }
    private String progressKey = null;

    public void setLogRecordId(Long logRecordId) {
        this.logRecordId = logRecordId;
    }
    public Long getLogRecordId() {
        return logRecordId;
    }
    /**
     * Defaults to 0 until setLogRecordId is called.
     */
    private Long logRecordId = 0L;
}
