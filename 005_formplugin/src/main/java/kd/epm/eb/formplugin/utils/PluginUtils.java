package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.model.utils.ModelUtil;

public class PluginUtils {

    /**
     * Registers the plugin on the base data fields given, before and/or after the F7 selection.
     * Fields missing from the form are skipped.
     */
    public static void registerF7Listener(String[] keys, boolean beforeF7, boolean afterF7, AbstractFormPlugin plugin) {
        if (keys == null || plugin == null) {
            return;
        }
        for (String key : keys) {
            BasedataEdit edit = plugin.getView().getControl(key);
            if (edit == null) {
                continue;
            }
            if (beforeF7 && plugin instanceof BeforeF7SelectListener) {
                edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
            if (afterF7 && plugin instanceof AfterF7SelectListener) {
                edit.addAfterF7SelectListener((AfterF7SelectListener) plugin);
            }
        }
    }

    /**
     * Limits a model F7 to the models the user may use in the application of the view.
     */
    public static void setModelFilter(BeforeF7SelectEvent e, IFormView view) {
        addFilters(e, ModelUtil.getModelFilter(view));
    }

    /**
     * Limits a model F7 to the models the user may use, plus the filters given.
     */
    public static void setModelFilter(BeforeF7SelectEvent event, List<QFilter> filters, IFormView view) {
        if (filters != null) {
            filters.addAll(ModelUtil.getModelFilter(view));
        } else {
            filters = new ArrayList<>(ModelUtil.getModelFilter(view));
        }
        addFilters(event, filters);
    }

    /**
     * Limits a model F7 to the models the user manages, plus the filters given.
     */
    public static void setModelByManager(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> filters, IFormView view) {
        if (filters != null) {
            filters.addAll(ModelUtil.getModelFilter(view, true));
        } else {
            filters = new ArrayList<>(ModelUtil.getModelFilter(view, true));
        }
        addFilters(beforeF7SelectEvent, filters);
    }

    /**
     * A parameter the form was opened with.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCustomParams(IFormView view, String key) {
        return (T) view.getFormShowParameter().getCustomParam(key);
    }

    private static void addFilters(BeforeF7SelectEvent event, List<QFilter> filters) {
        if (event == null || filters == null || filters.isEmpty()) {
            return;
        }
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
        } else {
            event.getCustomQFilters().addAll(filters);
        }
    }
}
