/*
 * Sets up a headless form view for a submit, so form plugins can run outside a client while their
 * messages go to the given container.
 */
package kd.epm.eb.formplugin.excel.submit;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * Excel 插件提交报表的公共处理
 */
public class ExcelReportSubMitCommon {

    /**
     * 为提交操作建一个无界面的视图：表单为 formId，页面缓存 id 为 pageCacheId，
     * 提示与结果记录到 spread 容器的操作集中。
     */
    public static IFormView iniFormView(String pageCacheId, String formId, ExcelSpreadContainer spreadContainer) {
        ExcelSubMitFormView formView = new ExcelSubMitFormView(spreadContainer);
        // The page id is set to the given cache id, so page-cache reads use that cache; the form
        // config's entity type is the form id itself.
        FormShowParameter showParameter = formView.getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPageId(pageCacheId);
        showParameter.setAppId("bgm");
        FormConfig formConfig = new FormConfig();
        formConfig.setEntityTypeId(formId);
        showParameter.setFormConfig(formConfig);
        return formView;
    }
}
