package kd.epm.eb.control.face;

import java.util.List;
import kd.epm.eb.control.eums.ControlResultEnum;

public interface IControlResult {

    default Object getResult() {
        // GAP: body to write
        return null;
    }

    default List<IResultCause> getCause() {
        // GAP: body to write
        return null;
    }

    default Boolean getShowBeyondMessage() {
        // GAP: body to write
        return null;
    }

    default String getCode() {
        // GAP: body to write
        return null;
    }

    default void setShowBeyondMessage(boolean showBeyondMessage) {
        // GAP: body to write
    }

    default void setResult(ControlResultEnum result) {
        // GAP: body to write
    }

    default void setCode(String code) {
        // GAP: body to write
    }

    default void addCause(Object value) {
        // GAP: body to write
    }

    default Object getWarningResult() {
        // GAP: body to write
        return null;
    }
}
