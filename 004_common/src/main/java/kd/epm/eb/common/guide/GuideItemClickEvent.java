/*
 * Plain carrier for a guide item click, holding the clicked item's key and position plus an edit
 * position, all set and read through unchecked accessors.
 */
package kd.epm.eb.common.guide;

public class GuideItemClickEvent {
    private String itemKey;
    private int itemIndex;
    private int editIndex;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public void setEditIndex(int editIndex) {
        this.editIndex = editIndex;
    }
}
