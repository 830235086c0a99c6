package kd.epm.eb.business.analysiscanvas.model;

/**
 * Page settings of a canvas.
 */
public class PageConfig {

    /**
     * 背景图地址
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
