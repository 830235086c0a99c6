/*
 * Shared base for pages, areas and elements. It holds a sign, a name, sizes, alignment, font size,
 * style, required and label flags, and a map of extra keyed objects. setDefaultStyle copies these
 * settings onto a designer ControlAp. Field controls receive the extra label, alignment and
 * required settings. The constructor sets font size 14, left text alignment and an empty Style.
 * check is an empty hook that Page overrides.
 */
package kd.epm.eb.ebBusiness.page.model;

import java.io.Serializable;
import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

import org.apache.commons.lang3.StringUtils;

public abstract class PageBasicInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sign;
	private String name;
	/**
	 * Keyed by caller-chosen strings. Putting an existing key replaces the earlier object.
	 */
	private HashMap<String, Object> userObject;
	/**
	 * Marked transient. Because this class itself is Serializable, its constructor does not run on
	 * deserialization, so style stays null until it is set again.
	 */
	private transient Style style;
	private int fontSize;
	private LocaleString width;

	private LocaleString height;

	private String labelDirection;

	public String getTextAlign() {
		return textAlign;
	}

	/**
	 * 控件文本对齐方式
	 */
	private String textAlign;
	
	/**
	 * 填充文本对齐方式
	 */
	private String fieldTextAlign;
	
	
	/**
	 * 是否必填，默认非必填 true表示必填
	 */
	private boolean mustInput = false;
	
	/**
	 * 是否显示label
	 */
	private boolean showLabel = true;

	public final void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}
	

	/**
	 * A null or empty value falls back to "center". textAlign has no such fallback and gets "left"
	 * only from the constructor.
	 */
	public String getFieldTextAlign() {
		if(StringUtils.isEmpty(fieldTextAlign)) {
			return "center";
		}
		return fieldTextAlign;
	}


	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}


	public String getLabelDirection() {
		return labelDirection;
	}

	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * The setters called here are final, so subclass overrides cannot run during construction.
	 */
	public PageBasicInfo() {
		setStyle(getDefaultStyle());
		setFontSize(14);
		setTextAlign("left");
		userObject = new HashMap<>();
	}

	public void addUserObject(String key, Object obj) {
		userObject.put(key, obj);
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;

	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public abstract void bindCtrlMapping(IFormView view);

	public abstract void addToFront();

	public Style getStyle() {
		return style;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	private Style getDefaultStyle() {
		Style style = new Style();
		return style;
	}


	/**
	 * 设置默认样式
	 */

	public void setDefaultStyle(ControlAp f7Field) {
		f7Field.setTextAlign(getTextAlign());// 文本对齐方向
		f7Field.setHeight(new LocaleString("40px"));
		if (getHeight() != null) {
			f7Field.setHeight(getHeight());
		} else {
			f7Field.setHeight(new LocaleString("40px"));
		}
		f7Field.setFontSize(getFontSize());
		f7Field.setStyle(getStyle());// 默认样式多处设置，最终设置到 配置中，最后一次起作用
		if (getWidth() != null) {
			f7Field.setWidth(getWidth());
		}
		// isAssignableFrom means subclasses of FieldAp receive these field settings too.
		if (FieldAp.class.isAssignableFrom(f7Field.getClass())) {

			((FieldAp) f7Field).setFieldTextAlign(getFieldTextAlign());// 填充文本对齐方向
			((FieldAp) f7Field).setLabelWidth(new LocaleString("70px"));// Label占用宽度
			((FieldAp) f7Field).setLabelDirection("h");// 横向显示
			((FieldAp) f7Field).setFireUpdEvt(true);// 实时同步Model值
			if (getLabelDirection() != null) {
				((FieldAp) f7Field).setLabelDirection(this.getLabelDirection());
			}

			// Only switches required on. When mustInput is false, the field's existing setting is
			// left as it was.
			if (this.isMustInput()) {
				((FieldAp) f7Field).getField().setMustInput(true);
			}
			
			((FieldAp) f7Field).setShowTitle(this.isShowLabel());

		}

	}
	
	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
	
	/**
	 * Marked transient, so Page.check reloads the metadata whenever it is null.
	 */
	protected transient EntityMetadata entityMeta;

	public EntityMetadata getEntityMeta() {
		return entityMeta;
	}

	public void setEntityMeta(EntityMetadata entityMeta) {
		this.entityMeta = entityMeta;
	}
	
	public void check(IFormView view) {

	}


	/**
	 * 是否显示label
	 */
	private boolean isShowLabel() {
		return showLabel;
	}


	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

}
