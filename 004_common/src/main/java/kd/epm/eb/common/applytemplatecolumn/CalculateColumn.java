/*
 * A template column computed from a formula, with optional data map dimensions, a summary flag, a
 * beforesubmitnolook flag and the key of the base column used in the calculation. Its kind is
 * always Cal and its field type always NumberField, whatever the inherited setters were given.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName("CalculateColumn")
public class CalculateColumn extends BaseColumn {

    private boolean beforesubmitnolook;
    private List<DataMapDimension> dataMapDimensions;

    private String formula;
    private boolean issummary;

    //作为计算基准列的key
    private String hcolumnkey;

    /**
     * Ignores the inherited type field, so setType on this column has no effect on the result.
     */
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Cal;
    }

    /**
     * Fixed, so calculated values are always typed as numbers.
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

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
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
