package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.budget.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/** J22: closing a BG multi-view template refreshes, through "IBcmTemplateRefresh", the template list page that opened it. */
class J22MultiViewTemplateTest {

    @Test
    void closingTheTemplateRefreshesItsList() {
        FormShowParameter listParameter = new FormShowParameter();
        listParameter.setFormId("eb_templatelist_bg");
        TemplateList opener = new TemplateList();
        FormViewPluginProxy plugIns = new FormViewPluginProxy();
        plugIns.registerPlugins(List.of(opener));
        FormView list = new FormView(listParameter) {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getService(Class<T> clazz) {
                return clazz == FormViewPluginProxy.class ? (T) plugIns : super.getService(clazz);
            }
        };
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_multiviewtemplate");
        parameter.setAppId("bg");
        parameter.setCustomParam("listPageID", list.getPageId());
        TemplateModel template = new TemplateModel();
        template.setId(31L);
        template.setNumber("T01");
        template.setModelId(7L);
        parameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        FormView view = new FormView(parameter);
        MultiViewTemplateProcess process = new MultiViewTemplateProcess();
        process.setView(view);

        process.beforeClosed(new BeforeClosedEvent());

        assertEquals(1, opener.refreshed);
    }

    /** The list page that opened the template (the BG template list itself is behind the licence). */
    public static class TemplateList extends AbstractFormPlugin implements IRefreshList {
        int refreshed;

        @Override
        public void refreshList() {
            refreshed++;
        }
    }
}
