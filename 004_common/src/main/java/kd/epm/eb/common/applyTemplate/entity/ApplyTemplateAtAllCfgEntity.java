/*
 * Holds four member-number strings, read and written only through getters and setters; each stays
 * null until its setter is called.
 */
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtAllCfgEntity {

    /**
     * Member number kept as plain text with no lookup or check.
     */
    private String shareMembNum;
    /**
     * 预算调整
     */
    private String adjustMembNum;
    /**
     * 分配设置
     */
    private String ratioMembNum;

    /**
     * 页面引用
     */
    private String pageRefMembNum;

    public void setShareMembNum(String shareMembNum) {
        this.shareMembNum = shareMembNum;
    }

    public void setAdjustMembNum(String adjustMembNum) {
        this.adjustMembNum = adjustMembNum;
    }

    public void setRatioMembNum(String ratioMembNum) {
        this.ratioMembNum = ratioMembNum;
    }

    public void setPageRefMembNum(String pageRefMembNum) {
        this.pageRefMembNum = pageRefMembNum;
    }

    public String getShareMembNum() {
        return shareMembNum;
    }

    public String getAdjustMembNum() {
        return adjustMembNum;
    }

    public String getRatioMembNum() {
        return ratioMembNum;
    }

    public String getPageRefMembNum() {
        return pageRefMembNum;
    }
}
