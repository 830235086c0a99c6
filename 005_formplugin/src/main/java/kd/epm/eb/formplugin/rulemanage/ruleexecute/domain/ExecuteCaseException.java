package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteCaseException extends RuntimeException {

    public ExecuteCaseException() {
        // GAP: body to write
    }

    public ExecuteCaseException(String value) {
        // GAP: body to write
    }
}
