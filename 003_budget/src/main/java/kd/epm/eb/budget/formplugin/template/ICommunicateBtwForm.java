/*
 * Declares a single method, communicateMsg, returning a boolean result.
 */
package kd.epm.eb.budget.formplugin.template;

public interface ICommunicateBtwForm {
	public boolean communicateMsg();
}
