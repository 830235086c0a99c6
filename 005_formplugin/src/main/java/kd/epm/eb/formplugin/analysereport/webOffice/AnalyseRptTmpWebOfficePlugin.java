/*
 * Runs the template settings page. The template arrives as JSON in the "data" parameter, is
 * wrapped in an AnalyseRptEntity and cached as Base64 in the page cache, and later steps read it
 * from there. On create, an existing template's variable selections and share users are loaded
 * into the page. After binding, the Word document is opened in the WebOffice control. Save asks
 * the control for all bookmarks under the "saveTmp" id. The hooks below then supply the template
 * and bookmarked variable records to save, clear the old variable selections and update the
 * "isnew" flag.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;

/**
 * 分析报告模板设置页（模板列表以 url 打开）：编辑模板的 Word 文档，配置各书签对应的变量；保存时保存模板文档、模板及其书签变量
 */
public class AnalyseRptTmpWebOfficePlugin extends AnalyseTmpWebOfficeBase {

    private static final String SAVE_TMP = "saveTmp";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AnalyseRptEntity rptTemp = getTemplateData();
        // 页面的数据即模板：文档按模板 id 保存
        this.getModel().getDataEntity().set("id", rptTemp.getFileId());
        // Only an existing template has stored variable selections and share users; a new one
        // starts with empty fields.
        if (!isNew()) {
            Long templateId = rptTemp.getRptTemp().getId();
            Map<Long, List<String>> varIdKeys = new HashMap<>(16);
            // queryVarSel fills varIdKeys as well as returning the type map, so both are ready
            // when getVarSels reads them on the next line.
            Map<String, List<Long>> varTypeMap = AnalyseRptTmpUtil.getInstance().queryVarSel(rptTemp.getModelId(), templateId, varIdKeys);
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("varselentity",
                    AnalyseRptTmpUtil.getInstance().setEntryValueSel(AnalyseRptTmpUtil.getInstance().getVarSels(varTypeMap, varIdKeys)));
            // The share user ids are passed as an array to fill the multi-select field.
            this.getModel().setValue("shareusers", AnalyseRptTemplateService.queryShareUserIdsFromTemp(templateId).toArray());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        openWebOfficeFile();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            // The template comes from the page cache, so it is the same object for every save on
            // this page.
            save(getTemplateData());
        }
    }

    @Override
    protected Long getOpenFileId() {
        // 新模板打开空白文档
        return isNew() ? null : getTemplateData().getFileId();
    }

    @Override
    protected String getCaption() {
        return getTemplateData().getRptTemp().getName();
    }

    @Override
    protected String getFileName(AnalyseRptEntity rptTemp) {
        // For example, number T01 and name Sales give T01(Sales)_TMP.docx.
        return StringUtils.join(new String[] {rptTemp.getRptTemp().getNumber(), "(", rptTemp.getRptTemp().getName(), ")", "_TMP", ".docx"});
    }

    @Override
    public void getBookMark() {
        WebOffice webOffice = this.getControl("webofficeap");
        // The "saveTmp" id tags this request so onGetAllBookmarks can recognise its reply.
        webOffice.getAllBookmarks(SAVE_TMP);
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
        // Bookmark events with any other id are ignored, so they never start a save.
        if (Objects.equals(SAVE_TMP, event.getId())) {
            super.onGetAllBookmarks(event);
        }
    }

    @Override
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        List<Collection<DynamicObject>> needSaves = new ArrayList<>(2);
        // The first element is the template record and the second is its variable selections; the
        // list keeps that order.
        needSaves.add(AnalyseRptTmpUtil.getInstance().getSaveDataTmpBase(rptTemp, this.getModel()));
        // 只保存文档中存在书签的变量
        Collection<DynamicObject> varSels = AnalyseRptTmpUtil.getInstance().getSaveDataVarSel(rptTemp.getRptTemp().getId(),
                AnalyseRptTmpUtil.getInstance().getVarSelFromWebOffice(this.getModel().getEntryEntity("varselentity"),
                        AnalyseRptTmpUtil.getInstance().getBookMarkVar(webOfficeEvent.getBookmarks())));
        // A null result becomes an empty list, so the second element is always present.
        needSaves.add(varSels == null ? new ArrayList<>(0) : varSels);
        return needSaves;
    }

    @Override
    protected void DeleteData(AnalyseRptEntity rptTemp) {
        // Clears every variable selection stored for this template, matched by its rpttemp id.
        DeleteServiceHelper.delete("eb_analysevarsel", new QFilter[] {new QFilter("rpttemp", "=", rptTemp.getRptTemp().getId())});
    }

    @Override
    protected void doOther(AnalyseRptEntity rptTemp) {
        super.doOther(rptTemp);
        // 保存后即为已有模板
        if (isNew()) {
            // The cache value takes priority over the parameter in isNew, so later saves and file
            // opens treat the template as existing.
            this.getPageCache().put("isnew", "false");
        }
    }

    @Override
    protected String getBaseDataFormKey() {
        return "eb_analysereporttemplate";
    }

    private boolean isNew() {
        String cached = this.getPageCache().get("isnew");
        // If neither the cache nor the parameter holds a value, String.valueOf gives "null", which
        // parses to false.
        Object isNew = cached == null ? this.getView().getFormShowParameter().getCustomParam("isnew") : cached;
        return Boolean.parseBoolean(String.valueOf(isNew));
    }

    /**
     * 打开页面时传入的模板（json），模板文档以模板 id 保存
     */
    private AnalyseRptEntity getTemplateData() {
        String cache = this.getPageCache().get("rptWebOfficeCache");
        if (cache != null) {
            // Reading the cached copy means the JSON parameter is parsed only once per page.
            return (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        AnalyseReportTemplate template = SerializationUtils.fromJsonString(data, AnalyseReportTemplate.class);
        AnalyseRptEntity rptTemp = new AnalyseRptEntity();
        rptTemp.setRptTemp(template);
        rptTemp.setModelId(template.getModelid());
        // The document's file id is the template's own id.
        rptTemp.setFileId(template.getId());
        this.getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(rptTemp));
        return rptTemp;
    }
}
