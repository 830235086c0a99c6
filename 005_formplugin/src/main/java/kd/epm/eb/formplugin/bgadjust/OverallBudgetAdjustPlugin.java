/*
 * Edit-form plugin for an overall budget adjustment bill. It fills head defaults from the model
 * cache and from adjustment rules, narrows member pickers by the chosen rule and the user's write
 * permission, and fills the budget and balance amounts of grid rows. Amounts are found by building
 * a string key for each row and period from dimension member numbers. The OLAP service is then
 * queried once per distinct member combination, and every returned cell is added into each key it
 * matches. Two grids are handled: the batch grid entryentity, whose fields carry an adj prefix and
 * one numbered column set per period, and the detail grid adjdetailentity, which holds one period
 * per row. Balances come from the budget-control service when control dimensions exist for the
 * business model, or else from a second OLAP query whose sum is subtracted from the budget amount.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Overrides the hooks of BaseEbAdjustBillEditPlugin for this bill. The inherited fields
 * entryEntityKeys, periodGroupKeys and periodKey are assigned in initialize and read by most
 * methods below. Helpers such as getModelId, getBizModelId, getFormType and getCustomDimsInfoCache
 * give the current head context to every step.
 */
public class OverallBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {

    /**
     * Runs the base initialization first and then assigns the key fields. Because they are set
     * after super.initialize, these values replace whatever the base left in the same fields.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Dimension keys in a fixed order: the three system keys first, then customdim1 to
        // customdim50. Batch-grid code adds an adj prefix to each key (adjcustomdim3), while
        // detail-grid code uses the key bare. selectAdjustData and initBudgetBalanceInfo stop at
        // the first custom key whose adj form is not a configured control key, so the order
        // matters. The list is a mutable ArrayList because updateDataAfterOpen inserts an entry at
        // index 0 and later removes it.
        this.entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6", "customdim7", "customdim8", "customdim9", "customdim10",
                "customdim11", "customdim12", "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18", "customdim19", "customdim20",
                "customdim21", "customdim22", "customdim23", "customdim24", "customdim25", "customdim26", "customdim27", "customdim28", "customdim29", "customdim30",
                "customdim31", "customdim32", "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39", "customdim40",
                "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46", "customdim47", "customdim48", "customdim49", "customdim50"));
        // Field keys that make up one budget-period group, with periodKey naming the field that
        // holds the period member.
        this.periodGroupKeys = new String[] { "budgetperiod", "budgetdata", "adjustdata", "finaldata", "adjexplain" };
        this.periodKey = "budgetperiod";
    }

    /**
     * Hides the single-year and multperiod fields and shows the business-model and multi-period
     * pickers. For a BG model the business-model picker is hidden again, so the show call must
     * come before the hide.
     */
    @Override
    public void setF7Visible() {
        getView().setVisible(false, new String[] { "year", "multperiod" });
        getView().setVisible(true, new String[] { "bizmodel", "budgetperiods" });
        Long id = getModelId();
        boolean isBG = AdjustUtil.isBGModel(id);
        if (isBG) {
            //业务模型隐藏
            this.getView().setVisible(Boolean.FALSE, new String[] {"bizmodel"});
        }
    }
    
    /**
     * Returns the base class's answer unchanged.
     */
    @Override
    public boolean needResponseTheChanged() {
        boolean isSuper = super.needResponseTheChanged();
        return isSuper;
    }
    
    /**
     * Counts the head as complete only when the business model, data type, periods, version,
     * change type and currency are all set. Only then are change responses turned on and true
     * returned. A false result leaves the response flag as it was, so callers such as
     * updateDataAfterOpen stop before any query that reads these fields without null checks.
     */
    @Override
    public boolean billHeadOver() {
        IDataModel datamodel = this.getModel();
        if ((datamodel.getValue("bizmodel") != null) && (datamodel.getValue("datatype") != null)
                && (datamodel.getValue("budgetperiods") != null) && (datamodel.getValue("version") != null)
                && (datamodel.getValue("changetype") != null) && (datamodel.getValue("currency") != null)) {
            this.setResponseTheChanged(true);
            return true;
        }
        return false;
    }

    /**
     * 给数据类型设置默认值
     */
    @Override
    public void setDefDataTypeMember(Long modelId) {
        // Looks up the member numbered Budget in the model's DataType dimension. If it is a leaf,
        // it is the candidate; otherwise its direct leaf children, ordered by seq, are considered
        // and the first one is the candidate. The candidate is replaced by null when a
        // write-permission set comes back without it; a null set lets the candidate through.
        // Example: Budget has children B1 (seq 1) and B2 (seq 2), and the user may write only B2.
        // B1 sorts first and is not permitted, so datatype becomes null and there is no fallback
        // to B2.
        try {
            if (IDUtils.isNull(modelId)) {
                return;
            }
            // The dimension comes from the cached model object of modelId, while the permission
            // lookup below uses the form's own model and business model.
            Dimension dataTypes = ModelCacheContext.getOrCreate(modelId).getModelobj()
                                                   .getDimension(SysDimensionEnum.DataType.getNumber());
            Member budget = dataTypes.getMember("Budget");
            
            
            //获得用户对每个维度成员的 可写权限的 集合
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(
                    SysDimensionEnum.DataType.getNumber(), getModelId(), getBizModelId(), DataPermTypeEnum.WRITE, Boolean.TRUE);
            if (budget.isLeaf()) {	
            	if(writePermMembIds!=null &&!writePermMembIds.contains(budget.getId())) {
            		//不包含 则设置默认值为null
            		getModel().setValue("datatype", null);
            	}else {
            		getModel().setValue("datatype", budget.getId());
            	}		
            } else {
                // getLeafMembers spans the whole dimension. removeIf keeps only leaves whose
                // parent is Budget, so deeper descendants are never candidates.
                List<Member> leafMembers = new ArrayList<>(dataTypes.getLeafMembers());
                long budgetId = budget.getId();
                leafMembers.removeIf(p -> budgetId != p.getParentId());
                // Ascending seq, so the child with the smallest seq is tried; on a tie, sort keeps
                // the order of getLeafMembers.
                leafMembers.sort(Comparator.comparingInt(BaseCache::getSeq));
                if (leafMembers.size() > 0) {
                	if(writePermMembIds!=null &&!writePermMembIds.contains(leafMembers.get(0).getId())) {
                		//不包含 则设置默认值为null
                		getModel().setValue("datatype", null);
                	}else {
                		getModel().setValue("datatype", leafMembers.get(0).getId());
                	}
                    
                }else {
                	// Budget has no leaf children, so the field is left without a default.
                	getModel().setValue("datatype", null);
                }
            }
        } catch (Exception e) {
            // Any exception raised in the block above, including a failed cache lookup, is
            // rethrown as KDBizException with the caught exception's cause formatted into the
            // message.
            throw new KDBizException(ResManager.loadResFormat(
                    "获取默认的数据类型成员-预算数失败%1", "OverallBudgetAdjustPlugin_new_01",
                    "epm-eb-formplugin", e.getCause()));
        }
    }

