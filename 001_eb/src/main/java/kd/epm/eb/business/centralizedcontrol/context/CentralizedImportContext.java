package kd.epm.eb.business.centralizedcontrol.context;

public class CentralizedImportContext {

    public static void reset() {
        // GAP: body to write
    }

    public static ContextParams get() {
        // GAP: body to write
        return null;
    }
}
