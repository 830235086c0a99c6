package kd.epm.eb.budget.opplugin.jslint4java;

public class JSLintResult {
}
