package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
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
        FormView list = new FormView(listParameter);
        TemplateList opener = new TemplateList();
        list.getService(FormViewPluginProxy.class).registerPlugins(List.of(opener));
        opener.setView(list);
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
        // the template page's view tab, as its metadata declares it
        Tab views = new Tab();
        views.setKey("tab_view");
        view.addControl("tab_view", views);
        MultiViewTemplateProcess process = new MultiViewTemplateProcess();
        view.getService(FormViewPluginProxy.class).registerPlugins(List.of(process));
        process.setView(view);
        process.initialize();
        process.registerListener(new EventObject(view));
        process.afterCreateNewData(new EventObject(view));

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
