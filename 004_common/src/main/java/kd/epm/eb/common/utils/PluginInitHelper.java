/*
 * Injects a form view, its data model and its page cache into a plugin object by reflection. It
 * writes fields named formView, dataModel and pageCache, found on the plugin's class or any
 * superclass. The view is supplied to the constructor, and initView does the writing.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.Field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.util.ReflectionUtils;

public class PluginInitHelper {

    private IFormView formView;

    public PluginInitHelper(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getView() {
        return this.formView;
    }

    /**
     * Fields not found are skipped. If any set throws, fields already written stay set and false
     * is returned; finding no fields still returns true.
     */
    public boolean initView(Object plugin) {
        try {
            Field formview_field = getField(plugin.getClass(), "formView");
            Field dataModel_field = getField(plugin.getClass(), "dataModel");
            Field pageCache_field = getField(plugin.getClass(), "pageCache");

            if (null != formview_field) {
                formview_field.set(plugin, getView());
            }
            if (null != dataModel_field) {
                dataModel_field.set(plugin, this.getView().getService(IDataModel.class));
            }
            if (null != pageCache_field) {
                pageCache_field.set(plugin, this.getView().getService(IPageCache.class));
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * getDeclaredField throws when the name is absent, and the catch retries on the superclass
     * until Object yields null. The lowest declaring class wins, so a subclass field shadows the
     * parent's.
     */
    private Field getField(Class parent, String fieldname) {
        try {
            if (parent.equals(Object.class)) {
                return null;
            }
            Field field = parent.getDeclaredField(fieldname);
            if (null != field) {
                ReflectionUtils.makeAccessible(field);
            }
            return field;
        } catch (Exception e) {
            return getField(parent.getSuperclass(), fieldname);
        }
    }

}
