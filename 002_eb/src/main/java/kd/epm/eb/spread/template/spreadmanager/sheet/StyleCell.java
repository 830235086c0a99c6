/*
 * Extends ECell with style attributes (colours, alignment, formatter, font, lock and indent) that
 * toJSon writes as a nested style object. ESheet creates it instead of ECell when its style-cell
 * flag is set, and the copy constructor lifts an existing ECell's content into one.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 *  Cell样式.
 *  
 * 
 */
public class StyleCell extends ECell {

	private String backColor;   //背景色
	private String foreColor;   //前景色
	private int hAlign;         //水平对齐方式
	private int vAlign;         //垂直对齐方式
	private String formatter;   //格式化
	private String font;        //字体
	private boolean locked;     //是否锁定
    private int textIndent;    //缩进
	
	public StyleCell(){
	}
	
	/**
	 * 通过ECell初始化StyleCell
	 * @param cell
	 */
    public StyleCell(ECell cell){
        // The implicit ECell() call has already made a CellData, so setValue can run; value,
        // formula, span info, user objects and position are copied, while the float flag and all
        // style fields keep their defaults.
        setValue(cell.getValue());
        setFormula(cell.getFormula());
        setSpanInfo(cell.getSpanInfo());
        cell.getUserObject().forEach((k,v) -> setUserObject(k, v));  
        this.setRowAndCol(cell.getRow(),cell.getCol());
    }
	
	@Override
    public String toJSon(JsonGenerator jsonGenerator) throws IOException {
		if(this.getValue() != null)
		    jsonGenerator.writeObjectField("value", this.getValue());

        // Unlike ECell.toJSon, this does not end the enclosing cell object; it opens and closes
        // only the nested style object, and it returns null.
        jsonGenerator.writeObjectFieldStart("style");

		if(backColor != null)
		    jsonGenerator.writeStringField("backColor", backColor);

		if(foreColor != null)
            jsonGenerator.writeStringField("foreColor", foreColor);

		// hAlign and vAlign of 0 are treated as unset and omitted, as are null string attributes.
		if(hAlign != 0)
            jsonGenerator.writeNumberField("hAlign", hAlign);

		if(vAlign != 0)
            jsonGenerator.writeNumberField("vAlign", vAlign);

		if(formatter != null)
            jsonGenerator.writeStringField("formatter", formatter);

		if(font != null)
		    jsonGenerator.writeStringField("font", font);

		// locked is always written, while textIndent appears only when positive.
		jsonGenerator.writeBooleanField("locked", locked);

        if(this.textIndent > 0){
            jsonGenerator.writeNumberField("textIndent",this.textIndent);
        }
		jsonGenerator.writeEndObject();

        return null;
    }
	
	/**
	 * 设置背景色
	 * @param backColor
	 */
	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	/**
	 * 设置前景色
	 * @param foreColor
	 */
	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	/**
	 * 设置水平对齐
	 * @param hAlign
	 */
	public void sethAlign(int hAlign) {
		this.hAlign = hAlign;
	}

	/**
	 * 设置 垂直对齐
	 * @param vAlign
	 */
	public void setvAlign(int vAlign) {
		this.vAlign = vAlign;
	}

	/**
	 * 设置格式化
	 * @param formatter
	 */
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String getFormatter(){
	    return this.formatter;
    }
	
	public String getFont() {
		return font;
	}

	/**
	 * 设置字体
	 * @param font 
	 */
	public void setFont(String font) {
		this.font = font;
	}

	/**
	 * 设置是否锁定
	 * @param locked
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * 获取是否锁定
	 * @return
	 */
    public boolean isLocked() {
        return locked;
    }

    /**
     * 设置缩进
     * @param textIndent
     */
    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    public int getTextIndent(){
	    return this.textIndent;
    }
}
