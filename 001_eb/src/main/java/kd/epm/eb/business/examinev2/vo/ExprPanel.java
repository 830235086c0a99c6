package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;

/**
 * One piece of a formula as it is shown on the report: a member operand or a piece of text. The
 * member key starts as the panel's own key and is set to the operand's member key for members.
 */
public class ExprPanel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private ExprPanelTypeEnum type;

    private boolean canClick;

    private String memberKey;

    private String showString;

    private String value;

    public ExprPanel() {
    }

    public ExprPanel(String key, ExprPanelTypeEnum type, boolean canClick) {
        this.key = key;
        this.memberKey = key;
        this.type = type;
        this.canClick = canClick;
    }

    public String getKey() {
        return key;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setShowString(String showString) {
        this.showString = showString;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getShowString() {
        return showString;
    }

    public boolean isCanClick() {
        return canClick;
    }

    public String getValue() {
        return value;
    }

    public ExprPanelTypeEnum getType() {
        return type;
    }
}
