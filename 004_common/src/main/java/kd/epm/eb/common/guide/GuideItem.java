/*
 * Holds a guide step's key and name, set through the two-argument constructor or the setters. The
 * no-argument constructor leaves both fields null.
 */
package kd.epm.eb.common.guide;

import java.io.Serializable;

/**
 * One step of a guide, identified by its key.
 */
public class GuideItem implements Serializable {

    /**
     * Explicit serial version for serialized guide items.
     */
    private static final long serialVersionUID = 1L;

    private String key;

    private String name;

    public GuideItem() {
    }

    public GuideItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