    /**
     * 给变动类型设置默认值
     */
    @Override
    public void setDefChangeTypeMember(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // Finds the change-type member numbered CurrentPeriod in this model. If it is found, it
        // becomes the default unless a write-permission set exists that lacks its id. If it is not
        // found, a KDBizException is thrown. A null modelId has already returned before any query
        // runs.
        QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
        qb.add("number", QCP.equals, "CurrentPeriod");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
        
        if (memberObj != null) {
        	//获得用户对每个维度成员的 可写权限的 集合
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(
                    SysDimensionEnum.ChangeType.getNumber(), getModelId(), getBizModelId(), DataPermTypeEnum.WRITE, Boolean.TRUE);
        	if(writePermMembIds!=null &&!writePermMembIds.contains(memberObj.get("id"))) {
        		//不包含 则设置默认值为null
        		getModel().setValue("changetype", null);
        	}else {
        		getModel().setValue("changetype", memberObj.get("id"));
        	}
            
        } else {
            throw new KDBizException(ResManager
                    .loadKDString("获取默认的变动类型成员-本期失败", "BaseEbAdjustBillEditPlugin_1",
                                  "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns two dates for each selected period found in the period tree: first its effective
     * date, then its expiry date, both in the year read from the period number. Periods that are
     * not found for this model are skipped, so the list may hold fewer than twice the number of
     * selected periods. A date that fails to parse ends the call with a KDBizException that
     * carries the parse message.
     */
    @Override
    public List<Date> getPeriodDateList() {
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid.id");
            String periodNumber = period.getString("fbasedataid.number");
            // The year is the substring at positions 2 to 5 of the period number. A number shorter
            // than six characters makes substring throw StringIndexOutOfBoundsException.
            String year = periodNumber.substring(2, 6);
            // One query per selected period; model and id together pick the period member row.
            DynamicObject periodDim = QueryServiceHelper.queryOne(
                    "epm_bperiodmembertree", "effmonth,effday,expmonth,expday",
                    new QFilter[] { new QFilter("model", QCP.equals, getModelId()),
                            new QFilter("id", QCP.equals, baseDataId) });
            // No period row for this model and id, so this period adds no dates.
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            try {
                // Month and day strings are joined with the year. Example: year 2024, effmonth 1,
                // effday 1, expmonth 3, expday 31 give 2024/1/1 and 2024/3/31. The MM and dd
                // patterns also accept single digits when parsing.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;
    }

    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        return AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
    }

    /**
     * Sets up the project picker opened from this bill: form bgm_adjustproject, with the
     * business-model id and isBgm = true passed as custom parameters.
     */
    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("bgm_adjustproject");
        formShowParameter.setCustomParam("bizmodelId", getBizModelId());
        formShowParameter.setCustomParam("isBgm", true);
    }

    /**
     * Chooses the check by form type. Type 1 goes to CheckAdjustment.bgmIsAdjustment and type 2 to
     * CheckAdjust.bgmIsAdjust, both given the data model, the cached custom-dimension info and the
     * clicked item. Any other form type returns false without checking.
     */
    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = this.getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();

        if (getFormType().equals("1")) {
            return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache,
                                                   getView(), itemClickBar, getFormType());
        } else if (getFormType().equals("2")) {
            return CheckAdjust.bgmIsAdjust(dataModel, customDimsInfoCache, getView(), itemClickBar,
                                           getFormType());
        }
        return false;
    }

    /**
     * Narrows each picker before it opens. For every field except bizmodel and adjustrule, the
     * selected adjustment rule is applied first: it adds member filters to qs and, for adj fields,
     * collects the rule's datasets in datasetList. Each branch then adds its own filters, and
     * member dimensions open the model's member F7 with leaf-only selection, no root and the
     * combined permission map of the current row. The rule, entity, account and metric pickers
     * throw KDBizException while no business model is chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        int row = event.getRow();
        Long modelId = getModelId();
        String propName = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        List<Long> datasetList = new ArrayList<>(16);
        // A rule id of 0 means no rule is selected, so no rule-based filter is added.
        if (!"bizmodel".equalsIgnoreCase(propName)&&!"adjustrule".equalsIgnoreCase(propName)) {
            Long ruleId = getAdjustRuleId();
            if (ruleId != 0) {
                setAdjustRuleFilter(qs, propName, ruleId, row, datasetList);
            }
        }
        if ("bizmodel".equals(propName)) {
            qs.add(new QFilter("model", QCP.equals, modelId));
        } else if ("datatype".equals(propName)) {
            // A like filter on the long-number prefix. Together with the leaf-only and
            // write-permission settings below, it decides which data types can be picked.
            qs.add(new QFilter("longnumber", QCP.like, "DataType!Budget%"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.DataType.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);             //只能选择叶子节点
            f7Param.setBusModelId(this.getBizModelId());
            f7Param.setPermType(DimMembPermType.WRITE);//设置为可写权限
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);          //不能选择根节点
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);        //打开F7窗口
        } else if ("adjustrule".equals(propName)) {
            // Rule picker. It shows only rules of this model and business model with rulestate 1,
            // bill type 0 or the current form type, and either assigntype 0 or a userid value that
            // contains the current user id. setAdjustRuleMember and afterBindData use the same
            // user filter, so the default rule and the reload check agree with what the picker
            // offers.
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            qs.add(new QFilter("bizmodel", QCP.equals, getBizModelId()));
            qs.add(new QFilter("rulestate", QCP.equals, "1"));
            qs.add(new QFilter("billtype", QCP.equals, "0").or(new QFilter("billtype", QCP.equals, getFormType())));
            // The user match is a substring test on the userid text wrapped in % wildcards.
            qs.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
        } else if ("adjentity".equals(propName)) {
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // The member numbered RatePreset is removed from the entity list by number.
            qs.add(new QFilter("number", QCP.not_equals, "RatePreset"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);

        } else if ("adjaccount".equals(propName)) {
            showP.setCustomParam("account", "adjaccount");
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            // Datasets gathered from the rule details by setAdjustRuleFilter limit the account
            // list. When none were gathered, every dataset of the business model is allowed. A
            // rule detail without a dataset empties datasetList, which leads to that default.
            if (!datasetList.isEmpty()) {
                f7Param.setDatasetIds(datasetList);
            } else {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);
        } else if ("adjmetric".equals(propName)) {
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Metrics are limited to those whose data type is CURRENCY, NONMONETARY or RATE,
            // matched by the enum indexes.
            Set<String> metricMemNums = new HashSet<>(3);
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());

            qs.add(new QFilter("datatype", QCP.in, metricMemNums));

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);
        } else if (propName.contains("customdim")) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, getCurrentDimNum(propName)),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);
        } else if (!"model".equals(propName)) {
            QFilter dimFilter = getDimQFilter(propName);
            if (dimFilter != null) {
                qs.add(dimFilter);
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, getCurrentDimNum(propName)),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            if ("budgetperiods".equals(propName)) {
                f7Param.setMultiSelect(true);
            }
            f7Param.addCustomFilter(qs);
            f7Param.setOnlySelLeaf(true);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(event, f7Param);
        } else {
            // The model picker is limited to models of the current application, using the filter
            // built from the view.
            qs.add(ModelUtil.getModelQfilterByApp(getView()));
        }
    }

    /**
     * Appends one batch-grid row per source row, copying entity, account, metric and adjcustomdim1
     * to adjcustomdim<count>. Example: count 3 copies the first three custom fields, and count 0
     * copies none. Change responses are turned off first and are not turned back on here;
     * billHeadOver is where this class turns them on.
     */
    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        this.setResponseTheChanged(false);
        for (DynamicObject dynamicObject : entryWin) {
            int row = this.getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            rowEntity.set("adjmetric", dynamicObject.get("adjmetric"));
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }
    }

