package kd.epm.eb.business.control.domain;

import java.util.List;

public class BgmdControlParam {

    public List<Long> getControlDimension() {
        // GAP: body to write
        return null;
    }

    public Long getBusinessmodelid() {
        // GAP: body to write
        return null;
    }
}
