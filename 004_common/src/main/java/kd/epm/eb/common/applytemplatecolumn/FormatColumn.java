package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * A user's display format of one apply template column: whether it is visible and whether it is
 * frozen.
 */
public class FormatColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private boolean visible = true;
    private boolean freeze = false;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
