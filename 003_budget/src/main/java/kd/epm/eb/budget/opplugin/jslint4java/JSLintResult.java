package kd.epm.eb.budget.opplugin.jslint4java;

/**
 * The result of one JSLint run, as handed to a JSLintResultFormatter.
 */
public class JSLintResult {
}
