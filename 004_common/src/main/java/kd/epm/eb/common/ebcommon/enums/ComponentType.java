package kd.epm.eb.common.ebcommon.enums;

/**
 * 表单控件类型
 */
public enum ComponentType {

    /**
     * Control types used for form fields.
     */
    LABEL,      //文本框

    F7,         //F7弹框动态数据包

    TEXTAREA,                  //多行文本

    RICHTXT               //富文本


}
