/*
 * Reflection helper for form views: it clears a view's parentView field and points its show
 * parameter at another parent page id, which is then re-cached.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.Field;

import kd.bos.form.IFormView;
import kd.bos.orm.util.ReflectionUtils;

/**
 * @Description 关闭 回调工具类
 */
public class CloseCallBackUtil {

	/**
	 * 清除系统自带的parentView数据,重新设置parentPageId
	 */
	public static void reSetParentView(IFormView formView, String parentPageid) {
		// Every exception is caught and ignored, so callers get no signal when the reset did not
		// happen.
		try {
			if (kd.bos.util.StringUtils.isNotEmpty(parentPageid)) {
				Field field = searchParentView(formView.getClass());
				if (field != null) {
					ReflectionUtils.makeAccessible(field);
					field.set(formView, null);
					formView.getFormShowParameter().setParentPageId(parentPageid);
					formView.cacheFormShowParameter();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 递归找ParentView
	 */
	private static Field searchParentView(Class formViewclass) {
		// Walks up the superclass chain until some class declares parentView; reaching Object
		// means none does, and null is returned.
		if (formViewclass == Object.class)
			return null;

		try {
			Field filed = formViewclass.getDeclaredField("parentView");
			return filed;
		} catch (Exception e) {
			return searchParentView(formViewclass.getSuperclass());
		}
	}

}
