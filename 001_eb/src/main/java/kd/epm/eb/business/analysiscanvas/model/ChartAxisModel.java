package kd.epm.eb.business.analysiscanvas.model;

public class ChartAxisModel {

    public Object getNum() {
        // GAP: body to write
        return null;
    }

    public Object getValue() {
        // GAP: body to write
        return null;
    }

    public String getDt() {
        // GAP: body to write
        return null;
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNum(String num) {
        // GAP: body to write
    }

    public void setLeaf(boolean leaf) {
        // GAP: body to write
    }

    public void setValue(Object value) {
        // GAP: body to write
    }

    public void setDt(String datatype) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }
}
