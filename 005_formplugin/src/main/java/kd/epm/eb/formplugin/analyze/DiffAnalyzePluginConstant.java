/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package kd.epm.eb.formplugin.analyze;

public interface DiffAnalyzePluginConstant {
}
