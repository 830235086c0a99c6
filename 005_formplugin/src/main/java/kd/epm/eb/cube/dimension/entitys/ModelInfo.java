package kd.epm.eb.cube.dimension.entitys;

public class ModelInfo {

    public long getId() {
        // GAP: body to write
        return 0L;
    }
}
