/*
 * Keeps the state of one status tab control and moves it between object form and JSON text.
 * toDataMap flattens the focused id and the non-null tabs into maps and lists, toJson serializes
 * that map, and fromJson builds a new object from the text. A round trip therefore drops null tabs
 * and turns every id into a string. The tab list is returned directly by its getter, so callers
 * can edit it in place before the state is written back.
 */
package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * State of one status tab control: its tabs in display order and the focused tab.
 */
public class CustomStatusTabAp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so loops and lookups work on a new instance.
     */
    private List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);
    private String focusTabId;

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setCustomStatusTabs(List customStatusTabs) {
        // Copies the given list, so later changes to the caller's list do not reach this state,
        // and null gives an empty list; the raw parameter accepts an untyped list whose elements
        // are not type-checked here.
        this.customStatusTabs = customStatusTabs == null ? new ArrayList<>(16) : new ArrayList<>((List<CustomStatusTab>) customStatusTabs);
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(Object tabKey) {
        // Stores the string form of any key and keeps null as null, so a numeric key such as 7
        // matches a tab whose id is "7".
        this.focusTabId = tabKey == null ? null : String.valueOf(tabKey);
    }

    /**
     * The tab with the given id, or null.
     */
    public CustomStatusTab getStatusTabByTabId(String statusTabId) {
        if (statusTabId == null || customStatusTabs == null) {
            return null;
        }
        // Returns the first match in list order, so when two tabs share an id, the later one is
        // never returned.
        for (CustomStatusTab tab : customStatusTabs) {
            if (tab != null && statusTabId.equals(tab.getTabId())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Plain data form (maps and lists) of the control state: focusTabId and tabs, each tab with
     * tabId, tabName, tabStatusName, tabStatusBackColor and closable.
     */
    public Map<String, Object> toDataMap() {
        // The LinkedHashMap keeps focusTabId ahead of tabs in the output.
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("focusTabId", focusTabId);
        data.put("tabs", tabsToData(customStatusTabs));
        return data;
    }

    public static List<Map<String, Object>> tabsToData(java.util.Collection<CustomStatusTab> tabs) {
        List<Map<String, Object>> list = new ArrayList<>(tabs == null ? 0 : tabs.size());
        if (tabs != null) {
            for (CustomStatusTab tab : tabs) {
                // Null entries are skipped, so they are missing from the JSON and from any state
                // rebuilt from it.
                if (tab == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(8);
                map.put("tabId", tab.getTabId());
                map.put("tabName", tab.getTabName());
                map.put("tabStatusName", tab.getTabStatusName());
                map.put("tabStatusBackColor", tab.getTabStatusBackColor());
                map.put("closable", tab.isClosable());
                list.add(map);
            }
        }
        return list;
    }

    public String toJson() {
        return SerializationUtils.toJsonString(toDataMap());
    }

    /**
     * The state written by toJson; an empty state for an empty text.
     */
    @SuppressWarnings("unchecked")
    public static CustomStatusTabAp fromJson(String json) {
        CustomStatusTabAp ap = new CustomStatusTabAp();
        // Null or empty text gives an empty state with no tabs and no focus, not an error.
        if (json == null || json.isEmpty()) {
            return ap;
        }
        Map<String, Object> data = SerializationUtils.fromJsonString(json, Map.class);
        if (data == null) {
            return ap;
        }
        ap.setFocusTabId(data.get("focusTabId"));
        Object tabs = data.get("tabs");
        // A tabs value that is not a list, or an element that is not a map, is ignored, which
        // leaves fewer tabs instead of failing.
        if (tabs instanceof List) {
            for (Object obj : (List<Object>) tabs) {
                if (!(obj instanceof Map)) {
                    continue;
                }
                Map<String, Object> map = (Map<String, Object>) obj;
                // A missing closable value defaults to true; otherwise only the text "true", in
                // any case, yields true, so values such as "yes" or 1 give false.
                Object closable = map.get("closable");
                CustomStatusTab tab = new CustomStatusTab(map.get("tabId"), asString(map.get("tabName")),
                        asString(map.get("tabStatusName")), asString(map.get("tabStatusBackColor")),
                        closable == null || Boolean.parseBoolean(String.valueOf(closable)));
                ap.customStatusTabs.add(tab);
            }
        }
        return ap;
    }

    private static String asString(Object value) {
        // Unlike String.valueOf, this keeps null as null; a number read from JSON becomes its
        // text.
        return value == null ? null : String.valueOf(value);
    }
}
