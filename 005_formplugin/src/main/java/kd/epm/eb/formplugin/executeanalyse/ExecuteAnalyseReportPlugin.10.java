package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private DynamicKeyMapping dynamicKeyMapping = null;
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();

        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

            // A page size of 10000 keeps the analysis rows on one page.
            entryGrid.setPageRow(10000);
            // 表格尚无控件时，将构建出的运行时控件加入表格
            if (entryGrid.getItems().isEmpty()) {
                // Runs only while the grid has no items, so the runtime controls are built once
                // per grid.
                EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), getSchemeColSettings(null));
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToEntryGrid(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * 更改实体类型
     * 动态添加属性 (querypanel[spec_item] --> create spec_item)
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Dynamic properties go onto a clone so the original entity type stays unchanged.
            // Clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        // 为容器querypanel动态添加数据包
        registerContainerDynamicProps(newMainType);
        // 为表格动态添加数据包
        registerEntryDynamicProps(newMainType);
    }

    private void registerContainerDynamicProps(MainEntityType newMainType) {
        SchemeDimension schemeDimension = getSchemeDimension();
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // A fresh mapping is passed to getFlexPanelAp before its panel keys are read below.
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // 列/行/页维度动态添加到数据包
        registerDimDynamicProps(schemeDimension.getColDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        registerDimDynamicProps(schemeDimension.getRowDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        // Page dimensions get a basedata property plus its ref-id LongProp; row and column
        // dimensions get plain text properties.
        registerDimDynamicProps(schemeDimension.getPageDimensions(), newMainType, queryParam, FieldTypeEnum.BaseDataField);
        // 给querypanel添加动态控件，将行列页维度的成员选择控件添加到querypanel容器中
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册维度动态属性
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType,
                                         Map<String, String> queryParam, FieldTypeEnum type) {
        for (Dimension dimension : dimensions) {
            String controlKey = executeAnalyseUtil.getControlKey(dimension.getNumber(), queryParam);
            // A dimension without a control key in the panel mapping gets no property.
            if (controlKey == null) {
                continue;
            }

            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else if (FieldTypeEnum.TextField == type) {
                TextProp textProp = ApplyTemplateUtils.createTextProp(controlKey, dimension.getName());
                newMainType.addProperty(textProp);
            }
        }
    }

    /**
     * 将动态添加的属性添加到表格实体中
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // The entry "entryentity1" must exist in the entity type. Property indexes are created
        // before dynamic columns are registered.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        entryType.createPropIndexs();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> colKeys= new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<BaseColumn> dimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), colKeys, colKeyList, schemeDimension);

        // 是否显示下级层次的维度成员设置项
        dimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));

        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // With no column dimensions, only the row dimension and level columns are registered, and
        // the key mapping and grid columns are left as they were.
        if (colDimensions.size() == 0) {
            return;
        }

        // Defaults apply when no AMOUNT_TOTAL setting exists: shown, with the localized default
        // name. If several settings match, the last one wins.
        Boolean showTotal = true;
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin");
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, getView());

        // The cumulative "amountrange" column is added only when all of these hold: the first
        // column dimension is BudgetPeriod, the total setting is shown, and either there is no
        // view, "isFirst" has not been cached yet, or "needTotal" is cached. Once it is added,
        // "isFirst" is set, so later registrations skip it unless "needTotal" is put back.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) &&
                (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null)
                && showTotal) {
            executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null,
                    totalShowName);
            getView().getPageCache().put("isFirst", "false");
        }

        // Set after addColumn so the entry key mapping and column list include the "amountrange"
        // column when it was added.
        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        dynamicKeyMapping.setColKeyList(colKeyList);

        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        EntryAp entryAp = getEntryAp(dimCols, settingCols);
        cacheDimKeyToMap(dynamicKeyMapping);
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // Actions prefixed "panel_" come from the member range F7s of the query panel.
        if (actionId.startsWith("panel_")) {
            memberRangeF7SelectCallBack(actionId, returnData);
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else if ("closeTip".equals(actionId)) {
            // 关闭报表
            getView().close();
        } else if ("analyseExportData".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            // Expects "taskinfo" as a JSON string. Its "data" holds "success", "fileUrl" and
            // "tipMessage", which is a JSON array string.
            Map<String, Object> returnMap = (Map<String, Object>)returnData;
            if (returnMap.size() > 0) {
                Map<String, Object> taskInfo = SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(), HashMap.class);
                if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data")
                        && taskInfo.get("data") != null) {
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
                    String tipMessageJson = (String) dataMap.get("tipMessage");
                    List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson) ?
                            SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class) : new ArrayList<>(16);
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if (success) {
                        String url = dataMap.get("fileUrl").toString();
                        if (StringUtils.isNotEmpty(url)) {
                            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
                        }

                        if (tipMessages.size() != 0) {
                            // Tips are shown even after a successful export, joined with ";".
                            getView().showTipNotification(String.join(";", tipMessages));
                        }
                    } else {
                        getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1",
                                "", "", (Object)String.join(";", tipMessages)));
                    }
                }

                // Logged whenever the return map is non-empty, including when taskinfo has no
                // data.
                log.info("ExecuteAnalyseReportPlugin_export: " + taskInfo);
            }
        }
    }

    private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        // Only actions whose key is in the panel mapping are handled. A return value that is not a
        // collection, such as a cancelled F7, changes nothing.
        String dimNumber = panelKeyMapping.get(actionId);
        if (dimNumber == null) {
            return;
        }

        if (returnData instanceof DynamicObjectCollection) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
            List<MemberCondition> memberConditions = new ArrayList<>(10);
            for (DynamicObject returnDatum : collection) {
                // Checked before adding, so at most 100 conditions are kept and the remaining
                // selections are silently ignored.
                if (memberConditions.size() >= 100) {
                    // 最多取100条数据
                    break;
                }
                Long mid = returnDatum.getLong("mid");
                String scope = returnDatum.getString("scope");
                String type = returnDatum.getString("type");

                // mid -> member/property
                boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
                memberConditions.add(new MemberCondition(mid, scope, isProp));
            }

            // 将关系集合换为可以显示的字符集合结果
            getModel().setValue(actionId, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            // 保存成员范围
            updateSchemeFilterJson(actionId, memberConditions, true);

            // 处理列维度成员
            colDimOtherDeal(actionId, dimNumber, modelCacheHelper, memberConditions);
            return;
        }
    }

    private void colDimOtherDeal(String actionId, String dimNumber,
                                 IModelCacheHelper modelCacheHelper, List<MemberCondition> memberConditions) {
        // Assumes at least one column dimension; get(0) throws on an empty list. Only a change to
        // the first column dimension refreshes the cached column members.
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        if (colDimension.getNumber().equals(dimNumber)) {
            // remove列缓存
            putBase64Cache("colMembers_change", getColMembers(memberConditions, dimNumber));
            // Dropping "curColKeyMap" makes the column key map get rebuilt from the new members.
            getPageCache().remove("curColKeyMap");
        }

        // 期间维度值变化时，对累计范围起止值进行设置
        if ("BudgetPeriod".equals(dimNumber) && ("panel_" + dimNumber.toLowerCase()).equals(actionId) && isPeriodCol()) {
            String singleYearMaxMember = getSingleYearMaxMember(memberConditions);

            // 获取累计数列的显示设置
            Boolean showTotal = true;
            String totalShowName = null;
            for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                }
            }

            // Without a single-year max member, or with the total hidden, the range fields are
            // cleared and the panel is hidden.
            if (singleYearMaxMember != null && showTotal) {
                getModel().setValue("amountrange", true);
                List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                // 获取当前模型的最上层成员
                kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                if (maxMember == null) {
                    throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
                }
                // 构造“01”的成员
                String maxMemberNumber = maxMember.getNumber();
                // Builds the start of the cumulative range from the top member's number by
                // replacing its last two characters with "01". For example, "ABC12" becomes
                // "ABC01". The number must have at least two characters, or substring throws.
                String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), minMemberNumber);
                if (minMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25",
                            "epm-eb-formplugin", minMemberNumber));
                }

                getModel().setValue("range_pre", minMember.getId());
                getModel().setValue("range_after", maxMember.getId());

                // 显示累计范围面板
                getView().setVisible(true, "totalpanel");
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) getControl("amountlabel");
                    comboItem.setText(totalShowName + ResManager.loadKDString("范围：", "", ""));
                }
            } else {
                getModel().setValue("amountrange", false);
                getModel().setValue("range_pre", null);
                getModel().setValue("range_after", null);
                getView().setVisible(false, "totalpanel");
            }
        }
    }

    private void setShowEmpty(boolean showEmpty) {
        getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    private boolean isShowEmpty() {
        String showEmptyJson = getPageCache().get("showEmpty");
        // An absent flag means empty rows are not shown.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    private void setShowType(String type) {
        getPageCache().put("showType", type);
    }

    private MemberShowType getShowType() {
        return executeAnalyseUtil.getShowType(getView());
    }

    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
    }

    private int getUnit() {
        String unit = getPageCache().get("unit");
        // An absent unit is 0. A cached value that is not an integer makes parseInt throw.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    private void selectShareUsers() {
        List<String> errInfo = new ArrayList<>(16);

        // 校验查询条件
        getQueryDimRange(errInfo, null);
        // Any validation error blocks sharing, since an empty report cannot be shared.
        if (errInfo.size() != 0) {
            getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }

        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = getCurScheme(null);
        // 添加reportName
        cardMap.put("reportName", scheme.getString("name"));
        // add datasetId
        cardMap.put("datasetId", String.valueOf(getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        // Read back in shareRecord when the user list closes, so it must be cached before
        // showForm.
        putCache("shareCache", cardMap);

        // 打开系统用户列表，供选择
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The current user is excluded from the receivers list.
        qFilters.add(new QFilter("id", "!=", getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        getView().showForm(listShowParameter);
    }

    private void shareRecord(ClosedCallBackEvent evt) {
        // 获取参数
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // Null when the user list is closed without a selection.
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        // 查询条件，用于保存记录
        Map<String, List<MemberCondition>> queryDimRange = getSchemeDimFilterMap();

        // 列维度汇总区间
        addTotalInfos(queryDimRange);
        // 添加当前方案ID
        addSchemeId(queryDimRange);
        String dataJson = SerializationUtils.toJsonString(queryDimRange);

        // Written by selectShareUsers before the user list opens; reportId must parse as a long.
        String shareCache = getPageCache().get("shareCache");
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        // The id is generated before sending, so the message and the saved share record carry the
        // same id.
        Long id = DB.genGlobalLongId();

        // 发送消息。
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, String.valueOf(id), getModelId(), getDataSetId());

        // A message id of 0 is treated as a failed send, and then no share record is saved.
        if (msgId != 0L) {
            getView().showSuccessNotification(ResManager.loadKDString("分享成功。",
                    "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            // The trace id is read on the request thread and set on the pool thread, so the async
            // save logs under the same trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            // 异步保存分享记录
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(id, receivers, msgId, getModelId(), shareCache, dataJson);
            });
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("分享失败。",
                    "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    // 加入列维度区间汇总信息
    private void addTotalInfos(Map<String, List<MemberCondition>> queryDimRange) {
        // 是否开启了区间汇总
        Object amountRange = getModel().getValue("amountrange");

        // 如果有区间汇总参数
        if (showTotal(queryDimRange.get(SysDimensionEnum.BudgetPeriod.getNumber())) && Convert.toBool(amountRange, false)) {
            // 加入区间数据
            Long preId = getBaseDataId("range_pre");
            if (preId != null) {
                // Stored under "range_pre"/"range_after" in the same map as the dimension numbers.
                // Each bound is added only if its basedata is set.
                queryDimRange.put("range_pre", Collections.singletonList(new MemberCondition(preId)));
            }
            Long afterId = getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(new MemberCondition(afterId)));
            }
        }
    }
}
