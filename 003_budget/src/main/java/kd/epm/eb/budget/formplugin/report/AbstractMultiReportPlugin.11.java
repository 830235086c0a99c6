package kd.epm.eb.budget.formplugin.report;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.floatreport.SeqLogicImpl;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.domain.view.Book;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
    implements IIncreaseReportTab, BeforeF7SelectListener {

    private boolean hascheck;

    /* 报表业务规则执行参数 */
    protected BizRuleExecParam getBizRuleExecParam() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");

        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // EC is replaced by the organisation's real currency in both maps before the parameter is
        // built, so every number and id passed below names a concrete currency. Year and period
        // ids must parse as long values.
        if (CurrencyEnum.EC.getNumber().equals(currency)) {
            DynamicObject currencyDynaObj =
                getCurrencyDynaObjByOrgId(ConvertUtils.toLong(orgId), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                    Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
        }
        BizRuleExecParam p = new BizRuleExecParam(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
            map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.CURRENCY).toString(),
            map.get(DimTypesEnum.SCENARIO).toString());
        p.addIdParam(DimTypesEnum.ENTITY, ConvertUtils.toLong(orgId));
        p.addIdParam(DimTypesEnum.YEAR, ConvertUtils.toLong(idMap.get(DimTypesEnum.YEAR)));
        p.addIdParam(DimTypesEnum.PERIOD, ConvertUtils.toLong(idMap.get(DimTypesEnum.PERIOD)));
        p.addIdParam(DimTypesEnum.CURRENCY, ConvertUtils.toLong(idMap.get(DimTypesEnum.CURRENCY)));
        p.addIdParam(DimTypesEnum.SCENARIO, ConvertUtils.toLong(idMap.get(DimTypesEnum.SCENARIO)));
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, ConvertUtils.toLong(orgId), map.get(DimTypesEnum.ENTITY).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.YEAR)),
            map.get(DimTypesEnum.YEAR).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.PERIOD)),
            map.get(DimTypesEnum.PERIOD).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.SCENARIO)),
            map.get(DimTypesEnum.SCENARIO).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.CURRENCY)),
            map.get(DimTypesEnum.CURRENCY).toString());

        // 过滤中有过程维度成员时，需要传到公式执行
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if (StringUtils.isNotEmpty(process)) {
            p.addParam(DimTypesEnum.PROCESS, process);
            p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(), process);
        }
        //表样如果有审计调整，需要传到公式执行
        String audittrial = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        if (StringUtils.isNotEmpty(audittrial)) {
            p.addParam(DimTypesEnum.AUDITTRIAL, audittrial);
            p.getCommonParam().addCommonParamPair(PresetConstant.AUDITTRIAL_DIM,
                MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.AUDITTRIAL_DIM, audittrial).getId(), audittrial);
        }

        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("ruleentity");
        // The entity map is filled only when a process member is set. Its key is the "ruleentity"
        // custom parameter if given, otherwise the report's entity id.
        if (StringUtils.isNotEmpty(p.getProcessNum())) {
            Map<Long, String> csMap = Maps.newHashMap();
            Long _entityId = StringUtils.isEmpty(entityId) ? ConvertUtils.toLong(orgId).longValue() : Long.parseLong(entityId);
            csMap.put(_entityId, map.get(DimTypesEnum.ENTITY).toString());
            p.setCsMap(csMap);
        }
        return p;
    }

    /* 打开报表时执行业务规则，默认不执行 */
    protected void execBizRuleWhenOpen() {

    }

    /* 保存时执行业务规则 */
    protected boolean execBizRuleWhenSave() {
        //再控制是否允许执行规则
        if (!willExecuteBizRule()) {
            return false;
        }
        boolean execOtherRule = false;
        //初始化模型应用
        ModelUtil.queryApp(getView());
        //执行聚合和公式
        execOtherRule = executeAggRuleAndFormula(getBGMDBizRuleExecParam(false), true);
        //清除动态区域删除值
        getSpreadModel().getAreaManager().clearDynaDelVals();
        needExecuteAggRule = false;
        return execOtherRule;
    }

    @Override
    protected boolean executeAggRuleAndFormula(BizRuleExecParam param, boolean isSave) {
        boolean hasExecRule = false;
        if (param == null) {
            return hasExecRule;
        }
        long modelId = getModelId();
        String modelNumber = getModelNumber();
        Map<String, Set<String>> ebCustormParam = param.getEBCustormParam();
        // Both a model id and number are needed, and at least one dimension must have members,
        // before the service is called.
        if (modelId != 0L && modelNumber != null && modelNumber.length() > 0) {
            if (null != ebCustormParam && ebCustormParam.size() > 0) {
                try {
                    //调用执行聚合和公式方法
                    DispatchServiceHelper.invokeBizService("epm", "eb", "CalcService", "calcAggrageAndFormula",
                        new Object[] {modelId, modelNumber, this.getTemplateId(), isSave, ebCustormParam});
                } catch (Throwable e) {
                    String message = e.getMessage();
                    if (message != null && !message.isEmpty()) {
                        getView().showTipNotification(message, 2000);
                    } else {
                        getView().showTipNotification(e.toString(), 2000);
                    }
                    log.error("budget-script-log : ", e);
                }
                // Still true when the service call throws, because the error is only shown and
                // logged. False when the model is not set or no dimension members were collected.
                hasExecRule = true;
            }
        }
        return hasExecRule;
    }

    /**
     * 取业务规则需要的参数
     * 
     * @param isNeedDealFloatArea 是否需要处理浮动区域
     * @return 按维度编码汇总的成员编码参数
     */
    @Override
    protected BizRuleExecParam getBGMDBizRuleExecParam(boolean isNeedDealFloatArea) {
        log.startWatch();

        Map<String, Set<String>> allMember = new HashMap<>(16);
        SpreadManager sm = getSpreadModel();
        //页面维度
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
        //视点维度
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();

        dealDimention(allMember, pageDomain.getDimensions());
        dealDimention(allMember, viewPointDomain.getDimensions());

        // 数据域单元格的成员
        Book book = sm.getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (cell.isMdDataDomain()) {
                    List<IDimMember> members = cell.getMemberFromUserObject();
                    for (IDimMember member : members) {
                        String key = member.getDimension().getNumber();
                        Set<String> set = allMember.get(key);
                        if (set != null) {
                            set.add(member.getNumber());
                        } else {
                            Set<String> values = new HashSet<>();
                            values.add(member.getNumber());
                            allMember.put(key, values);
                        }
                    }
                }
            });
        }

        Set<String> memberByRange = null;

        String dimNumber = null;
        List<DynaMembScopeInfo> dynaMembScopes = null;

        if (DynamicUtils.isDynamicReport(sm)) {
            // With float handling, members come from fixed positions and expanded dynamic scopes.
            // Without it, they come from the rows deleted in dynamic areas, which are cleared
            // after rules run on save.
            if (isNeedDealFloatArea) {
                StringBuilder buffer = new StringBuilder("budget-script-log: dy:::");
                for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                    if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                        continue;
                    }
                    for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                        Map<Integer, List<IDimMember>> fixMemberPosition = basePointInfo.getFixMemberPosition();
                        if (fixMemberPosition != null) {
                            for (Map.Entry<Integer, List<IDimMember>> entry : fixMemberPosition.entrySet()) {
                                List<IDimMember> value = entry.getValue();
                                for (IDimMember iDimMember : value) {
                                    allMember.computeIfAbsent(iDimMember.getDimension().getNumber(), v -> new HashSet<>())
                                        .add(iDimMember.getNumber());
                                }
                            }
                        }

                        for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                            dimNumber = lineInfo.getDimension().getNumber();
                            buffer.append(dimNumber).append(':');
                            dynaMembScopes = lineInfo.getDynaMembScopes();
                            if (dynaMembScopes != null && !dynaMembScopes.isEmpty()) {
                                for (DynaMembScopeInfo scope : dynaMembScopes) {
                                    buffer.append(scope).append("||");
                                    memberByRange = getMemberByRange(scope);
                                    if (memberByRange == null || memberByRange.isEmpty()) {
                                        continue;
                                    }
                                    Set<String> set = allMember.get(dimNumber);
                                    if (set != null) {
                                        set.addAll(memberByRange);
                                    } else {
                                        // The set returned by getMemberByRange is stored directly,
                                        // so members from later scopes of the same dimension are
                                        // added into that same set.
                                        allMember.put(dimNumber, memberByRange);
                                    }
                                }
                            }
                            buffer.append(',');
                        }
                    }
                }
                log.info(buffer.toString());
            } else {
                // 获取动态区域需要删除的数据
                Map<PositionInfo, Set<Tuple<String[], Object>>> dynaDelVal = getSpreadModel().getAreaManager().getDynaDelVal();
                log.info("budget-script-log:" + dynaDelVal.toString());
                if (!dynaDelVal.isEmpty()) {
                    Iterator<Map.Entry<PositionInfo, Set<Tuple<String[], Object>>>> it = dynaDelVal.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<PositionInfo, Set<Tuple<String[], Object>>> entry = it.next();
                        PositionInfo positionInfo = entry.getKey();
                        Set<Tuple<String[], Object>> dimmemTuples = entry.getValue();
                        // Row dimensions are added before column dimensions because members[i] in
                        // each deleted-value tuple is read by that same index order.
                        List<String> dimensions = new ArrayList<>(10);
                        List<IDimension> rowDim = sm.getAreaManager().getRowDimDoman(positionInfo).getDimensions();
                        for (IDimension iDimension : rowDim) {
                            dimensions.add(iDimension.getNumber());
                        }
                        List<IDimension> colDim = sm.getAreaManager().getColDimDomain(positionInfo).getDimensions();
                        for (IDimension iDimension : colDim) {
                            dimensions.add(iDimension.getNumber());
                        }
                        for (Tuple<String[], Object> dimmemTuple : dimmemTuples) {
                            String[] members = dimmemTuple.k;
                            for (int i = 0; i < dimensions.size(); i++) {
                                Set<String> dimmemberset = allMember.get(dimensions.get(i));
                                if (dimmemberset == null) {
                                    dimmemberset = new HashSet<>(16);
                                    allMember.put(dimensions.get(i), dimmemberset);

                                }
                                // A tuple shorter than the combined row and column dimension count
                                // would throw here. Each deleted tuple must hold one member per
                                // dimension.
                                dimmemberset.add(members[i]);
                            }
                        }
                    }
                }
            }
        }

        // 多组织，如果当前列币种是EC，则转为组织本位币；故增加替换
        Set<String> currency = allMember.get("Currency");
        if (currency != null && currency.contains(CurrencyEnum.EC.getNumber())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            // EC is a placeholder for the organisation's own currency. Rules are given the real
            // currency number, looked up by the report's entity, year and period.
            currency.remove(CurrencyEnum.EC.getNumber());
            DynamicObject currencyDynaObj =
                getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                    Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            currency.add(currencyDynaObj.getString("number"));
        }

        log.infoEnd("budget-script-log:" + allMember.toString());

        BizRuleExecParam p = new BizRuleExecParam();
        p.setEBCustormParam(allMember);
        return p;
    }

    private void dealDimention(Map<String, Set<String>> map, List<IDimension> dimensions) {
        dimensions.forEach(dimension -> {
            // Map.put replaces rather than merges, so a dimension present in both the page and
            // viewpoint domains keeps only the viewpoint members. Members with a null number are
            // dropped.
            Set<String> set = map.put(dimension.getNumber(),
                dimension.getMembers().stream().filter(member -> member.getNumber() != null).map(member -> member.getNumber())
                    .collect(Collectors.toSet()));
        });
    }

    protected boolean willExecuteBizRule() {
        return true;
    }

    private boolean checkExistsReappearCross() {
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (!p.isFloatPosition()) {
                    continue;
                }
                for (BasePointInfo basePoint : p.getBasePoints()) {
                    String[] range = basePoint.getDynaRange().split(":");
                    int[] startXY = ExcelUtils.pos2XY(range[0]);
                    int[] endXY = ExcelUtils.pos2XY(range[1]);
                    crossDims.clear();
                    // The end row is exclusive. With a dynamic range of "A3:D6", the rows scanned
                    // start at the row of A3 and stop before the row of D6.
                    for (int r = startXY[1]; r < endXY[1]; r++) {
                        sb.setLength(0);
                        for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                            if (line.isFloated()) {
                                Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                                    // Member numbers are joined with no separator to form the row
                                    // key, so two rows count as duplicates when their floated
                                    // cells give the same concatenated text.
                                    cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()));
                                }
                            }
                        }
                        if (sb.length() > 0) {
                            // Only the first row with a key is stored, so every later duplicate is
                            // reported against that first row. If rows 4, 7 and 9 share a key, the
                            // warnings read 4/7 and 4/9.
                            if (crossDims.containsKey(sb.toString())) {
                                // 警告
                                warmMsg.append(ResManager.loadResFormat("第%1行与%2行浮动项重复;", "AbstractMultiReportPlugin_73",
                                    "epm-eb-budget", crossDims.get(sb.toString()), r + 1));
                            } else {
                                crossDims.put(sb.toString(), r + 1);
                            }
                        }
                    }
                }
            }
            if (warmMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiReportPlugin_74", "epm-eb-budget"), warmMsg.toString(),
                    MessageTypes.Default);
            }
            // Returns true only for a dynamic report that has at least one duplicate floating row.
            // Non-floating positions are skipped.
            return warmMsg.length() > 0;
        }

        return false;
    }

    protected boolean willBeReferenceReportRecord() {
        return true;
    }

    // 保存
    protected void actionSave() {
        // True means the check failed and a message was already shown. The loading mask is hidden
        // because the save stops here.
        if (checkmodelWhenSave()) {
            // 序号不够或存在重复浮动维度成员
            this.getView().hideLoading();
            return;
        }

        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
            // 当前记录状态不允许保存
            if (record != null
                && !(ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) || ReportStatusEnum.UNWEAVE.status()
                    .equals(record.getString("reportstatus")))) {
                this.getView().showTipNotification(ResManager.loadKDString("报表不是未编制或编制中状态不允许保存。", "AbstractMultiReportPlugin_75", "epm-eb-budget"));
                loadReport();
                return;
            }
        }

        // 校验当前报表是否可编辑
        StyleContext ctx = getStyleContext(true);
        if (!ctx.checkCSTECanEdit(ctx)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_76", "epm-eb-budget"));
            return;
        }

        // 保存业务逻辑
        saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"), record);

        // 执行业务规则
        boolean hasExecRule = execBizRuleWhenSave();

        // 需要重新加载报表
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
        // If the user picked another tab while saving, that tab is loaded instead of refreshing
        // the current one.
        if (selectKey != null && !selectKey.equals(currentKey)) {
            //用户点击了多页签
            switchTab(selectKey);
            loadReport();
        } else if (hasExecRule && !isTrueFlagInCache("is_confirmsave_closetab")) {
            // 刷新报表
            refreshReport();
            updateClientSpreadValues();
        }

        if (isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            // The flag is removed so a later save does not close the page again.
            this.getPageCache().remove("isClosePageConfirm");
        }

        cacheSpreadModel();

        // Saving the sheet JSON is a separate round trip: the client returns the JSON through
        // actionSaveSpreadJson. That is why the record is queried again there.
        invokeSaveSpreadJsonEvent();
        afterSaveReportData();
    }

    /**
     * 通知客户端取回表格JSON，并回调保存方法
     */
    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        // The client calls back the method of this name with the JSON string. A subclass that
        // renames it needs a public method of that name taking one String.
        params.put("invokemethod", getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    public void actionSaveSpreadJson(String spreadJson) {
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            // This runs in a later request from the client, so the record is read again rather
            // than passed along.
            record = queryReportRecord(commonFilterMap());
        }
        saveReportRecord(spreadJson, record);
        getView().hideLoading();

        // 如果附件保存了,显示附件窗体
        if ("1".equals(getPageCache().get("attachment_saved"))) {
            // The flag is removed before the form opens, so the attachment form is shown once per
            // attachment save.
            getPageCache().remove("attachment_saved");

            showAttachementForm();
        }
    }

    /**
     * 保存前校验
     *
     * @return 校验不通过时为true
     */
    protected boolean checkmodelWhenSave() {
        // This flag is set on the first call and never reset here, so only the first save of this
        // plugin instance runs the sequence and duplicate checks; every later call returns false
        // without checking.
        if (hascheck) {
            return false;
        }
        hascheck = true;
        SeqLogicImpl sl = new SeqLogicImpl(getSpreadModel(), getModelId(), FloatLogicImpl.isDirectHoriz(getPageCache()));
        // A non-empty sequence dimension number means the report has a sequence column. Then the
        // sequence back-fill decides the result, and the duplicate floating-row check is not run.
        if (StringUtils.isNotEmpty(sl.getDimnumber())) {
            boolean isfix = new SeqLogicImpl(getSpreadModel(), getModelId(), FloatLogicImpl.isDirectHoriz(getPageCache())).fillBackSeq();
            if (!isfix) {
                this.getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_78", "epm-eb-budget"));
                return true;
            }
        } else {
            if (checkExistsReappearCross()) {
                return true;
            }

        }
        return false;
    }

}
