package kd.epm.eb.model.utils;

/**
 * 实体版本化工具：与 kd.epm.eb.ebBusiness.util.EntityVersioningUtil 为同一实现，
 * 这里继承其静态方法（getModelBeginDate、checkModelDate 等）供本包的调用方使用。
 */
public class EntityVersioningUtil extends kd.epm.eb.ebBusiness.util.EntityVersioningUtil {
}
