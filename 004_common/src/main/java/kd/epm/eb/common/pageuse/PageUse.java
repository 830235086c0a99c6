/*
 * Source-only annotation that marks a type with the code of a page using it and, optionally, its
 * workbench module location; it is repeatable through PageUses.
 */
package kd.epm.eb.common.pageuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@Repeatable(value = PageUses.class)
public @interface PageUse {

	/**
	 * 页面编码
	 */
	String pageNumber();

	/**
	 * 页面所在工作台模块位置
	 */
	String pageLocation() default "";

}
