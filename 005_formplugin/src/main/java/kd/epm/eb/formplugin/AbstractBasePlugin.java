/*
 * Gives edit-page plug-ins a shared log and helpers for base-data F7 fields. getPageF7Id and
 * getF7FilterId read the id held in a field, either on the header or on the entry row the F7 was
 * opened from. addF7Filter and addF7Filters append QFilters to the list parameter of the F7 that
 * is about to open, creating the filter parameter when it is absent.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;

/**
 * Base for the edit pages of this part: the upgrade, permission and licence hooks of
 * AbstractFormPlugin, with a log, the main/sub model control and the F7 filter helpers.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin implements BgmdMainSubController {

    /**
     * Static, so one logger named after this base class serves every subclass, and getLog exposes
     * it.
     */
    protected static final Log log = LogFactory.getLog(AbstractBasePlugin.class);

    public Log getLog() {
        return log;
    }

    /**
     * 页面上基础资料字段所选数据的id，未选择时为 null
     * @param key 字段标识
     * @return
     */
    protected Long getPageF7Id(String key) {
        Object value = this.getModel().getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return null;
    }

    /**
     * F7 打开时，用于过滤的关联字段所选数据的id；分录字段（分录标识.字段标识）取当前行的值
     * @param event F7 事件
     * @param key 关联字段
     * @return
     */
    protected Long getF7FilterId(BeforeF7SelectEvent event, String key) {
        int dot = key.indexOf('.');
        Object value;
        // For a key like "entry.field", only the text after the first dot is read, and it is read
        // on the event's row. A key starting with a dot takes the header path.
        if (dot > 0) {
            value = this.getModel().getValue(key.substring(dot + 1), event.getRow());
        } else {
            value = this.getModel().getValue(key);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // An empty or non-object value gives 0L here, whereas getPageF7Id gives null.
        return 0L;
    }

    /**
     * 给 F7 列表追加过滤条件
     */
    protected void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        addF7Filters(event, Collections.singletonList(filter));
    }

    protected void addF7Filters(BeforeF7SelectEvent event, List<QFilter> filters) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        // The show parameter may have no filter parameter yet, and the filter parameter may have
        // no filter list; both are created on demand so later calls append to the same list.
        if (filterParameter == null) {
            filterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(filterParameter);
        }
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (qFilters == null) {
            // The given list is copied because addF7Filter passes an immutable singletonList.
            // Without the copy, a later addAll on the stored list would fail.
            filterParameter.setQFilters(new ArrayList<>(filters));
        } else {
            qFilters.addAll(filters);
        }
    }
}
