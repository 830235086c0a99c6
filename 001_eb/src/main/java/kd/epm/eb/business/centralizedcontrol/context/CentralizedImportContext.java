package kd.epm.eb.business.centralizedcontrol.context;

/**
 * Per-thread state of one centralized-control import or export; reset when the request ends.
 */
public class CentralizedImportContext {

    private static final ThreadLocal<ContextParams> CONTEXT = ThreadLocal.withInitial(ContextParams::new);

    public static ContextParams get() {
        return CONTEXT.get();
    }

    public static void reset() {
        CONTEXT.remove();
    }
}
