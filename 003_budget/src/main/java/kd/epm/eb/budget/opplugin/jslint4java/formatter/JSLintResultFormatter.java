package kd.epm.eb.budget.opplugin.jslint4java.formatter;

import kd.epm.eb.budget.opplugin.jslint4java.JSLintResult;

/**
 * JSLintResult Formatters.
 */
public interface JSLintResultFormatter {
    /**
     * @param result JSLintResult to format
     * @return the results of the JSLint formatted in this Formatters format
     */
    String format(JSLintResult result);

    /**
     * Text written before the formatted results; footer() is written after them.
     */
    String header();

    String footer();


}
