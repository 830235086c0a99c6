/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.eb.budget.formplugin.template.util;

public class TemplatePreviewHelper {
}
