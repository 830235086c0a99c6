/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
