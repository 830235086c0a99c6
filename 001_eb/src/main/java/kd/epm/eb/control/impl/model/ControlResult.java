/*
 * Mutable result of a budget control check: it starts as PASS with no causes, and callers set the
 * result, add causes, toggle the over-budget message flag, set a code and fill the warning map in
 * place.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

/**
 * 预算控制结果；未经计算时为通过
 */
public class ControlResult implements IControlResult, Serializable {

    private static final long serialVersionUID = 1L;

    private ControlResultEnum result = ControlResultEnum.PASS;

    private List<IResultCause> cause = new ArrayList<>(10);

    private boolean showBeyondMessage = false;

    private String code = null;

    private Map<String, String> warningResult = new HashMap<>(4);

    @Override
    public ControlResultEnum getResult() {
        return result;
    }

    @Override
    public void setResult(ControlResultEnum result) {
        this.result = result;
    }

    @Override
    public List<IResultCause> getCause() {
        // Returns the live list, not a copy, so changes made by the caller show up in this result.
        return cause;
    }

    @Override
    public void addCause(IResultCause cause) {
        // Null causes are ignored, so addCause itself never adds a null entry.
        if (cause != null) {
            this.cause.add(cause);
        }
    }

    @Override
    public Boolean getShowBeyondMessage() {
        // The primitive field is autoboxed, so this getter never returns null.
        return showBeyondMessage;
    }

    @Override
    public void setShowBeyondMessage(boolean showBeyondMessage) {
        this.showBeyondMessage = showBeyondMessage;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public Map<String, String> getWarningResult() {
        // There is no setter; warnings are put straight into this returned map.
        return warningResult;
    }
}
