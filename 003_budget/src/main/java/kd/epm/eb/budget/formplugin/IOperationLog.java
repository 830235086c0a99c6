/*
 * Contract for plugins that write operation logs for their business entity and app.
 */
package kd.epm.eb.budget.formplugin;

public interface IOperationLog {
    String getBizEntityNumber();
    String getBizAppId();
    void writeLog(String opNumber,String msg);
}
