/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report;

public interface IReportView extends kd.bos.form.IFormView {

    default void refresh() {
    }
}
