/*
 * Checks a new analysis report template's basic information on OK and hands it back to the list
 * page that opened it; nothing is saved here. The checks run in this order: number format, then
 * that the number is unique within the model passed in as the "model" parameter, then that the
 * name is not blank. The first failure stops the confirm and keeps the page open. Only when every
 * check passes is a template object built, returned to the parent and the page closed.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析报告模板的基本信息（模板列表新增时打开）：确定时校验编码，把模板（编码、名称、描述、体系）返回给模板列表
 */
public class AnalyseReportTemplateEditPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btn_ok";// 确定

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, itemClick would never receive the btn_ok click.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_OK.equals(evt.getItemKey())) {
            confirm();
        }
    }

    private void confirm() {
        String number = (String) this.getModel().getValue("number");
        // A false result stops the confirm before any database query runs.
        if (!AnalyseRptCommonService.numberFormatCheck(number, this.getView())) {
            return;
        }
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        // Uniqueness is checked only within this model, so the same number in another model
        // passes.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", number);
        if (QueryServiceHelper.exists("eb_analysereporttemplate", qf.toArrays())) {
            this.getView().showTipNotification(ResManager.loadKDString("模板编码已经存在", "AnalyseReportTemplateEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        String name = (String) this.getModel().getValue("name");
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "AnalyseReportTemplateEditPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // No id is set here; the returned template carries only number, name, description and
        // model.
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setNumber(number);
        template.setName(name);
        template.setDescription((String) this.getModel().getValue("description"));
        template.setModelid(modelId);
        this.getView().returnDataToParent(template);
        this.getView().close();
    }
}
