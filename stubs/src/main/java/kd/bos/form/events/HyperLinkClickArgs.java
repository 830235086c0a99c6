/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

/** Raised on a list before its hyperlink click is handled: the click, and whether a plug-in took it over. */
public class HyperLinkClickArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent == null ? null : hyperLinkClickEvent.getFieldName();
    }
}
