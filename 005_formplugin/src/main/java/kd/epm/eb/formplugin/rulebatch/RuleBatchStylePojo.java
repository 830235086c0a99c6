package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchStylePojo {

    public void setTableLayoutString(String tableLayoutString) {
        // GAP: body to write
    }

    public void setBorderLeftString(String borderLeftString) {
        // GAP: body to write
    }

    public void setBorderTopString(String borderTopString) {
        // GAP: body to write
    }

    public void setWordBreakString(String wordBreakString) {
        // GAP: body to write
    }

    public void setVisibilityString(String visibilityString) {
        // GAP: body to write
    }

    public void setWidthString(String widthString) {
        // GAP: body to write
    }

    public void setMinWidthString(String minWidthString) {
        // GAP: body to write
    }

    public void setMaxWidthString(String maxWidthString) {
        // GAP: body to write
    }

    public void setPaddingString(String paddingString) {
        // GAP: body to write
    }

    public void setBorderString(String borderString) {
        // GAP: body to write
    }

    public void setBorderRightString(String borderRightString) {
        // GAP: body to write
    }

    public void setBorderBottomString(String borderBottomString) {
        // GAP: body to write
    }

    public void setVerticalAlignString(String verticalAlignString) {
        // GAP: body to write
    }

    public void setTextAlignString(String textAlignString) {
        // GAP: body to write
    }

    public void setColorString(String colorString) {
        // GAP: body to write
    }

    public void setFontSizeString(String fontSizeString) {
        // GAP: body to write
    }

    public RuleBatchStylePojo setFontWeightString(String fontWeightString) {
        // GAP: body to write
        return null;
    }

    public void setPositionString(String positionString) {
        // GAP: body to write
    }

    public void setZindexString(String zindexString) {
        // GAP: body to write
    }

    public void setLeftString(String leftString) {
        // GAP: body to write
    }

    public void setHeightString(String heightString) {
        // GAP: body to write
    }

    public void setCursorString(String cursorString) {
        // GAP: body to write
    }
}
