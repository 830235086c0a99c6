/*
 * Opens the eb_dynamic_edit form under the given view, passing a DynamicEditPojo as JSON in a
 * custom parameter keyed by the pojo's class name. It follows the same steps as
 * DynamicAlertUtils.openDynamicAlert: the show type defaults to Modal and is written back, and a
 * Modal window gets a 460px by 400px size unless the StylePojo gives one. Only the title and
 * message are defaulted, though, and a blank page title gives a localized caption instead of the
 * title.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.lang3.StringUtils;

/**
 * 弹窗工具类
 */
public class DynamicEditUtils {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(DynamicAlertUtils.class);

    /**
     * 动态弹窗 FormId
     */
    public static final String eb_dynamic_edit = "eb_dynamic_edit";

    /**
     * 打开动态编辑框
     *
     * @param currentFormView 引用视图
     * @param dynamicEditPojo 提示信息实体
     * @param closeCallBack   关闭回调事件（可为空）
     */
    public static void open(IFormView currentFormView, DynamicEditPojo dynamicEditPojo, CloseCallBack closeCallBack) {
        // A null view or pojo does nothing.
        if (currentFormView == null || dynamicEditPojo == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId(DynamicEditUtils.eb_dynamic_edit);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        //新建操作
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //弹窗样式
        String showTypeEnumString = dynamicEditPojo.getShowTypeEnumString();

        // A null or unknown name yields null here, which selects Modal below.
        ShowType showType = org.apache.commons.lang3.EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        //若无弹出类型, 则默认弹模式框
        if (showType == null) {
            showType = ShowType.Modal;
            // Written back so the serialized pojo records the show type actually used.
            dynamicEditPojo.setShowTypeEnumString(showType.name());
        }
        //弹窗样式
        formShowParameter.getOpenStyle().setShowType(showType);
        //设置样式, 只针对模式
        if (ShowType.Modal.equals(showType)) {
            // Inline size is set only for Modal windows.
            StylePojo stylePojo = dynamicEditPojo.getStylePojo();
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
                    return "400px";
                }
                return stylePojo.getHeightString();
            }));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        //对必填信息进行处理
        if (StringUtils.isBlank(dynamicEditPojo.getTitleString())) {
            // Blank title and message become '' before serializing; the page title is not
            // defaulted into the pojo.
            dynamicEditPojo.setTitleString("");
        }

        if (StringUtils.isBlank(dynamicEditPojo.getMessageString())) {
            dynamicEditPojo.setMessageString("");
        }


        // Serialized after the defaults, so the opened form sees them.
        formShowParameter.setCustomParam(DynamicEditPojo.class.getName(), JsonUtils.getJsonString(dynamicEditPojo));

        if (StringUtils.isNotBlank(dynamicEditPojo.getPageTitleString())) {
            formShowParameter.setCaption(dynamicEditPojo.getPageTitleString());
        } else {
            // With no page title, the caption is the localized resource DynamicEditPlugin_1 rather
            // than the title.
            formShowParameter.setCaption(ResManager.loadKDString("编辑", "DynamicEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        //回调事件
        formShowParameter.setCloseCallBack(closeCallBack);

        currentFormView.showForm(formShowParameter);
    }
}
