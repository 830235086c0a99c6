package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.StylePojo;

public class RuleFuzzyMatchingUtils {

    public static StylePojo getStylePojo(SelectionPojo selectionPojo) {
        // GAP: body to write
        return null;
    }
}
