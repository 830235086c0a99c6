/*
 * Holds a guide's ordered items and two 1-based positions, the viewed item and the edited item,
 * where 0 means no item. Keys map to positions by list order and positions map back to items, so
 * both positions depend on the current list order. A new instance views nothing (0) and edits the
 * first item (1).
 */
package kd.epm.eb.common.guide;

import java.util.ArrayList;
import java.util.List;

public class GuideData {
    private int viewIndex;
    private int editIndex;

    private List<GuideItem> itemList;

    public GuideData() {
        viewIndex = 0;
        editIndex = 1;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public void setEditIndex(int editIndex) {
        this.editIndex = editIndex;
    }

    public List<GuideItem> getItemList() {
        // Created lazily, so this never returns null and callers can add to it directly.
        if (itemList == null) {
            itemList = new ArrayList<>(16);
        }
        return itemList;
    }

    public void setItemList(List<GuideItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * An unknown key sets the position to 0; the same holds for setEditItem.
     */
    public void setViewItem(String itemKey) {
        viewIndex = getIndexByKey(itemKey);
    }

    public void setEditItem(String itemKey) {
        editIndex = getIndexByKey(itemKey);
    }

    /**
     * Linear scan where the first match wins; the third item's key yields 3, and an unknown key or
     * a null list yields 0. itemKey must be non-null when the list has items.
     */
    public int getIndexByKey(String itemKey) {
        int index = 0;
        if (itemList != null) {
            int seq = 1;
            for (GuideItem item : itemList) {
                if (itemKey.equals(item.getKey())) {
                    index = seq;
                    break;
                }
                seq++;
            }
        }
        return index;
    }

    public GuideItem getItemByIndex(int index) {
        // index is 1-based; 0 means no item
        if (index > 0) {
            // An index past the end returns null; index 1 returns the first element.
            if (itemList != null && index <= itemList.size()) {
                return itemList.get(index - 1);
            } else {
                return null;
            }
        }
        return null;
    }
}
