package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.multi.ReportCacheService;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabModel;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.report.style.StyleControlChain;
import kd.epm.eb.budget.formplugin.report.style.StyleController;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.EbAttachmentStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

/**
 * Multi-tab report form plugin. The style context lives in a field for one instance and is
 * serialized to the page cache under "style_context" so the next round can rebuild it.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {
    private ReportCacheService cacheService;// 多模型缓存

    // 当前选中的报表
    private ReportTabModel currTabModel;

    private StyleContext styleContext;

    protected static final String[] hide_itemKey = {"btn_save", "btn_allclean", "ebimport", "delattachement"};

    // 样式控制只执行一次
    private boolean iscallStyle = false;

    /**
     * Style control runs at most once per plugin instance. Later calls, such as a second dimension
     * change handled by the same instance, do nothing.
     */
    protected void callBackControlSpreadStyle(final Map<String, Object> spreadStyle) {
        if (!iscallStyle) {
            controlSpreadStyle(spreadStyle);
            iscallStyle = true;
        }
    }

    protected void controlSpreadStyle(final Map<String, Object> spreadStyle) {
        // 获取样式控制的上下文
        StyleContext ctx = getStyleContext(true);
        ctx.setCsl(isCsl());
        ctx.setView(isView());
        ctx.setCSTE(isCSTE());
        ctx.setModelId(getModelId());
        // The context may have been deserialized from an earlier round or tab, so the report id is
        // cleared first. A tab with no report id must not inherit the previous one.
        ctx.setReportId(null);// 重置任务id
        ctx.setIsCommitted(false);
        ctx.setFormPlugin(this);
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId() != null) {
            ctx.setReportId(Long.valueOf(getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId().toString()));
        }
        String appid = getBizAppId();
        // Styles are applied only for the BGM and EB apps. For other apps the context is still
        // re-cached with isCommitted false.
        if (ApplicationTypeEnum.BGM.getAppnum().equals(appid) || ApplicationTypeEnum.EB.getAppnum().equals(appid)) {
            // A null spreadStyle means the layout is already on the client, so the style chain
            // works through the client proxy. Otherwise the style map is edited in place before it
            // is sent.
            if (spreadStyle == null) {
                ctx.setTaskProcessId(IDUtils.toLong(getCurrentReportTabInfo().getReportId()));// 设置当前报表任务id
                StyleControlChain.getEbStyleControl(getPageCache(), appid).excStyleControl(ctx, getClientViewProxy());
            } else {
                ctx.setCommonNumFilter(getCurrentReportCommonParam("number"));// 设置当前常用查看属性
                ctx.setCommonIdFilter(getCurrentReportCommonParam("id"));// 设置当前常用查看属性
                new StyleController(spreadStyle).controlStyle(ctx);
            }
        }
        // The plugin reference is cleared before serialization so the form plugin is not written
        // into the cached context.
        ctx.setFormPlugin(null);
        getPageCache().put("isCommitted", ctx.getIsCommitted() ? "1" : "0"); // 1:已提交
        // 样式上下文,需要缓存并反序列化到下回合
        getPageCache().put("style_context", toByteSerialized(ctx));
    }

    /**
     * Returns the memoized context when present. isResumed only matters when the context is loaded
     * from the page cache, because resume re-attaches the current template and spread models.
     */
    protected StyleContext getStyleContext(boolean isResumed) {
        if (this.styleContext != null) {
            return this.styleContext;
        }
        String styleContextSerial = getPageCache().get("style_context");
        StyleContext ctx = null;
        if (StringUtils.isEmpty(styleContextSerial)) {
            ctx = new StyleContext(getTemplateModel(), getSpreadModel(), "report");
            ctx.setQuery(isReportQueryForm());
        } else {
            ctx = (StyleContext)deSerializedBytes(styleContextSerial);
            if (isResumed) {
                ctx.resume(getTemplateModel(), getSpreadModel());
            }
        }
        this.styleContext = ctx;
        // The org id is refreshed only when the context is built or loaded. A memoized return
        // skips this. A missing entity id keeps the org id already held.
        Object object = getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY);
        if (object != null) {
            this.styleContext.setOrgId(IDUtils.toLong(object));
        }
        return this.styleContext;
    }


    /**
     * 报表是否为单纯的查询界面
     * @return
     */
    protected boolean isReportQueryForm() {
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        if ("true".equals(isOnlyQuery)) {
            return true;
        }
        return false;
    }

    protected void cacheStyleContext(StyleContext ctx) {
        getPageCache().put("style_context", toByteSerialized(ctx));
    }

    protected void initBtnState() {
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
        // Must run after the status-based strategy, because a query-only form or read-only
        // template overrides the visibility that the status set.
        if (isReportQueryForm() || isOnlyReadTemplate()) {
            // 单纯的查询界面, 需 隐藏 保存、刷新按钮
            visibleBtn("btn_refresh", "btn_export", "btn_import", "btn_more_normal", "btn_attachement");
            hideBtn(hide_itemKey);
        }
    }

    private boolean isOnlyReadTemplate() {
        StyleContext ctx = getStyleContext(true);
        return ctx.isOnlyReadTemplate();
    }

    /**
     * 刷新公有维度(非样式控制产生的)权限缓存
     *
     * @param check
     */
    private void clearDimEPMMembParmCache(boolean check) {
        if (isEPM() && check) {
            String needReflesh_dimNum = getPageCache().get("reflesh_member_cache_eb");
            if (needReflesh_dimNum != null) {
                getPageCache().remove("reflesh_member_cache_eb");
                // Resume is not needed because the context is only cleared and re-serialized.
                // Nulling the field makes the next getStyleContext call reload the cleaned copy.
                final StyleContext styleContext = getStyleContext(false);
                styleContext.getEbDimPermMng(needReflesh_dimNum).clear();
                this.styleContext = null;// 清除当前样式缓存
                cacheStyleContext(styleContext);
            }
        }
    }

    /**
     * 报表任务状态按钮控制 【锁定状态】按钮控制 【送审状态】按钮控制 【批准状态】按钮控制
     */
    private void execBtnDisplayStrategy(final DynamicObject report) {
        // A missing report record is treated as not yet generated (UNWEAVE).
        final ReportStatusEnum rptStatus =
            report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
        switch (rptStatus) {
            case BACK:
            case WEAVING:// 生成中状态
            case UNWEAVE:// 未生成
                visibleBtn("btn_save", "btn_refresh", "btn_export", "btn_allclean", "btn_import", "btn_more_normal",
                        "btn_attachement", "ebimport");
                hideBtn("export_new");// 新版导出数据按钮
                break;
            case COMPLETE:// 已生成
                visibleBtn("btn_commit", "btn_export", "btn_import");
                hideBtn("export_new", "btn_save", "btn_back", "btn_refresh", "btn_allclean");
                break;
            case COMMIT:// 已提交
                visibleBtn("btn_back", "btn_export", "btn_import");
                hideBtn("export_new", "btn_save", "btn_refresh", "btn_allclean");
                break;
            case COMMITTED:// 已锁定
            case AUDITING: // 送审中
            case AUDITPASS:// 已批准
                visibleBtn("btn_refresh", "btn_export", "btn_import", "btn_more_normal", "btn_attachement");
                hideBtn(hide_itemKey);
            default:
                hideBtn("export_new", "btn_save", "btn_refresh");
                break;
        }
    }

    protected void hideBtn(final String... ctlKeys) {
        getView().setVisible(false, ctlKeys);
    }

    protected void visibleBtn(final String... ctlKeys) {
        getView().setVisible(true, ctlKeys);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 树形控件自身的属性过滤掉
        if (!this.checkControlKeyPrefix(getView(), e.getProperty().getName())) {
            return;
        }
        if (e.getProperty().getName().endsWith("_id")) {
            // 树形控件自身的属性可能存在后缀_id处理下
            return;
        }

        // 更新系统的维度维度
        DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
        final String propname = e.getProperty().getName();// 属性名称,如epm_yearmembertree
        if (member != null) {// 系统默认维度切换
        	// When the page domain has the audit-trial dimension, a currency change resets audit
        	// trial to its default member, both on the model and in the spread filter.
        	if ("epm_currencymembertree".equals(propname)) {
                setDynaFilter2SpreadFilter(member);
                if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream()
                    .anyMatch(d -> d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM))) {

                    final DynamicObject auditTrialDyna = getAuditTrialDefaultMember();
                    getModel().getDataEntity().set("epm_audittrialmembertree", auditTrialDyna);
                    setDynaFilter2SpreadFilter(auditTrialDyna);
                    getView().updateView("epm_audittrialmembertree");
                    setSaveBtnEnabe();
                }
            }
            // 修改部分属性后需要重新初始化模型并重新加载报表
            if (isReportPropertyChanged(propname) || isWorkPaperTemplate()) {
                // Must come before the filter updates below. reInitModel copies the current spread
                // filter into the new tab model, and getSpreadModel returns that new model
                // afterwards.
                reInitModel();
            }
            rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));

            // spread filter设置
            // 变量维度无需同步到SpreadFilter中
            if (!isVarDimension(propname)) {
                setDynaFilter2SpreadFilter(member);
            }

            // 如果是工作底稿或属性切换的了模型重新加载报表
            if (isWorkPaperTemplate() || isReportPropertyChanged(propname)) {
                // The schema is reloaded before refreshReport so the data is written into the new
                // layout.
                reloadReportSchema();
            }
            // 关联维度发生改变，刷新报表
            refreshReport();
            if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                    || "epm_periodmembertree".equals(propname) || "epm_currencymembertree".equals(propname)) {
                initBtnState();// 此处为 与生成无关，选择维度就算没生成，也需要支持这些的操作。
            } else if ("epm_audittrialmembertree".equals(propname) || "epm_processmembertree".equals(propname)) {
                setSaveBtnEnabe();
            }
            intWeaveInfo();
            changeDataUnitDisplay();

            if (!isWorkPaperTemplate()) {
                // 对外选项切换维度
                updateClientSpreadValues();
            }

            // 清理下换算值
            clearConvertCYMap(propname);
            // 维度切换 控制样式和 重新合并单元格
            callBackControlSpreadStyle(null);
        } else {// 系统默认维度进行清空了，恢复原值
            // Clearing a system dimension is not allowed. The old member id is written back, which
            // relies on the old value being non-null.
            member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            getModel().setValue(e.getProperty().getName(), member.get("id"));
        }
        initReportStatus();
    }

    protected void initReportStatus() {
        final QFilter qfs = new QFilter("templateid", "=", getTemplateModel().getId());
        qfs.and("modelid", "=", getModelId());
        // 业务点： 查附件也得看附件中成员是否符合
        qfs.and("memberskey", "like", getPageMembersKey());
        qfs.and("type", "=", AttachementTypeEnum.TEMPLATE.getValue());
        qfs.and("taskproid", "=", IDUtils.toLong(getCurrentReportTabInfo().getReportId()));//增加任务id
        DynamicObject attachment = QueryServiceHelper.queryOne("eb_reportattachment_copy", "remark,attachmentcount", qfs.toArray());
        EbAttachmentStatusEnum attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT;
        // Mapping: remark and count > 0 gives both; remark and count 0 gives annotation only; no
        // remark and count > 0 gives attachment only. No row, or no remark with count 0, stays
        // none.
        if(attachment != null){
            if (StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") > 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_HAS_ATTACHMENT;
            }else if (StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") == 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_NO_ATTACHMENT;
            }else if (StringUtils.isEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") > 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_HAS_ATTACHMENT;
            }
        }
        //附件状态值缓存
        this.getPageCache().put("report_status_cache",attachmentStatusEnum.getIndex());
        setReportStausBar(attachmentStatusEnum.getName());
    }

    private void setSaveBtnEnabe() {
    }

    /**
     * 是否加载工作底稿模板
     *
     * @return 是工作底稿返回true,否则返回false
     */
    protected boolean isWorkPaperTemplate() {
        // A null template type counts as not a work paper.
        if (getTemplateModel().getTemplateType() == null) {
            return false;
        }
        return getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    private void setDynaFilter2SpreadFilter(final DynamicObject member) {
        // Builds a dimension holding only the chosen member and replaces that page dimension in
        // the spread filter.
        final IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        final IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        getSpreadModel().getFilter().changePageDim(dim);
    }

    /**
     * 模型中变量切换后重新获取一次模型
     *
     * @return
     */
    private boolean reInitModel() {
        // The new member combination may have no report record. The tab's report id is then
        // cleared, and the model is force-loaded for the tab anyway.
        final DynamicObject report = queryReportRecord(commonFilterMap(), "id,template.id", Boolean.FALSE);
        final ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (report == null) {
            tabInfo.setReportId(null);
        } else {
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }
        final ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        // Carries the page selections over to the reloaded model.
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());// 复制旧的filter
        this.template = tabModel.getTemplateModel();
        this.spread = tabModel.getSpreadModel();
        this.currTabModel = tabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();

        return true;
    }

    /**
     * 当前属性是否涉及到报表重新生成
     */
    private boolean isReportPropertyChanged(final String propname) {
        // Only in the EB app do entity, year, period, currency or version changes reload the
        // model.
        if (AppUtil.isEb(getView().getFormShowParameter().getAppId())) {
            if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                    || "epm_periodmembertree".equals(propname) || "epm_currencymembertree".equals(propname)
                    || "epm_versionmembertree".equals(propname)) {
                return true;
            }
        }
        return false;
    }

    // 清除关于当前查询条件的缓存金额
    private void clearConvertCYMap(final String propname) {
        // Clears the cached conversion values only for the current org's entry.
        if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                || "epm_periodmembertree".equals(propname)) {
            final String orgNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);// 当前组织
            final StyleContext ctx = getStyleContext(true);
            if (ctx.getSeqToConvertCYs().containsKey(orgNum)) {
                ((Map) ctx.getSeqToConvertCYs().get(orgNum)).clear();
            }
        }
    }

    protected Map<String, Object> convertDyna2Map(final DynamicObject member) {
        final Map<String, Object> cacheItem = new HashMap<String, Object>(); // 当前动态模型的成员选择
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));
        // isleaf is copied only when the member entity type defines it.
        if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
            cacheItem.put("isleaf", member.get("isleaf"));
        }
        return cacheItem;

    }

    protected void updateClientSpreadValues() {
        final List<Map<String,Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(this.getEffectiveSheet()));
        // 切换单位 兼容单元格格式
        changeCellValueDisplayByUnit(cellValues);
        // An empty value list skips the client call, but the spread model is still re-cached.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }

        // 切换维度都要重新缓存
        cacheSpreadModel();
    }

    /**
     * Writes the cell values into the style JSON's dataTable of every sheet, creating rows and
     * cells as needed. Keys are the string forms of "r" and "c". Unlike the other overload, this
     * does not re-cache the spread model.
     */
    protected void updateClientSpreadValues(final Map<String, Object> spreadStyle) {
        // 把单元格值写入样式数据表
        final List<Map<String,Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(this.getEffectiveSheet()));
        // 切换单位 兼容单元格格式
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            // Accepts both a wrapper holding "spread" and the spread map itself.
            if (spread == null) { // 可能是服务返回的样式本身
                spread = spreadStyle;
            }
            final Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            for (final Map.Entry<String, Object> entry : sheets.entrySet()) {
                final Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                final Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                final Map<String, Map<String, Object>> dataTable =
                    (Map<String, Map<String, Object>>) data.get("dataTable");
                for (final Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<String, Object>();
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<String, Object>();
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    /**
     * Returns the parsed map only for plain JSON containing "styles". Base64 or style-less JSON
     * returns null. Header variables are substituted only in the base64 form, and a null
     * substitution keeps the original string.
     */
    protected Map<String, Object> reloadReportSchema() {
        Map<String, Object> spreadStyle = null;
        // 重新加载新的报表样式
        String spreadStr = getCurrentTabModel().getSpreadJson();
        if (spreadStr.startsWith("base64")) {
            String sReplaceJson = TemplateSetBaseVarForEB.transHeadVar2Value(spreadStr, this,getCurrentReportCommonParam("number"));
            if (sReplaceJson != null) {
                spreadStr = sReplaceJson;
            }
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
            if (sps.containsKey("styles")) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        // 样式设置
        if (isReportStyleShow()) {
            setSpreadCommonStyle();
        }
        return spreadStyle;
    }

    protected void initPage() {
        setMockCreateNewData(true);
        this.getModel().createNewData();
        // The init order is reversed for eb_cslreportprocess: report-list members come before the
        // template defaults.
        if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
            initMemberFromReportList();
            initDefaultFirstMemberFromTemplateModel();// 从模型获取默认维度
        } else {
            initDefaultFirstMemberFromTemplateModel();// 从模型获取默认维度
            initMemberFromReportList();
        }
        // Work-paper (MSN) templates skip these defaults. The process default is applied only when
        // the entity tree property exists, while audit trial is always applied.
        if (isReportStyleShow() && this.template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
            // 流程默认编制版
            initDimDefaultMember(t -> getModel().getDataEntityType().getProperties().containsKey("epm_entitymembertree"),
                    "epm_processmembertree", PresetConstant.PROCESS_DIM, getProcessDefaultMember());
            initDimDefaultMember(t -> true,
                    "epm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, getAuditTrialDefaultMember());
        }

        // 只读情况处理
        setPageComponentEnable();
        afterInitPage();
        if (isNewDisplayStyle()) {
        }
        getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            getView().updateView("morefieldsetpanel");
        }
        // linkquery is shown only for the RPT and CM apps.
        this.getView().setVisible(ApplicationTypeEnum.RPT==ModelUtil.queryApp(this.getView())||ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView()),"linkquery");
    }

    protected void afterInitPage() {
        // 子类实现
    }

    protected void setPageComponentEnable() {
        // 子类实现
    }

    private boolean isNewDisplayStyle = false;

    protected void rememberPageViewDimFilter(final String k, final Map<String, Object> v) {
        final ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // The selection is stored on the current tab and the tab manager is re-cached so it
        // survives the next round.
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

}
