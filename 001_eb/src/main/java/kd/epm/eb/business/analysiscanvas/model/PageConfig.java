package kd.epm.eb.business.analysiscanvas.model;

public class PageConfig {

    public CharSequence getUrl() {
        // GAP: body to write
        return null;
    }
}
