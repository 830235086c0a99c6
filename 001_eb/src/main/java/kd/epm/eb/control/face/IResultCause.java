package kd.epm.eb.control.face;

public interface IResultCause {

    default IControlParam getControlParam() {
        // GAP: body to write
        return null;
    }

    default Object getCause() {
        // GAP: body to write
        return null;
    }
}