    /**
     * Refreshes the budget and balance amounts of the given batch-grid rows for every selected
     * period. getAllAdjustData builds zero-valued keys per row and period. Each distinct member
     * combination of a row is queried once from OLAP, and the cell values are summed into the
     * matching keys. The sums are written to adjbudgetdataN, where N is the 1-based position of
     * the period in periodNums. Balances go to adjbudgetbalanceN, taken either from the control
     * service or as the budget minus a second OLAP query.
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // Two calls give two independent maps with the same keys but separate Pair objects. One
        // map collects budget sums and the other the fallback balance sums; sharing one map would
        // add both into the same Pair.
        Map<String, Object> allAdjustData = getAllAdjustData(customDims, periodNums, completedRowNums);
        Map<String, Object> budgetBalanceInfo = getAllAdjustData(customDims, periodNums, completedRowNums);

        List<String> headDimKeys = new ArrayList<>(16);
        Collections.addAll(headDimKeys,
                new String[] { "DataType", "Version", "BudgetPeriods", "ChangeType", "Currency" });

        // allDimMembNums, once filled by setHeadDimNumbers from the listed head keys, is turned
        // into one filter per dimension in every query below.
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, getModelId());
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);

        // Signatures of the member combinations already queried. A combination shared by several
        // rows is therefore queried once; a second query would add the same cells into the keys
        // again, because addOlapBudgetData fills every matching key regardless of row.
        Set<String> rowDims = new HashSet<>(completedRowNums.size());

        // 判断预算余额参数是否开启
        boolean isShowBudgetBalance = Boolean.parseBoolean(
                getPageCache().get("isShowBudgetBalance"));
        // Balances come from the control service only when this model and business model have rows
        // in eb_bgmcontroldimension; otherwise needQueryBudgetBalance turns on the OLAP fallback.
        // When the page-cache flag isShowBudgetBalance is absent or not "true", parseBoolean gives
        // false and no balance is computed at all.
        QFilter modelQF = new QFilter("model", QCP.equals, getModelId());
        QFilter bizModelQF = new QFilter("businessmodel", QCP.equals, getBizModelId());
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[] { modelQF, bizModelQF });
        boolean needQueryBudgetBalance = false;
        if (isShowBudgetBalance) {
            if (exists) {
                // Builds one pojo per row and filled period field, then asks the control service
                // for balances of the same member maps. Both calls pass true, meaning batch grid.
                List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList, getFormType());
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                        // 匹配上的compareDataPojo则删除，避免下次比较
                        Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                        while (iterator.hasNext()) {
                            CompareDataPojo compareDataPojo = iterator.next();
                            // 匹配返回的业务预算数是否与compareDataPojo一致
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                // Each returned balance is written to every still-unmatched pojo
                                // whose members agree, and a null balance is written as zero.
                                // periodIndex turns the pojo's period into the 1-based field
                                // suffix. Example: with periodNums [P1, P2], P2 has index 1 and
                                // fills adjbudgetbalance2 on the pojo's row.
                                String periodNum = compareDataPojo.getPreiod();
                                int periodIndex = periodNums.indexOf(periodNum) + 1;
                                BigDecimal balance = budgetBalance.getBalance();
                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                this.getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                                iterator.remove();
                            }
                        }
                    }
                }
            } else {
                // 标记后续补充预填充预算余额
                needQueryBudgetBalance = true;
            }
        }
        // Per-row query loop. Rows without entity, account or metric numbers, or with a null
        // account id, are skipped.
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        for (Integer i : completedRowNums) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
            //填充entryentity维度除开custom维度
            String entityNumber = rowObj.getString("adjentity.number");
            String accountNumber = rowObj.getString("adjaccount.number");
            String metricNumber = rowObj.getString("adjmetric.number");
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
            	continue;
            }
            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            if (IDUtils.isNull(adjAccountId)) {
                continue;
            }
            // The row signature joins entity, account, metric and the values of the custom
            // dimensions enabled for the account's dataset with !!. Example: E01!!A01!!M01!!C1. An
            // enabled but empty custom field adds the text null, so rows that differ only in empty
            // fields still share a signature.
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
            Long datasetId = accountMember.getDatasetId();
            // The custom dimensions of the dataset that the row's account belongs to. Their
            // control keys decide which adjcustomdim fields join the signature and the query.
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            // 列取各行的自定义维度
            List<Object> customDimCtlKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            if ((customDimCtlKeys != null) && (customDimCtlKeys.size() > 0)) {
                for (Object customDimKey : customDimCtlKeys) {
                    String customDimVal = rowObj.getString(customDimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            // 判断是否行维度成员是否重复
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            } else {
                rowDims.add(currRowDims.toString());
            }
            // OLAP query for one combination. It filters on the head members from allDimMembNums
            // and the money measure. BudgetPeriod is a result dimension, so each period comes back
            // as its own cell and can reach the key that carries that period.
            SelectCommandInfo commandInfo = new SelectCommandInfo();
            allDimMembNums.forEach((dimNum, memberNums) -> {
                commandInfo.addFilter(dimNum, memberNums.toArray(new String[1]));
            });
            commandInfo.addDims(new String[] { "BudgetPeriod" });
            // The audit-trail member is chosen by ControlParamsSettingUtil from the model, the
            // form type and whether this is a BG model.
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{ControlParamsSettingUtil.getAuditTrailShow(getModelId(),getFormType(),ModelUtil.isBGModel(getModelId()))});
            commandInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
            // Each system key becomes both a filter and a result dimension with this row's member.
            // A custom key does so only when it is enabled for the row's dataset and filled, with
            // its dimension number looked up from the control key. An enabled but empty custom
            // field adds nothing, so that dimension is not filtered.
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if ((customDimCtlKeys != null) && (!customDimCtlKeys.contains(customDimKey))) {
                        continue;
                    }
                    String customDimNum = rowObj.getString(customDimKey + ".number");
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[] { customDimNum });
                        commandInfo.addDims(new String[] { customDimName });
                    }
                    continue;
                }
                commandInfo.addFilter(dimKey, new String[] { sysDimMap.get(dimKey) });
                commandInfo.addDims(new String[] { dimKey });
            }
            // Datasets that include the internal-company dimension are filtered to the member
            // ICNone.
            if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }
            // Sums the returned cells into every key of allAdjustData that they match. Keys of
            // other rows with the same combination are filled by this same call, which is why
            // repeated signatures are skipped above.
            addOlapBudgetData(commandInfo, allAdjustData, datasetId);

            // Fallback balance query. It uses the same row filters, but Version, DataType and
            // ChangeType are replaced by ACTUAL, Actual and ActualChanges, while other head
            // dimensions keep their selected members. Results add into budgetBalanceInfo, not into
            // the budget map.
            if (needQueryBudgetBalance) {
                SelectCommandInfo budgetCommandInfo = new SelectCommandInfo();
                budgetCommandInfo.addDims(new String[] { "BudgetPeriod" });
                for (Map.Entry<String, Set<String>> entry : allDimMembNums.entrySet()) {
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    if (SysDimensionEnum.Version.getNumber().equals(key)) {
                        budgetCommandInfo.addFilter(key, new String[]{"ACTUAL"});
                    } else if (SysDimensionEnum.DataType.getNumber().equals(key)) {
                        budgetCommandInfo.addFilter(key, new String[]{"Actual"});
                    } else if (SysDimensionEnum.ChangeType.getNumber().equals(key)) {
                        budgetCommandInfo.addFilter(key, new String[]{"ActualChanges"});
                    } else {
                        budgetCommandInfo.addFilter(key, value.toArray(new String[0]));
                    }
                }
                budgetCommandInfo
                        .addFilter(SysDimensionEnum.AuditTrail.getNumber(),
                                new String[] { ControlParamsSettingUtil.getAuditTrailShow(
                                        getModelId(), getFormType(), ModelUtil.isBGModel(getModelId())) });
                budgetCommandInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                for (String dimKey : entryEntityKeys) {
                    if (dimKey.startsWith("customdim")) {
                        String customDimKey = "adj" + dimKey;
                        if ((customDimCtlKeys != null) && (!customDimCtlKeys.contains(customDimKey))) {
                            continue;
                        }
                        String customDimNum = rowObj.getString(customDimKey + ".number");
                        if (StringUtils.isNotEmpty(customDimNum)) {
                            String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                            budgetCommandInfo.addFilter(customDimName, new String[] { customDimNum });
                            budgetCommandInfo.addDims(new String[] { customDimName });
                        }
                        continue;
                    }
                    budgetCommandInfo.addFilter(dimKey, new String[] { sysDimMap.get(dimKey) });
                    budgetCommandInfo.addDims(new String[] { dimKey });
                }
                if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                    budgetCommandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(),
                            new String[] { "ICNone" });
                }
                addOlapBudgetData(budgetCommandInfo, budgetBalanceInfo, datasetId);
            }
        }
        // Writes the budget sums, taking the period from each key. Example: the text before the
        // first !! is <period dimension>@P2; splitting it on @ gives P2, which sits at index 1 of
        // [P1, P2], so adjbudgetdata2 on the Pair's row receives the sum.
        for (Map.Entry<String, Object> rowVals : allAdjustData.entrySet()) {
            Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) rowVals.getValue();
            String membNumStr = rowVals.getKey();
            String periodNum = membNumStr.substring(0, membNumStr.indexOf("!!")).split("@")[1];
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            this.getModel().setValue("adjbudgetdata" + periodIndex, rowVal.getValue(), rowVal.getKey().intValue());
        }
        if (isShowBudgetBalance && needQueryBudgetBalance) {
            // 更新预算余额=预算数-实际数
            for (Map.Entry<String, Object> rowVals : budgetBalanceInfo.entrySet()) {
                Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) rowVals.getValue();
                String membNumStr = rowVals.getKey();
                String periodNum = membNumStr.substring(0, membNumStr.indexOf("!!")).split("@")[1];
                int periodIndex = periodNums.indexOf(periodNum) + 1;
                // Reads back the adjbudgetdataN written just above, so this loop must run after
                // the budget loop. An empty cell counts as zero. Example: budget 1000 and fallback
                // sum 300 give a balance of 700.
                Object value = this.getModel()
                        .getValue("adjbudgetdata" + periodIndex, rowVal.getKey());
                BigDecimal budgetData = BigDecimal.ZERO;
                if (value != null) {
                    budgetData = (BigDecimal)value;
                }
                this.getModel().setValue("adjbudgetbalance" + periodIndex, budgetData.subtract(rowVal.getValue()),
                        rowVal.getKey());
            }
        }
    }

    /**
     * Builds one zero-valued entry for each qualifying row and selected period, keyed by the
     * period followed by the row's dimension members. A row qualifies only when its account is set
     * and every system field, plus every custom field enabled for its dataset, is filled. Each
     * value is a Pair of row index and amount, which addOlapBudgetData later increases. Rows with
     * identical members produce identical keys, and the row put last keeps them.
     */
    private Map<String, Object> getAllAdjustData(DynamicInfoCollection customDims, List<Object> periodNums, Set<Integer> completedRowNums) {
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        List<String> rowDimNumList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            if (IDUtils.isNull(adjAccountId)) {
                continue;
            }
            Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
            Long datasetId = accountMember.getDatasetId();
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            StringBuilder numStr = new StringBuilder();
            boolean isCompleted = true;
            for (String key : entryEntityKeys) {
                // Custom keys not enabled for the row's dataset are skipped, while system keys are
                // always required; one empty required field marks the row incomplete.
                if (!customDimKeys.contains("adj"+key) && key.contains("custom")) {
                    continue;
                }
                DynamicObject f7Val = rowObj.getDynamicObject("adj" + key);
                if (f7Val == null) {
                    isCompleted = false;
                    break;
                }
                String dimMemNum = f7Val.getString("number");
                if (!key.contains("custom")) {
                    // A system key contributes its own name, e.g. Entity@E01!!. A custom key
                    // contributes the dimension number looked up from its control key, e.g.
                    // <custom dimension number>@C1!!.
                    numStr.append(key).append("@").append(dimMemNum).append("!!");
                    continue;
                }
                String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", "adj" + key);
                numStr.append(customDimName).append("@").append(dimMemNum).append("!!");
            }
            // The row index goes last and is split off again with lastIndexOf. Example:
            // Entity@E01!!Account@A01!!Metric@M01!!3 gives the member part ending at Metric@M01
            // and row 3.
            numStr.append(i);
            if (isCompleted) {
                rowDimNumList.add(numStr.toString());
            }
            numStr.setLength(0);

        }
        Map<String, Object> allAdjustData = new HashMap<>(16);
        for (String rowDimNumStr : rowDimNumList) {
            int signIndex = rowDimNumStr.lastIndexOf("!!");
            String membNumStr = rowDimNumStr.substring(0, signIndex);
            String rowIndex = rowDimNumStr.substring(signIndex + "!!".length());

            for (Object peroidNum : periodNums) {
                // One key per selected period. Example: periods P1 and P2 give <period
                // dimension>@P1!!Entity@E01!!... and the same key with P2, each paired with (row,
                // 0).
                allAdjustData
                        .put(SysDimensionEnum.BudgetPeriod.getNumber() + "@" + peroidNum + "!!" + membNumStr, new Pair<>(Integer.parseInt(rowIndex), new BigDecimal(0)));
            }
        }
        return allAdjustData;
    }

    /**
     * Refreshes detail-grid amounts after the bill opens. It runs only when the head is complete
     * and the bill is in neither the PASS nor the DISCARD state. It builds period-qualified keys
     * for each detail row, queries OLAP once per distinct member combination, and then updates
     * budgetdata, finaldata and, if enabled, budgetbalance directly on the row objects.
     */
    @Override
    public void updateDataAfterOpen() {

        if (!billHeadOver()) {
            return;
        }

        IDataModel dataModel = getModel();

        String billStatus = (String) dataModel.getValue("billstatus");
        if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                && !AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            // Recomputes which detail rows are complete; an empty result ends the refresh.
            checkRowsCompleted("adjdetailentity");
            Set<Integer> completedRowNums = getCompletedRowNum();
            if (CollectionUtils.isEmpty(completedRowNums)) {
                return;
            }
            DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
            // Both maps are filled with keys of the same format, so each row's budget sum and
            // fallback sum line up under the same key.
            Map<String, Object> rowMembsValInfo = new HashMap<>(entityRows.size());
            Map<String, Object> budgetBalanceInfo = new HashMap<>(entityRows.size());
            // BudgetPeriod sits at index 0 only while the two key builders run, so detail-row keys
            // include the row's own period. It is removed before the query loops, which would
            // otherwise treat it as a system key and look it up in sysDimMap, where it has no
            // entry.
            entryEntityKeys.add(0, SysDimensionEnum.BudgetPeriod.getNumber());
            selectAdjustData(entityRows, rowMembsValInfo);
            initBudgetBalanceInfo(entityRows, budgetBalanceInfo);
            entryEntityKeys.remove(0);
            // No key was built, for example because no row has an account, so there is nothing to
            // query or update.
            if (rowMembsValInfo.isEmpty()) {
                return;
            }
            List<String> headDimKeys = new ArrayList<>(16);
            Collections.addAll(headDimKeys,
                    new String[] { "DataType", "Version", "BudgetPeriods", "ChangeType", "Currency" });

            Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
            QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, getModelId());
            setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
            DynamicInfoCollection customDims = getCustomDimsInfoCache();
            Set<String> rowDims = new HashSet<>(16);

            // 判断预算余额参数是否开启
            boolean isShowBudgetBalance = Boolean.parseBoolean(
                    getPageCache().get("isShowBudgetBalance"));
            QFilter modelQF = new QFilter("model", QCP.equals, getModelId());
            QFilter bizModelQF = new QFilter("businessmodel", QCP.equals, getBizModelId());
            boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
            boolean needQueryBudgetBalance = false;
            if (isShowBudgetBalance) {
                if (exists) {
                    // The completed rows are read again from the cache. An empty set returns here
                    // and also skips the budget update further down.
                    Set<Integer> completedRowNum = getCompletedRowNum();
                    if (CollectionUtils.isEmpty(completedRowNum)) {
                        return;
                    }
                    List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);
                    Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false, compareDataPojoList, getFormType());
                    for (IBudgetBalance budgetBalance : budgetBalances) {
                        if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                            // 循环到一个最优匹配的compareDataPojo,则删除，避免下次比较
                            Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                            while (iterator.hasNext()) {
                                CompareDataPojo compareDataPojo = iterator.next();
                                // 匹配返回的业务预算数是否与compareDataPojo一致
                                if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                    BigDecimal balance = budgetBalance.getBalance();
                                    if (balance == null) {
                                        balance = BigDecimal.ZERO;
                                    }
                                    // Detail rows hold a single period each, so the balance goes
                                    // straight into the row's budgetbalance. The scan then stops,
                                    // so each returned balance fills at most one row.
                                    DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                                    entityObj.set("budgetbalance", balance);
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // 标记预算余额统计
                    needQueryBudgetBalance = true;
                }
            }
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            // The same per-row query as in changeBudgetDataForRow, but detail fields are read
            // without the adj prefix (entity.number, customdim1.number).
            for (Integer i : completedRowNums) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                //填充adjdetailentity维度除开custom维度
                String entityNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
                	continue;
                }
                Map<String, String> sysDimMap = new HashMap<>(3);
                sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
                sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                StringBuilder currRowDims = new StringBuilder();
                currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
                Long adjAccountId = rowObj.getLong("account.id");
                if (IDUtils.isNull(adjAccountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection customDimRow = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                List<Object> customDimCtlKeys = customDimRow.getAllValOfOneProp("controlkey");
                if ((customDimCtlKeys != null) && (customDimCtlKeys.size() > 0)) {
                    for (Object customDimKey : customDimCtlKeys) {
                        // Control keys have the form adjcustomdimN; dropping the first three
                        // characters gives the detail field customdimN.
                        String dimKey = customDimKey.toString().substring(3);
                        String customDimVal = rowObj.getString(dimKey + ".number");
                        currRowDims.append("!!").append(customDimVal);
                    }
                }
                // 判断是否行维度成员是否重复
                if (rowDims.contains(currRowDims.toString())) {
                    continue;
                } else {
                    rowDims.add(currRowDims.toString());
                }
                SelectCommandInfo commandInfo = new SelectCommandInfo();
                commandInfo.addDims(new String[] { "BudgetPeriod" });
                allDimMembNums.forEach((dimNum, memberNums) -> {
                    commandInfo.addFilter(dimNum, memberNums.toArray(new String[1]));
                });
                commandInfo
                        .addFilter(SysDimensionEnum.AuditTrail.getNumber(),
                                new String[] { ControlParamsSettingUtil.getAuditTrailShow(
                                        getModelId(), getFormType(), ModelUtil.isBGModel(getModelId())) });
                commandInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                for (String dimKey : entryEntityKeys) {
                    if (dimKey.startsWith("customdim")) {
                        String customDimKey = "adj" + dimKey;
                        if ((customDimCtlKeys != null) && (!customDimCtlKeys.contains(customDimKey))) {
                            continue;
                        }
                        // The field read is dimKey itself (customdimN), while customDimKey keeps
                        // the adj form, which is needed to look up the dimension number.
                        String customDimNum = rowObj.getString(dimKey + ".number");
                        if (StringUtils.isNotEmpty(customDimNum)) {
                            String customDimName = (String) customDimRow.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                            commandInfo.addFilter(customDimName, new String[] { customDimNum });
                            commandInfo.addDims(new String[] { customDimName });
                        }
                        continue;
                    }
                    commandInfo.addFilter(dimKey, new String[] { sysDimMap.get(dimKey) });
                    commandInfo.addDims(new String[] { dimKey });
                }
                if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                    commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
                }
                // Results add into rowMembsValInfo, whose keys carry the period, so each returned
                // period cell lands on the detail row for that period.
                addOlapBudgetData(commandInfo, rowMembsValInfo, datasetId);
                // Fallback balance query with Version, DataType and ChangeType replaced by ACTUAL,
                // Actual and ActualChanges, summed into budgetBalanceInfo.
                if (needQueryBudgetBalance) {
                    SelectCommandInfo budgetCommand = new SelectCommandInfo();
                    budgetCommand.addDims(new String[] { "BudgetPeriod" });
                    for (Map.Entry<String, Set<String>> entry : allDimMembNums.entrySet()) {
                        String key = entry.getKey();
                        Set<String> value = entry.getValue();
                        if (SysDimensionEnum.Version.getNumber().equals(key)) {
                            budgetCommand.addFilter(key, new String[] { "ACTUAL" });
                        } else if (SysDimensionEnum.DataType.getNumber().equals(key)) {
                            budgetCommand.addFilter(key, new String[] { "Actual" });
                        } else if (SysDimensionEnum.ChangeType.getNumber().equals(key)) {
                            budgetCommand.addFilter(key, new String[] { "ActualChanges" });
                        } else {
                            budgetCommand.addFilter(key, value.toArray(new String[0]));
                        }
                    }
                    budgetCommand.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[] {ControlParamsSettingUtil.getAuditTrailShow(getModelId(),getFormType(),ModelUtil.isBGModel(getModelId()))});
                    budgetCommand.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                    for (String dimKey : entryEntityKeys) {
                        if (dimKey.startsWith("customdim")) {
                            String customDimKey = "adj" + dimKey;
                            if ((customDimCtlKeys != null) && (!customDimCtlKeys.contains(customDimKey))) {
                                continue;
                            }
                            String customDimNum = rowObj.getString(dimKey + ".number");
                            if (StringUtils.isNotEmpty(customDimNum)) {
                                String customDimName = (String) customDimRow.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                                budgetCommand.addFilter(customDimName, new String[] { customDimNum });
                                budgetCommand.addDims(new String[] { customDimName });
                            }
                            continue;
                        }
                        budgetCommand.addFilter(dimKey, new String[] { sysDimMap.get(dimKey) });
                        budgetCommand.addDims(new String[] { dimKey });
                    }
                    if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                        budgetCommand.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[] { "ICNone" });
                    }
                    addOlapBudgetData(budgetCommand, budgetBalanceInfo, datasetId);
                }
            }

            for (Object indexAndVal : rowMembsValInfo.values()) {
                Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
                DynamicObject entityObj = entityRows.get(vals.getKey());
                BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                // 预算数有变更时才更新分录字段
                if (!budgetData.equals(vals.getValue())) {
                    // finaldata becomes adjustdata plus the new budget. Example: adjustdata 100,
                    // stored budget 500 and new sum 600 give finaldata 700 and budgetdata 600.
                    // BigDecimal.equals above also compares scale, so 600 against 600.00 counts as
                    // a change and is rewritten.
                    BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                    entityObj.set("finaldata", adjustData.add(vals.getValue()));
                    entityObj.set("budgetdata", vals.getValue());
                }
            }
            if (isShowBudgetBalance && needQueryBudgetBalance) {
                // 更新预算余额=预算数-实际数
                for (Object indexAndVal : budgetBalanceInfo.values()) {
                    Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
                    DynamicObject entityObj = entityRows.get(vals.getKey());
                    // Uses the budgetdata just updated, so this loop must follow the budget loop.
                    // Example: budget 600 minus a fallback sum of 250 gives a budgetbalance of
                    // 350.
                    BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                    entityObj.set("budgetbalance", budgetData.subtract(vals.getValue()));
                }
            }
        }
    }

    /**
     * Builds a zero-valued key for each detail row, for the actual-amount query. The key format is
     * the same as in selectAdjustData. Rows with an empty system dimension are skipped but still
     * take an index, so the index matches the row position in the grid.
     */
    private void initBudgetBalanceInfo(DynamicObjectCollection entityRows, Map<String, Object> budgetBalanceInfo) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
        // Unlike selectAdjustData, a repeated key is simply overwritten. With duplicate rows the
        // later row's index wins, and no adjustdata is added.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        rowLoop:
        for (DynamicObject entityObj : entityRows) {
            Long adjAccountId = entityObj.getLong("account.id");
            if (IDUtils.isNull(adjAccountId)) {
                index++;
                continue;
            }
            for (String key : entryEntityKeys) {
                Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                // Enabled custom dimensions that are empty are left out of the key. The first
                // custom key not among the model's control keys ends the key, so custom dimensions
                // after such a gap never join it.
                if (key.startsWith("customdim")) {
                    if (customDimKeys.contains("adj" + key)) {
                        DynamicObject f7Val = entityObj.getDynamicObject(key);
                        if (f7Val == null) {
                            continue;
                        }
                        String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", ("adj" + key));
                        String membNum = customDimName + "@" + f7Val.getString("number");
                        sb.append(membNum);
                        sb.append("!!");
                        continue;
                    }
                    // 遇到未启用的自定义维度即结束拼接
                    break;
                } else {
                    DynamicObject f7Val = entityObj.getDynamicObject(key);
                    if (f7Val == null) {
                        // 系统维度成员为空时跳过该行
                        sb.setLength(0);
                        index++;
                        continue rowLoop;
                    }
                    String membNum = key + "@" + f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                    continue;
                }
            }
            // Drops the trailing !!. sb is not empty here, because every system key appended a
            // member; otherwise the row was skipped via rowLoop.
            String membNumStr = sb.substring(0, sb.length() - 2);
            // Every amount starts at zero and is filled by the fallback query in
            // addOlapBudgetData.
            budgetBalanceInfo.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
            sb.setLength(0);
            index++;
        }
    }

    /**
     * Rebuilds the custom-dimension columns of the batch grid. It hides all fifty columns and
     * caches the descriptors in the page cache. Then, for each configured custom dimension, it
     * sets the column header to the dimension's name, shows the column, and on each row enables
     * the cell only if that dimension belongs to the dataset of the row's account.
     */
    @Override
    public void buildCustomDimInfo() {

        IFormView formView = getView();
        // All custom columns start hidden; only those found in the descriptors are shown again
        // below.
        formView.setVisible(false, new String[] { "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23",
                "adjcustomdim24", "adjcustomdim25", "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47", "adjcustomdim48",
                "adjcustomdim49", "adjcustomdim50" });

        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();

        // The descriptors are serialized to Base64 and stored in the page cache under
        // customDimsInfoCache.
        this.getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));

        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = this.getModel();
            int rowCounts = this.getModel().getEntryRowCount("entryentity");
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, new String[] { controlKey });
                for (int i = 0; i < rowCounts; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    if (IDUtils.isNull(adjAccountId)) {
                        continue;
                    }
                    Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
                    Long datasetId = accountMember.getDatasetId();
                    // Ids of the dataset's non-preset dimensions, collected as strings to compare
                    // with the descriptor's string id.
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        if (!dimension.isPreset()) {
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }

                    // Example: descriptor id 101 and dataset dimension ids [101, 205] enable the
                    // cell. A row whose dataset lacks 101 has the cell disabled and its value set
                    // to null, so no member of a foreign dimension stays on it. Rows without an
                    // account keep their current state.
                    if (!ids.contains(id)) {
                        formView.setEnable(Boolean.valueOf(false), i, new String[] { controlKey });
                        dataModel.setValue(controlKey, null, i);
                    } else {
                        formView.setEnable(Boolean.valueOf(true), i, new String[] { controlKey });
                    }
                }
            }
        }
    }

    /**
     * Builds the budget keys for detail rows into allAdjustData, mapping each key to a Pair of row
     * index and amount. Keys start with the period because updateDataAfterOpen prepends
     * BudgetPeriod to entryEntityKeys before calling. index counts every row, skipped ones
     * included, so it matches the grid position used by entityRows.get.
     */
    private void selectAdjustData(DynamicObjectCollection entityObjs, Map<String, Object> allAdjustData) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
        int index = 0;
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        rowLoop:
        for (DynamicObject entityObj : entityObjs) {
            Long adjAccountId = entityObj.getLong("account.id");
            if (IDUtils.isNull(adjAccountId)) {
                index++;
                continue;
            }
            Member accountMember = modelCacheHelper.getMember("Account", adjAccountId);
            Long datasetId = accountMember.getDatasetId();
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            for (String key : entryEntityKeys) {
                DynamicObject f7Val;
                String membNum;
                if (key.startsWith("customdim")) {
                    // Custom dimensions not among the model's control keys end the key, as in
                    // initBudgetBalanceInfo; enabled but empty ones are left out.
                    if (!customDimKeys.contains("adj" + key)) {
                        // 遇到未启用的自定义维度即结束拼接
                        break;
                    }
                    f7Val = entityObj.getDynamicObject(key);
                    if (f7Val == null) {
                        continue;
                    }
                    String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", ("adj" + key));
                    membNum = customDimName + "@" + f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                } else {

                    // A missing system member (period, entity, account or metric) drops the whole
                    // row: the partial key is cleared and the outer loop moves on after counting
                    // the row.
                    f7Val = entityObj.getDynamicObject(key);
                    if (f7Val == null) {
                        // 系统维度成员为空时跳过该行
                        sb.setLength(0);
                        index++;
                        continue rowLoop;
                    }
                    membNum = key + "@" + f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                }
            }
            String membNumStr = sb.substring(0, sb.length() - 2);
            // If an earlier row already built the same key, this row's nonzero adjustdata is added
            // to that earlier Pair. Example: rows 0 and 2 share all members and row 2 has
            // adjustdata 50. The Pair becomes (0, 50), OLAP later adds 600, and row 0 ends with
            // budgetdata 650, while row 2 gets no entry and is not refreshed.
            Object val = allAdjustData.get(membNumStr);
            if (val != null) {
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                if (!adjustData.equals(BigDecimal.ZERO)) {
                    ((Pair<Integer, BigDecimal>) val).setValue(((BigDecimal) ((Pair) val).getValue()).add(adjustData));
                }
            } else {
                // First row with this key: the entry starts at zero and points at this row's
                // index.
                allAdjustData.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
            }
            sb.setLength(0);
            index++;
        }
    }

    /**
     * 获得olap预算数
     */
    private void addOlapBudgetData(SelectCommandInfo commandInfo, Map<String, Object> allAdjustData, Long datasetId) {
        // Runs one OLAP read for the given dataset and adds each returned money cell into every
        // key of allAdjustData whose members agree with the cell, as judged by
        // AdjustHelper.isSameDims. A key can collect several cells, so values are summed into the
        // Pair rather than replacing it.
        IOlapServiceCaller caller = new OlapServiceCaller();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBizModelId());
        IKDOlapRequest request = KDOlapRequestUtils
                .of(modelCacheHelper, getModelId(), getBizModelId(), datasetId, null, commandInfo, viewIds);
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);
        List<IKDCell> olapData = caller.get(request);
        // Cell member numbers are matched to dimension numbers by position: the i-th entry of
        // getMeta().getNumber() is paired with the i-th dimension of the dataset's list, so both
        // must list dimensions in the same order.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (IKDCell kdCell : olapData) {
            Map<String, String> dimMemMap = new HashMap<>(16);
            String[] dimNumArr = kdCell.getMeta().getNumber();
            for (int i = 0; i < dimensionList.size(); i++) {
                Dimension dimension = dimensionList.get(i);
                dimMemMap.put(dimension.getNumber(), dimNumArr[i]);
            }
            for (Map.Entry<String, Object> entry : allAdjustData.entrySet()) {
                if (AdjustHelper.isSameDims(dimMemMap, entry.getKey())) {
                    Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) entry.getValue();
                    BigDecimal budget = kdCell.getValue().getDecimal();
                    // A cell with no decimal value is read as text and parsed, and empty text
                    // counts as zero. Text that is not a number makes new BigDecimal throw
                    // NumberFormatException.
                    if (budget == null) {
                        String budgetStr = kdCell.getValue().getString();
                        if (StringUtils.isNotEmpty(budgetStr)) {
                            budget = new BigDecimal(budgetStr);
                        } else {
                            budget = BigDecimal.ZERO;
                        }
                    }
                    // Adds rather than replaces, so every matching cell contributes to the key's
                    // sum.
                    rowVal.setValue(rowVal.getValue().add(budget));
                }
            }
        }
    }

    /**
     * Recomputes the complete rows of the named entry and stores them through
     * updateCompletedRowNum. A row is complete when its account belongs to a dataset and each
     * system field, plus each custom field enabled for that dataset, is filled. An entry with no
     * rows leaves the cached set untouched. When rows exist but none are complete, null is stored
     * under CompletedRowNum.
     */
    @Override
    public void checkRowsCompleted(final String entryEntity) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        //调整明细与 批量调整字段key不一致 需要重新处理
        final boolean needReplace = StringUtils.equals("adjdetailentity", entryEntity);
        // Detail rows keep the account under account, batch rows under adjaccount.
        final String accountIdKey = needReplace ? "account.id" : "adjaccount.id";

        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
            	
                Long accountId = rows.get(i).getLong(accountIdKey);
                if (IDUtils.isNull(accountId)) {
                    continue;
                }

                Member accountMember = modelCacheHelper.getMember("Account", accountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, this.getModelId(), datasetId);
                List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                boolean completed = true;
                // An account whose dataset id is 0 never makes its row complete.
                if ((accountId != 0) && (datasetId != 0)) {
                    for (String str : this.entryEntityKeys) {
                    	// Each key first gets the adj prefix so that custom keys can be compared
                    	// with control keys (adjcustomdimN). For the detail grid, replace then
                    	// strips every occurrence of adj, e.g. adjcustomdim2 becomes customdim2.
                    	str="adj"+str;
                        if (str.contains("customdim") && !customDimKeys.contains(str)) {
                            continue;
                        }
                        if(needReplace) {
                        	str=	str.replace("adj", "");
                        }
                        if (rows.get(i).get(str) == null) {
                            completed = false;
                            break;
                        }
                    }
                    if (completed) {
                        rowNums.add(i);
                    }
                }
            }
            // The complete-row indexes are handed to the base method as an array.
            if (!rowNums.isEmpty()) {
                this.updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                this.getPageCache().put("CompletedRowNum", null);
            }
        }
    }

    /**
     * Appends the labels of empty row fields to errorInfo, each followed by the 、 separator. An
     * empty system field adds the entity, account or metric label. An empty custom field is
     * reported by its dimension name only when the account is set and that dimension is enabled
     * for the account's dataset.
     */
    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum) {
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        for (String dimKey : entryEntityKeys) {
        	dimKey="adj"+dimKey;
            Object val = row.get(dimKey);
            if (val == null) {
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、", "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、", "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、", "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("customdim")) {
                    // Without an account there is no dataset to tell whether this custom dimension
                    // applies, so it is not reported.
                    Long accountId = row.getLong("adjaccount.id");
                    if (IDUtils.isNull(accountId)) {
                        continue;
                    }
                    Member accountMember = modelCacheHelper.getMember("Account", accountId);
                    Long datasetId = accountMember.getDatasetId();
                    DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                    List<Object> customDimsCtrlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                    if (customDimsCtrlKeys.contains(dimKey)) {
                        Object valOfOnePropByAnotherProp = rowCustomDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                        errorInfo.append(valOfOnePropByAnotherProp).append('、');
                    }
                }
            }
        }
    }

    /**
     * After binding, the base helper fills new rows' custom dimensions with their None members.
     * For saved bills with a rule, the rule is reloaded under the current user's assignment
     * filter. A disabled rule, or no match at all, locks the head fields and shows a tip. In every
     * case where a rule id is set, project import is disabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            Long adjustRuleId = getAdjustRuleId();
            if (adjustRuleId == 0) {
                return;
            }
            QFBuilder qb = new QFBuilder("id", QCP.equals, adjustRuleId);
            // The same assignment filter as the rule picker. Finding no rule here means the
            // current user does not match the saved rule, which takes the else branch below.
            qb.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
            DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "billno,rulestate", qb.toArray());
            if (adjustRule != null) {
                String ruleCode = adjustRule.getString("billno");
                 boolean ruleState = adjustRule.getBoolean("rulestate");
                 // A rule that still exists but is disabled leaves the bill viewable with its head
                 // fields locked, and the tip names the rule by billno.
                 if(!ruleState) {
                	 getView().setEnable(Boolean.valueOf(false), new String[] { "bizmodel", "adjustrule",
                     "budgetperiods", "version", "datatype", "changetype", "currency", "adjustinfoap" }); 
                	 getView().showTipNotification(ResManager.loadResFormat("调整规则%1被禁用，只能查看当前表单", "OverallBudgetAdjustPlugin_new_03", "epm-eb-formplugin",ruleCode));
                 }
            } else {
                getView().setEnable(Boolean.valueOf(false), new String[] { "bizmodel", "adjustrule", "budgetperiods",
                        "version", "datatype", "changetype", "currency", "adjustinfoap" });
                getView().showTipNotification(ResManager
                        .loadKDString("当前用户与调整规则不匹配，只能查看当前表单",
                                "OverallBudgetAdjustPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            // Runs for every saved bill with a rule, whether or not the rule is enabled.
            getView().setEnable(Boolean.valueOf(false), new String[] { "projectimport" });
        }
    }

    /**
     * Returns the detail entries of the selected rule, loaded again from the database, or null
     * when no rule is selected or the rule no longer exists. Callers in this class treat null and
     * an empty collection alike as no restriction.
     */
    @Override
    public DynamicObjectCollection getAdjustRuleInfo() {
        Object adjustrule = getModel().getValue("adjustrule");
        if (adjustrule == null) {
            return null;
        }
        DynamicObject adjustRule = BusinessDataServiceHelper
                .loadSingle(((DynamicObject) adjustrule).getLong("id"), "bgm_adjustrule");
        if (adjustRule == null) {
            return null;
        }
        return adjustRule.getDynamicObjectCollection("entryentity");
    }

    /**
     * Tells whether the None member of the field's dimension may be preset on a row. It returns
     * true when there are no rule details or when the rule does not limit this dimension (a null
     * set). Otherwise it returns true only if the allowed numbers contain the dimension number
     * followed by None, e.g. CD1 gives CD1None.
     */
    @Override
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection ruleDetailList) {
        if ((ruleDetailList == null) || (ruleDetailList.size() == 0)) {
            return true;
        }
        Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
        if (dimMemNums != null) {
            return dimMemNums.contains(getCurrentDimNum(propName) + "None");
        }
        return true;
    }

    /**
     * Handles two confirmations. For adjustrule, Yes copies the rule's data type (only if it is
     * still an enabled member), change type, currency and periods into the head and empties both
     * grids, while No restores the previous rule from the page cache. For bizModelChange, Yes
     * clears the batch grid and its cached row state, rebuilds the custom columns and picks a
     * default rule, while No restores the previous business model.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("adjustrule".equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                // With no rule selected the lookup uses id 0, which finds nothing and takes the
                // reset path below.
                QFBuilder qb = new QFBuilder("id", QCP.equals, getModel().getValue("adjustrule") == null ? Long.parseLong("0") : ((DynamicObject) getModel().getValue("adjustrule")).getLong("id"));
                DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "datatype,changetype,currency,budgetperiods", qb.toArray());
                // The rule is gone: head values and batch rows are cleared and project import is
                // enabled again. The detail grid is left as it is.
                if (adjustRule == null) {
                    getModel().setValue("datatype", null);
                    getModel().setValue("changetype", null);
                    getModel().setValue("currency", null);
                    getModel().setValue("budgetperiods", null);
                    getView().setEnable(Boolean.valueOf(true), new String[] { "projectimport" });
                    getModel().deleteEntryData("entryentity");
                    return;
                }
                IModelCacheHelper modelCache = getModelCache(getModelId());
                DynamicObject datatype = adjustRule.getDynamicObject("datatype");
                // A data type the rule does not set leaves the current head value; a disabled or
                // missing member clears it.
                if (datatype != null) {
                    Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
                    if (member != null && !member.isDisable()) {
                        getModel().setValue("datatype", datatype);
                    } else {
                        getModel().setValue("datatype", null);
                    }
                }
                getModel().setValue("changetype", adjustRule.get("changetype"));
                getModel().setValue("currency", adjustRule.get("currency"));
                getModel().setValue("budgetperiods", adjustRule.get("budgetperiods"));
                getView().setEnable(Boolean.valueOf(false), new String[] {"projectimport"});
                // Both grids are emptied, because rows built under the old rule may break the new
                // rule's limits.
                getModel().deleteEntryData("entryentity");
                getModel().deleteEntryData("adjdetailentity");
            } else {
                // The previous value is restored between beginInit and endInit and then pushed to
                // the screen with updateView.
                getModel().beginInit();
                String oldRuleId = this.getPageCache().get("oldRuleId");
                if (StringUtils.isNotEmpty(oldRuleId)) {
                    getModel().setValue("adjustrule", IDUtils.toLong(oldRuleId));
                } else {
                    getModel().setValue("adjustrule", null);
                }
                getModel().endInit();
                getView().updateView("adjustrule");
            }
        } else if ("bizModelChange".equals(callBackId)) {
            // The completed-row cache belonged to the deleted rows, so it is removed and
            // rowNumChangedCache is set to true. The custom columns are rebuilt before a default
            // rule is chosen for the new business model.
            if ( MessageBoxResult.Yes == result) {
                getModel().deleteEntryData("entryentity");
                this.getPageCache().remove("CompletedRowNum");
                this.getPageCache().put("rowNumChangedCache", "true");
                buildCustomDimInfo();
                setAdjustRuleMember(getModelId());
            } else {
                // oldBizModel is read from the page cache and converted with IDUtils.toLong before
                // it is restored.
                getModel().beginInit();
                Long oldBizModel = IDUtils.toLong(this.getPageCache().get("oldBizModel"));
                getModel().setValue("bizmodel", oldBizModel);
                getModel().endInit();
                getView().updateView("bizmodel");
            }
        }
    }

    /**
     * Picks a default rule for the current business model: the most recently modified enabled rule
     * of bill type 0 or the current form type that the user matches. Its id is set in init mode
     * and project import is disabled. Its data type (when enabled), change type, currency and
     * periods are copied when present, and copying periods also calls budgetPeriodChange. With no
     * rule, the field is cleared and project import is enabled.
     */
    @Override
    public void setAdjustRuleMember(Long modelId) {
        QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
        qb.add(new QFilter("bizmodel", QCP.equals, getBizModelId()));
        qb.add(new QFilter("rulestate", QCP.equals, "1"));
        qb.add(new QFilter("billtype", QCP.equals, "0").or(new QFilter("billtype", QCP.equals, getFormType())));
        qb.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
        // Sorted by modifydate descending and limited to one row, so only the newest matching rule
        // is loaded.
        DynamicObject[] adjustRuleList = BusinessDataServiceHelper.load("bgm_adjustrule", "id,datatype,changetype,currency,budgetperiods", qb.toArray(), "modifydate desc", 1);
        if (adjustRuleList != null && adjustRuleList.length > 0) {
            DynamicObject memberObj = adjustRuleList[0];
            // The rule id is set between beginInit and endInit, and updateView at the end shows
            // it.
            getModel().beginInit();
            getModel().setValue("adjustrule", memberObj.get("id"));
            getModel().endInit();
            getView().setEnable(Boolean.valueOf(false), new String[]{"projectimport"});
            
            if (memberObj.get("datatype") != null) {
            	IModelCacheHelper modelCache = getModelCache(getModelId());
                DynamicObject datatype = memberObj.getDynamicObject("datatype");
                Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
                if (member != null && !member.isDisable()) {
                    getModel().setValue("datatype", datatype);
                } else {
                    getModel().setValue("datatype", null);
                }
            	
            }
            if(memberObj.get("changetype")!=null) {
            	getModel().setValue("changetype",  memberObj.get("changetype"));
                
            }
            if(memberObj.get("currency")!=null) {
            	getModel().setValue("currency",  memberObj.get("currency"));
                
            }
            // Periods are copied only when the rule lists at least one, and only then is
            // budgetPeriodChange called.
            DynamicObjectCollection budgetperiods = memberObj.getDynamicObjectCollection("budgetperiods");
            if (budgetperiods != null && budgetperiods.size() > 0) {
                getModel().setValue("budgetperiods",  budgetperiods);
                budgetPeriodChange();
            }
        } else {
        	getModel().beginInit();
            getModel().setValue("adjustrule", null);
            getModel().endInit();
            getView().setEnable(Boolean.valueOf(true), new String[]{"projectimport"});
        }
        getView().updateView("adjustrule");
    }

    /**
     * 设置F7过滤条件。adjustrule生效之后要限制范围
     */
    private void setAdjustRuleFilter(List<QFilter> qFilters, String propName, Long ruleId, int row, List<Long> datasetList) {
        // Head pickers for data type, change type and currency are narrowed to the rule's member
        // number, and the period picker to the rule's period ids. For adj row fields, the datasets
        // of the rule details are gathered into datasetList and the allowed member numbers become
        // an in filter. A missing rule or an empty detail list adds nothing.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
        if (adjustRule == null) {
            return;
        }
        // A rule with no member for this head field adds no filter.
        if ("datatype".equals(propName) || "changetype".equals(propName) || "currency".equals(propName)) {
            String number = adjustRule.getString(propName + ".number");
            if (StringUtils.isNotEmpty(number)) {
                qFilters.add(new QFilter("number", QCP.equals, number));
            }
        } else if ("budgetperiods".equals(propName)) {
            // Period ids come from the fbasedataid of the rule's period entries; a rule with no
            // periods adds no filter.
            DynamicObjectCollection budgetperiod = adjustRule.getDynamicObjectCollection("budgetperiods");
            if (budgetperiod != null && budgetperiod.size() > 0) {
                Set<Long> ids = budgetperiod.stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", QCP.in, ids));
            }
        } else if (propName.startsWith("adj")) {
            DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
            if ((ruleDetailList == null) || (ruleDetailList.size() == 0)) {
                return;
            }
            for (DynamicObject ruleDetail : ruleDetailList) {
                Long datasetId = ruleDetail.getLong("dataset.id");
                // A detail without a dataset empties datasetList. For the entity picker the scan
                // continues; for every other field the method returns without a member filter, so
                // the rule does not limit that field.
                if (IDUtils.isNull(datasetId)) {
                    datasetList.clear();
                    if (((SysDimensionEnum.Entity.getNumber()).equals(getCurrentDimNumber(propName)))) {
                        continue;
                    }
                    return;
                }
                if (!datasetList.contains(datasetId)) {
                    datasetList.add(datasetId);
                }
            }
            // A null result from getRuleDimMembers means no limit. An empty set still adds an in
            // filter, with no numbers in it.
            Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
            if (dimMemNums != null) {
                qFilters.add(new QFilter("number", QCP.in, dimMemNums));
            }
        }
    }

    /**
     * Collects the member numbers that the rule allows for a row field, or returns null when the
     * rule places no limit. For non-entity dimensions, detail strings are ;-separated entries of
     * the form number!!scope, expanded through the model cache; entity entries go through the
     * business model's entity view. adjentity unions the entity lists of all details, adjaccount
     * asks AdjustImpExpUtil using the row's entity, and other fields take the lists of the details
     * that match the row's account.
     */
    private Set<String> getRuleDimMembers(DynamicObjectCollection ruleDetailList, String propName, int row) {
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(getCurrentDimNumber(propName));
        // One detail with an empty entity list makes the whole result null, meaning no limit, even
        // when other details list entities.
        if ("adjentity".equals(propName)) {
            //存在一条组织维的规则为空,则返回空
            int i = 0;
            Set<String> entityMemSet = new HashSet<>(16);
            for (DynamicObject ruleDetail : ruleDetailList) {
                String dimMemberStr = ruleDetail.getString(propName.substring(3));
                if (StringUtils.isEmpty(dimMemberStr)) {
                    i++;
                    continue;
                }
                String[] dimMemberArr = dimMemberStr.split(";");
                entityMemSet.addAll(Arrays.asList(dimMemberArr));
            }
            if (i > 0) {
                return null;
            }
            dimMemSet.addAll(entityMemSet);
        } else if ("adjaccount".equals(propName)) {
            // The allowed accounts depend on the entity currently on this row.
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
            String rowEntityMemNum = rowObj.getString("adjentity.number");
            return AdjustImpExpUtil.getAllAccountNumber(rowEntityMemNum, ruleDetailList, this.getModelId(), this.getBizModelId());
        } else {
            // Other fields read the detail field named by the property without adj, e.g. adjmetric
            // reads metric.
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row);
            String rowAccountMemNum = rowObj.getString("adjaccount.number");
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> accountMemSet = new HashSet<>(16);
                // A detail's account list expands to every account number in its ranges. Example:
                // A01!!0;A02!!1 expands A01 with scope 0 and A02 with scope 1. The detail then
                // applies when the row's account is among them, or to every detail when the row
                // has no account yet.
                String accountMemberStr = ruleDetail.getString("account");
                if (StringUtils.isNotEmpty(accountMemberStr)) {
                    String[] dimMemberArr = accountMemberStr.split(";");
                    for (String perDimMem : dimMemberArr) {
                        String[] dimMemArr = perDimMem.split("!!");
                        String memNum = dimMemArr[0];
                        int memScope = Integer.parseInt(dimMemArr[1]);
                        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
                        if (memberList != null) {
                            List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            accountMemSet.addAll(memberNumbers);
                        }
                    }
                    // A detail whose account ranges do not contain the row's account is ignored.
                    if (StringUtils.isNotEmpty(rowAccountMemNum)) {
                        if (accountMemSet.contains(rowAccountMemNum)) {
                            String dimMemberStr = ruleDetail.getString(propName.substring(3));
                            // A matching detail with an empty list for this field means no limit,
                            // so null is returned at once and later details are not read.
                            if (StringUtils.isEmpty(dimMemberStr)) {
                                return null;
                            }
                            String[] accMemberArr = dimMemberStr.split(";");
                            dimMemSet.addAll(Arrays.asList(accMemberArr));
                        }
                    } else {
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                } else {
                    // Details without an account list match by dataset instead. With a row
                    // account, only details whose dataset equals that account's dataset count;
                    // with none, every such detail counts.
                    if (StringUtils.isEmpty(rowAccountMemNum)) {
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    } else {
                        long ruleDatasetId = ruleDetail.getLong("dataset.id");
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rowAccountMemNum);
                        Long billDatasetId = member.getDatasetId();
                        if (ruleDatasetId != billDatasetId) {
                            continue;
                        }
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                }
            }
        }
        // Expands the gathered entries. For the entity dimension each entry goes through
        // getEntityMemberNumberSet with the business model's entity view; for other dimensions
        // each number!!scope entry is expanded with getMember. An empty gathered set gives an
        // empty result, not null.
        if (!dimMemSet.isEmpty()) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Long viewId = modelCacheHelper
                        .getViewByBusModelAndDimNumber(getBizModelId(), SysDimensionEnum.Entity.getNumber());
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                for (String dimMem : dimMemSet) {
                    dimMemNums.addAll(
                            AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, dimMem, viewId));
                }
            } else {
                // Example: M01!!2 calls getMember on the field's dimension with M01 and scope 2
                // and adds the numbers of the members returned; a null list adds nothing.
                for (String dimMem : dimMemSet) {
                    String[] dimMemArr = dimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(getCurrentDimNumber(propName), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        dimMemNums.addAll(memberNumbers);
                    }
                }
            }
        }
        return dimMemNums;
    }

    /**
     * After an account is chosen on a batch row that has a rule, applies the rule to the metric
     * and to each custom dimension enabled for the account's dataset. When exactly one enabled
     * leaf is allowed, it is filled in automatically; otherwise a current value outside the
     * allowed set is cleared. Fills go through a write-permission check when any single-candidate
     * field was found; clears are applied without one.
     */
    @Override
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {
        super.checkMetricAndCustomDimAfterSetAccount(e, rowNum);
        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if ((adjustRuleInfo == null) || (adjustRuleInfo.size() == 0)) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        long accountId = ((DynamicObject) newValue).getLong("id");
        if (IDUtils.isNull(accountId)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Member accountMember = modelCacheHelper.getMember("Account", Long.valueOf(accountId));
        Long datasetId = accountMember.getDatasetId();
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
        List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        // adjmetric is put first so that it is handled in the same loop as the custom control
        // keys.
        customDimKeys.add(0, "adjmetric");
        Map<String, Long> dimMemMap = new HashMap<>(16);
        boolean needCheckPerm = false;
        for (Object dimKey : customDimKeys) {
            String propName = (String) dimKey;
            Set<String> dimMemNums = getRuleDimMembers(adjustRuleInfo, propName, rowNum);
            if (dimMemNums != null) {
                List<Long> dimMemIds = new ArrayList<>(16);
                for (String dimNum : dimMemNums) {
                    Member member = modelCacheHelper.getMember(getCurrentDimNumber(propName), dimNum);
                    // Only enabled leaves count toward the single-candidate rule. Example: allowed
                    // {M01, M02} with M02 disabled leaves one id, M01, which is then filled in.
                    if (((member.isLeaf()) && (!member.isDisable()))) {
                        dimMemIds.add(member.getId());
                    }
                }
                if (dimMemIds.size() == 1) {
                    dimMemMap.put(propName, dimMemIds.get(0));
                    needCheckPerm = true;
                } else {
                    // Several candidates, or none: a current value stays when it is allowed and is
                    // marked for clearing (null) when it is not; an empty field is left alone.
                    Object dynamicObject = rowObj.get(propName);
                    if (dynamicObject != null) {
                        String number = ((DynamicObject) dynamicObject).getString("number");
                        if (!dimMemNums.contains(number)) {
                            dimMemMap.put(propName, null);
                        }
                    }
                }
            }
        }
        if(needCheckPerm) {
        	// Permission path. The dimensions under permission control are those of the whole
        	// model for EB or BG models, or else those of the business model; a write checker is
        	// built for them and the current user.
        	Long modelId =getModelId();
        	//获取用户 维度成员权限列表
        	List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(d -> d.getNumber())
        			.collect(Collectors.toList());
        	Long userId = UserUtils.getUserId();
        	List<String> permControlDim = new ArrayList(10);
        	List<Dimension> dimensionList;
        	//根据不同的模型类型获取维度集合
        	if (ModelUtil.isEbOrBgModel(modelId)) {
        		dimensionList = modelCacheHelper.getDimensionList();
        	} else {
        		dimensionList =
        				modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        	}
        	for (Dimension dimension : dimensionList) {
        		if (permControlDims.contains(dimension.getNumber())) {
        			permControlDim.add(dimension.getNumber());
            }
        	}
        	//获取可写的权限检查器
        	DimMemberPermChecker permChecker =
        			DimMembPermHelper.getPermChecker(modelId, getBizModelId(), permControlDim, userId,DimMembPermType.WRITE);
        	
        	//逐个维度处理
        	for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
        		if (dimMem.getValue() != null) {
        			Map<String,MemberItem> memberGroup = new HashMap<>(permControlDim.size());
        			String currentDimNumber = getCurrentDimNumber(dimMem.getKey());
        			// Dimensions with related group dimensions are checked by group: the value is
        			// set when the permitted-id set is null or contains it. Other dimensions are
        			// checked one member at a time with the write checker.
        			Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(), currentDimNumber);
					if( !CollectionUtils.isEmpty(refDimGroupNums)) {
						Map<String, Set<Long>> currMembers = getCurrMembers(currentDimNumber);
						Set<Long> permMembIdsByGroup = DimMembPermHelper.getPermMembIdsByGroup(currentDimNumber, modelId,
								getBizModelId(), currMembers, DimMembPermType.WRITE);
						// A member that is refused is not set, so the field keeps its previous
						// value.
						if (permMembIdsByGroup == null || permMembIdsByGroup.contains(dimMem.getValue())) {
							 getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
						}
					}else {
						MemberItem memberItem = new MemberItem(true, dimMem.getValue());
						memberGroup.put(currentDimNumber, memberItem);
						if (permChecker.check(memberGroup)) {
							getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
						}
					}
        		}else {
        			 // Clears are applied without a permission check.
        			 getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
        		}
        	}
        }else {
        	// No single-candidate field was found, so only clears are in the map and they are
        	// applied directly.
        	for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
        		getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
        	}
        }
    }

    /**
     * After the entity changes on a batch row that has a rule, clears the row's account when the
     * rule does not allow it for the new entity. Nothing happens without rule details, without an
     * account on the row, or when the new entity is empty. A null allowed set means no limit.
     */
    @Override
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
        super.checkAccountAfterSetEntity(e, propKey, rowNum);
        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if ((adjustRuleInfo == null) || (adjustRuleInfo.size() == 0)) {
            return;
        }
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        String rowAccountMemNum = rowObj.getString("adjaccount.number");
        if (StringUtils.isEmpty(rowAccountMemNum)) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        String entityNumber = ((DynamicObject) newValue).getString("number");
        Set<String> accountNumberSet = AdjustImpExpUtil.getAllAccountNumber(entityNumber, adjustRuleInfo, this.getModelId(), getBizModelId());
        if ((accountNumberSet != null) && (!accountNumberSet.contains(rowAccountMemNum))) {
            this.getModel().setValue("adjaccount", null, rowNum);
        }
    }

    /**
     * An override with an empty body, so calls to this hook through this plugin do nothing.
     */
    @Override
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {
    }

    /**
     * Builds the member maps that the control service is asked about. For the batch grid (isNew),
     * each complete row gives one map per selected period; for the detail grid, each row gives one
     * map with its own period. Maps carry the head members, the audit-trail member, the row's
     * system members and each filled custom dimension under its dimension number. Rows without an
     * account are skipped. Model, data type, change type, version and currency must all be set,
     * because their values are read without null checks.
     */
    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(),getFormType(),ModelUtil.isBGModel(getModelId()));
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        for (Integer i : completedRowNums) {
            // Batch rows read adj-prefixed fields, and custom fields by their full control key.
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember("Account", accountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);

                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                // The periods come from the head selection, so every batch row gets one map per
                // selected period, e.g. three periods give three maps per row.
                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                // Detail rows carry their own period, so each gives exactly one map.
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember("Account", accountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);

                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // controlKey=adjcustomdim1;customdim1
                    controlKey = controlKey.substring(3);
                    // Detail custom fields are the control key without adj.
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }

    /**
     * Builds the pojos that returned balances are matched against, in step with getDimList. Batch
     * rows give one pojo per filled adjbudgetperiodN field, with a submit value of zero; detail
     * rows give one pojo with their own period and submitvalue. Each pojo keeps its row index so a
     * match can be written back, and keeps custom members both by control key and by dimension
     * number.
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) this.getModel().getValue("bizmodel")).getLong("id");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember("Account", accountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);

                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                // The loop runs from j = 1 to the number of selected periods because the
                // per-period fields are numbered from 1. Example: two periods read
                // adjbudgetperiod1 and adjbudgetperiod2, and an empty field gives no pojo.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod" + j);
                    if (periodObj != null) {
                        String periodNumber = periodObj.getString("number");
                        CompareDataPojo compareDataPojo = new CompareDataPojo();
                        compareDataPojo.setRow(i);
                        compareDataPojo.setPreiod(periodNumber);
                        compareDataPojo.setDatatypeNumber(dataTypeNumber);
                        compareDataPojo.setChangetypeNumber(changeTypeNumber);
                        compareDataPojo.setVersionNumber(versionNumber);
                        compareDataPojo.setCurrencyNumber(currencyNumber);
                        compareDataPojo.setOrgnumber(entryNumber);
                        compareDataPojo.setAccountNumber(accountNumber);
                        compareDataPojo.setMetricNumber(metricNumber);
                        compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                        compareDataPojo.setModel(model);
                        compareDataPojo.setBizmodel(bizmodel);
                        Map<String, String> customDimMap = new HashMap<>(16);
                        Map<String, String> customDimMemberMap = new HashMap<>(16);
                        for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                            String controlKey = (String) customDim.getValueByPropName("controlkey");
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                            if (customDimObj != null) {
                                // customDimMap is keyed by the control key (adjcustomdimN),
                                // customDimMemberMap by the custom dimension's number; both hold
                                // the member number.
                                customDimMap.put(controlKey, customDimObj.getString("number"));
                                customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                            }
                        }
                        compareDataPojo.setCustomdimMap(customDimMap);
                        compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                        compareDataPojoList.add(compareDataPojo);
                    }
                }
            } else {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember("Account", accountId);
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);

                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);
                compareDataPojo.setChangetypeNumber(changeTypeNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                compareDataPojo.setMetricNumber(metricNumber);
                // Detail rows carry their submitvalue into the comparison, while batch rows use
                // zero.
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setBizmodel(bizmodel);
                Map<String, String> customDimMap = new HashMap<>(16);
                Map<String, String> customDimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // controlKey=adjcustomdim1;customdim1
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customDimMap.put(controlKey, customDimObj.getString("number"));
                        customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                compareDataPojo.setCustomdimMap(customDimMap);
                compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                compareDataPojoList.add(compareDataPojo);
            }
        }
        return compareDataPojoList;
    }

    /**
     * 查询余额
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew, List<CompareDataPojo> compareDataPojoList, String formType) {
        // Balances for the same member maps as the compare pojos, with dimList logged before
        // querying. types starts empty and is passed to isExitMixturePeriod and then to the chosen
        // query.
        List<Map<String, String>> dimList = getDimList(completedRowNums, isNew);
        log.info("[OverallBudgetAdjust] queryBudgetBalance dimList={}", dimList.toString());
        Collection<String> types = new ArrayList<>(16);
        // When isExitMixturePeriod returns false, getBgmAllIbCollection is used; otherwise
        // queryBgmBalance is used. Both receive the compare pojos and the form type.
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getBgmAllIbCollection(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);

        }
        return AdjustHelper.queryBgmBalance(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
    }

    /**
     * Field key of the model reference on this bill.
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * Field key of the business model, returned as the control-range key.
     */
    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    /**
     * After the base copy handling runs, sets isCopyNew to 1 in the page cache.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getPageCache().put("isCopyNew","1");
    }

}
