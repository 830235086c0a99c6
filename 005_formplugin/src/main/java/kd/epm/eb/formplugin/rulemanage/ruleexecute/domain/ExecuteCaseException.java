/*
 * Unchecked exception for a failed execution case, so callers need not declare it.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 规则执行方案执行出错
 */
public class ExecuteCaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExecuteCaseException() {
        super();
    }

    public ExecuteCaseException(String message) {
        super(message);
    }
}
