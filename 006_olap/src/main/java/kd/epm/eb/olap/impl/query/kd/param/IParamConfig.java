package kd.epm.eb.olap.impl.query.kd.param;

/**
 * Query settings of a cube: which dimensions the query leaves out because they are optimised
 * away.
 */
public interface IParamConfig {

    boolean hasOptimizeDimension(String number);
}
