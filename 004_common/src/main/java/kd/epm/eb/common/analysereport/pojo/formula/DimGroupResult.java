/*
 * Holds one dimension combination's fetched value: either a number with its format, or a raw
 * non-numeric value. Formula nodes feed getToCalculateResult into calculations,
 * FormulaNode.calculate writes running totals into result, and getShowResult turns the value into
 * display text. numberType chooses the path and becomes false only through the Object constructor
 * or its setter.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

public class DimGroupResult {
    /**
     * True by default, so both the no-argument constructor and the numeric constructor give
     * numeric results.
     */
    private boolean numberType = true;

    /**
     * Raw value for non-numeric results; it is shown as text and quoted in type errors.
     */
    private Object rowResult;
    /**
     * 数值结果
     */
    private BigDecimal result = BigDecimal.ZERO;
    /**
     * 是否带单位
     */
    private boolean hasUnit = false;
    /**
     * 维度组合的类型
     */
    private DimGroupTypeEnum dimGroupType;
    /**
     * 数据格式（单位、格式类型、小数位数）
     */
    private DimGroupDataFormat dimGroupDataFormat;

    /**
     * 是否需要更换小数位数
     */
    private boolean needChangeRateDigit = false;

    /**
     * Kept out of JSON so the derived text is neither written nor read as a property.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getShowResult() {
        String showResult = "";
        // For non-numeric values, dates print as yyyy-MM-dd HH:mm:ss, other values print through
        // toString, and null gives an empty string.
        if (!numberType) {
            if (rowResult instanceof Date) {
                Date date = (Date) rowResult;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                showResult = sdf.format(date);
            } else if (rowResult != null) {
                showResult = rowResult.toString();
            }
        } else {
            // Numeric values need a format set; with none, the next line throws.
            DimGroupDataFormat dimGroupDataFormat = this.getDimGroupDataFormat();
            if (DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()) {
                // Rates are stored as fractions and shown as percentages, with the unit ignored.
                // For example, 0.12345 with digit 2 becomes 12.345, rounds half up to 12.35 and is
                // shown as 12.35%.
                BigDecimal multiply = result.multiply(BigDecimal.TEN.pow(2));
                multiply = multiply.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                showResult = multiply.toString() + "%";
            } else {
                // Other formats divide by ten to the unit and round to digit places. For example,
                // 1234567 with unit 3 and digit 2 shows 1234.57.
                BigDecimal divide = result.divide(BigDecimal.TEN.pow(dimGroupDataFormat.getUnit()), dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                showResult = divide.toString();
            }
        }
        return showResult;
    }

    @JSONField(serialize = false, deserialize = false)
    public BigDecimal getToCalculateResult() {
        BigDecimal toCalculateResult;
        DimGroupDataFormat dimGroupDataFormat = this.getDimGroupDataFormat();
        // Rates keep two extra places because they are fractions. With digit 2, 0.123456 is kept
        // as 0.1235, which displays as 12.35%.
        if (DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()) {
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit() + 2, RoundingMode.HALF_UP);
        } else {
            // The unit is not applied here, so calculations use the unscaled magnitude.
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
        }
        return toCalculateResult;
    }

    /**
     * Non-numeric result; result stays ZERO and no format is set.
     */
    public DimGroupResult(Object rowResult) {
        this.numberType = false;
        this.rowResult = rowResult;
    }

    /**
     * hasUnit is auto-unboxed, so passing null throws.
     */
    public DimGroupResult(BigDecimal result, Boolean hasUnit, DimGroupTypeEnum dimGroupType, DimGroupDataFormat dimGroupDataFormat) {
        this.result = result;
        this.hasUnit = hasUnit;
        this.dimGroupType = dimGroupType;
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    /**
     * Numeric result starting at ZERO with no format, used as a running total, as
     * CalculateFormulaNode does.
     */
    public DimGroupResult() {
    }

    public boolean isNumberType() {
        return numberType;
    }

    public void setNumberType(boolean numberType) {
        this.numberType = numberType;
    }

    public Object getRowResult() {
        return rowResult;
    }

    public void setRowResult(Object rowResult) {
        this.rowResult = rowResult;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public boolean isHasUnit() {
        return hasUnit;
    }

    public void setHasUnit(boolean hasUnit) {
        this.hasUnit = hasUnit;
    }

    public DimGroupTypeEnum getDimGroupType() {
        return dimGroupType;
    }

    public void setDimGroupType(DimGroupTypeEnum dimGroupType) {
        this.dimGroupType = dimGroupType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    public boolean isNeedChangeRateDigit() {
        return needChangeRateDigit;
    }

    public void setNeedChangeRateDigit(boolean needChangeRateDigit) {
        this.needChangeRateDigit = needChangeRateDigit;
    }

    @Override
    public String toString() {
        // A null type or format prints as empty text instead of failing.
        if(numberType) {
            return "DimGroupResult{" +
                    "result=" + result +
                    ", hasUnit=" + hasUnit +
                    ", dimGroupType=" + (dimGroupType != null? dimGroupType.getName():"") +
                    ", dimGroupDataFormat=" + (dimGroupDataFormat != null? dimGroupDataFormat.toString():"") +
                    ", needChangeRateDigit=" + needChangeRateDigit +
                    '}';
        } else {
            return "DimGroupResult{" +
                    "rowResult=" + rowResult +
                    '}';
        }
    }
}
