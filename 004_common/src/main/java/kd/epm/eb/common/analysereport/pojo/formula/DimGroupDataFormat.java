/*
 * Display and rounding settings for a dimension combination value: a power-of-ten unit, a format
 * type and a digit count. DimGroupResult reads these settings to scale, round and print numbers.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;

public class DimGroupDataFormat {
    /**
     * Power of ten the value is divided by for display; 3 shows 12345 as 12.345 before rounding.
     * It stays 0 with the two-argument constructor.
     */
    private int unit = 0;
    private DataFormatTypeEnum dataFormat;
    /**
     * 小数位数
     */
    private int digit;

    public DimGroupDataFormat(int unit, DataFormatTypeEnum dataFormat, int digit) {
        this(dataFormat, digit);
        this.unit = unit;
    }

    public DimGroupDataFormat(DataFormatTypeEnum dataFormat, int digit) {
        this.dataFormat = dataFormat;
        this.digit = digit;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public DataFormatTypeEnum getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatTypeEnum dataFormat) {
        this.dataFormat = dataFormat;
    }

    public int getDigit() {
        return digit;
    }

    public void setDigit(int digit) {
        this.digit = digit;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when dataFormat is null.
        return "DimGroupDataFormat{" +
                "unit=" + unit +
                ", dataFormat=" + dataFormat.getReferDigitKey() +
                ", digit=" + digit +
                '}';
    }
}
