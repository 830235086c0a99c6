package kd.epm.eb.business.billimpexp;

public class BillColGroup {

    public int getBeginIndex() {
        // GAP: body to write
        return 0;
    }

    public Object getTitle() {
        // GAP: body to write
        return null;
    }

    public Object getGroupKey() {
        // GAP: body to write
        return null;
    }

    public boolean isMustInput() {
        // GAP: body to write
        return false;
    }

    public Object getBaseCols() {
        // GAP: body to write
        return null;
    }

    public Object getChildEntrys() {
        // GAP: body to write
        return null;
    }

    public void setGroupKey(String entryKey) {
        // GAP: body to write
    }

    public void setMustInput(Object mustInput) {
        // GAP: body to write
    }

    public void setTitle(Object localeValue) {
        // GAP: body to write
    }

    public void setBeginIndex(int count) {
        // GAP: body to write
    }

    public void setEndIndex(int count) {
        // GAP: body to write
    }
}
