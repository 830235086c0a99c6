/*
 * Spreadsheet column for date fields: it can export a date as text formatted by its DateProp, and
 * it imports text by parsing it back with the same property.
 */
package kd.epm.eb.business.billimpexp.col;

import java.text.ParseException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateProp;

public class DateCol extends ExcelCol {
    // 日期时间字段是否按照指定格式转换后导出
    private boolean format;

    public boolean isFormat() {
        return format;
    }

    public void setFormat(boolean format) {
        this.format = format;
    }
    @Override
    public Object checkAndConverData(Object val) {
        val = super.checkAndConverData(val);
        return val;
    }
    public Object getVal(DynamicObject dyObj){
        // Formatting reads the date by getKey(), while the unformatted fallback reads realKey
        // through the base class.
        if ( format && getProp() != null){
            return ((DateProp)getProp()).format(dyObj, dyObj.getDate(getKey()));
        }
        return super.getVal(dyObj);
    }
    protected void setVal2Obj(Object val, DynamicObject dyObj){
        if (val instanceof String){
            try {
                DateProp dateProp = (DateProp)getProp();
                val = dateProp.parse(dyObj, (String)val);
            }
            catch (ParseException e){
               // The ParseException is wrapped so it leaves as an unchecked exception;
               // ExcelCol.setVal catches it and returns its message as the cell's error.
               throw new RuntimeException(e);
            }
        }

        dyObj.set(getRealKey(), val);
    }
}
