/*
 * Base for page model nodes: a sign used as key, a name, layout settings, and a free-form user
 * object map. setDefaultStyle copies the layout settings onto control metadata, and subclasses
 * build and bind their controls through bindCtrlMapping and addToFront. The class is serializable,
 * but style and entityMeta are transient, so after deserialization both are null, because no
 * constructor runs for this class. Page.check fills entityMeta again when it is null.
 */
package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.utils.StringUtils;

public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Used as the control key, the field id and the property name, and for every lookup by sign in
     * Page.
     */
    private String sign;

    private String name;

    /**
     * Created in the constructor; putting an existing key replaces the old value.
     */
    private HashMap<String, Object> userObject;

    private transient Style style;

    /**
     * Defaults to 14 through the constructor.
     */
    private int fontSize;

    /**
     * 宽度
     */
    private LocaleString width;

    /**
     * 高度
     */
    private LocaleString height;

    private String labelDirection;

    private String textAlign;

    private String fieldTextAlign;

    private boolean mustInput = false;

    private boolean showLabel = true;

    /**
     * Filled by Page.check; TextEditElement passes it into new text field metadata.
     */
    protected transient EntityMetadata entityMeta;

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public void setEntityMeta(EntityMetadata entityMeta) {
        this.entityMeta = entityMeta;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public final void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getFieldTextAlign() {
        // A null or empty setting falls back to "center".
        if (StringUtils.isEmpty(fieldTextAlign)) {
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
     * Defaults: an empty Style, font size 14 and text align "left"; width, height and label
     * direction stay null, and mustInput is false.
     */
    public PageBasicInfo() {
        setStyle(getDefaultStyle());
        setFontSize(14);
        setTextAlign("left");
        userObject = new HashMap<>();
    }

    public void addUserObject(String key, Object obj) {
        this.userObject.put(key, obj);

    }

    /**
     * Returns null for a key that was never added.
     */
    public Object getUserObject(String key) {
        return this.userObject.get(key);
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

    /**
     * 建立sign和view控件的关系。
     */
    public abstract void bindCtrlMapping(IFormView view);

    /**
     * 将控件生产到运行时控件。
     */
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
     * Height is the set height, or "40px" when none is set. Width is changed only when set,
     * otherwise the control keeps its own width. Text align, font size and style are always
     * copied.
     */
    public void setDefaultStyle(ControlAp f7Field) {
        f7Field.setTextAlign(getTextAlign());
        f7Field.setHeight(new LocaleString("40px"));
        if (getHeight() != null) {
            f7Field.setHeight(getHeight());
        } else {
            f7Field.setHeight(new LocaleString("40px"));
        }
        f7Field.setFontSize(getFontSize());
        f7Field.setStyle(getStyle());
        if (getWidth() != null) {
            f7Field.setWidth(getWidth());
        }
        // The class check also admits subclasses such as EntryFieldAp. Label direction defaults to
        // "h" unless one is set, and the update event is always turned on.
        if (FieldAp.class.isAssignableFrom(f7Field.getClass())) {
            ((FieldAp) f7Field).setFieldTextAlign(getFieldTextAlign());
            ((FieldAp) f7Field).setLabelDirection("h");
            ((FieldAp) f7Field).setFireUpdEvt(true);
            if (getLabelDirection() != null) {
                ((FieldAp) f7Field).setLabelDirection(getLabelDirection());
            }
            // Only ever turns must-input on; when false, the field's existing flag is left as it
            // was.
            if (isMustInput()) {
                ((FieldAp) f7Field).getField().setMustInput(true);
            }

            ((FieldAp) f7Field).setShowTitle(isShowLabel());
        }
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Empty hook; Page overrides it to load and spread entity metadata.
     */
    public void check(IFormView view) {
    }

    /**
     * Drives setShowTitle in setDefaultStyle, which overwrites any earlier title setting on the
     * field.
     */
    private boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
}
