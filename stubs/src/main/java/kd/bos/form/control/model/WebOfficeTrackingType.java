/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.model;

public class WebOfficeTrackingType {
    public static final String NO_TRACE = "NO_TRACE";
}
