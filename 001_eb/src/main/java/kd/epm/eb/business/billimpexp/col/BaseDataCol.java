package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;

/**
 * Column for a base data field. It takes two sheet columns, the number and the name of the
 * referenced data; the number is what an import matches on.
 */
public class BaseDataCol extends ExcelCol {

    /**
     * 文本格式
     */
    private static final String TEXT_FORMAT = "@";

    private String numberProp;

    private String nameProp;

    private String numberPropText;

    private String namePropText;

    /**
     * 导入时是否按编码、名称合并查询
     */
    private boolean combineQ = true;

    @Override
    public boolean initConfig(IDataEntityProperty prop) {
        boolean ok = super.initConfig(prop);
        if (ok) {
            this.numberProp = BillImpExpUtils.getNumberProp(prop, false);
            this.nameProp = BillImpExpUtils.getNameProp(prop, false);
            this.numberPropText = BillImpExpUtils.getNumberProp(prop, true);
            this.namePropText = BillImpExpUtils.getNameProp(prop, true);
        }
        return ok;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getNameProp() {
        return nameProp;
    }

    public String getNumberPropText() {
        return numberPropText;
    }

    public String getNamePropText() {
        return namePropText;
    }

    /**
     * Numbers are kept as text in the sheet, so codes such as "007" keep their leading zeros.
     */
    public String getNumberFormat() {
        return TEXT_FORMAT;
    }

    /**
     * Names take the sheet's general format.
     */
    public String getNameFormat() {
        return null;
    }

    public boolean isCombineQ() {
        return combineQ;
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    /**
     * The referenced data is shown by its number.
     */
    @Override
    protected Object getVal2Show(Object val) {
        if (val instanceof DynamicObject && numberProp != null) {
            return ((DynamicObject) val).getString(numberProp);
        }
        return super.getVal2Show(val);
    }
}
