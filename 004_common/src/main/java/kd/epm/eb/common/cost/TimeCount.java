/*
 * Keeps one ItemInfo per key, created on that key's first addLog, so each key's start and stop
 * calls alternate independently of other keys.
 */
package kd.epm.eb.common.cost;

import java.util.HashMap;
import java.util.Map;

public class TimeCount {

    Map<String, ItemInfo> allItems = new HashMap<>(16);

    public void addLog(String key) {
        ItemInfo item = allItems.computeIfAbsent(key, k -> new ItemInfo(k));
        item.addLog();
    }

    public Map<String, ItemInfo> getAllItems() {
        return allItems;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("eachItem:[");

        Long allTime = 0L;
        for (ItemInfo itemInfo : allItems.values()) {
            allTime = allTime + itemInfo.getAllCost();
            sb.append(itemInfo).append(',');
        }
        // Turns the trailing comma into ']'; with no items, the '[' itself becomes ']'.
        sb.setCharAt(sb.length() -1, ']');
        sb.append(",allCost:").append(allTime);

        return sb.toString();
    }


}
