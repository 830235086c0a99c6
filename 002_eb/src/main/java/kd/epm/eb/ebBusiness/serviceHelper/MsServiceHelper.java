/*
 * Wraps calls to remote business services. invokeService passes straight through to
 * DispatchServiceHelper. invokeBizServiceByGivenClassPath resolves a DispatchService for the app
 * and calls it with an explicit factory class path, inside a trace span. The span is closed on
 * every path; if closing fails after the invocation has already failed, the close error is
 * attached to the invocation error as suppressed rather than replacing it.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MsServiceHelper {

	public MsServiceHelper() {
	}

	/**
	 * The cast to T is unchecked, so a caller expecting the wrong type fails with
	 * ClassCastException at its own assignment, not here.
	 */
	public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
	}

    public static <T> T invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath, String serviceName, String methodName, Object... paras) {
        // The span name joins app id and service name with a dot, for example app "eb" and service
        // "S" give "eb.S"; the method name is the second argument.
        TraceSpan tracerspan = Tracer.create(appId + "." + serviceName, methodName);
        Throwable primaryError = null;
        Object t;
        try {
            DispatchService iDispatchService = serviceLookup(appId);
            String factory = clazzPath;
            t = iDispatchService.invoke(factory, serviceName, methodName, paras);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (tracerspan != null) {
                if (primaryError != null) {
                    try {
                        tracerspan.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tracerspan.close();
                }
            }
        }
        return (T) t;
    }

	/**
	 * Maps the given app id to the id registered with ServiceLookup, then looks up the
	 * DispatchService bound to it.
	 */
	private static DispatchService serviceLookup(String appId) {
		DispatchService lookup = null;
		String s = ServiceLookup.getServiceAppId(appId);
		lookup = ServiceLookup.lookup(DispatchService.class, s);
		return lookup;
	}
}
