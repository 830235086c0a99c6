/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.service;

public class DispatchService {

    public Object invoke(String factory, String serviceName, String methodName, Object[] paras) {
        return null;
    }
}
