/*
 * Mutable parse cursor over a string: the text, the position reached so far, and a type marker
 * character, each set and read through plain accessors.
 */
package kd.epm.eb.olap.transaction;

public class StringInfo {
    private String strVal;//值
    private int currentIndex; //当前解析到的位置

    public char getTypeSign() {
        return typeSign;
    }

    public void setTypeSign(char typeSign) {
        this.typeSign = typeSign;
    }

    /**
     * Declared after its accessors; it holds the char default of zero until setTypeSign is called.
     */
    private char typeSign; //类型标记

    public String getStrVal() {
        return strVal;
    }

    public void setStrVal(String strVal) {
        this.strVal = strVal;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
