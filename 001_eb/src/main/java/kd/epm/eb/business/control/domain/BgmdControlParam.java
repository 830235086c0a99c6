/*
 * Holds a business model's id and number with the ids of its control dimensions; the no-argument
 * form starts with an empty list.
 */
package kd.epm.eb.business.control.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务模型的预算控制维度
 */
public class BgmdControlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long businessmodelid;

    private String businessmodelnumber;

    /**
     * 控制维度id
     */
    private List<Long> controlDimension = new ArrayList<>(8);

    public BgmdControlParam() {
    }

    public BgmdControlParam(Long businessmodelid, String businessmodelnumber, List<Long> controlDimension) {
        this.businessmodelid = businessmodelid;
        this.businessmodelnumber = businessmodelnumber;
        // The caller's list is kept as the same object, not copied, so later changes to it show
        // through getControlDimension.
        this.controlDimension = controlDimension;
    }

    public Long getBusinessmodelid() {
        return businessmodelid;
    }

    public String getBusinessmodelnumber() {
        return businessmodelnumber;
    }

    public List<Long> getControlDimension() {
        return controlDimension;
    }
}
