/*
 * Shows a pick list of report processes passed in as JSON and returns the one the user selects.
 * afterCreateNewData clears the billlist_entity entry and parses the reportProcess parameter into
 * ReportProcessPojo objects. It writes one row per object and stores each object's JSON in a
 * reportprocesspojo column. On confirm, the first selected row's JSON is turned back into an
 * object and sent to the parent before the view closes. getModelId reads the model from the show
 * parameters.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ExamineQueryReportPlugin extends AbstractFormPlugin {

    public static final String BTN_CONFIRM = "btnok";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化列表数据
        initPageList();
    }

    /**
     * 初始化跳出界面
     */
    private void initPageList() {
        // Entries are cleared first, so a missing or empty parameter still leaves an empty grid.
        deleteEntryData();
        String reportProcess = (String) getView().getFormShowParameter().getCustomParam("reportProcess");

        if (StringUtils.isEmpty(reportProcess)) {
            return;
        }
        List<ReportProcessPojo> reportProcessPojos = JsonUtils.readValue(reportProcess, new TypeReference<List<ReportProcessPojo>>() {
        });
        // An empty parsed list also stops here, before anything is cached or any row is created.
        if (CollectionUtils.isEmpty(reportProcessPojos)) {
            return;
        }
        // The raw JSON is cached only when it yields at least one process.
        getPageCache().put("reportProcess", reportProcess);
        // Rows are created in one batch and filled between beginInit and endInit; updateView then
        // redraws the grid with the new rows.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow("billlist_entity", reportProcessPojos.size());
        // i is the row index and follows the order of the parsed list.
        int i = 0;
        for (ReportProcessPojo d : reportProcessPojos) {
            getModel().setValue("reportnumber", d.getTemplatePojo().getTemplateNumberString(), i);
            getModel().setValue("reportname", d.getTemplatePojo().getTemplateNameString(), i);
            // Finds the first member whose dimension number equals the system Entity dimension,
            // and shows that member's name.
            Optional<MemberPojo> first = d.getMemberPojoList().stream().filter(x -> x.getDimensionPojo().getDimensionNumberString().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
            getModel().setValue("entityname", first.get().getMemberNameString(), i);
            // The whole object is kept as JSON in the row, so click can rebuild it from the
            // selected row alone.
            getModel().setValue("reportprocesspojo", SerializationUtils.toJsonString(d), i);

            // Maps the numeric status string to a BgTaskStateEnum name. Blank, non-numeric or
            // unmatched codes give null and leave the status cell empty; for example "abc" fails
            // isCreatable and yields null.
            String statusString = LambdaUtils.get(() -> {
                if (org.apache.commons.lang3.StringUtils.isBlank(d.getStatusString())) {
                    return null;
                }
                if (!NumberUtils.isCreatable(d.getStatusString())) {
                    return null;
                }
                BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(), item -> item.getNumber().equals(d.getStatusString()));
                if (bgTaskStateEnum != null) {
                    return bgTaskStateEnum.getName();
                }
                return null;
            });
            getModel().setValue("status", statusString, i);
            getModel().setValue("id",d.getReportProcessIdLong(), i);
            i++;
        }
        getModel().endInit();
        getView().updateView("billlist_entity");
    }

    /**
     * 删除分录数据
     */
    private void deleteEntryData() {
        getModel().deleteEntryData("billlist_entity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CONFIRM.equals(key)) {
            EntryGrid entryGrid = this.getControl("billlist_entity");
            // With no selected row a business exception is thrown instead of returning data.
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6",
                        "epm-eb-formplugin", new Object[0]));
            }
            // Only the first selected row is used, even when several are selected.
            String reportprocesspojo = (String) getModel().getValue("reportprocesspojo", rowNums[0]);
            // A row without stored JSON returns without closing the view.
            if(StringUtils.isEmpty(reportprocesspojo)){
                return;
            }
            ReportProcessPojo reportProcessPojo= SerializationUtils.fromJsonString(reportprocesspojo,ReportProcessPojo.class);
            getView().returnDataToParent(reportProcessPojo);
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {

        // Falls back to 0 when the caller passed no model parameter; the value must already be a
        // Long, or the cast fails.
        Long model = (Long) PluginUtils.getCustomParams(getView(), "model");
        if (model != null) {
            return model;
        }
        return 0L;
    }
}
