/*
 * Mutable holder of six Integer layout values: width, height and four edge offsets, with plain
 * getters and setters. It does not implement Serializable, so Java serialization of an object
 * holding it fails. Every value starts null, and nothing enforces a range, so zero or negative
 * values are accepted.
 */
package kd.epm.eb.common.rule.edit;

public class StylePojo {
    //样式width、height、top、right、bottom、left
    private Integer widthInteger;
    private Integer heightInteger;
    /**
     * The four edge offsets are independent of width and height. Setting left, right and width
     * together can give conflicting values that nothing here reconciles.
     */
    private Integer topInteger;
    private Integer rightInteger;
    private Integer bottomInteger;
    private Integer leftInteger;



    /**
     * Returns null when unset. Unboxing into int then throws NullPointerException.
     */
    public Integer getWidthInteger() {
        return widthInteger;
    }

    public void setWidthInteger(Integer widthInteger) {
        this.widthInteger = widthInteger;
    }

    public Integer getHeightInteger() {
        return heightInteger;
    }

    public void setHeightInteger(Integer heightInteger) {
        this.heightInteger = heightInteger;
    }

    public Integer getTopInteger() {
        return topInteger;
    }

    public void setTopInteger(Integer topInteger) {
        this.topInteger = topInteger;
    }

    public Integer getRightInteger() {
        return rightInteger;
    }

    public void setRightInteger(Integer rightInteger) {
        this.rightInteger = rightInteger;
    }

    public Integer getBottomInteger() {
        return bottomInteger;
    }

    public void setBottomInteger(Integer bottomInteger) {
        this.bottomInteger = bottomInteger;
    }

    public Integer getLeftInteger() {
        return leftInteger;
    }

    public void setLeftInteger(Integer leftInteger) {
        this.leftInteger = leftInteger;
    }
}
