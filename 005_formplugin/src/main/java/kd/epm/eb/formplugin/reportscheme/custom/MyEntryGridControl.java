/*
 * Entry grid that loads report-process records one page at a time, sorts them and writes them into
 * its rows, then reselects rows saved in the page cache after paging. onFetchPageData asks the
 * list plugin for the page's process ids and the total count, getReportProcessDynamicList queries
 * and orders those records, and renderEntryByPage writes them in one batch before setEntryPageInfo
 * records the paging state. The list plugin is resolved lazily and kept in a field. The scheme
 * object is stamped into every row. setPageIndex and setPageRows refresh the view and reselect
 * rows whose process ids appear in the cached "totalSelect" set.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MyEntryGridControl extends EntryGrid {

    /**
     * Defaults to an empty string rather than null; only read and written through its accessors
     * here.
     */
    private String cacheId = "";

    /**
     * Written into the "scheme" column of every row rendered by either renderEntryByPage overload.
     */
    private DynamicObject schemeObj;

    /**
     * Filled lazily by getReportPreparationListPlugin, or by onFetchPageData when no registered
     * plugin is found.
     */
    private ReportPreparationListPlugin reportPreparationListPlugin;

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }
    /**
     * With a non-empty name the plugin is looked up by that name; otherwise the first registered
     * plugin is used. Returns null when no plugin proxy is available or it holds no plugins.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
            plugin = pluginProxy.getPlugIns().get(0);
        }

        return plugin;
    }
    /**
     * Resolves the plugin once by its full class name and reuses the cached instance on later
     * calls.
     */
    public ReportPreparationListPlugin getReportPreparationListPlugin() {
        if (reportPreparationListPlugin != null) {
            return reportPreparationListPlugin;
        }
        reportPreparationListPlugin = (ReportPreparationListPlugin) getFormPlugin(getView(),"kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
        return reportPreparationListPlugin;
    }

    /**
     * Converts the one-based page to a zero-based start row, e.g. page 3 with 20 rows per page
     * starts at row 40.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        int startRowIndex = (pageIndex - 1) * pageRows;
        ReportPreparationListPlugin reportPreparationListPlugin = getReportPreparationListPlugin();
        // Falls back to a new plugin built from this view's model and page cache when none is
        // registered, and keeps it for later calls.
        if (reportPreparationListPlugin == null) {
            reportPreparationListPlugin = new ReportPreparationListPlugin(getView(), getView().getModel(), getView().getPageCache());
            this.reportPreparationListPlugin = reportPreparationListPlugin;
        }
        List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows);
        int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();
        // An empty page returns false before the existing rows are deleted, so the grid keeps its
        // current contents.
        if (CollectionUtils.isEmpty(reportListByPage)) {
            return false;
        }
        deleteEntryData();
        Set<Long> ids = new HashSet<>(reportListByPage);

        List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);

        // The paging state is first reset to zero rows at offset 0, and only then are the new rows
        // written with the real total and offset. Each step runs inside its own beginInit/endInit
        // pair.
        getModel().beginInit();
        setEntryPageInfo(pageRows, 0, 0);
        getModel().endInit();

        getModel().beginInit();
        renderEntryByPage(reportProcessDynamicList);
        setEntryPageInfo(pageRows, rowCount, startRowIndex);

        getModel().endInit();
        return true;
    }

    /**
     * Queries the given process ids, sorts them by template and organisation, and hands the sorted
     * rows to ApproveUtils. The query adds empty-string columns such as approvedesc and auditor,
     * so every row carries those fields even though the table does not supply them.
     */
    public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
                "id, template.name, template.id,template.number, entity, entity.name, entity.number, "
                        + "status, modifydate, modifier.name, submituser.name, submitentity.name, "
                        + "submitdate, approvebill, '' as approvedesc, '' as audittype, '' as auditor, '' as rejectopinion, '' as rejecthasmodify, '' as preaudittime, '' as splitbills",
                filter.toArray());

        // Maps each process id to its template id and gathers the approval bill ids; both are
        // passed to ApproveUtils with the sorted rows.
        Map<Long, Long> processTemplateMap = new HashMap<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        Map<Long, Integer> orgSeqOfDeep = getReportPreparationListPlugin().getOrgSeqOfDeep();
        Long schemeAssignId = getReportPreparationListPlugin().getCurrentSchemeAssignId();
        Set<Long> templateIdSet = getReportPreparationListPlugin().getReportPreparationListLocal().getTemplateIdSet();
        // Holds the scheme's own template order for the current scheme assignment, keyed by
        // template id.
        Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(schemeAssignId, templateIdSet);
        for (DynamicObject processObj : reportProcessDynamicList) {
            processTemplateMap.put(processObj.getLong("id"), processObj.getLong("template.id"));
            approveBillIds.add(processObj.getLong("approvebill"));
        }
        // 按模板编码（或方案中的模板排序）排序，再按组织顺序排序
        List<DynamicObject> processDynamics = reportProcessDynamicList.stream().sorted((o1, o2) -> {
            String templateNum1 = o1.getString("template.number");
            String templateNum2 = o2.getString("template.number");
            long templateId1 = o1.getLong("template.id");
            long templateId2 = o2.getLong("template.id");
            if (StringUtils.isEmpty(templateNum1) && StringUtils.isEmpty(templateNum2)) {
                return 0;
            }
            if (StringUtils.isEmpty(templateNum1)) {
                return 1;
            }

            if (StringUtils.isEmpty(templateNum2)) {
                return -1;
            }
            int seq = templateNum1.compareTo(templateNum2);
            if (templateSortMap != null && templateSortMap.size() > 0) {
                Integer templateSeq1 = templateSortMap.get(templateId1);
                Integer templateSeq2 = templateSortMap.get(templateId2);
                if (templateSeq1 != null && templateSeq2 != null) {
                    seq = templateSeq1 - templateSeq2;
                }
            }

            // Ties on template fall back to the organisation order. Entities missing from that map
            // sort after those present.
            if (seq == 0 && orgSeqOfDeep != null) {
                Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
                Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));
                if (entitySeq1 == null && entitySeq2 == null) {
                    return 0;
                }
                if (entitySeq1 == null) {
                    return 1;
                }

                if (entitySeq2 == null) {
                    return -1;
                }
                return entitySeq1.compareTo(entitySeq2);
            }
            return seq;
        }).collect(Collectors.toList());
        ApproveUtils.getInstance().updateProcessDynamics(processDynamics, processTemplateMap, approveBillIds);
        return processDynamics;
    }

    /**
     * After resizing, the view is refreshed and the selection is restored as if on the first page
     * (zero-based index 0).
     */
    @Override
    public void setPageRows(int rows) {
        super.setPageRows(rows);
        this.getView().updateView(key);
        selectRow(0);
    }

    /**
     * Fills one existing row in place. The two dates are formatted and set only when non-blank, so
     * a blank date leaves the cell unchanged. The other fields are copied as read.
     */
    public void renderEntryByPage(DynamicObject processObj, int index) {
        getModel().setValue("scheme", this.schemeObj, index);
        getModel().setValue("process", processObj.getLong("id"), index);

        getModel().setValue("reportnumber", processObj.getString("template.number"), index);
        getModel().setValue("reportname", processObj.getString("template.name"), index);
        getModel().setValue("entityname", processObj.getString("entity.name"), index);

        getModel().setValue("status", getBgTaskStateDesc(processObj.getString("status")), index);
        String modifydate = processObj.getString("modifydate");
        if (StringUtils.isNotBlank(modifydate)) {
            getModel().setValue("modifydate", DateTimeUtils.formatFromStr(modifydate), index);
        }
        getModel().setValue("modifier", processObj.getString("modifier.name"), index);
        getModel().setValue("submituser", processObj.getString("submituser.name"), index);

        getModel().setValue("submitentity", processObj.getString("submitentity.name"), index);
        String submitdate = processObj.getString("submitdate");
        if (StringUtils.isNotBlank(submitdate)) {
            getModel().setValue("submitdate", DateTimeUtils.formatFromStr(submitdate), index);
        }
        getModel().setValue("approvebill", processObj.getLong("approvebill"), index);
        getModel().setValue("approvedesc", processObj.getString("approvedesc"), index);
        getModel().setValue("audittype", processObj.getString("audittype"), index);
        getModel().setValue("rejecthasmodify", processObj.getString("rejecthasmodify"), index);

        getModel().setValue("preaudittime", processObj.getString("preaudittime"), index);
        getModel().setValue("auditor", processObj.getString("auditor"), index);
        getModel().setValue("rejectopinion", processObj.getString("rejectopinion"), index);
        getModel().setValue("splitbills", processObj.getString("splitbills"), index);
    }

    /**
     * The column names below and the values in each added row are matched by position, so both
     * lists must keep the same order. All rows are created in one batch on "billlist_entity".
     */
    public void renderEntryByPage(List<DynamicObject> reportProcessDynamicList) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        TableValueSetter vs = new TableValueSetter(new String[]{"scheme"
                , "process", "reportnumber", "reportname"
                , "approvedesc"
                ,"entityname", "status", "modifydate", "modifier"
                ,"submituser" ,"submitentity"
                ,"submitdate","approvebill", "audittype", "rejecthasmodify", "auditor", "rejectopinion", "preaudittime","splitbills"});
        int i = 0;
        for (DynamicObject processObj : reportProcessDynamicList) {
            vs.addRow(new Object[]{
                    this.schemeObj, processObj.getLong("id"),
                    processObj.getString("template.number"), processObj.getString("template.name")
                    , processObj.getString("approvedesc")
                    , processObj.getString("entity.name"), getBgTaskStateDesc(processObj.getString("status")), DateTimeUtils.formatFromStr(processObj.getString("modifydate")), processObj.getString("modifier.name")
                    , processObj.getString("submituser.name"), processObj.getString("submitentity.name")
                    ,DateTimeUtils.formatFromStr(processObj.getString("submitdate"))
                    ,processObj.getLong("approvebill"), processObj.getString("audittype")
                    ,processObj.getString("rejecthasmodify"), processObj.getString("auditor")
                    , processObj.getString("rejectopinion"), processObj.getString("preaudittime")
                    , processObj.getString("splitbills")
            });
        }
        model.batchCreateNewEntryRow("billlist_entity", vs);
    }

    /**
     * INCOMPLETE is given a fixed localized label instead of its enum name. Other statuses map to
     * the name of the first enum value with an equal number. An unmatched status yields an empty
     * string.
     */
    private String getBgTaskStateDesc(String status) {
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
            return ResManager.loadKDString("审核未通过", "", "");
        }
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (StringUtils.equals(value.getNumber(), status)) {
                return value.getName();
            }
        }
        return "";
    }

    /**
     * Writes page size, total row count and start row into the data entity state under this grid's
     * key.
     */
    public void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(getKey(), pageSize);
        billObj.getDataEntityState().setEntryRowCount(getKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
    }

    public void deleteEntryData() {
        getModel().deleteEntryData(this.getKey());
    }

    /**
     * pageIndex is zero-based. Each entry row whose process id appears in the cached "totalSelect"
     * set is selected at the absolute index pageIndex * pageRow + j, e.g. page 1 with 20 rows per
     * page and row 3 gives 23.
     */
    public void selectRow(int pageIndex) {
        int pageRow = getPageRow();
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);

        // With no cached selection the id set stays empty and nothing is selected.
        if (StringUtils.isNotEmpty(totalSelect)) {
            processIds = SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(key);
        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if (dynamicObject == null) {
                continue;
            }

            long processId;
            // Rows of the "template_entity" grid hold their process under tprocess; all other
            // grids use process.
            if (StringUtils.equals("template_entity", key)) {
                processId = dynamicObject.getLong("tprocess.id");
            } else {
                processId = dynamicObject.getLong("process.id");
            }

            if (processIds.contains(processId)) {
                containIndex.add(pageIndex * pageRow + j);
            }
        }
        if (containIndex.size() > 0) {
            int[] rows = new int[containIndex.size()];
            for (int i = 0; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            // The first matched row also becomes the focused row.
            selectRows(rows, rows[0]);
        }
    }

    /**
     * The view is refreshed before the selection is restored. The one-based pageIndex is turned
     * into the zero-based index selectRow expects.
     */
    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        this.getView().updateView(key);
        selectRow(pageIndex - 1);

        // Stores the one-based page index as a string in the page cache.
        this.getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
    }

}
