package kd.epm.eb.common.enums;

/**
 * @Description 缓存类型
 */
public enum CacheTypeEnum {
    DimMemberCache,//维度成员缓存

    TemplateModelReadCache,//模板创建模型读缓存

    TemporaryCache,//临时缓存

    CommonCache,//常用缓存

    /**
     * All stands apart from the specific cache kinds listed above.
     */
    All
}
