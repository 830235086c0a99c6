/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread.event;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.Spread;

public class SpreadEvent {

    private final Spread source;

    private final SpreadPostDataInfo postData;

    public Object getSource() {
        return source;
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }

    public SpreadEvent(Spread spread, SpreadPostDataInfo spreadPostDataInfo) {
        this.source = spread;
        this.postData = spreadPostDataInfo;
    }
}
