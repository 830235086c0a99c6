/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {

    public OlapServerRuntimeException() {
    }

    public OlapServerRuntimeException(String message) {
        super(message);
    }
}
