package kd.epm.eb.cube.dimension.savevalidator;

public class BaseMemberSaveValidator {

    public void validate() {
        // GAP: body to write
    }

    protected String getModelFieldKey() {
        // GAP: body to write
        return null;
    }

    protected String getModelIdFieldKey() {
        // GAP: body to write
        return null;
    }

    protected boolean isCheckNumberIgnIgnoreCase() {
        // GAP: body to write
        return false;
    }
}
