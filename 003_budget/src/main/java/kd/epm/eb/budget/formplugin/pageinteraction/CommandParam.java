/*
 * Carries one message between pages: the sender and receiver form ids, the operation name, its
 * arguments, and flags that MainPage.disPatchMsg reads to choose how the operation is delivered.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import java.util.Arrays;
import java.util.List;

public class CommandParam {
    private String operation;
    private List<Object> param;
    private String sender;
    private String receiver;
    /**
     * When true, the dispatcher treats param as page, control key and argument, and invokes the
     * operation only if that listener was registered.
     */
    private boolean isModule;
    private boolean reFlect;

    private boolean asMainPage;

    /**
     * All flags start false, so the command goes to dealMsg unless setModule or setReFlect is
     * called. With no varargs, param is an empty list. Arrays.asList returns a fixed-size list.
     */
    public CommandParam(String sender,String receiver,String operation,Object... param) {
        this.operation = operation;
        this.param = Arrays.asList(param);
        this.sender = sender;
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
