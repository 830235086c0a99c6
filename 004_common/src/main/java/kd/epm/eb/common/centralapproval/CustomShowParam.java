/*
 * Groups the settings of a custom search area: a caption, a plugin name string, a list of
 * CustomSelectGroup entries and an int length limit that defaults to 8.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义集合审批单检索区参数类
 */
public class CustomShowParam {

    /**
     * 菜单名称
     */
    private String caption;

    /**
     * 前端插件全名
     */
    private String plugin;

    /**
     * 展示区
     */
    private List<CustomSelectGroup> selectGroup = new ArrayList<>(16);

    /**
     * 申请单编号最大长度
     */
    private int maxLength = 8;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the live list, so adding groups to the result changes this object.
     */
    public List<CustomSelectGroup> getSelectGroup() {
        return selectGroup;
    }

    public void setSelectGroup(List<CustomSelectGroup> selectGroup) {
        this.selectGroup = selectGroup;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Stores any int without a range check, including zero or negatives.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
