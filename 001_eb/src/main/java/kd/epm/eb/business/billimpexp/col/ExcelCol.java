/*
 * Base description of one spreadsheet column mapped to a field of a DynamicObject, used for both
 * import and export. Import goes through setVal, which runs checkAndConverData and then
 * setVal2Obj, turning any thrown error into a returned message. Export goes through getVal and
 * getVal2Show. Subclasses override these hooks for combo and date fields, and initConfig fills
 * realKey, title and must-input from the field's metadata property.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class ExcelCol {
    private String key;

    private int colIndex;

    /**
     * The two-argument constructor sets realKey equal to key, and initConfig later overwrites it
     * with the property name. Reads and writes in this class use realKey, not key.
     */
    private String realKey;

    //列标题
    private String title;

    //字段是否不是数据库字段，数据看上去是数据库字段，但是在数据库查询时不作为字段使用
    private boolean noDB = false;

    //是否必录
    private boolean mustInput;

    private IDataEntityProperty prop;

    public ExcelCol(){}
    public ExcelCol(String key, int colIndex){
        this.key = key;
        this.realKey = key;
        this.colIndex = colIndex;
    }
    public ExcelCol(String key, String realKey, int colIndex){
        this.key = key;
        this.realKey = realKey;
        this.colIndex = colIndex;
    }

    public boolean isNoDB() {
        return noDB;
    }

    public void setNoDB(boolean noDB) {
        this.noDB = noDB;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getRealKey() {
        return realKey;
    }

    public void setRealKey(String realKey) {
        this.realKey = realKey;
    }

    /**
     * Only null is rejected here; an empty string passes, while checkString also treats it as
     * missing.
     */
    public Object checkAndConverData(Object val){
        //检查是否必填
        if (val == null && mustInput){
            throwError(ResManager.loadKDString("必录项未填","ExcelCol_1","epm-eb-business"));
        }

        return val;
    }
    /**
     * Example: a Double 12.50 becomes "12.5", and 100.0 becomes "100" (stripTrailingZeros gives
     * 1E+2, and toPlainString avoids the exponent). Converted non-strings skip the must-input
     * check. A Double NaN or infinity makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public Object checkString(Object val){
        // 非字符串值转换为字符串，数字去掉末尾的零

        String result = null;

        if (val != null && !(val instanceof String)){
            if (val instanceof Number){
                BigDecimal bigDecimal = new BigDecimal(val.toString());

                val = bigDecimal.stripTrailingZeros().toPlainString();
            }
            else {
                val = val.toString();
            }
        }
        else {

            if (isMustInput()) {
                if (val == null || StringUtils.isEmpty((String) val)) {
                    result = ResManager.loadKDString("必录项未填","ExcelCol_1","epm-eb-business");
                }
            }
        }

        if (result != null) {
            throwError(result);
        }
        return val;
    }

    // 设置值到动态字段，返回值为错误信息
    public String setVal( Object val, DynamicObject dyObj){
        String checkResult = null;
        // Returns null on success. A value that is null after conversion writes nothing, so the
        // field keeps its previous content. Catching Throwable means errors from subclass hooks,
        // such as DateCol's wrapped ParseException, come back as messages instead of propagating.
        try {
            val = checkAndConverData(val);

            if ( val != null){
                setVal2Obj(val, dyObj);
            }
        } catch (Throwable throwable) {
            checkResult = throwable.getMessage();
        }

        return checkResult;
    }

    protected void setVal2Obj(Object val, DynamicObject dyObj){
        dyObj.set(realKey, val);
    }
    public Object getVal( DynamicObject dyObj){
        Object val =  dyObj.get(realKey);
        if (val != null){
            val = getVal2Show(val);
        }
        return val;
    }

    /**
     * Default export text; getVal only calls this with a non-null value.
     */
    protected Object getVal2Show(Object val){
        return val.toString();
    }
    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns false when prop is null or has no display name; in the second case prop and realKey
     * have already been replaced. Must-input is taken only from FieldProp properties and otherwise
     * keeps its earlier value.
     */
    public boolean initConfig(IDataEntityProperty prop){
        if (prop != null){

            this.prop = prop;
            this.realKey = prop.getName();

            LocaleString displayName  = prop.getDisplayName();
            if (displayName == null){
                return false;
            }

            this.title = displayName.getLocaleValue();

            if (prop instanceof FieldProp){
                this.mustInput = ((FieldProp)prop).isMustInput();
            }

            return true;
        }

        return false;
    }

    public void throwError(String errorInfo){
        throw new KDBizException(errorInfo);
    }

}
