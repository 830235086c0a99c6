/*
 * Unchecked exception for script-analysis failures, whose toString returns only the message given
 * to it.
 */
package kd.epm.eb.common.ebComputing;

/**
 * 解析脚本时，出现的异常
 */
public class ScriptAnalyzeException extends RuntimeException {
    private final String message;

    public ScriptAnalyzeException(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return this.message;
    }
}
