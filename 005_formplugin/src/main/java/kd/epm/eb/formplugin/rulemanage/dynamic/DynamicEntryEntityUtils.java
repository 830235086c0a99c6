/*
 * Opens the dynamic entry popup described by a DynamicEntryEntityPojo from a given form view. The
 * pojo is serialised to JSON and passed as a custom parameter keyed by the pojo's class name,
 * which is where the popup page gets its headers and rows. Show type, caption and, for modal
 * display, size are taken from the pojo, with defaults where they are missing.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 动态分录弹窗：按 {@link DynamicEntryEntityPojo} 的表头和行显示一个列表，可选择行；
 * 关闭时把 pojo（含选中的行号）的 json 返回给回调。
 */
public class DynamicEntryEntityUtils {

    /** 动态分录弹窗的表单 */
    public static final String eb_dynamic_entryentity = "eb_dynamic_entryentity";

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private DynamicEntryEntityUtils() {
    }

    /**
     * @param view          当前视图
     * @param closeCallBack 关闭回调，可为空
     */
    public static void openDynamicEntryEntity(Object view, DynamicEntryEntityPojo dynamicEntryEntityPojo, Object closeCallBack) {
        // Parameters are typed Object, so anything that is not an IFormView, or a null pojo, makes
        // the call a no-op.
        if (!(view instanceof IFormView) || dynamicEntryEntityPojo == null) {
            return;
        }
        IFormView formView = (IFormView) view;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(eb_dynamic_entryentity);
        showParameter.setParentPageId(formView.getPageId());
        // An unknown or blank show type name gives null and falls back to Modal. The pojo is
        // updated so the popup sees the type actually used.
        ShowType showType = EnumUtils.getEnum(ShowType.class, dynamicEntryEntityPojo.getShowTypeEnumString());
        if (showType == null) {
            showType = ShowType.Modal;
            dynamicEntryEntityPojo.setShowTypeEnumString(showType.name());
        }
        showParameter.getOpenStyle().setShowType(showType);
        if (ShowType.Modal == showType) {
            StylePojo stylePojo = dynamicEntryEntityPojo.getStylePojo();
            StyleCss styleCss = new StyleCss();
            // Width and height are only set for modal display; blank or missing values default to
            // 800 by 500 pixels.
            styleCss.setWidth(stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString()) ? "800px" : stylePojo.getWidthString());
            styleCss.setHeight(stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString()) ? "500px" : stylePojo.getHeightString());
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        if (StringUtils.isNotBlank(dynamicEntryEntityPojo.getPageTitleString())) {
            showParameter.setCaption(dynamicEntryEntityPojo.getPageTitleString());
        }
        showParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(dynamicEntryEntityPojo));
        // A callback of any other type, including null, is ignored and no close callback is
        // registered.
        if (closeCallBack instanceof CloseCallBack) {
            showParameter.setCloseCallBack((CloseCallBack) closeCallBack);
        }
        formView.showForm(showParameter);
    }
}
