/*
 * Pairs an id with an HTML string that holds the content of a report's text-and-graphics section.
 * Both fields are plain properties that start as null.
 */
package kd.epm.eb.common.pojo;

/**
 * 报表图文报告内容pojo
 */

public class HtmlPojo {

    private String idString;
    private String htmlString;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getHtmlString() {
        return htmlString;
    }

    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }
}
