/*
 * Mutable bag of four read switches with plain getters and setters. excludeNull starts true and
 * the other three start false, so a fresh instance asks only for nulls to be excluded and does not
 * de-duplicate.
 */
package kd.epm.eb.common.olapdao;

/**
 * 类，用于OLAP API 读取数据的参数封装类
 */
public class OlapReadOption {
    private boolean excludeDynamicCalcResult; //是否排除动态公式结果
    private boolean excludeNull = true; // 是否排除空值
    /**
     * Independent of excludeNull: both can be set at once, and nothing here makes one imply the
     * other.
     */
    private boolean excludeNullOrDefault; // 是否排除空值和零值
    private boolean useDistinct; // 默认不去重

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isUseDistinct() {
        return useDistinct;
    }

    public void setUseDistinct(boolean useDistinct) {
        this.useDistinct = useDistinct;
    }
}
