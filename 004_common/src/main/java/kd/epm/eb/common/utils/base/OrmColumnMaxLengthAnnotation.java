package kd.epm.eb.common.utils.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 *<p> 特殊关联列annotation, 注解在Orm类型的字段，设置最大长度。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OrmColumnMaxLengthAnnotation {
    /**
     * 最大长度
     */
    int value();
}
