package kd.epm.eb.formplugin.qinganalysis.constant;

public enum QingAnalysisDSPluginConstants {
    DEFAULT_TEXT_FIELDS, DEFAULT_VALUE_FIELDS, DEFAULT_MEMBER;

    public static boolean isCustomItem(String key) {
        // GAP: body to write
        return false;
    }

    public static boolean isCustomItemHideField(Object panel) {
        // GAP: body to write
        return false;
    }

    public static boolean isUserDefineDimension(String dimNumber) {
        // GAP: body to write
        return false;
    }

    public static boolean isCustomItemTextField(Object panel) {
        // GAP: body to write
        return false;
    }

    public static boolean isCustomItemConfigField(String ctrlKey) {
        // GAP: body to write
        return false;
    }

    public static boolean isCustomItemValueField(Object panel) {
        // GAP: body to write
        return false;
    }

    public static boolean canMove2TextPanel(String dimNumber) {
        // GAP: body to write
        return false;
    }

    public boolean contains(String dimNumber) {
        // GAP: body to write
        return false;
    }

    public boolean containsKey(String dimNumber) {
        // GAP: body to write
        return false;
    }

    public String get(String dimNumber) {
        // GAP: body to write
        return null;
    }
}
