/*
 * Splits a comma-separated string into parts with the whitespace around each comma removed; the
 * class is never instantiated.
 */
package kd.epm.eb.budget.opplugin.jslint4java;

/**
 * String array helper class.
 */
public final class StringArray {

    private StringArray() {
        super();
    }

    public static String[] valueOf(final String str) {
        // 按逗号拆分，并去掉逗号两侧的空白
        return str.split("\\s*,\\s*");
    }
}
