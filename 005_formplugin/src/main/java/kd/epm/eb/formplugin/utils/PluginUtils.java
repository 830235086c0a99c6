package kd.epm.eb.formplugin.utils;

import java.util.List;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class PluginUtils {

    public static void registerF7Listener(String[] values, boolean value, boolean value2, Object diffAnalyzePlugin) {
        // GAP: body to write
    }

    public static void setModelFilter(BeforeF7SelectEvent e, Object view) {
        // GAP: body to write
    }

    public static Object getCustomParams(Object view, String value) {
        // GAP: body to write
        return null;
    }

    public static void setModelByManager(BeforeF7SelectEvent beforeF7SelectEvent, List filters, Object view) {
        // GAP: body to write
    }

    public static void setModelFilter(BeforeF7SelectEvent event, List filters, Object view) {
        // GAP: body to write
    }
}
