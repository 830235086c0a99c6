/*
 * Opens the eb_dynamic_alert form as a child of the given view. A DynamicAlertPojo travels to it
 * as JSON in a custom parameter keyed by the pojo's class name. Before serializing, the method
 * writes defaults into the caller's pojo itself: the show type, empty text for a blank title,
 * description or message, and a page title taken from the title. The opened form therefore sees
 * the completed values. Modal windows also get an inline size, 460px by 400px unless the pojo's
 * StylePojo supplies one.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.lang3.StringUtils;

/**
 * 弹窗工具类
 */
public class DynamicAlertUtils {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(DynamicAlertUtils.class);

    /**
     * 入口位置参数，操作按钮 readMore 标记字段
     */
    public static final String read_more = "read_more";

    /**
     * 入口位置参数，操作按钮 know 标记字段
     */
    public static final String know = "know";

    /**
     * 动态弹窗 FormId
     */
    public static final String eb_dynamic_alert = "eb_dynamic_alert";

    /**
     * 打开动态消息提示
     *
     * @param currentFormView 引用视图
     * @param dynamicAlertPojo 提示信息实体
     * @param closeCallBack 关闭回调事件（可为空）
     */
    public static void openDynamicAlert(IFormView currentFormView, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        // A null view or pojo does nothing, and no form is shown.
        if (currentFormView == null || dynamicAlertPojo == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId(DynamicAlertUtils.eb_dynamic_alert);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        //新建操作
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //弹窗样式
        String showTypeEnumString = dynamicAlertPojo.getShowTypeEnumString();

        // EnumUtils.getEnum returns null for a null or unknown name instead of throwing; a name
        // such as 'modal' in the wrong case also falls back to Modal below.
        ShowType showType = org.apache.commons.lang3.EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        //若无弹出类型, 则默认弹模式框
        if (showType == null) {
            showType = ShowType.Modal;
            // The chosen type is written back into the pojo, so the serialized JSON carries it.
            dynamicAlertPojo.setShowTypeEnumString(showType.name());
        }
        //弹窗样式
        formShowParameter.getOpenStyle().setShowType(showType);
        //设置样式, 只针对模式
        if (ShowType.Modal.equals(showType)) {
            // The size applies only to Modal; other show types get no inline size.
            StylePojo stylePojo = dynamicAlertPojo.getStylePojo();
            //弹窗大小
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth(LambdaUtils.get(() -> {
                if (stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString())) {
                    //默认宽度 460px
                    return "460px";
                }
                return stylePojo.getWidthString();
            }));
            styleCss.setHeight(LambdaUtils.get(() -> {
                if (stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString())) {
                    // Default height when the pojo gives none.
                    return "400px";
                }
                return stylePojo.getHeightString();
            }));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        //对必填信息进行处理
        if (StringUtils.isBlank(dynamicAlertPojo.getTitleString())) {
            // Blank text fields become empty strings, so the pojo never carries null or
            // whitespace-only text for them.
            dynamicAlertPojo.setTitleString("");
        }

        if (StringUtils.isBlank(dynamicAlertPojo.getDescriptionString())) {
            dynamicAlertPojo.setDescriptionString("");
        }

        if (StringUtils.isBlank(dynamicAlertPojo.getMessageString())) {
            dynamicAlertPojo.setMessageString("");
        }

        if (StringUtils.isBlank(dynamicAlertPojo.getPageTitleString())) {
            // The page title falls back to the title, which is already '' if it was blank.
            dynamicAlertPojo.setPageTitleString(dynamicAlertPojo.getTitleString());
        }

        // Serialized only after every default is set, so the opened form reads the completed pojo.
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));

        // The page title may still be '', so the caption is set only when there is real text.
        if (StringUtils.isNotBlank(dynamicAlertPojo.getPageTitleString())) {
            formShowParameter.setCaption(dynamicAlertPojo.getPageTitleString());
        }

        //回调事件
        formShowParameter.setCloseCallBack(closeCallBack);

        currentFormView.showForm(formShowParameter);
    }

    /**
     * 打开动态消息提示
     *
     * @param currentFormView 引用视图
     * @param dynamicAlertPojo 提示信息实体
     */
    public static void openDynamicAlert(IFormView currentFormView, DynamicAlertPojo dynamicAlertPojo) {
        // Opens the alert without a close callback.
        openDynamicAlert(currentFormView, dynamicAlertPojo, null);
    }
}
