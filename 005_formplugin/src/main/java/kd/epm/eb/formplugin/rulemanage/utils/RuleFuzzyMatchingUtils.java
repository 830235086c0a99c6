/*
 * Computes where the member-matching popup sits while a formula is typed, using the caret
 * selection's position and height and the visible client area.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.StylePojo;

/**
 * 公式输入时的成员模糊匹配弹层
 */
public class RuleFuzzyMatchingUtils {

    /** 弹层宽度（px） */
    public static final int WIDTH = 300;
    /** 弹层高度（px） */
    public static final int HEIGHT = 240;

    private RuleFuzzyMatchingUtils() {
    }

    /**
     * 弹层的位置和大小：放在光标（选区）下方；右侧或下方放不下时，向左、向上移到可视区域内
     */
    public static StylePojo getStylePojo(SelectionPojo selectionPojo) {
        StylePojo stylePojo = new StylePojo();
        stylePojo.setWidthInteger(WIDTH);
        stylePojo.setHeightInteger(HEIGHT);
        // The popup starts just below the selection: an actual top of 100 and a height of 20 give
        // a top of 120. A missing number counts as 0.
        int top = value(selectionPojo.getActualTopInteger()) + value(selectionPojo.getHeightInteger());
        int left = value(selectionPojo.getActualLeftInteger());
        Integer clientWidth = selectionPojo.getClientWidthInteger();
        Integer clientHeight = selectionPojo.getClientHeightInteger();
        // Left is clamped only when the client width is known: left 200 with width 300 reaches
        // 500, which is over a client width of 400, so left moves to 100.
        if (clientWidth != null && left + WIDTH > clientWidth) {
            left = Math.max(0, clientWidth - WIDTH);
        }
        if (clientHeight != null && top + HEIGHT > clientHeight) {
            // The popup flips above the selection instead: an actual top of 100 gives max(0, 100 -
            // 240) = 0.
            top = Math.max(0, value(selectionPojo.getActualTopInteger()) - HEIGHT);
        }
        stylePojo.setTopInteger(top);
        stylePojo.setLeftInteger(left);
        return stylePojo;
    }

    private static int value(Integer value) {
        return value == null ? 0 : value;
    }
}
