package kd.epm.eb.business.analysiscanvas.model;

public class VarRange {

    public String getNum() {
        // GAP: body to write
        return null;
    }

    public Object getLabel() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public void setV(Object value) {
        // GAP: body to write
    }

    public void setCt(int cellType) {
        // GAP: body to write
    }

    public void setDt(String datatype) {
        // GAP: body to write
    }

    public int getCt() {
        // GAP: body to write
        return 0;
    }

    public Object getV() {
        // GAP: body to write
        return null;
    }

    public Boolean getC() {
        // GAP: body to write
        return null;
    }

    public void setC(Boolean c) {
        // GAP: body to write
    }
}
