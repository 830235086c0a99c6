/*
 * Carries the settings passed into cube and member building: a log statistics collector, the
 * default storage type for members and the cube parameters, each with a plain getter and setter.
 */
package kd.epm.eb.common.shrek.domain;

import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 配置信息
 *
 */
public class ShrekConfig {

    /**
     * 标识日志统计信息
     */
    private LogStats stats = null;

    /**
     * 成员默认存储方式
     */
    private MemberStorageTypes defaultStorageType;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    public LogStats getStats() {
        return stats;
    }

    /**
     * None of the factory methods in ShrekConfigServiceHelper set this, so it stays null unless a
     * caller sets it.
     */
    private ShrekParamUtils.CubeParams cubeParams = null;

    public MemberStorageTypes getDefaultStorageType() {
        return defaultStorageType;
    }

    public void setDefaultStorageType(MemberStorageTypes defaultStorageType) {
        this.defaultStorageType = defaultStorageType;
    }

    public ShrekParamUtils.CubeParams getCubeParams() {
        return cubeParams;
    }

    public void setCubeParams(ShrekParamUtils.CubeParams cubeParams) {
        this.cubeParams = cubeParams;
    }
}
