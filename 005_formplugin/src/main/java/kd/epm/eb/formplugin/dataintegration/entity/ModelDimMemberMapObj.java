package kd.epm.eb.formplugin.dataintegration.entity;

public class ModelDimMemberMapObj {

    public Object getSrcmembernumber() {
        // GAP: body to write
        return null;
    }

    public Object getTarmembernumber() {
        // GAP: body to write
        return null;
    }

    public Object getSrcmembername() {
        // GAP: body to write
        return null;
    }

    public Object getTarmembername() {
        // GAP: body to write
        return null;
    }

    public Object getState() {
        // GAP: body to write
        return null;
    }
}
