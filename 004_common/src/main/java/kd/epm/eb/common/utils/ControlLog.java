/*
 * Serializable record of one control check outcome. It holds a type, a result level that is one of
 * three constants, tip and popup message texts, and a detail page or an ordered map of detail
 * pages. It also keeps a line count and a creation timestamp. getResultImageKey turns the level
 * into an icon path for display.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * @apiNote 管控提示信息
 */
public class ControlLog implements Serializable {

    private static final long serialVersionUID = 6203690932330165892L;

    //日志级别定义
    public static final int SUCCESS = 0;
    /**
     * SUCCESS, WARNING and FAIL are the values setResult is expected to receive and
     * getResultImageKey maps.
     */
    public static final int WARNING = 1;
    public static final int FAIL = 2;
    /**
     * 日志类型
     */
    private String type = null;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * 日志的级别
     */
    private int result = SUCCESS;

    public int getResult()
    {
        return result;
    }

    /**
     * Levels 0, 1 and 2 each map to their own icon. Any other value falls back to the success
     * icon, so an out-of-range level still displays.
     */
    public String getResultImageKey()
    {
        switch (result) {
            case 0:
                return "/icons/pc/state/success_28_28.png";
            case 1:
                return "/icons/pc/state/jingshi_16_16.png";
            case 2:
                return "/icons/pc/state/hr_mistake_22_22.png";
            default:
                return "/icons/pc/state/success_28_28.png";
        }
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    private String tips = "";
    /**
     * 页面tips提示信息
     */
    public String getTips()
    {
        return tips;
    }

    public void setTips(String tips)
    {
        this.tips = tips;
    }

    /**
     * 展示结果的页面
     */
    private CommonShowDetail detail = null;
    /**
     * The return type is Serializable, wider than the field's CommonShowDetail, so callers must
     * cast to reach detail members.
     */
    public Serializable getDetail()
    {
        return detail;
    }

    public void setDetail(CommonShowDetail detail)
    {
        this.detail = detail;
    }

    private boolean isFindParent = false;
    public void setFindParent(boolean isFindParent) {
        this.isFindParent = isFindParent;
    }

    public boolean isFindParent() {
        return isFindParent;
    }

    /**
     * 展示结果的页面, key = 表单标识， value= 分页显示结果
     */
    private LinkedHashMap<String, CommonShowDetail> detailMap = null;

    /**
     * 分页显示数据tips
     */
    private String detailMapTitle = null;

    /**
     * The LinkedHashMap type keeps pages in insertion order, keyed by form id.
     */
    public void setDetailMap(LinkedHashMap<String, CommonShowDetail> detailMap) {
        this.detailMap = detailMap;
    }

    public void setDetailMapTitle(String detailMapTitle) {
        this.detailMapTitle = detailMapTitle;
    }

    public LinkedHashMap<String, CommonShowDetail> getDetailMap() {
        return detailMap;
    }

    public String getDetailMapTitle() {
        return detailMapTitle;
    }

    /**
     * 管控有错误提示的信息，弹框提示
     */
    private String showMessage = "";
    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }
    public String getShowMessage() {
        return showMessage;
    }


    /**
     * 完成时间
     */
    private Date date = new Date();

    /**
     * The time is set when the object is created, and no setter changes it.
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Starts at 1, not 0.
     */
    private int lineCount =1;
    public int getLineCount() {
        return lineCount;
    }
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

}
