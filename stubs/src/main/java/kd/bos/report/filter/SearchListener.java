/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report.filter;

public interface SearchListener {

    void search(kd.bos.report.events.SearchEvent event);
}
