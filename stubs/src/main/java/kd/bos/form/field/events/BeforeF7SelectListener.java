/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
