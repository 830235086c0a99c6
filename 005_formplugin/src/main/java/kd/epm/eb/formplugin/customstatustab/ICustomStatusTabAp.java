package kd.epm.eb.formplugin.customstatustab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

/**
 * Status tab control support for report pages: a custom control (key given by the page) showing
 * the open report tabs with a status label each.
 * <p>
 * The state of each control (tabs and focused tab) is kept in the page cache under
 * "cache_custom_tab_info_" + control key, and "cache_initialize_" + control key marks the control
 * as initialized. Every change is pushed to the control as data {action, tabs, focusTabId,
 * closeTabIds}, action being init, reload, update, focus or close. The control raises the custom
 * events statusTabSelected (argument: the tab id) and statusTabCloseClick (argument: a tab id or a
 * JSON list of tab ids), which the page routes to {@link #statusTabCustomEvent(CustomEventArgs)}.
 */
public interface ICustomStatusTabAp {

    String CACHE_INITIALIZE = "cache_initialize_";
    String CACHE_TAB_INFO = "cache_custom_tab_info_";
    String EVENT_CLOSE_CLICK = "statusTabCloseClick";

    IFormView getView();

    /**
     * The initial state of every status tab control of the page, keyed by control key.
     */
    Map<String, CustomStatusTabAp> fillInitTabsInfo();

    /**
     * The user selected a status tab.
     */
    void statusTabSelected(String cusControlKey, String statusTabId);

