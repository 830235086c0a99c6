/*
 * Holds one spreadsheet cell: its value as a Variant inside a CellData, an optional formula and
 * span info, a UserObject carrying dimension members and other keyed data, and its row and column.
 * setValue converts input to a Variant and records whether it differs from the stored one, which
 * callers read back through isChangeVal. Row and column are transient, so a sheet restamps them
 * when it hands a cell out. toJSon writes the value to JSON, valueToString turns it into text, and
 * cloneECell builds a copy from value, user objects and the float flag.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

/**
 * 通过Excel位置来解析.可保存维度字段(非单元格)的协同版
 *
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * cell值的存放类型. 现存在空值,number,千分位number,text
     */
    private volatile CellData cellData;
    private String formula;
    private ESpanInfo spanInfo;
    /**
     * 可以存放cell里面的任意内容
     * //TODO 序列化暂时无问题,但不保证永远 不会有问题, 后期可能需要针对object是否实现serializable做些设计
     */
    private UserObject userObject = new UserObject(0);
    /**
     * Set by every setValue call (true only when the stored value was replaced) and also writable
     * through setChangeVal; unlike row and col it is serialized.
     */
    private boolean isChangeVal = false;
    /**
     * 返回cell对应行
     */
    private transient int row = -1;
    /**
     * 返回cell对应列
     */
    private transient int col = -1;

    /**
     * Transient, so it is null after deserialization; within this class only getNewValue reads it.
     */
    private transient volatile Object newValue;
    private boolean isFloatCell;

    public ECell() {
        this.cellData = new CellData();
    }

    /**
     * Unlike the other constructors this creates no CellData, so setCellData must be called before
     * setValue, getValue or valueToString.
     */
    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }


    /**
     * row and col are transient and read 0 after deserialization, because field initializers do
     * not run then; ESheet calls this when it returns a cell from its table to restore the
     * position.
     */
    public void setRowAndCol(int row, int col){
        this.row = row;
        this.col = col;
    }

    public ECell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.cellData = new CellData();
        this.setValue(value);
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * 如果值发生改变则返回为true
     */
    public final boolean setValue(Object val) {
        Variant temp = convert2Variant(val);

        Variant oldcellData = cellData.getData();
        // Resets the flag so it reflects only this call.
        isChangeVal = false;
        //外层可能传入空字符串, 原值为空时空字符串不视为改变
        boolean oldValIsNull = oldcellData == null || oldcellData.isNull() || oldcellData.isEmpty();
        // A change is recorded in three cases: old empty and the new value's text non-empty (old
        // empty with val "" or null stays unchanged and nothing is stored); old non-empty and val
        // null; or old non-empty and the converted value compares unequal. Only then is temp
        // stored, e.g. old 5 and val Integer 5 both give BigDecimal 5, compareTo returns 0 and
        // false comes back.
        if ((oldValIsNull && val != null && StringUtils.isNotEmpty(val.toString()))
                || (!oldValIsNull && val == null) || (!oldValIsNull && temp.compareTo(oldcellData) != 0)) {
            isChangeVal = true;
            cellData.setData(temp);
        }
        return isChangeVal;
    }

    /**
     * Object转换成Variant
     */
    private Variant convert2Variant(Object val) {
        if (val instanceof BigDecimal) {
            return new Variant(val);
        } else if (val instanceof Number) {
            // Other Number types go through their decimal text, so Double 0.1 becomes BigDecimal
            // 0.1 rather than its binary expansion; Double NaN or Infinity make the BigDecimal
            // constructor throw NumberFormatException.
            return new Variant(new BigDecimal(val.toString()));
        } else if (val instanceof Variant){
            // A Variant equal to Variant.encryptVariant is kept as it is; any other Variant falls
            // through to new Variant(val) like a plain object.
            if (Variant.encryptVariant.equals(val)){
                return (Variant)val;
            }
        }
        return new Variant(val);
    }

    public Object getValue() {
        // Unlike valueToString, this does not guard against getData() returning null.
        return cellData.getData().getValue();
    }

    public Variant getVariant() {
        return cellData.getData();
    }

    public boolean isChangeVal() {
        return isChangeVal;
    }

    public void setChangeVal(boolean isChange){
        this.isChangeVal = isChange;
    }
    
    public void setCellData(CellData cellData){
        this.cellData = cellData;
    }

    /**
     *
     * @param key 静态常量UserObjectKey中取值
     * @return key对应的值
     */
    public Object getUserObject(String key) {
        return userObject.getUserObject(key);
    }

    public UserObject getUserObject(){
        return userObject;
    }

    /**
     *
     * @param key 静态常量UserObjectKey中取值
     * @param val 任意值
     */
    public void setUserObject(String key, Object val) {
        this.userObject.setUserObject(key, val);
    }

    public void setUserObject(UserObject userObject){
        this.userObject = userObject;
    }
    
    //TODO 传入 静态常量UserObjectKey
    public void removeUserObject(String key){
        this.userObject.remove(key);
    }
    
    public void clearAllUserObject(){
        this.userObject.clearAllUserObject();
    }

    public <T> T getUserObject(String key, T defaultValue) {
        Object v = getUserObject(key);
        // Unchecked cast: a stored value of another type is not caught here and fails with
        // ClassCastException where the caller uses it as T.
        return v == null ? defaultValue : (T) v;
    }

    /**
     * 添加维度到cell中的userObject
     */
    public void addDim2UserObject(IDimMember member) {
        this.userObject.addDim2UserObject(member);
    }

    /**
     * 批量添加维度成员到userObject
     */
    public void addDims2UserObject(List<IDimMember> members) {
        for (IDimMember m : members) {
            addDim2UserObject(m);
        }
    }

    /**
     * 获取userObject中的维度成员
     */
    public List<IDimMember> getMemberFromUserObject() {
        return userObject.getMemberFromUserObject();
    }

    public ESpanInfo getSpanInfo() {
        return spanInfo;
    }

    public void setSpanInfo(ESpanInfo spanInfo) {
        this.spanInfo = spanInfo;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * 判断是不是有公式
     */
    public boolean hasFormula() {
        // True only for a non-null formula that StringUtils.isNotEmpty accepts.
        return formula == null ? false : StringUtils.isNotEmpty(formula) ? true : false;
    }

    /**
     * 返回cell对应行
     */
    public int getRow() {
        return row;
    }

    /**
     * 返回cell对应列
     */
    public int getCol() {
        return col;
    }

    public String getExcelAxis() {
        // xy2Pos takes the column first, then the row.
        return ExcelUtils.xy2Pos(col, row);
    }

    /**
     * 显示维度信息
     */
    public String displayDimMsg() {
        return formatDimMsg(this.getMemberFromUserObject());
    }

    /**
     * 根据member列表格式化显示信息
     */
    public static String formatDimMsg(List<IDimMember> members) {

        StringBuilder sb = new StringBuilder();
        if (members != null && !members.isEmpty()) {
            sb.append("[");
            for (IDimMember mem : members) {
                sb.append(mem.getDimension().getName())
                        .append("!")
                        .append(mem.getName())
                        .append('|')
                        .append(mem.getNumber())
                        .append(";");
            }

            // Each member adds "dimension!name|number;" and the last ';' is removed here, so
            // members D!a|01 and E!b|02 give "[D!a|01;E!b|02]"; a null or empty list gives an
            // empty string.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        }

        return sb.toString();
    }


    /**
     * 将cell的值转为String.这个有特别的处理
     */
    public String valueToString() {
        Variant val = cellData.getData();

        // A null Variant gives an empty string; numbers and other values both use
        // Variant.toString, and dates first go through TypeConversionUtils.objToDate.
        if (val == null) {
            return "";
        } else if (val.isNumber()) { //TODO 给前端的千分符处理.  暂时放在这里.
            return val.toString();
        } else if (val.isDate()) {
            return TypeConversionUtils.objToDate(val).toString();
        }
        return val.toString();
    }

    public String toJSon(JsonGenerator jsonGenerator) throws IOException {
        if (this.getValue() != null) {
            jsonGenerator.writeObjectField("value", this.getValue());
        }
        jsonGenerator.writeBooleanField("locked", false);

        // Ends the cell object, which the caller must have opened along with any other fields; the
        // value field is omitted when getValue is null, and the return value is always null.
        jsonGenerator.writeEndObject();//单元格结束

        return null;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("")
                .add("value", (cellData == null ? "null" : cellData.getData()))
                .add("formula", formula)
                .add("isChangeVal", isChangeVal)
                .add("userObject", userObject)
                .toString();
    }

    public boolean isFloatCell() {
        return isFloatCell;
    }

    public void setFloatCell(boolean floatCell) {
        isFloatCell = floatCell;
    }

    public static ECell cloneECell(ECell eCell){
        if (eCell != null){
            // Copies value, user objects and the float flag only; formula and span info are not
            // carried over. The value goes through setValue on a new CellData, so a non-empty
            // value leaves the clone's isChangeVal true. A null argument returns null.
            ECell cloned = new ECell(eCell.getRow(),eCell.getCol(),eCell.getValue());
            cloned.getUserObject().putAll(eCell.getUserObject());
            cloned.setFloatCell(eCell.isFloatCell());
            return cloned;
        }
        return null;
    }
}
