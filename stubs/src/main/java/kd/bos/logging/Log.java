/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.logging;

import java.util.Map;
import java.util.Set;
import kd.bos.form.IFormView;
/**
 * Every log call is dropped in this stub and both level checks give false, unlike the platform's
 * logger, which writes messages at enabled levels.
 */
public class Log {

    public void info(Object msg) {
    }

    public void error(String msg, Object ex) {
    }

    public void warn(String msg, Throwable ex) {
    }

    public void error(Object msg) {
    }

    public void warn(Object msg) {
    }

    public void debug(Object msg) {
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public void info(Object msg, Object e) {
    }

    public void info(String msg, String dataIndexName, String value2, String port, String value3, String value4) {
    }

    public void info(String msg, Set existTemEntStrSet, Map reportProcessTemEntStrMap) {
    }

    public boolean isWarnEnabled() {
        return false;
    }

    public void info(String msg, Object formPlugin, Object callbackId) {
    }

    public void info(String msg, String logPrefix, Object value2, Object value3) {
    }

    public void info(String msg, String logPrefix, long boxId, Object canvasId, Object name, String value2, String value3, int value4) {
    }

    public void info(String msg, String logPrefix, Object modelId, Object value2, Object value3, Object value4) {
    }

    public void info(String msg, Object logPrefix, Object modelId, Object value2, Object value3) {
    }

    public void info(String msg, String value2, Object name, long colIndex, Object value3, long value4, long value5) {
    }

    public void warn(String msg, Object successorRuleId) {
    }

    public void error(String msg, String value2, String p1, String p2) {
    }

    public void info(String msg, Object value2, Object value3, Object hasPermOrgIdSet) {
    }

    public void error(String msg, IFormView view, Object pojo) {
    }
}
