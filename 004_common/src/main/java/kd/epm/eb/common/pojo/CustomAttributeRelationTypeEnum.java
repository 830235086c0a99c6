package kd.epm.eb.common.pojo;

/**
 * 对象模型计算中的交并判断
 */
public enum CustomAttributeRelationTypeEnum {

    /**
     * 并集(或)
     */
    union,
    /**
     * 交集(与)
     */
    intersection;
}
