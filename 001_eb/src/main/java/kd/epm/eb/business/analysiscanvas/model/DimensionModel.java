package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class DimensionModel {

    public void setDim(String dimNumber) {
        // GAP: body to write
    }

    public void setS(Boolean s) {
        // GAP: body to write
    }

    public void setMems(Object mems) {
        // GAP: body to write
    }

    public String getDim() {
        // GAP: body to write
        return null;
    }

    public List<MemberModel> getMems() {
        // GAP: body to write
        return null;
    }

    public boolean getS() {
        // GAP: body to write
        return false;
    }

    public String getRelSelectId() {
        // GAP: body to write
        return null;
    }

    public void setRelSelectId(String newItemId) {
        // GAP: body to write
    }
}
