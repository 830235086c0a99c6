package kd.epm.eb.ebBusiness.convert.factor;

public class CvtFactor {

    public String output() {
        // GAP: body to write
        return null;
    }

    public String[] getParams() {
        // GAP: body to write
        return null;
    }

    public Object getFactor() {
        // GAP: body to write
        return null;
    }

    public void setParams(String[] params) {
        // GAP: body to write
    }
}
