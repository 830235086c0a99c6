package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * The columns of one entity or entry in the import template: its own columns by key, its child
 * entries by key, and the block of sheet columns it takes (begin inclusive, end exclusive).
 */
public class BillColGroup {

    private String groupKey;

    private String title;

    private boolean mustInput;

    private int beginIndex;

    private int endIndex;

    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);

    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public void setBeginIndex(int beginIndex) {
        this.beginIndex = beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }
}
