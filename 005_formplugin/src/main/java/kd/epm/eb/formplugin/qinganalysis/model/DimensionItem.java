package kd.epm.eb.formplugin.qinganalysis.model;

public class DimensionItem {

    public DimensionItem() {
        // GAP: body to write
    }

    public DimensionItem(Long id, String name, String number, String memberModel, int seq, String value) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getFieldKey() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public String getPanel() {
        // GAP: body to write
        return null;
    }

    public void setPanel(Object panel) {
        // GAP: body to write
    }

    public String getMemberModel() {
        // GAP: body to write
        return null;
    }

    public Integer getSeq() {
        // GAP: body to write
        return null;
    }
}
