/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public interface PagerClickListener {

    void pagerClick(PagerClickEvent event);
}
