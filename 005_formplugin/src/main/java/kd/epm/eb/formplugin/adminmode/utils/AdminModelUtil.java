package kd.epm.eb.formplugin.adminmode.utils;

import java.util.HashSet;
import java.util.Set;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;

public class AdminModelUtil {

    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, Object view, Set set) {
        // GAP: body to write
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, Object view) {
        // GAP: body to write
    }

    public static boolean checkAdminModeNeedResult(Long modelId, Object view) {
        // GAP: body to write
        return false;
    }

    public static boolean isAdminMode(Long value) {
        // GAP: body to write
        return false;
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, Object view, HashSet hashSet) {
        // GAP: body to write
    }
}
