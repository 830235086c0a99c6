package kd.epm.eb.cube.dimension.entitys;

public class DimensionInfo {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public long getId() {
        // GAP: body to write
        return 0L;
    }

    public String getMembermodel() {
        // GAP: body to write
        return null;
    }

    public boolean isSysDimension() {
        // GAP: body to write
        return false;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Object getShortNumber() {
        // GAP: body to write
        return null;
    }
}
