package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.accountmember.MetricTypeEnum;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanByEntity;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.formula.rptformula.RptFormulaContext;
import kd.epm.eb.ebBusiness.formula.rptformula.RptFormulaUtil;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.StatusBarModel;
import kd.epm.eb.ebSpread.model.dao.Tuple;

/**
 * Report plugin for multi-tab reports. It resolves EC/PC currency placeholders, builds the status
 * bar text, refreshes values of rpt formulas on the client and caches the metric numbers that
 * decide whether the data-unit button is shown.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>();


    private boolean isNewDisplayStyle = false;

    @Override
    protected void setCurrencyFilter(SpreadManager sm){
        List<IDimension> dimensionList = new ArrayList<>();
        dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
        dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        IDimension currencyDimension = getDimensionInAllDomain(DimTypesEnum.CURRENCY,dimensionList);
        if(currencyDimension != null) {
            // Only the first member of the currency dimension is checked. When it is the EC
            // placeholder, it is replaced by the currency of the current tab's entity for the
            // current year and period.
            if(currencyDimension.getMembers().get(0).getNumber().equals(CurrencyEnum.EC.getNumber())){
                IDimension orgDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY,dimensionList);
                // An entity on the page or view-point filter gives its first member. Otherwise the
                // number comes from rows or columns. orgNum only decides whether to continue; the
                // ids always come from the current tab.
                String orgNum = orgDimension == null?getNumOfOrgWhenOnRowOrColDim() :orgDimension.getMembers().get(0).getNumber();
                if(orgNum != null){
                    //取当前选中页签组织
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    //单据本位币
                    DynamicObject currency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    IDimMember m = ObjectConvertUtils.toDimMember(currency, currencyDimension);
                    // Cleared first so the dimension holds exactly the one resolved member.
                    currencyDimension.clearAll();
                    currencyDimension.addMember(m);
                }
            }
            // This runs after the EC branch, so it tests the member that branch may already have
            // put in place.
            if(currencyDimension.getMembers().get(0).getNumber().equals(CurrencyEnum.PC.getNumber())){
                IDimension orgDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY,dimensionList);
                String orgNum = orgDimension == null?getNumOfOrgWhenOnRowOrColDim():orgDimension.getMembers().get(0).getNumber();
                if(orgNum != null){
                    //取当前选中页签组织
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
                    Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                    Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                    // The parent currency is looked up with the id of the org returned by
                    // getRealOrg, not the raw tab id.
                    DynamicObject org = getRealOrg(orgId);
                    //取单据本位币的上级单位 本位币
                    DynamicObject currency =  OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(org.getLong("id"), yearId, periodId);
                    IDimMember m = ObjectConvertUtils.toDimMember(currency, currencyDimension);
                    currencyDimension.clearAll();
                    currencyDimension.addMember(m);
                }
            }
        }
    }

    /**
     * 设置状态栏中心文本
     * @param text
     *      显示的文本内容
     */
    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(this.getClientViewProxy(), "report",text);
    }

    /**
     * 设置状态栏
     * @param statusBarModel
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
    }

    /**
     * 设置状态栏报表状态和框选区域内容
     * @param reportAttachStatus
     */
    protected void setReportStausBar(String reportAttachStatus) {
        //left:报表状态 右下:选区单元格内容(选中一个或框选)
        StatusBarModel statusBarModel = new StatusBarModel();

        //右下角单元格的区域（行列 或 多行多列）内容
        try {
            // A KDBizException while building the selection text leaves it empty, and the status
            // bar is still sent.
            statusBarModel.setCellNameStr(getAreaCellMessage());
        } catch (KDBizException e) {
            statusBarModel.setCellNameStr("");
        }

        // 报表状态与转换信息
        if(isReportStyleShow()){
            statusBarModel.setStatus(reportAttachStatus);
            StringBuilder info = new StringBuilder();// right:币转换信息
            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // Conversion info is cached per entity number of the current tab, so it is computed
            // once per tab for this page cache.
            if (getPageCache().get("ConvertInfo" + tabKey) != null){
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);
            }
            statusBarModel.setConvertStatus(info.toString());
        }
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * The non-financial lookup depends on a postman already serialized in the page cache under
     * "notFinPostman".
     */
    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        if ("5".equals(tasktype)) {// 非财务报表
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {// 普通报表
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    /**
     * @return 报表状态
     */
    protected String getCurrentReportStatus() {

        String tasktype = getPageCache().get("tasktype");

        DynamicObject record = getReportRecord(tasktype);

        // When no report record exists, the status defaults to "A" and the tab's report id is set
        // to null.
        String curReportStatus = record == null ? "A" : record.getString("reportstatus");

        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));

        return curReportStatus;
    }

    private String getAreaCellMessage() {

        // A row or column of -1 means nothing is selected.
        if (((getSpreadSelector().getStartRow() == -1) || (getSpreadSelector().getStartCol() == -1))) {// 非选中单元格或区域
            return "";
        }

        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        if (!cell.isMdDataDomain()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder str = new StringBuilder();
        boolean isOrgInRanks = isOrgInRanks();
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
            }
            // Drops the separator appended after the last member.
            sb.append(str, 0, str.length() - 1);
        }
        return sb.toString();
    }

    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        // Only when the entity is not on rows or columns, EC/PC members are rewritten to the real
        // currency number and name. The change is made on the member object itself, including its
        // dimension name.
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber()) && !isOrgInRanks) {
            String[] currency = null;
            // 交叉表  ec 转 pc
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }

        // A member without a name is resolved from the database.
        return StringUtil.isEmptyString(dimMember.getName()) ?
                getCellMemberName(dimMember) : dimMember.getDimension().getName() + "：" + dimMember.getNumber() + " " + dimMember.getName();
    }

    private String getCellMemberName(IDimMember dimMember) {

        if (dimMember.getDimension() != null) {
            String dimNum = dimMember.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);

            String memberNum = dimMember.getNumber();
            // For Entity members the part after the first underscore is the org number, e.g.
            // "A_1001" becomes "1001". Only the second segment is kept, so "a_b_c" gives "b".
            if (dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {// 取组织编码
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);

            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity,
                    "dimension.name,number,name", qfBuilder.toArray());

            if (dy != null) {
                // Entity names come from the versioning service for the current year and period.
                // Any exception falls back to the stored name.
                if ("epm_entitymembertree".equals(entity)) { // 组织维度掉生效服务取值
                    String name = "";
                    try {
                        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                        long periodId = IDUtils.toLong(params.get(DimTypesEnum.PERIOD));
                        long yearId = IDUtils.toLong(params.get(DimTypesEnum.YEAR));
                        name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + name;
                }
                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else if (dimMember.getDimension() != null) {
                return ResManager.loadKDString("\u672a\u5206\u914d\u5e8f\u53f7", "AbstractMultiReportPlugin_104",
                        "epm-eb-budget", new Object[0]);
            }

        }
        // A member without a dimension yields an empty string.
        return "";
    }

    public void setUserSelectDim(){
        // Serialized map from field key to member id, kept on the sheet.
        String str=(String)this.getEffectiveSheet().getUserObject("userSelectPageDim");
        if(str!=null){
            Map<String,String> userSelectDim=(Map<String,String>) ObjectSerialUtil.deSerializedBytes(str);
            userSelectDim.forEach((key, memberId) -> {
                // 过程、稽核取用户默认配置信息
                if ("epm_processmembertree".equals(key) || "epm_audittrialmembertree".equals(key)) {
                    // 自定义维度
                    String entityKey = key;
                    if (key.contains("epm_userdefinedmembertree")) {
                        entityKey = key.substring(0, key.indexOf('_', 4));
                    }
                    DynamicObject member = BusinessDataServiceHelper.loadSingle(
                            entityKey,
                            "id,dimension,name,number",
                            new QFilter[]{new QFilter("id", "=", IDUtils.toLong(memberId))}
                    );
                    if (member != null) {
                        // 缓存页面和视图维度过滤
                        rememberPageViewDimFilter(key, convertDyna2Map(member));
                        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
                        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
                        dim.addMember(m);
                        // The spread filter and the form field are both set, so the page dimension
                        // and the model field hold the same member.
                        getSpreadModel().getFilter().changePageDim(dim);
                        this.getModel().getDataEntity().set(key, member);
                    }
                }
            });
            this.getView().updateView("fieldsetpanelap");
            if (isNewDisplayStyle()){
                // The extra panel exists only in the new display style.
                this.getView().updateView("morefieldsetpanel");
            }
        }

    }

    /**
     * Never returns null; an empty map is returned when nothing is stored on the sheet.
     */
    public Map<String,String> getUserSelectDim(){
        Map<String,String> userSelectDim=null;
        String str=(String)this.getEffectiveSheet().getUserObject("userSelectPageDim");
        if(str==null){
            userSelectDim=new HashMap<>();
        }else{
            userSelectDim=(Map<String,String>) ObjectSerialUtil.deSerializedBytes(str);
        }
        return userSelectDim;
    }

    protected void chkNote(NotifyEvent e){}

    protected void afterSaveReportData() {
    }

    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if(sheet != null) {
                sheet.iteratorCells(cell -> {
                    // The match is case-insensitive, by lower-casing in the default locale, and a
                    // listed prefix may appear anywhere in the formula.
                    if(StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(e -> cell.getFormula().toLowerCase(Locale.getDefault()).contains(e))){
                        Map<String, Object> formula = new HashMap<>(3);
                        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                        // A null formula clears the cell's formula on the client. All cells are
                        // sent in one call, even when the list is empty.
                        formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                        formulas.add(formula);
                    }
                });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }

    protected void refreshClientRptValue() {
        //先清除client中的rpt、trpt
        clearFormula(getClientViewProxy(), getSpreadModel(), "report",RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        // No client call is made when there are no rpt cells.
        if (!cellValues.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }

    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        getCurrentReportCommonParam("name");
        getCurrentReportCommonParam("number");
        getCurrentReportCommonParam("id");
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");
        sheet.iteratorCells(cell -> {
            // Only formulas starting with "rpt", ignoring case, are evaluated here.
            if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.getDefault()).startsWith("rpt")) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), IDUtils.toLong(getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId()), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                // A null result for a formula that references modifier.name shows the current
                // user's name instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name")?RequestContext.get().getUserName():result);
                cellValues.add(e);
                // The changed flag is reset once the cell's value is queued for the client.
                cell.setChangeVal(false);
            }
        });

        return cellValues;
    }


    /**
     * 检查币种过程，判断是否提交，并返回是否提交
     */
    private boolean checkECSubmitStatus() {
        StyleContext ctx = getStyleContext(true);
        boolean[] bool = ctx.checkPageViewCurrencyStatus(ctx, getModelId());
        // Only the first flag of the returned array is used.
        return bool[0];
    }

    /**
     * 从模板获取指标值
     */
    private void initMetricMemberList() {
        // Metric caching applies only to EPM; standard edition leaves "metricList" unset.
        if (!isEPM()) { // 标准版不处理
            return;
        }
        List<String> metricNumberList = new ArrayList<>();
        JSONObject cachedSpreadModelAllFilterDimNumbers = new JSONObject();
        for (PageDimensionEntry pageDimensionEntry : getTemplateModel().getPageDimensionEntries()) {
            for (Member member : pageDimensionEntry.getMembers()) {
                // Maps dimension number to member number. A later entry for the same dimension
                // overwrites an earlier one.
                cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
                // The member number equals the Metric dimension number, so this is the metric
                // root. Its range is expanded into concrete metric numbers, and the first of them
                // replaces the root in the cached map.
                if (SysDimensionEnum.Metric.getNumber().equals(member.getNumber())) {
                        metricNumberList.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(member.getDimension().getMemberEntityNumber(), Long.valueOf(member.getId()), member.getNumber(),
                                member.getScope(), String.valueOf(getTemplateModel().getModelId()), DetailTypeEnum.OTHERS));
                    cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), metricNumberList.get(0));
                }
            }
        }
        // View-point entries are written after page entries and win on the same dimension.
        for (ViewPointDimensionEntry viewPointDimensionEntry : getTemplateModel().getViewPointDimensionEntries()) {
            cachedSpreadModelAllFilterDimNumbers.put(viewPointDimensionEntry.getDimension().getNumber(),
                    viewPointDimensionEntry.getMember().getNumber());
        }
        getPageCache().put("ebAllPageAndViewPointDimNumbers", SerializationUtils.toJsonString(cachedSpreadModelAllFilterDimNumbers));
        String metricNum = cachedSpreadModelAllFilterDimNumbers.getString(SysDimensionEnum.Metric.getNumber());

        // 模板过滤显示单个指标时返回指标编码
        if (StringUtils.isNotEmpty(metricNum) && metricNumberList.isEmpty()) {
            metricNumberList.add(metricNum);
            getPageCache().put("metricList", SerializationUtils.toJsonString(metricNumberList));
            return;
        }

        // Without an area manager "metricList" is not written, so the button falls back to
        // visible.
        if (getSpreadModel().getAreaManager() != null) {
            Iterator<Tuple<RowDimDomain, ColumnDimDomain>> rowcoldim_iterator = getSpreadModel().getAreaManager().iteratorValues();
            List<IDimension> dimensions = new ArrayList<>();
            while (rowcoldim_iterator.hasNext()) {
                Tuple<RowDimDomain, ColumnDimDomain> temp_tuple = rowcoldim_iterator.next();
                RowDimDomain rowDimDomain = temp_tuple.k;
                ColumnDimDomain columnDimDomain = temp_tuple.v;
                if (rowDimDomain.getDimensions() != null) {
                    dimensions.addAll(rowDimDomain.getDimensions());
                }
                if (columnDimDomain.getDimensions() != null) {
                    dimensions.addAll(columnDimDomain.getDimensions());
                }
                dimensions.forEach(
                    dimension -> {
                        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                            if (dimension.getMembers() != null) {
                                metricNumberList.addAll(dimension.getMembers().stream().map(IDimMember::getNumber).collect(Collectors.toList()));
                            }
                        }
                    }
                );
                // Cleared per area so each tuple adds only its own dimensions. Metric numbers
                // repeated across areas stay duplicated.
                dimensions.clear();
            }
            getPageCache().put("metricList", SerializationUtils.toJsonString(metricNumberList));
        }
    }

    /**
     * 获取指标值
     * @return metricnumbers
     */
    private List<String> getMetricMemberList() {
        String metricList = getPageCache().get("metricList");
        if (StringUtils.isNotEmpty(metricList)) {
            try {
                // A cached value that fails to parse is treated like a missing one: empty list.
                return SerializationUtils.fromJsonStringToList(metricList, String.class);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 显示和隐藏按钮
     */
    private void ebHideBtnDataUnit() {
        boolean visible = true;
        if (!isEPM()) { // 标准版都显示
            getView().setVisible(visible, "btn_dataunit");
            return;
        }
        //获取指标集合
        List<String> metricMemberList = getMetricMemberList();
        //没有指标值、默认显示
        if (metricMemberList.isEmpty()) {
            getView().setVisible(visible, "btn_dataunit");
            return;
        }
        String currency = MetricTypeEnum.Currency.getDataType();

        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numQf = new QFilter("number", "in", metricMemberList.toArray());
        QFilter datatypeQf = new QFilter("datatype", "in", new String[]{currency});
        //存在金额类型指标时显示
        visible = QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), new QFilter[]{modelQf, numQf, datatypeQf});
        getView().setVisible(visible, "btn_dataunit");
    }

    private Map<String, String> getMetricMap(){
        if(!isEPM()){
            // Non-EPM models always get an empty map.
            return new HashMap<String, String>();
        }
        String metricList = getPageCache().get("metricMap");
        if (StringUtils.isNotEmpty(metricList)) {
            try {
                // Parse failures yield an empty map rather than an exception.
                return (Map<String, String>) SerializationUtils.fromJsonString(metricList,HashMap.class);
            } catch (Exception e) {
                return new HashMap<String, String>();
            }
        } else {
            return new HashMap<String, String>();
        }
    }

}
