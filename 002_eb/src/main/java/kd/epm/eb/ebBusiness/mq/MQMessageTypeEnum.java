/*
 * The three message kinds an MQMessage can carry, each one for clearing a kind of cached data.
 */
package kd.epm.eb.ebBusiness.mq;

public enum MQMessageTypeEnum {
    /**
     * 模板填报授权清除
     */
    Type_TemplateDispense_Cache_Clear,
    /**
     * 模板清除
     */
    Type_Template_Cache_Clear,
    /**
     * 本地内存清除
     */
    Type_Local_Cache_Clear,
}
