package kd.epm.eb.spread.template.dimension;

public class PageViewDimMember {

    public PageViewDimMember() {
        // GAP: body to write
    }

    public PageViewDimMember(String number, boolean value) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public boolean isIsleaf() {
        // GAP: body to write
        return false;
    }

    public void setUse(String use) {
        // GAP: body to write
    }

    public String getUse() {
        // GAP: body to write
        return null;
    }
}
