package kd.epm.eb.control.face;

import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * 预算控制结果
 */
public interface IControlResult {

    /**
     * 控制结果
     * @return
     */
    ControlResultEnum getResult();

    /**
     * 设置控制结果
     * @param result
     */
    void setResult(ControlResultEnum result);

    /**
     * 超预算原因
     * @return
     */
    List<IResultCause> getCause();

    /**
     * 添加超预算原因
     * @param cause
     */
    void addCause(IResultCause cause);

    /**
     * 是否显示超预算详情
     * @return
     */
    Boolean getShowBeyondMessage();

    void setShowBeyondMessage(boolean showBeyondMessage);

    /**
     * 结果编码
     * @return
     */
    String getCode();

    void setCode(String code);

    /**
     * 超预算警告标记：单据注册的警告字段 -> "0"/"1"
     * @return
     */
    Map<String, String> getWarningResult();
}
