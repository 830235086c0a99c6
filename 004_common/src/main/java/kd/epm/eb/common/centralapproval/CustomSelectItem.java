/*
 * Holds one option of a custom search field as a key and a display name, built either empty and
 * filled by setters or in one step through the two-argument constructor.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 自定义检索项的一个可选项。
 */
public class CustomSelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;

    public CustomSelectItem() {
    }

    public CustomSelectItem(String key, String name) {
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
