/** Stand-in for the host platform's class of this name: a search from a report's filter (its source). */
package kd.bos.report.events;

public class SearchEvent extends java.util.EventObject {

    public SearchEvent(Object source) {
        super(source);
    }
}
