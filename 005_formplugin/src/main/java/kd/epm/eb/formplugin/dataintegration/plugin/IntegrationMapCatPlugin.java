/*
 * Presets a new member map category's model and parent category from the values its opener passes
 * as custom parameters.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 成员映射分类：新增的分类属于打开方传入的体系与上级分类
 */
public class IntegrationMapCatPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("modelid", parameter.getCustomParam("modelid"));
        // parentid is converted to a long before it is set, while modelid is set as the parameter
        // stands.
        getModel().setValue("parentid", IDUtils.toLong(parameter.getCustomParam("parentid")));
    }
}