    /**
     * The user clicked the close button of status tabs.
     */
    void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds);

    /**
     * Called after tabs were removed from a control by closeStatusTabs.
     */
    default void afterDelStatusTabs(String controlKey) {
    }

    default void closeStatusTabs(String statusTabControlKey, Set keys, String activeTabKey) {
        if (keys == null || keys.isEmpty() || !curCustomInitialized(statusTabControlKey)) {
            return;
        }
        CustomStatusTabAp ap = getCustomStatusTabInfo(statusTabControlKey);
        List<String> closed = new ArrayList<>(keys.size());
        for (Object key : keys) {
            if (key != null) {
                closed.add(String.valueOf(key));
            }
        }
        Iterator<CustomStatusTab> iterator = ap.getCustomStatusTabs().iterator();
        while (iterator.hasNext()) {
            CustomStatusTab tab = iterator.next();
            if (tab == null || closed.contains(tab.getTabId())) {
                iterator.remove();
            }
        }
        if (activeTabKey != null && !activeTabKey.isEmpty() && ap.getStatusTabByTabId(activeTabKey) != null) {
            ap.setFocusTabId(activeTabKey);
        } else if (ap.getFocusTabId() == null || closed.contains(ap.getFocusTabId())) {
            ap.setFocusTabId(ap.getCustomStatusTabs().isEmpty() ? null : ap.getCustomStatusTabs().get(0).getTabId());
        }
        cacheCustomStatusTabInfo(statusTabControlKey, ap);
        Map<String, Object> data = new HashMap<>(4);
        data.put("action", "close");
        data.put("closeTabIds", closed);
        data.put("focusTabId", ap.getFocusTabId());
        sendStatusTabData(statusTabControlKey, data);
        afterDelStatusTabs(statusTabControlKey);
    }

    /**
     * Id of the focused tab of the control, null when none.
     */
    default String getCurSelStatusTabId(String controlKey) {
        return getCustomStatusTabInfo(controlKey).getFocusTabId();
    }

    default boolean curCustomInitialized(String statusTabControlKey) {
        IPageCache pageCache = getView() == null ? null : getView().getPageCache();
        return pageCache != null && "true".equals(pageCache.get(CACHE_INITIALIZE + statusTabControlKey));
    }

    /**
     * The cached state of the control; an empty state when none is cached.
     */
    default CustomStatusTabAp getCustomStatusTabInfo(String cusControlKey) {
        IPageCache pageCache = getView() == null ? null : getView().getPageCache();
        String json = pageCache == null ? null : pageCache.get(CACHE_TAB_INFO + cusControlKey);
        return CustomStatusTabAp.fromJson(json);
    }

    default void cacheCustomStatusTabInfo(String cusControlKey, CustomStatusTabAp customStatusTabAp) {
        if (getView() != null && customStatusTabAp != null) {
            getView().getPageCache().put(CACHE_TAB_INFO + cusControlKey, customStatusTabAp.toJson());
        }
    }

    /**
     * A copy of the cached tab with the given id, or null.
     */
    default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String statusTabId) {
        return getCustomStatusTabInfo(cusControlKey).getStatusTabByTabId(statusTabId);
    }

    /**
     * Whether the two tab lists differ in their tab ids or in their order.
     */
    default boolean compareTabIdsChange(List<CustomStatusTab> tabs, List<CustomStatusTab> sourceTabs) {
        int size = tabs == null ? 0 : tabs.size();
        int sourceSize = sourceTabs == null ? 0 : sourceTabs.size();
        if (size != sourceSize) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            String id = tabs.get(i) == null ? null : tabs.get(i).getTabId();
            String sourceId = sourceTabs.get(i) == null ? null : sourceTabs.get(i).getTabId();
            if (id == null ? sourceId != null : !id.equals(sourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the cached tab with id tabId by the given tab and pushes it to the control.
     */
    default void updateStatusTabs(String statusTabControlKey, CustomStatusTab statusTab, Object tabId) {
        if (statusTab == null) {
            return;
        }
        CustomStatusTabAp ap = getCustomStatusTabInfo(statusTabControlKey);
        String id = tabId == null ? statusTab.getTabId() : String.valueOf(tabId);
        replaceTab(ap, id, statusTab);
        cacheCustomStatusTabInfo(statusTabControlKey, ap);
        List<CustomStatusTab> changed = new ArrayList<>(1);
        changed.add(statusTab);
        Map<String, Object> data = new HashMap<>(4);
        data.put("action", "update");
        data.put("tabs", CustomStatusTabAp.tabsToData(changed));
        data.put("focusTabId", ap.getFocusTabId());
        sendStatusTabData(statusTabControlKey, data);
    }

    /**
     * Replaces the cached tabs by the given ones (matched by id), focuses focusTabId and pushes the
     * changed tabs to the control.
     */
    default void updateStatusTabs(String statusTabControlKey, Set<CustomStatusTab> statusTabs, String focusTabId) {
        CustomStatusTabAp ap = getCustomStatusTabInfo(statusTabControlKey);
        if (statusTabs != null) {
            for (CustomStatusTab tab : statusTabs) {
                if (tab != null) {
                    replaceTab(ap, tab.getTabId(), tab);
                }
            }
        }
        if (focusTabId != null) {
            ap.setFocusTabId(focusTabId);
        }
        cacheCustomStatusTabInfo(statusTabControlKey, ap);
        Map<String, Object> data = new HashMap<>(4);
        data.put("action", "update");
        data.put("tabs", CustomStatusTabAp.tabsToData(statusTabs));
        data.put("focusTabId", ap.getFocusTabId());
        sendStatusTabData(statusTabControlKey, data);
    }

    /**
     * Puts the tab in place of the tab with the given id, or appends it when there is none.
     */
    static void replaceTab(CustomStatusTabAp ap, String tabId, CustomStatusTab statusTab) {
        List<CustomStatusTab> tabs = ap.getCustomStatusTabs();
        for (int i = 0; i < tabs.size(); i++) {
            CustomStatusTab tab = tabs.get(i);
            if (tab != null && tab.getTabId() != null && tab.getTabId().equals(tabId)) {
                tabs.set(i, statusTab);
                return;
            }
        }
        tabs.add(statusTab);
    }

    default void focusStatusTab(String statusTabControlKey, String focusTabId) {
        CustomStatusTabAp ap = getCustomStatusTabInfo(statusTabControlKey);
        ap.setFocusTabId(focusTabId);
        cacheCustomStatusTabInfo(statusTabControlKey, ap);
        Map<String, Object> data = new HashMap<>(2);
        data.put("action", "focus");
        data.put("focusTabId", focusTabId);
        sendStatusTabData(statusTabControlKey, data);
    }

    /**
     * Replaces all tabs of the control and redraws it.
     */
    default void statusTabReLoad(Object statusTabControlKey, List customStatusTabs, Object tabKey) {
        String controlKey = String.valueOf(statusTabControlKey);
        CustomStatusTabAp ap = new CustomStatusTabAp();
        ap.setCustomStatusTabs(customStatusTabs);
        ap.setFocusTabId(tabKey);
        cacheCustomStatusTabInfo(controlKey, ap);
        Map<String, Object> data = ap.toDataMap();
        data.put("action", "reload");
        sendStatusTabData(controlKey, data);
    }

    /**
     * Fills every status tab control of the page with its initial tabs and marks it initialized.
     */
    default void initStatusTabAp() {
        Map<String, CustomStatusTabAp> tabsInfo = fillInitTabsInfo();
        if (tabsInfo == null || getView() == null) {
            return;
        }
        for (Map.Entry<String, CustomStatusTabAp> entry : tabsInfo.entrySet()) {
            CustomStatusTabAp ap = entry.getValue() == null ? new CustomStatusTabAp() : entry.getValue();
            cacheCustomStatusTabInfo(entry.getKey(), ap);
            getView().getPageCache().put(CACHE_INITIALIZE + entry.getKey(), "true");
            Map<String, Object> data = ap.toDataMap();
            data.put("action", "init");
            sendStatusTabData(entry.getKey(), data);
        }
    }

    /**
     * Handles the events of the status tab control: selection (the focus is recorded before the
     * page reacts) and close clicks.
     */
    default void statusTabCustomEvent(CustomEventArgs e) {
        if (e == null || e.getEventName() == null) {
            return;
        }
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        if (CustomEventEnum.STATUS_TAB_SELECTED.getEventName().equals(eventName)) {
            String tabId = e.getEventArgs();
            if (tabId == null || tabId.isEmpty()) {
                return;
            }
            if (curCustomInitialized(controlKey)) {
                CustomStatusTabAp ap = getCustomStatusTabInfo(controlKey);
                ap.setFocusTabId(tabId);
                cacheCustomStatusTabInfo(controlKey, ap);
            }
            statusTabSelected(controlKey, tabId);
        } else if (EVENT_CLOSE_CLICK.equals(eventName)) {
            statusTabCloseClick(controlKey, parseTabIds(e.getEventArgs()));
        }
    }

    /**
     * Tab ids of an event argument: a JSON list (of ids, or of maps with an id) or a single id.
     */
    static Set<String> parseTabIds(String eventArgs) {
        Set<String> ids = new LinkedHashSet<>(8);
        if (eventArgs == null || eventArgs.trim().isEmpty()) {
            return ids;
        }
        String text = eventArgs.trim();
        if (text.startsWith("[")) {
            List<?> list = SerializationUtils.fromJsonString(text, List.class);
            if (list != null) {
                for (Object item : list) {
                    Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : item;
                    if (id != null) {
                        ids.add(String.valueOf(id));
                    }
                }
            }
        } else {
            ids.add(text);
        }
        return ids;
    }

    /**
     * Pushes data to the status tab control; nothing happens when the page has no such control.
     */
    default void sendStatusTabData(String statusTabControlKey, Map<String, Object> data) {
        if (getView() == null || statusTabControlKey == null) {
            return;
        }
        Control control = getView().getControl(statusTabControlKey);
        if (control instanceof CustomControl) {
            ((CustomControl) control).setData(data);
        }
    }

    static RptPluginCommonLogic getInstance(ReportPreparationListPlugin reportPreparationListPlugin) {
        return RptPluginCommonLogic.getInstance(reportPreparationListPlugin);
    }
}
