package kd.epm.eb.budget.formplugin.util;

/**
 * 显示一些操作提示
 */
public class ShowOperationMsgUtil {
}
