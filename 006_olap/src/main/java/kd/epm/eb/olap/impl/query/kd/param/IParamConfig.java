package kd.epm.eb.olap.impl.query.kd.param;

public interface IParamConfig {

    default boolean hasOptimizeDimension(String number) {
        // GAP: body to write
        return false;
    }
}
