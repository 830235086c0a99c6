/*
 * Container annotation that holds repeated PageUse marks on one type; like PageUse, it is kept
 * only in source.
 */
package kd.epm.eb.common.pageuse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface PageUses {
	
	PageUse[] value();

}
