package kd.epm.eb.common.guide;

public class GuideItem {

    public Object getKey() {
        // GAP: body to write
        return null;
    }
}
