/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class OperationColumn extends kd.bos.form.container.Container {
}
