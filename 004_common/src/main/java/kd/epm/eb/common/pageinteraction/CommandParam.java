/*
 * Carries one message between interactive pages: the sending and receiving form ids, an operation
 * name, an argument list, and flags that MainPage.dispatchMsg reads to choose how a receiving
 * plug-in handles it. The constructor sets only the first four values, and the three flags start
 * false.
 */
package kd.epm.eb.common.pageinteraction;

import java.util.Arrays;
import java.util.List;

public class CommandParam {
    private String operation;
    private List<Object> param;
    private String sender;
    private String receiver;
    /**
     * When true, arguments 0 and 1 name the page and control checked against the listener
     * register.
     */
    private boolean isModule;
    private boolean reFlect;
    private boolean asMainPage;

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so an empty call yields
     * an empty list that cannot grow.
     */
    public CommandParam(String sender, String receiver, String operation, Object... param) {
        this.operation = operation;
        this.param = Arrays.asList(param);
        this.sender=sender;
        this.receiver = receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }

    public void setModule(boolean module) {
        isModule = module;
    }

    public boolean isModule() {
        return isModule;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }
}
