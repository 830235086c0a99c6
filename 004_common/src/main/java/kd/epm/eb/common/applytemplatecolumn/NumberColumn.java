/*
 * Describes a computed column that holds a formula string. It reports type NumberC and field type
 * NumberField as constants, and, like the value columns, it has submit-ignore and summary flags
 * and the hcolumnkey source field.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * 计算列
 */
@JsonTypeName(value = "NumberColumn")
public class NumberColumn extends BaseColumn {

    /**
     * 提交忽略
     */
    private boolean beforesubmitnolook;

    /**
     * 公式
     */
    private String formula;

    /**
     * 是否会计科目行汇总结果列
     */
    private boolean issummary;

    /**
     * 汇总结果来源字段
     */
    private String hcolumnkey;

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.NumberC;
    }

    /**
     * Returns NumberField for every instance, overriding BaseColumn's version, so a computed
     * column always reports a number field.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.NumberField;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }

}
