/*
 * Carries the outcome of pasting one value into a locked row or an expanded floating area: the
 * target position, the pasted text, a length-check flag and a result code, plus numbers, a view id
 * and an area index. Instances are plain mutable holders. Callers fill them through either
 * constructor or the setters and read them back. The class is Serializable, so instances can be
 * serialized along with whatever holds them.
 */
package kd.epm.eb.spread.fix;

import java.io.Serializable;

/**
 * 行锁定或开层后选中的内容 全能单元格粘贴
 */
public class FloatPasteInfo implements Serializable {

    /**
     * 单元格（浮动行）、范围（浮动列）
     */
    private String position;
    /**
     * 粘贴到位置的值
     */
    private String pasteValue;
    /**
     * 粘贴内容最大长度超过单元格能容纳的最大长度，1超范围、0在范围内
     */
    private int checkResult;

    /**
     * 处理结果 0 条数越界，1 格式和大小不一致，2 成功
     */
    private int deal = 2;

    /**
     * The three numbers below are stored exactly as given; nothing in this class derives or checks
     * them.
     */
    private String dimNumber;

    private String number;

    private String parentNumber;

    /**
     * 锁定行单元格粘贴后校验是否在一个视图内，是的话可以进行联动校验
     */
    private Long viewId = 0L;

    /**
     * 浮动列区域编码
     */
    private String areaIndex;

    public FloatPasteInfo() {
    }

    /**
     * Leaves viewId at its 0L default and areaIndex null; use the eight-argument form to record a
     * view.
     */
    public FloatPasteInfo(String position, String pasteValue, int checkResult, int deal, String dimNumber, String number, String parentNumber) {
        this.position = position;
        this.pasteValue = pasteValue;
        this.checkResult = checkResult;
        this.deal = deal;
        this.dimNumber = dimNumber;
        this.number = number;
        this.parentNumber = parentNumber;
    }

    /**
     * Same as the seven-argument form but also records viewId; passing null here replaces the 0L
     * default with null.
     */
    public FloatPasteInfo(String position, String pasteValue, int checkResult, int deal, String dimNumber, String number, String parentNumber, Long viewId) {
        this.position = position;
        this.pasteValue = pasteValue;
        this.checkResult = checkResult;
        this.deal = deal;
        this.dimNumber = dimNumber;
        this.number = number;
        this.parentNumber = parentNumber;
        this.viewId = viewId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPasteValue() {
        return pasteValue;
    }

    public void setPasteValue(String pasteValue) {
        this.pasteValue = pasteValue;
    }

    public int getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }

    public int getDeal() {
        return deal;
    }

    /**
     * deal starts at 2, the success code, so a result stays successful unless a caller sets 0 or
     * 1.
     */
    public void setDeal(int deal) {
        this.deal = deal;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    /**
     * areaIndex can only be set here, because neither constructor takes it.
     */
    public void setAreaIndex(String areaIndex) {
        this.areaIndex = areaIndex;
    }
}
