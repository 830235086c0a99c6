package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlCauseEnum;

/**
 * 超预算原因
 */
public interface IResultCause {

    /**
     * 超预算的控制参数
     * @return
     */
    IControlParam getControlParam();

    /**
     * 原因：超预算不允许(BYOND)，或超预算允许(PERMIT)
     * @return
     */
    ControlCauseEnum getCause();
}
