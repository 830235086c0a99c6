/*
 * Builds what is needed to open the custom search-and-select form (eb_customselect).
 * createCustomShowParam assembles the search area settings, and getCustomPageParameter puts them
 * as JSON under the customShowParam key into a modal form show parameter.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomShowParam;

/**
 * 自定义检索选择页面工具
 */
public class CustomSelectUtil {

    /**
     * 自定义检索选择页面标识
     */
    private static final String FORM_CUSTOM_SELECT = "eb_customselect";

    /**
     * 页面参数：检索区参数
     */
    private static final String PARAM_CUSTOM_SHOW = "customShowParam";

    private static final CustomSelectUtil INSTANCE = new CustomSelectUtil();

    private CustomSelectUtil() {
    }

    public static CustomSelectUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 构造检索区参数
     *
     * @param groups    展示区
     * @param caption   页面标题
     * @param plugin    前端插件全名，可为空
     * @param maxLength 编号最大长度
     */
    public CustomShowParam createCustomShowParam(List<CustomSelectGroup> groups, String caption, String plugin, int maxLength) {
        CustomShowParam customShowParam = new CustomShowParam();
        customShowParam.setCaption(caption);
        customShowParam.setPlugin(plugin);
        // A null group list is replaced with an empty one, so the serialized parameter always
        // carries a list.
        customShowParam.setSelectGroup(groups == null ? new ArrayList<>(16) : groups);
        customShowParam.setMaxLength(maxLength);
        return customShowParam;
    }

    /**
     * 构造检索选择页面的打开参数
     */
    public FormShowParameter getCustomPageParameter(CustomShowParam customShowParam) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_CUSTOM_SELECT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The modal's title is taken from the parameter object, so the caption given to
        // createCustomShowParam shows as the page title.
        formShowParameter.setCaption(customShowParam.getCaption());
        // The whole object goes as one JSON string under a single custom parameter key rather than
        // as separate parameters.
        formShowParameter.setCustomParam(PARAM_CUSTOM_SHOW, SerializationUtils.toJsonString(customShowParam));
        return formShowParameter;
    }
}
