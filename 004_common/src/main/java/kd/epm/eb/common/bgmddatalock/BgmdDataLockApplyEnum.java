/*
 * Names the nineteen budget periods: twelve months, four quarters, two halves and the year total,
 * each with a lowercase code and an integer that serves as a bit position. Months run from M12 at
 * 0 to M01 at 11, then Q4 to Q1, HF2, HF1 and YEAR_TOTAL at 18. These are the same positions that
 * BgmdDataLockPeriodPolymer gives each node, where yeartotal holds bit 18 and m12 holds bit 0. The
 * lookups convert between codes, values and constants, and checkParentIsLock tests whether a
 * period's quarter, half or year is already set in a bitmask.
 */
package kd.epm.eb.common.bgmddatalock;

import kd.bos.exception.KDBizException;

/**
 * ClassName: BgmdDataLockApplyEnum 
 */
public enum  BgmdDataLockApplyEnum {

    // 12
    M12("m12",0)
    ,M11("m11",1)
    // 10
    ,M10("m10",2)
    ,M09("m09",3)
    ,M08("m08",4)
    // 07
    ,M07("m07",5)
    ,M06("m06",6)
    ,M05("m05",7)
    // 04
    ,M04("m04",8)
    ,M03("m03",9)
    ,M02("m02",10)
    // 01
    ,M01("m01",11)

    ,Q4("q4",12)
    ,Q3("q3",13)
    ,Q2("q2",14)
    ,Q1("q1",15)

    ,HF2("hf2",16)
    ,HF1("hf1",17)
    ,YEAR_TOTAL("yeartotal",18)
    ;

    /**
     * Lowercase period code, for example "m01" or "yeartotal", matched exactly by getEnumByNumber.
     */
    private String number;
    /**
     * Bit position of this period in a lock bitmask, from 0 to 18.
     */
    private Integer value;

    public String getNumber() {
        return number;
    }

    public Integer getValue() {
        return value;
    }


    BgmdDataLockApplyEnum(String number, Integer value ) {
        this.number = number;
        this.value = value;
    }



    /**
     * Linear scan with a case-sensitive equals; an unknown code such as "M01", or null, matches no
     * constant and raises KDBizException instead of returning null.
     */
    public static BgmdDataLockApplyEnum  getEnumByNumber( String number ) {
        for ( BgmdDataLockApplyEnum status : BgmdDataLockApplyEnum.values() ) {
            if ( status.getNumber().equals( number ) ) {
                return status;
            }
        }
        throw new KDBizException( "error report number: " + number );
    }

    /**
     * 检查上级数据是否已锁定
     * @param preValue 已申请的数据
     * @param oldValue 同批次已提交锁定的向已申请的数据
     */
    public static Boolean checkParentIsLock( Integer preValue, int oldValue ) {

        // preValue is unboxed, so it must be non-null. Each branch maps a value range to the bits
        // of its ancestors: months 0 to 2 check Q4 at 12, HF2 at 16 and year at 18. For example,
        // preValue 1 (M11) with oldValue 65536, which is 1 << 16, gives (65536 >> 16) & 1 = 1, so
        // HF2 counts as locked and the method returns TRUE.
        if ( preValue >= M12.getValue() && preValue <= M10.getValue() ) {
            // 上同季度
            if ( ( ( oldValue >> Q4.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

            // 上半年
            if ( ( ( oldValue >> HF2.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= M09.getValue() && preValue <= M07.getValue() ) {
            // 上同季度
            if ( ( ( oldValue >> Q3.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

            // 上半年
            if ( ( ( oldValue >> HF2.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= M06.getValue() && preValue <= M04.getValue() ) {
            // 上同季度
            if ( ( ( oldValue >> Q2.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

            // 上半年
            if ( ( ( oldValue >> HF1.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= M03.getValue() && preValue <= M01.getValue() ) {
            // 上同季度
            if ( ( ( oldValue >> Q1.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

            // 上半年
            if ( ( ( oldValue >> HF1.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= Q4.getValue() && preValue <= Q3.getValue() ) {
            // 下半年
            if ( ( ( oldValue >> HF2.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= Q2.getValue() && preValue <= Q1.getValue() ) {

            // 上半年
            if ( ( ( oldValue >> HF1.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( preValue >= HF2.getValue() && preValue <= HF1.getValue() ) {
            // 上年
            if ( ( ( oldValue >> YEAR_TOTAL.getValue() ) & 1 ) == 1 ) return Boolean.TRUE;

        } else if ( YEAR_TOTAL.getValue().equals( preValue ) ) {
            // The year total has no parent, so nothing above it can already be locked.
            return Boolean.FALSE;
        } else {
            // Values outside 0 to 18 are rejected, not treated as unlocked.
            throw new KDBizException( "error report value: " + preValue );
        }

        // Reached when no ancestor bit for preValue is set in oldValue.
        return Boolean.FALSE;
    }


    /**
     * Same exact-match scan as getEnumByNumber but on the bit value; Integer.equals against a null
     * value never matches, so null ends in KDBizException.
     */
    public static BgmdDataLockApplyEnum  getEnumByValue(Integer value ) {
        for ( BgmdDataLockApplyEnum type : BgmdDataLockApplyEnum.values() ) {
            if ( type.getValue().equals( value ) ) {
                return type;
            }
        }
        throw new KDBizException( "error report value: " + value );
    }

}
