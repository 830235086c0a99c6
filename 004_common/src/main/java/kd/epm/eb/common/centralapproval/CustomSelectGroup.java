/*
 * Pairs a custom search field's key and name with its setting and the list of options it offers.
 * Each group gets its own setting instance and an empty option list at construction. Both getters
 * return those objects themselves, so callers fill them in place.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义检索项分组：一个检索项及其可选项。
 */
public class CustomSelectGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 检索项标识
     */
    private String key;
    /**
     * 检索项名称
     */
    private String name;
    /**
     * 检索项配置
     */
    private CustomSelectItemSetting setting = new CustomSelectItemSetting();
    /**
     * 可选项
     */
    private List<CustomSelectItem> customSelectItems = new ArrayList<>(16);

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

    public CustomSelectItemSetting getSetting() {
        return setting;
    }

    public void setSetting(CustomSelectItemSetting setting) {
        this.setting = setting;
    }

    public List<CustomSelectItem> getCustomSelectItems() {
        return customSelectItems;
    }

    /**
     * Replaces the list outright; passing null leaves the group with no list at all.
     */
    public void setCustomSelectItems(List<CustomSelectItem> customSelectItems) {
        this.customSelectItems = customSelectItems;
    }
}
