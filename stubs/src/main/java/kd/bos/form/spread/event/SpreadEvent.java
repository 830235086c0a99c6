/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread.event;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.Spread;

public class SpreadEvent {

    public Object getSource() {
        return null;
    }

    public SpreadPostDataInfo getPostData() {
        return null;
    }

    public SpreadEvent(Spread spread, SpreadPostDataInfo spreadPostDataInfo) {
    }
}
