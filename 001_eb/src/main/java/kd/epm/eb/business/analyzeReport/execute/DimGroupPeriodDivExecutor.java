/*
 * Computes a dimension group's value relative to a reference period. execute reads the current
 * value through getData, which also fills the member key with the page members and the offset
 * period. It then replaces the period slot with the period that AnalyseReportUtil.calcPeriod
 * derives (the ring flag is passed on to it), reads the reference value from the dataset's loaded
 * data, and puts the period back. The result is a plain quotient, or a growth rate when growth is
 * set, and is zero when no nonzero reference is found.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Year-on-year or period-on-period comparison of a dimension group: the value of its period
 * divided by the value of the reference period (the same period a year before, or the period
 * before), or, for a growth rate, the change relative to the reference value.
 */
public class DimGroupPeriodDivExecutor extends DimGroupPeriodExecutor {

    /**
     * Results keep ten decimals, rounded half up.
     */
    private static final int RATE_SCALE = 10;

    /**
     * When true the result is (current − reference) / |reference|; when false it is current /
     * reference.
     */
    private boolean growth;

    private boolean ring;

    public DimGroupPeriodDivExecutor() {
    }

    public DimGroupPeriodDivExecutor(Integer periodIndex, boolean growth, boolean ring, int periodOffset) {
        super(periodIndex, periodOffset);
        this.growth = growth;
        this.ring = ring;
    }

    public boolean isGrowth() {
        return growth;
    }

    public boolean isRing() {
        return ring;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        BigDecimal current = toDecimal(getData(context));
        BigDecimal reference = null;
        MembersKey membersKey = getMembersKey();
        Integer periodIndex = getPeriodIndex();
        Map<MembersKey, Object> olapData = context.getOlapData() == null ? null : context.getOlapData().get(getDatasetId());
        if (membersKey != null && periodIndex != null && olapData != null) {
            Object[] keys = membersKey.getKeys();
            Object period = keys[periodIndex];
            // A null period, or no reference period from calcPeriod, skips the lookup, which
            // leaves the reference null and the rate 0.
            String refPeriod = period == null ? null : AnalyseReportUtil.getInstance()
                    .calcPeriod(String.valueOf(period), ModelCacheContext.getOrCreate(context.getModelId()), ring);
            if (refPeriod != null) {
                keys[periodIndex] = refPeriod;
                // The key's hash is recomputed after each slot change so that the lookup hashes
                // the reference period.
                membersKey.initHashCode();
                reference = toDecimal(olapData.get(membersKey));
                // The original period goes back so the shared key is unchanged for later users.
                keys[periodIndex] = period;
                membersKey.initHashCode();
            }
        }
        BigDecimal rate = BigDecimal.ZERO;
        if (reference != null && reference.signum() != 0) {
            // A missing current value counts as zero, so its growth rate is −1 against any
            // positive reference.
            BigDecimal cur = current == null ? BigDecimal.ZERO : current;
            if (growth) {
                // Dividing by the absolute reference keeps the sign as the direction of change:
                // current −50 against reference −100 gives (−50 + 100) / 100 = 0.5, whereas
                // dividing by −100 would give −0.5.
                rate = cur.subtract(reference).divide(reference.abs(), RATE_SCALE, RoundingMode.HALF_UP);
            } else {
                rate = cur.divide(reference, RATE_SCALE, RoundingMode.HALF_UP);
            }
        }
        return new DimGroupResult(rate, false, DimGroupTypeEnum.NUMBER, getDimGroupDataFormat());
    }

    /**
     * Converts a loaded value to BigDecimal, and is also used by DimGroupBgRateExecutor. Null
     * stays null, and a value that Convert rejects with a runtime exception becomes null instead
     * of failing the evaluation.
     */
    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return Convert.toBigDecimal(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
