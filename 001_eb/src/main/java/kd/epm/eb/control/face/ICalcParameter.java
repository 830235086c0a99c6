package kd.epm.eb.control.face;

/**
 * 参数基础接口
 */
public interface ICalcParameter {

    /**
     * 参数校验
     * @return
     */
    boolean check();

    /**
     * 业务id
     * @return
     */
    String getBizId();

    /**
     * 业务单号 - 表单编码
     * @return
     */
    String getBizNumber();
}
