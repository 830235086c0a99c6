/*
 * Works out budget balances for budget control and budget analysis. It reads control schemes,
 * turns the business document's field values into control parameters, and collects the budget and
 * actual dimension members per model. It then optionally runs an aggregate script on EB-based
 * cubes, reads amounts from one of three OLAP sources, and writes budget, in-transit occupation,
 * actual and adjust-check amounts into each parameter. The main control path is call or
 * queryBudget, then calc, beforeCalc, an optional lock, and lockDo. queryMemberBudget follows its
 * own member-driven path through calcMember. The shared controlParams collection and members map
 * are filled by the earlier steps and read by the later ones, so beforeCalc must run before
 * lockDo.
 */
package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 *计算预算数据
 */
public class CalcBalance implements Runnable,Callable<Collection<IControlParam>> {

    /**
     * Shared logger for the class; call and queryBudget log any throwable here before rethrowing
     * it, and aggregate logs OLAP script failures here.
     */
    private static Log log= LogFactory.getLog(CalcBalance.class);

    // 锁的控制
    private LockHandler handler = null;
    /**
     * Returns the lock handler given to the constructor; it may be null, in which case calc runs
     * lockDo without locking.
     */
    public LockHandler getHandler() {
        return handler;
    }

    /**
     * The control request being served. Every public entry point except lockDo returns early when
     * it is null, and calc returns the empty parameter collection.
     */
    private IControlParameter parameter = null;
    protected IControlParameter getParameter() {
        return parameter;
    }

    /**
     * Holds the business models keyed by model key, the multi-control flag, the business org unit
     * and the shared stats log that the steps below write progress markers into.
     */
    private BgControlData controlData = null;
    protected BgControlData getControlData() {
        return this.controlData;
    }

    /**
     * Stores the three collaborators as given, with no checks; null parameter or control data is
     * tolerated because the entry points test for it before doing any work.
     */
    public CalcBalance(IControlParameter parameter, BgControlData controlData, LockHandler handler){
        this.parameter = parameter;
        this.controlData = controlData;
        this.handler = handler;
    }

    /**
     * 控制对象参数
     */
    private Collection<IControlParam> controlParams = new LinkedList<>();
    /**
     * Returns the live collection that beforeCalc and calcMember append to, not a copy, so running
     * an entry point twice on one instance appends a second set of parameters.
     */
    public Collection<IControlParam> getControlParams() {
        return this.controlParams;
    }

    /**
     * 批量控制时使用的搜索
     * @return
     */
    @Override
    public Collection<IControlParam> call() {

        // Batch entry point used as a Callable; it delegates to calc, and any throwable is logged
        // and rethrown unchanged, so the executor sees the original exception.
        Collection<IControlParam> result = null;
        try {
            result = calc();

            return result;
        }catch (Throwable ex) {

            log.error(ex);
            throw ex;
        }
    }

    /**
     * 预算分析用
     * @return
     */
    public Collection<IControlParam> queryBudget() {

        // Same flow as call, for budget analysis: builds parameters, locks if a handler exists,
        // aggregates and queries, and returns the same collection that getControlParams exposes.
        Collection<IControlParam> result = null;
        try {
            result = calc();

            return result;
        }catch (Throwable ex) {

            log.error(ex);
            throw ex;
        }
    }

    /**
     * Member-driven query path: parameters are built from requested member numbers rather than
     * from a business document, and no lock is taken.
     */
    public Collection<IControlParam> queryMemberBudget() {
        return this.calcMember();
    }




    /**
     * 查询业务实体对象和组织机构维度成员的映射关系
     *
     * @return
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgMembers() {

        // Returns null, not an empty map, when the request or control data is missing.
        if (this.getParameter() == null || this.getControlData() == null) {
            return null;
        }

        // Dimensions must be loaded first because builderOrgParams reads each model's Entity
        // dimension from its dimension map.
        this.filterControlDims();

        return this.builderOrgParams();
    }

    /**
     * For each model that has no query dimensions, loads the model's dimensions and keeps only the
     * control ones; every model, changed or not, is then put into the data manager's model map
     * under its key, replacing any earlier entry.
     */
    private void filterControlDims(){
        for (BizModel bizModel : this.getControlData().getBizModels().values()) {

            //如果查询维度为空, 则查询控制维度
            if(bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()){
                // The false flag is passed through to the dimension service; the returned list is
                // then narrowed by the model's own control-dimension filter before being stored
                // back on the model.
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel,false);

                dimensions = bizModel.filterControlDims(dimensions);

                bizModel.setDimension(dimensions);
            }

            //更新上下文
            this.getParameter().getDataManager().getModel().put(bizModel.getKey(), bizModel);
        }
    }

    /**
     * 预算分析用来查询参数中的维度成员
     *
     * @return
     */
    public Collection<IControlParam> queryDimensionMember() {

        // Returns null rather than an empty collection when the request or control data is
        // missing.
        if (this.getParameter() == null || this.getControlData() == null) {
            return null;
        }

        this.filterControlDims();

        // Runs before parameters are built so that a model without a monitoring scheme is reported
        // before any scheme processing.
        this.checkControlManageId();

        // Appends to the shared collection, so parameters from an earlier call on the same
        // instance stay in it.
        this.getControlParams().addAll(this.builderParams());

        // Reports non-leaf actual-side members found in the built parameters, unless the request
        // is a shared query.
        this.checkControlParams(this.getControlData().getBizModels(), this.getControlParams());
        return this.getControlParams();
    }

    /**
     * Checks each model: only non-EB models need a control manager id, and a null or zero id is
     * handed to ControlException as a missing monitoring scheme.
     */
    private void checkControlManageId(){
        for (BizModel bizModel : this.getControlData().getBizModels().values()) {

            // Both null and zero count as unbound, so an id of 0 is treated like a missing one.
            if(!bizModel.isEBByModel() && (bizModel.getControlManagerId()==null || bizModel.getControlManagerId()==0)){
                //预算监控场景没有绑定监控方案
                ControlException.errorNoControlDimension();
            }
        }
    }


    /**
     * Runnable is implemented with an empty body; work happens only through call and the other
     * public entry points.
     */
    @Override
    public void run() {
    }

    /**
     * 此处一个变量的含义非常重要
     * 在进行预算控制时，这个维度成员是控制方案中取到的，
     * 在预算分析时，这个维度成员是用户查询的时候选择的
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * Prepares everything lockDo needs: model dimensions, checked manager ids, control parameters
     * (plus write-off parameters), leaf checks, and the members map that lockDo passes to
     * aggregate and queryOlap.
     */
    public void beforeCalc(){

        // Silently does nothing when inputs are missing, leaving members null; aggregate and
        // queryOlap then return at once because they treat a null map as empty.
        if (this.getParameter() == null || this.getControlData() == null) {
            return;
        }

        // Each step appends a marker to the shared stats log so the time spent in each phase can
        // be read afterwards.
        this.getControlData().getStats().add("begin calc Balance.");
        //更新控制维度
        this.filterControlDims();

        //校验预算监控方案
        this.checkControlManageId();
        this.getControlData().getStats().add("end filterControlDims&checkControlManageId.");

        // 首先过滤出符合条件的监控方案
        this.getControlParams().addAll(this.builderParams());
        this.getControlData().getStats().add("end builder params.");

        // Write-off parameters are added only when the data manager reports write-offs and
        // verifyWriteOffs agrees; they are built from the parameters already collected and are
        // appended before the leaf check and member building, so both cover them.
        if(this.getParameter().getDataManager().hasWriteOff()
            && WriteOffsUtils.verifyWriteOffs(this.getParameter())) {
            // 处理单据
            this.getControlParams().addAll(WriteOffsUtils.get().builderParams(this.getParameter(),
                                                this.getControlData(), this.getControlParams()));
            this.getControlData().getStats().add("end builder writeOffs params.");
        }

        //校验监控参数
        this.checkControlParams(this.getControlData().getBizModels(), this.getControlParams());

        // 生成查询的维度成员
        // key:模型id value []:第一块是预算成员 第二块是执行成员
        this.members = this.builderMembers(this.getControlData().getBizModels(), this.getControlParams());

        //将查询的维度成员转换为json记录到日志
        if(!this.getControlParams().isEmpty()) {
            // The empty check protects iterator().next(); the first parameter's need-log flag
            // decides whether the whole members map is written to the log as JSON.
            BgControlLogUtils.info(log, this.getControlParams().iterator().next().isNeedLog(), JSONUtils.toString(this.members));
        }
        // The members map built above has, per model id, a list whose first map holds budget
        // members and whose second holds actual members, each keyed by dimension number and then
        // member number.
        this.getControlData().getStats().add("end builderMembers.");
    }

    /**
     * Builds the parameters and query members, takes the lock when a handler exists, and returns
     * the result of lockDo.
     */
    protected Collection<IControlParam> calc() {

        // Returns the existing collection, usually empty, instead of null when inputs are missing.
        if (this.getParameter() == null || this.getControlData() == null) {
            return this.getControlParams();
        }

        // beforeCalc must come first because it fills the members field that lockDo reads.
        this.beforeCalc();

        // The lock is taken only after the parameters are built and only when a handler was
        // supplied; lockDo then runs on the same thread.
        if(this.getHandler() != null) {
            this.getHandler().tryLock();
        }
        return this.lockDo();
    }

    /**
     * Runs the read side: aggregate for EB models, cube queries and value filling, then the
     * member-permission flag. It uses the members field as it stands, so beforeCalc or
     * builderMembersForReturn must have set it.
     */
    public Collection<IControlParam> lockDo(){

        long startTime = System.currentTimeMillis();

        // The aggregate script is run before the query so the cube read afterwards works on
        // recalculated values; only EB-based models are aggregated.
        this.aggregate(this.getControlParams(), this.members);
        this.getControlData().getStats().add("end aggregate.");

        // 然后为每个监控方案设置对应的控制数据
        this.queryOlap(this.getControlData().getBizModels(), this.members);
        this.getControlData().getStats().add("end calc Balance.");

        Collection<IControlParam> params = this.getControlParams();
        // The permission flag is set only when there are parameters and a business org unit
        // exists; otherwise each parameter keeps whatever flag it already had.
        if(params != null && !params.isEmpty() && this.getControlData().getBizOrgUnit()!=null) {
            // The manager parameters are looked up by document entity number and org id, and one
            // boolean is derived from them and copied onto every parameter.
            boolean[] managerParams = BgContParamUtils.getManagerParam(this.getParameter().getEntityNumber(),this.getControlData().getBizOrgUnit().getOrgId());
            boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(managerParams);
            for(IControlParam param : params){
                param.setCheckPermission(isCheckPermission);
            }

            // Elapsed time is only computed and logged inside this branch, so a run without
            // parameters or org unit logs no lockDo timing.
            startTime = System.currentTimeMillis() - startTime;
            BgControlLogUtils.info(this.getControlData().getStats(), params.iterator().next().isNeedLog(),
                    "budget-control-log : use_time_lockDo:"+startTime);
        }
        return params;
    }

    /**
     * 通过预算控制方案获取组织机构对象及对应的映射维度组织成员
     *
     * @param
     */
    protected Map<String, Map<String, Map<String, String>>> builderOrgParams() {

        // Schemes are grouped by key; each group may cover several business models, and each model
        // is handled once per group.
        Map<String, Collection<BgControlScheme>> schemes =
                BgControlSchemeUtils.query(this.getControlData(), this.getParameter().getEntityNumber());
        // With no schemes the model details are logged, ControlException is told there is no
        // dimension mapping, and null is returned.
        if (schemes == null || schemes.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());
            ControlException.notDimensionMappings(this.getParameter().getEntityNumber());
            return null;
        }

        DynamicObject model = null;
        // 定义出需要返回的对象
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>(2);
        // 生成对象
        OQLBuilder oqlBuilder = new OQLBuilder();
        Set<Long> hasBizModel = new HashSet<>(10);
        BizModel bizModel = null;

        for (Map.Entry<String, Collection<BgControlScheme>> entry : schemes.entrySet()) {//因为一次查询，有可能涉及到多个业务实体（个性化的情况）
            hasBizModel.clear();
            for (BgControlScheme scheme : entry.getValue()) {
                if (hasBizModel.contains(scheme.getBizModelKey())) {
                    continue;
                }
                // A scheme whose model is not in the control data is logged and skipped rather
                // than failing the whole lookup.
                bizModel = this.getControlData().getBizModels().get(scheme.getBizModelKey());
                if (bizModel == null) {
                    BgControlLogUtils.info(this.getControlData().getStats(), true, "nofound-bizmodel=" + scheme.getBizModelKey());
                    continue;
                }
                String orgUnitFields = scheme.getOrgUnitFields();
                String orgUnitExtFields = scheme.getOrgUnitExtFields();
                // If the business object does not pass the builder's filter, the map built so far
                // is returned at once and the remaining schemes are not looked at.
                model = ObjectUtils.filterObject(this.getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(),true);
                if (model == null) {
                    return map;
                }
                // Reads the org unit field and its extension field into rows; only the first row
                // is used, and no rows means this scheme adds nothing.
                List<Map<String, Object>> propsMap = ObjectUtils.toMap(model, new String[] { orgUnitFields, orgUnitExtFields });
                // 如果没数据那么肯定是没办法获得对应关系的 所以要在这判断一下
                if (!propsMap.isEmpty()) {
                    // 只取第一行数据
                    Map<String, Object> propMap = propsMap.get(0);
                    // A fresh Entity member is given the org object's "number"; a field value that
                    // is not a DynamicObject is handed to ControlException instead.
                    Dimension dimension = bizModel.getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                    Member member = new Member(dimension);
                    Object obj = propMap.get(orgUnitFields);
                    if (obj instanceof DynamicObject) {
                        DynamicObject o = (DynamicObject) obj;
                        member.setNumber(o.getString("number"));
                    } else {
                        ControlException.errorOrgNoDynamicObject();
                    }
                    // 按控制方案的映射转换组织成员
                    Member[] mappedMembers = scheme.mapping(true, member, propMap).member;
                    // mapping returns a pair of members; the second one is taken as the mapped
                    // Entity member whose number is returned.
                    String number = mappedMembers[1].getNumber();
                    // Nested maps are created on demand, so a later scheme for the same group and
                    // model overwrites the earlier orgNumber and modelId.
                    Map<String, String> orgParams = map.computeIfAbsent(entry.getKey(), f -> new HashMap<>(10))
                            .computeIfAbsent(scheme.getBizModelKey().toString(), f -> new HashMap<>(2));
                    orgParams.put("orgNumber", number);
                    orgParams.put("modelId", bizModel.getId().toString());
                }
            }
        }
        return map;
    }

    /**
     * 通过预算控制方案获取对应的维度成员
     *
     * @return
     */
    protected Collection<IControlParam> builderParams() {

        // Turns each applicable control scheme into control parameters. It reads the document's
        // field values per scheme, applies the scheme condition, checks required fields and
        // collects missing-member errors, then reports unmatched models according to the
        // multi-control mode.
        Map<String, Collection<BgControlScheme>> schemas = null;
        // Batch requests carry their schemes with them; single requests query them by document
        // entity number.
        if(this.getParameter() instanceof IBatchControlParameter){
            schemas = ((IBatchControlParameter)this.getParameter()).getSchemes();
        }else{
            schemas = BgControlSchemeUtils.query(this.getControlData(), this.getParameter().getEntityNumber());
        }
        // No schemes at all: model details are logged, ControlException is told there is no
        // mapping, and an empty list is returned.
        if (schemas == null || schemas.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());
            ControlException.notDimensionMappings(this.getParameter().getEntityNumber());
            return new LinkedList<>();
        }

        this.getControlData().getStats().add("end-query-scheme");

        DynamicObject model = null;
        boolean hasWriteSchema = false;
        List<Map<String, Object>> propsMap = new LinkedList<>();
        // 生成对象
        OQLBuilder oqlBuilder = new OQLBuilder();
        // 定义出需要返回的对象
        Collection<IControlParam> controlParams = new LinkedList<>();

        if (schemas == null || schemas.isEmpty()) {
            return controlParams;
        }
        DynamicObject bizObjDyn = null;
        // For standard control managers the document is loaded only once. When no business object
        // was passed in, the OQL fields of every scheme are merged into one field list and the
        // document is loaded from cache by bizId, which must parse as a long.
        if(this.getParameter().getControlManager().isStandard()){
            if(this.getParameter().getBizObj()==null){
                Set<String> fields = new HashSet<>(10);
                for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {
                    for (BgControlScheme schema : subSchemes.getValue()) {
                        oqlBuilder.builder(this.getParameter(), this.getParameter().getEntityNumber(),
                                this.getControlData(), schema, true);
                        if(StringUtils.isNotEmpty(oqlBuilder.getFields())){
                            fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
                        }
                    }
                }
                bizObjDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(this.parameter.getBizId()),
                        this.getParameter().getEntityNumber(),String.join(",",fields));
            }else{
                bizObjDyn = this.getParameter().getBizObj();
            }
        }
        // hasSchemeKeys is cleared for each scheme group and stops a second scheme for the same
        // model in that group. hasCheckSchemeKeys is never cleared and records models that got at
        // least one scheme that is not check-only.
        Set<Long> hasSchemeKeys = new HashSet<>(10);
        Set<Long> hasCheckSchemeKeys = new HashSet<>(10);

        BizModel bizModel = null;
        // Collects, per scheme group, models with no non-check-only scheme so far; used for the
        // missing-mapping message in multi-control mode.
        Map<String,Collection<BizModel>> bizModelMap = new HashMap<>(10);
        Set<String> hasOnlyCheck = new HashSet<>(10);

        // Missing-member messages from all schemes are joined here, separated by CRLF, and
        // reported together after the loop.
        StringBuilder noMemberMsg = new StringBuilder();
        String parseErrMsg = null;
        String emptyEntryErr = null;

        Map.Entry<String,Object> entry = null;
        Map<String,Object> propMap = null;
        Iterator<Map.Entry<String,Object>> iter = null;
        for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {//因为一次查询，有可能涉及到多个业务实体（个性化的情况）
            hasSchemeKeys.clear();
            for (BgControlScheme schema : subSchemes.getValue()) {

                // The parse error resets for each scheme, but emptyEntryErr is not reset, so the
                // last empty-entry message seen in any scheme is the one reported.
                parseErrMsg = null;
                if (hasSchemeKeys.contains(schema.getBizModelKey())) {
                    continue;
                }
                bizModel = this.getControlData().getBizModels().get(schema.getBizModelKey());
                if (bizModel == null) {
                    BgControlLogUtils.info(this.getControlData().getStats(), true,"nofound-scheme=" + schema.getBizModelKey());
                    continue;
                }

                // The row list is cleared before the scheme is evaluated; in the standard branch
                // it may then be replaced by the list returned from ObjectValueToMap.
                propsMap.clear();

                // Rebuilds the OQL builder for this scheme; its filter, field list and property
                // map are all read below.
                oqlBuilder.builder(this.getParameter(), this.getParameter().getEntityNumber(), this.getControlData(), schema,true);

                this.getControlData().getStats().add("begin-filterObject");
                if(this.getParameter().getControlManager().isStandard()) {
                    if(bizObjDyn!=null){
                        // The scheme's filter is applied to the loaded document; a null result
                        // leaves the rows empty, so the scheme is skipped further down.
                        model = ObjectUtils.filterObject(bizObjDyn, oqlBuilder.getBuilder().toArrays(), true);
                        if (model != null) {
                            ObjectValueToMap obj2Map = new ObjectValueToMap();
                            propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));
                            // Field-conversion errors are kept, not thrown yet, so that a scheme
                            // whose condition leaves no rows does not fail on them.
                            if (!obj2Map.getErrorMessage().isEmpty()) {
                                parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(), "\r\n");
                            }
                            if (obj2Map.emptyEntryErrMessage != null) {
                                emptyEntryErr = obj2Map.emptyEntryErrMessage;
                            }
                        }
                    }
                }else{
                    // Non-standard managers pass plain maps; each is copied with lower-cased keys
                    // in the same order, e.g. a key "BillNo" becomes "billno", so later lookups by
                    // lower-case field path match.
                    for(Map<String,Object> bizObj : this.getParameter().getBizObjMaps()){
                        propMap = Maps.newLinkedHashMapWithExpectedSize(bizObj.size());
                        iter = bizObj.entrySet().iterator();
                        while(iter.hasNext()){
                            entry = iter.next();
                            propMap.put(entry.getKey().toLowerCase(),entry.getValue());
                        }
                        propsMap.add(propMap);
                    }
                }
                this.getControlData().getStats().add("end-filterObject");

                //仅仅记录日志, 无实际作用
                try {
                    // The list is captured in an effectively final local for the lambda; the
                    // surrounding try swallows any throwable so logging can never stop the
                    // calculation.
                    List<Map<String, Object>> loggedProps = propsMap;
                    BgControlLogUtils.infoThread(this.getControlData().getStats(), true, () -> {
                                                    return JSONUtils.toString(loggedProps);
                                                });
                }catch (Throwable e){}

                this.getControlData().getStats().add("end-log-propsMap");

                // 当存在多个控制方案时，根据主控制方案设置的条件在主表找到对应的单据记录
                // 之后加入一个判断条件
                if (StringUtils.isNotEmpty(schema.getCondition())) {

                    this.getControlData().getStats().addInfo("begin-run-condition.");
                    BgControlLogUtils.info(this.getControlData().getStats(),true,"condition"+schema.getCondition());

                    List<Map<String,Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                    ConditionUtils utils = ConditionUtils.get();
                    ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                    for(Map<String,Object> variable : propsMap){

                        evaluator.setValues(variable);

                        if(utils.run(schema.getFilter(), evaluator)){
                            _filterProps.add(variable);
                        }
                    }

                    if(schema.isOnlycontrolsuit()) {
                        propsMap.clear();
                        propsMap.addAll(_filterProps);
                    }else{
                        if(_filterProps.isEmpty()){
                            propsMap.clear();
                        }
                    }

                    this.getControlData().getStats().add("end-run-condition.");
                }

                // A scheme left with no rows is skipped without marking its model, so another
                // scheme in the group may still apply.
                if (propsMap.isEmpty()) {
                    this.getControlData().getStats().add("propsMap-isEmpty.");
                    continue;
                }
                // Parse errors are raised only for schemes that still have rows after the
                // condition.
                if(parseErrMsg!=null){
                    throw new KDBizException(parseErrMsg);
                }
                // Stops with a field-empty error when a required field is null or empty in any
                // row.
                this.checkPropMap(this.getParameter(), oqlBuilder, schema, propsMap);

                // Marked only after the checks pass, so later schemes in this group for the same
                // model are skipped.
                hasSchemeKeys.add(schema.getBizModelKey());

                if(!schema.isOnlyCheck()){
                    hasCheckSchemeKeys.add(schema.getBizModelKey());
                }
                if(schema.isOnlyCheck()){
                    // Check-only schemes are recorded by group id and model id joined with "!",
                    // passed to the multi-model missing-mapping message.
                    hasOnlyCheck.add(schema.getGroupId()+"!"+schema.getModelId());
                }
                if(!schema.isOnlyCheck()){
                    hasWriteSchema = true;
                }

                // A scheme's member mapping for this model is loaded only when the scheme says it
                // has one, before the parameters are built from it.
                if(schema.hasMapping(bizModel)){
                    schema.loadMapping(bizModel);
                }
                Collection<IControlParam> ruleParams = null;
                try {
                    // The OQL property map is copied into a new HashMap so the helper works on its
                    // own map; the rows are passed as they are.
                    ruleParams = this.builderParams(this.getParameter(), schema, this.getControlData(),
                                                new HashMap(oqlBuilder.getProps()), propsMap);
                }catch (KDBizException e){
                    // Only KDBizException with code "error-not-exist-member" is collected; any
                    // other code, or no code, is rethrown. In single-control mode the first such
                    // error also ends this group's scheme loop.
                    if(e.getErrorCode()!=null){
                        if("error-not-exist-member".equals(e.getErrorCode().getCode())){
                            if(noMemberMsg.length()>0){
                                noMemberMsg.append("\r\n");
                            }
                            noMemberMsg.append(e.getMessage());
                            if(!this.getControlData().isMultiControl()){
                                break;
                            }
                        }else{
                            throw e;
                        }
                    }else{
                        throw e;
                    }
                }
                // A null result skips the scheme; an empty result still falls through, and in
                // single-control mode ends the group's loop.
                if(ruleParams==null){
                    continue;
                }
                controlParams.addAll(ruleParams);

                // In single-control mode the first scheme that yields parameters ends this group;
                // multi-control mode keeps going so every model can be covered.
                if(!this.getControlData().isMultiControl()){
                    break;
                }
            }

            // After each group, every model without a non-check-only scheme so far, counted over
            // all groups handled up to now, is listed under this group's key.
            for(BizModel bizModelItem : this.getControlData().getBizModels().values()) {
                if(!hasCheckSchemeKeys.contains(bizModelItem.getKey())){
                    bizModelMap.computeIfAbsent(subSchemes.getKey(),
                            f -> new ArrayList<>(10)).add(bizModelItem);
                }
            }
        }

        // Missing-member messages are raised once for all schemes, before any missing-mapping
        // check.
        if(noMemberMsg.length()>0){
            ControlException.notExistMember(noMemberMsg.toString());
        }
        // Missing-mapping errors apply only when no non-check-only scheme matched; an empty-entry
        // message is raised first when one was seen.
        if(!hasWriteSchema){
            if(emptyEntryErr!=null){
                ControlException.nullEntityErr(emptyEntryErr);
            }
            // Multi-control mode reports every unmatched model with the check-only keys;
            // single-control mode reports only when no parameter was built, naming the first model
            // in the map.
            if(this.getControlData().isMultiControl()){
                //存在未匹配到控制方案的模型时提示
                if(!bizModelMap.isEmpty()) {
                    BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());
                    ControlException.notDimensionMappings(bizModelMap,this.getParameter().getEntityNumber(),hasOnlyCheck);
                }
            }else {
                if(controlParams.isEmpty()) {
                    BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());
                    ControlException.notDimensionMapping(this.getControlData().getBizModels().values().iterator().next(), this.getParameter().getEntityNumber());
                 }
            }
        }
        // Per-parameter detail logs are written whether or not any of the checks above raised.
        BgControlLogAddUtils.addDetailLogs(this.getControlData().getStats(),this.getControlData().isMultiControl(),
                                            controlParams,this.getParameter().getEntityNumber());
        return controlParams;
    }

    /**
     * 判断参数是否正确
     *
     * @param parameter
     * @param oqlBuilder
     * @param schema
     * @param propsMap
     */
    protected void checkPropMap(IControlParameter parameter, OQLBuilder oqlBuilder, BgControlScheme schema,
            List<Map<String, Object>> propsMap) {
        // Null request or no rows is itself reported as a field-empty error; the return only
        // matters if that call does not throw.
        if (parameter == null || propsMap == null || propsMap.isEmpty()) {
            ControlException.propValueIsNull();
            return;
        }

        // checkFields collects the field paths that must be non-empty; the linked set keeps them
        // in insertion order and drops duplicates.
        Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());
        // Outside balance queries, the row id and the document's bill number field are also
        // required.
        if (!parameter.getControlManager().isQueryBalance()) {
            checkFields.add("id");
            checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
        }
        Map.Entry<String, String> entry = null;
        Iterator<Map.Entry<String, String>> iterator = oqlBuilder.getProps().entrySet().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();

            // Entry and sequence props, keys starting with "userdefined" and keys ending with
            // "Ext" are optional; every other builder property's field path is required.
            if (Arrays.asList(new String[]{"entryProp","entrySeqProp"}).contains(entry.getKey())
                    || entry.getKey().startsWith("userdefined")
                    || entry.getKey().endsWith("Ext")) {
                continue;
            }
            checkFields.add(entry.getValue());
        }

        List<String> checkResult = new ArrayList<>();
        // Every row is checked, so an empty field in any entry row is reported, not just in the
        // first row.
        for (Map<String, Object> props : propsMap) {
            for (Map .Entry<String, Object> prop : props.entrySet()) {
                if (checkFields.contains(prop.getKey())) {
                    if (prop.getValue() == null || "".equals(prop.getValue())) {
                        String propName = prop.getKey();
                        // For standard managers the field path is turned into a display name:
                        // ".name" and ".number" are removed, the entity property's display name is
                        // looked up, and a localized name or number suffix is added back.
                        if(parameter.getControlManager().isStandard()){
                            propName = propName.replaceAll("\\.name|\\.number","");
                            Optional<IDataEntityProperty> optional = Optional.ofNullable(DynamicObjectUtils.getEntityProperty(parameter.getBizObj(),propName));
                            if(optional.isPresent()){
                                propName = DynamicObjectUtils.getDisplayName(optional.get());
                            }
                            if(prop.getKey().endsWith(".name")){
                                propName = propName+ResManager.loadKDString(".名称","CalcBalance_3",
                                        "epm-eb-business",new Object[]{});
                            }
                            if(prop.getKey().endsWith(".number")){
                                propName = propName+ResManager.loadKDString(".编码","CalcBalance_4",
                                        "epm-eb-business",new Object[]{});
                            }
                        }
                        //防止有的带名称，有的不带
                        String tipName = propName;
                        // Avoids listing one field twice when one row reports its name and another
                        // its number: both names are compared with the loaded name and number
                        // suffixes removed, so once "Dept.名称" is listed, "Dept.编码" is not added.
                        if(checkResult.stream().noneMatch(k -> k.replaceAll(ResManager.loadKDString("\\.名称|\\.编码","CalcBalance_5",
                                "epm-eb-business",new Object[]{}),"").equals(tipName.replaceAll(ResManager.loadKDString("\\.名称|\\.编码","CalcBalance_5",
                                "epm-eb-business",new Object[]{}),"")))){
                            checkResult.add(propName);
                        }
                    }
                }
            }
        }
        //当存在字段值为空的情况时，提示字段名，阻断查询；
        if (!checkResult.isEmpty()) {
            // All empty fields are reported together, joined with commas.
            ControlException.propValueIsNull(StringUtils.join(checkResult,","));
        }
    }

    /**
     * Builds parameters directly from requested member maps: each map and period type gets a
     * parameter with default members, then settings, optional rule lookup, member filling,
     * aggregation and cube query, all without taking the lock.
     */
    protected Collection<IControlParam> calcMember() {

        // Also returns early when there are no models, because only the first model is used below.
        if (this.getParameter() == null || this.getControlData() == null
                || this.getControlData().getBizModels() == null
                || this.getControlData().getBizModels().isEmpty()) {
            return this.getControlParams();
        }

        this.filterControlDims();

        // The calc parameter is cast without a check, so it must be a CalcMemberParameter.
        CalcMemberParameter calcParam = (CalcMemberParameter)this.getParameter().getCalcParameter();

        // With no period types requested, only the MONTH setting type is computed.
        Collection<String> types = calcParam.getTypes();
        if (types == null) {
            types = new ArrayList<>();
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }

        // 生成默认参数
        // 只添加了维度
        // 具体的成员数据得根据设置的成员再进行添加
        IControlParam controlParam = null;
        BgControlSetting setting = null;
        Member member = null;
        Dimension dimen = null;
        Calendar calendar = new GregorianCalendar();
        // 获取默认维度的编码
        BizModel bizModel = this.getControlData().getBizModels().values().iterator().next();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
        BgControlLogUtils.info(controlData.getStats(), true,"controlDim"+SerializationUtils.toJsonString(dimensionMap.keySet()));

        // One parameter per member map and period type: two member maps with types MONTH and
        // QUARTER give four parameters.
        for (Map<String, String> memberObj : calcParam.getMembers()) {
            for (String type : types) {

                controlParam = new ControlParam();
                ((ControlParam)controlParam).setStats(this.getControlData().getStats());

                controlParam.setBizModel(bizModel);
                Long modelId = bizModel.getId();
                controlParam.setControlType(ControlTypeEnum.OCCUPATION);
                boolean ebByModel = controlParam.getBizModel().isEBByModel();

                // Default members: true is the budget side and false the actual side. Scenario,
                // Process, AuditTrail and InternalCompany (when the model has it) use the same
                // member on both sides, while ChangeType and DataType differ between the sides.
                member = new Member(null, "NoScenario", "NoScenario");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Scenario.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(true, member);

                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);

                member = new Member(null, "Budget", "Budget");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(true, member);

                member = new Member(null, "Actual", "Actual");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(false, member);

                member = new Member(null, "IRpt", "IRpt");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Process.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                member = new Member(null, "ATTotal", "ATTotal");
                member.setDimension(dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                if (dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
                    member = new Member(null, "ICNone", "ICNone");
                    member.setDimension(dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }

                // Sets the actual-side ChangeType to EBChanges a second time, to the same member
                // number as above.
                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);

                // Requested members overwrite the defaults; entries whose key is not a model
                // dimension number, such as "billNumber", are skipped.
                for (Map.Entry<String, String> memberData : memberObj.entrySet()) {
                    member = new Member(null, memberData.getValue(), memberData.getValue());
                    dimen = dimensionMap.get(memberData.getKey());
                    if(dimen==null){
                        continue;
                    }

                    // Entity and Account members also get their long number from the model cache
                    // when the cache knows the member number.
                    getMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());

                    member.setDimension(dimen);

                    // User-defined dimensions are recorded on the parameter so later steps can
                    // treat them separately.
                    if(BgDimensionServiceHelper.hasUserDefinedDimension(dimen)){
                        //自定义维度
                        controlParam.getQueryUserDefDims().add(dimen.getNumber());
                    }

                    // DataType from the request goes only to the budget side and only for non-EB
                    // models; every other requested dimension goes to both sides.
                    if (!memberData.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    } else {
                        if (!ebByModel) {
                            //数据类型
                            controlParam.setMember(true, member);
                        }
                    }

                    // Entity and Account members are also set as required members of the
                    // parameter.
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        controlParam.setReqMember(member);
                        continue;
                    }

                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
                        controlParam.setReqMember(member);
                        continue;
                    }
                }

                // Any model dimension still without a budget member gets a member whose number
                // equals the dimension number, set on both sides.
                for (Dimension dimension : bizModel.getDimensions()) {
                    member = controlParam.getMember(true, dimension.getNumber());
                    if (member == null) {
                        member = new Member(null, dimension.getNumber(), dimension.getNumber());
                        getMemberLongNumberByEntityOrAccount(member, controlParam, dimension.getNumber());

                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    }
                }

                // Actual-side Version and AuditTrail are forced to ACTUAL and EntityInput after
                // the requested members, so a requested value for those two is replaced on that
                // side.
                member = new Member(null, "ACTUAL", "ACTUAL");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
                controlParam.setMember(false, member);

                member = new Member(null, "EntityInput","EntityInput");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(false, member);

                // EB models take the business time from the Year and Period members; with the
                // set-rule flag, period prefixes "M_", "Q_" and "HF_" pick month, quarter or
                // half-year period types.
                if (ebByModel) {
                    String yearNum = controlParam.getMember(true,SysDimensionEnum.Year.getNumber()).getNumber();
                    String periodNum = controlParam.getMember(true,SysDimensionEnum.Period.getNumber()).getNumber();
                    controlParam.setBizTime(this.parseBizTime(calendar, yearNum, periodNum));

                    // 处理viewSettingType
                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
                    if(calcParam.isHasQuerySetRule()) {
                        if (periodNum.startsWith("M_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q_")){
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF_")){
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                } else {
                    // Non-EB models split the BudgetPeriod number at the first dot: "A.B" gives
                    // year "A" and period "B"; with no dot the period is empty and parseBizTime
                    // returns the current time.
                    String budgetPeriod = controlParam.getMember(true,SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    String[] arr = budgetPeriod.split("\\.");
                    String yearNum = arr[0];
                    String periodNum = "";
                    if (arr.length > 1) {
                        periodNum = arr[1];
                    }
                    controlParam.setBizTime(this.parseBizTime(calendar, yearNum, periodNum));

                    // For user-defined periods the business time is parsed from the full period
                    // number instead, budget side first, then actual side when that is null.
                    if(controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
                        String pnumber = controlParam.getFullPeriodNumber(true);
                        if(pnumber==null){
                            pnumber = controlParam.getFullPeriodNumber(false);
                        }
                        controlParam.setBizTime(controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber));
                    }

                    // 处理viewSettingType
                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));

                    if(calcParam.isHasQuerySetRule()) {
                        // Non-EB period numbers are matched without the underscore, so "M", "Q"
                        // and "HF" prefixes pick the period type.
                        if (periodNum.startsWith("M")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                }

                controlParam.setSetting(setting);

                // Adjust check: the bill number is taken from the member map's "billNumber" key,
                // and the parameter must be a BudgetBalance so its "BUDGET_MEMBER" map can be
                // read.
                if(this.getParameter().isHasAdjustCheck()) {
                    controlParam.setBizNumber(memberObj.get("billNumber"));
                    controlParam.setAdjustCheckFlag(true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    Map<String,Member> budgetMemberMap = (Map<String,Member>)(((BudgetBalance)controlParam).get("BUDGET_MEMBER"));
                    // 自定义维度成员和维度相同的数目
                    int userDefinedDimCount = 0;
                    int userDefinedDimTotalCount = 0;
                    // Counts non-preset dimensions and how many of them sit on the member numbered
                    // like the dimension. With two such dimensions both on that member the total
                    // flag is set; if one is on another member it is not.
                    for (Map.Entry<String,Member> entry : budgetMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Member budgetMember = entry.getValue();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        if (!dimension.isPreset()) {
                            //自定义维度
                            userDefinedDimCount++;
                            if(dimNumber.equals(budgetMember.getNumber())) {
                                userDefinedDimTotalCount++;
                            }
                        }
                    }

                    if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
                        controlParam.setAdjustCheckTotalFlag(true);
                    }
                }
                // When both act-control-rule flags are on, the bill number is set to the literal
                // text "null" together with the balance-and-occupation flag.
                if(this.getParameter().isHasQueryActControlRule() && this.getParameter().isHasQueryActControlRuleByBudOcc()) {
                    controlParam.setBizNumber("null");
                    controlParam.setQueryBalanceAndBudOccFlag(true);
                }

                controlParam.setNeedLog(BgControlLogUtils.isNeedLog());
                this.getControlParams().add(controlParam);
            }
        }
        // Control rules are looked up only with the set-rule flag and either an adjust check or an
        // act-control-rule query. A KDBizException with code EB090002 is rethrown; any other
        // failure is logged and the calculation continues without rules.
        if(calcParam.isHasQuerySetRule()
                && (this.getParameter().isHasAdjustCheck() || this.getParameter().isHasQueryActControlRule())) {
            //设置超标规则方案
            try {
                BgControlRuleUtils.getInterface().queryControlRule(this.getControlData(), this.getControlParams());
            }catch (KDBizException ex){
                if("EB090002".equals(ex.getErrorCode().getCode())){
                    throw ex;
                }
                log.error("query control rule error",ex);
            }catch (Exception ex){
                log.error("query control rule error",ex);
            }
        }

        // Members and period members are filled on the shared helper before builderMembers,
        // because builderMembers reads each parameter's budget and actual periods.
        BgControlParamUtils utils = BgControlParamUtils.get();
        utils.setParameter(this.getParameter());
        
        utils.fillMembers(this.getControlData(), this.getControlParams());
        utils.fillPeriodMembers(bizModel, this.getControlData(), this.getControlParams());

        // Same read side as lockDo, but on a local members map: the members field is not changed
        // here.
        Map<Long, List<Map<String, Map<String, Member>>>> dimMembers = this.builderMembers(this.getControlData().getBizModels(), this.getControlParams());
        this.aggregate(this.getControlParams(), dimMembers);
        BgControlLogUtils.infoThread(this.getControlData().getStats(),true,()->{
            return "CalcBalance.queryOlap: " + dimMembers.toString();
        });
        this.queryOlap(this.getControlData().getBizModels(), dimMembers);

        return this.getControlParams();
    }

    /**
     * 组织或科目维度成员从模型缓存补充长编码
     */
    private void getMemberLongNumberByEntityOrAccount(Member member,IControlParam controlParam,String dimNumber){
        // Does nothing without a member, parameter or model, and only handles the Entity and
        // Account dimensions.
        if(member==null || controlParam==null || controlParam.getBizModel()==null){
            return;
        }
        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                || SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
            kd.epm.eb.common.cache.impl.Member cacheHelperMember = cacheHelper.getMember(dimNumber,member.getNumber());
            // The long number is left unchanged when the model cache does not know the member
            // number.
            if(cacheHelperMember!=null) {
                member.setLongNumber(cacheHelperMember.getLongNumber());
            }
        }
    }

    /**
     *
     * @param calendar
     *            操工具
     * @param yearNum
     *            年
     * @param periodNum
     *            期间
     * @return
     */
    private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
        // Missing year or period gives the current time instead of a parsed date.
        if (calendar == null || StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            return new Date();
        }

        String year = "";
        String month = "";
        StringBuilder digits = new StringBuilder();
        int yearLength = yearNum.length();
        // Keeps only the digits of the year and period numbers: "FY2024" gives year "2024" and
        // "M_M03" gives month "03".
        for (int i = 0; i < yearLength; i++) {
            char ch = yearNum.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        year = digits.toString();
        digits.setLength(0);
        int periodLength = periodNum.length();
        for (int i = 0; i < periodLength; i++) {
            char ch = periodNum.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        month = digits.toString();
        // Quarter and half-year periods map to their last month: "Q_Q2" gives digits "2", so month
        // 6; "HF_HF2" gives month 12; a period ending in "_YearTotal" also gives month 12.
        if (periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")) {
            if ("1".equals(month)) {
                month = "3";
            } else if ("2".equals(month)) {
                month = "6";
            } else if ("3".equals(month)) {
                month = "9";
            } else if ("4".equals(month)) {
                month = "12";
            }
        } else if (periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")) {
            if ("1".equals(month)) {
                month = "6";
            } else if ("2".equals(month)) {
                month = "12";
            }
        }else if(periodNum.endsWith("_YearTotal")){
            //自定义期间的年累计是按照12月
            month = "12";
        }
        try {
            // Integer.parseInt throws NumberFormatException when no digits were found, and it is
            // rethrown. The calendar is shared across calls, so only year, month and day are
            // reset, to the first of the month.
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            calendar.set(Calendar.DATE, 1);
        } catch (Exception ex) {
            throw ex;
        }
        return calendar.getTime();
    }

    /**
     * Runs one aggregate script per EB-based model over every member in that model's budget and
     * actual maps; non-EB models and missing models are skipped.
     */
    public void aggregate(Collection<IControlParam> controlParams, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        if (controlParams == null || controlParams.isEmpty() || members == null || members.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            if (this.getControlData().getBizModels() == null
                    || this.getControlData().getBizModels().get(entry.getKey()) == null
                    || !this.getControlData().getBizModels().get(entry.getKey()).isEBByModel()) {
                //非EB模型，不需要重算
                continue;
            }

            AggregateExpr expr = new AggregateExpr();
            for (Map<String, Map<String, Member>> dimMember : entry.getValue()) {
                for (Map.Entry<String, Map<String, Member>> dim : dimMember.entrySet()) {
                    // Both the budget and the actual map add their members, so a dimension present
                    // in both is passed to the expression twice.
                    expr.addMembers(dim.getKey(), dim.getValue().keySet());
                }
            }
            List<IExpress> expresses = new ArrayList<>();
            expresses.add(expr);

            try {
                // A connection is opened on the model's cube number and the script is run with the
                // model id.
                ScriptCommand command = ScriptCommand
                        .getIntance(OlapServiceHelper.getOlapConnection(this.getControlData().getBizModels().get(entry.getKey()).getCubeNumber()));

                command.execute(this.getControlData().getBizModels().get(entry.getKey()).getId(), expresses);
            } catch (Throwable ex) {
                log.error("command-execute-error:",ex);
                // Connection and OLAP server failures become a connect-failure ControlException;
                // anything else is wrapped as KDBizException EB040551 carrying the original
                // message.
                if (ex instanceof ConnectException || ex instanceof OlapServerRuntimeException) {
                    ControlException.connectOlapFail();
                } else {
                    throw new KDBizException(new ErrorCode("EB040551",ex.getMessage()));
                }
            }
        }
    }

    /**
     * 查询多维立方体
     * 兼容ShrekGalaxy多维立方体
     *                                                    
     * @param bizModelMap
     * @param members
     */
    public void queryOlap(Map<Long, BizModel> bizModelMap, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        // Reads cube data per model and fills values into the shared parameters; nothing happens
        // for an empty model or member map.
        if (bizModelMap == null || bizModelMap.isEmpty() || members == null || members.isEmpty()) {
            return;
        }
        // 数据的键值
        String dataKey = null;
        // The grouping map is cleared for each model so keys from one model never match parameters
        // of another.
        Map<String, Collection<BgData>> bgDataMap = new HashMap<>();// 按键值分组的数据
        Collection<BgData> bgDatasOfKey = null;// 一个空的集合 后面根据键值加数据的
        // members - key is the model id
        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            BizModel bizModel = bizModelMap.get(entry.getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(this.getControlData().getStats(), true, "nofound-bizModel=" + entry.getKey());
                continue;
            }
            bgDataMap.clear();
            List<BgData> bgDatas = new LinkedList<>();
            // EB models are read through the SQL builder, other models through Shrek when it is
            // started, and otherwise through the OLAP service caller.
            if (bizModel.isEBByModel()) {//check if the isEbByModel field is true
                queryOlapByEb(bizModel, entry.getValue(), bgDatas);
            } else if(ShrekOlapServiceHelper.isStartShrek()) {
                queryOlapByShrek(bizModel, entry.getValue(), bgDatas);
            } else {
                queryOlapByDB(bizModel, entry.getValue(), bgDatas);
            }
            // Records every member number seen per dimension in the returned rows; fillValue uses
            // it to skip group rules whose members have no data.
            Map<String, Set<String>> hasDataNumbers = new HashMap<>(10);
            for (BgData bgData : bgDatas) {
                // Rows are grouped by a key built from the model's dimensions, so all rows sharing
                // the same member combination land in one list.
                dataKey = bgData.getDataKey(bizModel.getDimensions(), true);
                for (Map.Entry<String, String> entry2 : bgData.getMemberMap().entrySet()) {
                    hasDataNumbers.computeIfAbsent(entry2.getKey(), f -> new HashSet<>(10)).add(entry2.getValue());
                }

                if (bgDataMap.containsKey(dataKey)) {

                    bgDatasOfKey = bgDataMap.get(dataKey);
                } else {

                    bgDatasOfKey = new LinkedList<>();
                    bgDataMap.put(dataKey, bgDatasOfKey);
                }
                bgDatasOfKey.add(bgData);
            }
            //调整校验时，当预算缓存数据为空时，按预算为0处理
            if(this.getParameter().isHasAdjustCheck() && bgDataMap.isEmpty()){
                this.fillValueByBudgetZeroAdjustCheck(bizModel,this.getControlParams());
                continue;
            }
            // 为控制参数填充实际值
            this.fillValue(bizModel, this.getControlParams(), bgDataMap, hasDataNumbers);
        }
    }

    /**
     * 获取查询的条件
     *
     * @param members
     * @param
     *
     */
    private void queryOlapByEb(BizModel bizModel, List<Map<String, Map<String, Member>>> members,
                               List<BgData> bgDatas) {
        // Returns without adding rows when the model has no dimensions, there are no members, or
        // there is no output list.
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Set<String> memberSet = new LinkedHashSet<>();
        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());//这里把立方体给传进去了
        // Each model dimension becomes a select field, filtered by the union of its budget and
        // actual member numbers; the two member maps must contain every model dimension.
        for (Dimension dimension : dimensions) {
            // 把每一个维度的编码都放到要查询的字段中
            builder.addSelectField(dimension.getNumber());
            memberSet.clear();
            // 把每一个维度的成员也放进来
            for (Map<String, Map<String, Member>> dimMembers : members) {
                // 这个map的结构是 <维度编码,<成员编码,成员>>
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }
            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }
        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());//金额

        MDResultSet rst = null;
        Long modelId = bizModel.getId();
        try {
            // Every returned row becomes a BgData with one member per dimension and the money
            // amount; the result set is closed even when reading fails.
            rst = OlapServiceHelper.queryData(builder);
            while (rst.next()) {
                BgData bgData = new BgData(modelId);
                for (Dimension dimension : dimensions) {
                    bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
                }
                // 设定金额
                bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                bgDatas.add(bgData);
            }
        } finally {
            if (rst != null) {
                rst.close();
            }
        }

    }



    /**
     * 获取查询的条件
     *
     * @param members 需要查询的数据
     *
     */
    private void queryOlapByShrek(BizModel bizModel, List<Map<String, Map<String, Member>>> members,
                               List<BgData> bgDatas) {
        // Same guards as the EB path: nothing is read without dimensions, members or an output
        // list.
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Long modelId = bizModel.getId();
        // 按数据集将科目分组
        kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
        for (Map<String, Map<String, Member>> dimMembers : members) {
            Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
            for (String memberNumber : memberMap.keySet()) {
                kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(memberNumber);
                // 空科目不处理 再次检查
                if (member != null) {
                    Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
                    accounts.add(member.getNumber());
                }
            }
        }

        // 如果控制维度没有科目的就不查询（也就不控制了）
        if (accountMap.isEmpty()) {
            return;
        }

        // 这个是取金额值的
        BigDecimal value = null;
        // shrek查询是分数据集查询的 因此下面我们要按数据集查询数据
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();
        // 设定维度成员装载工具
        DimMembers dimMembers = new DimMembers();

        try {
            // 处理每个数据集的查询
            for(Map.Entry<Long, Set<String>> entry: accountMap.entrySet()){
                Long datasetId = entry.getKey();
                // 这里面是数据集科目
                Set<String> accounts = entry.getValue();
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                List<String> ctrlDims = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());

                Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = bizModel.getModelCache().getDimensionMap(datasetId);
                // 未在数据集中定义的控制维度
                ctrlDims.removeAll(datasetDimMap.keySet());
                // 如果数据集存在缺失的维度，则需要展开
                boolean hasEqualsDims = !ctrlDims.isEmpty();
                // Each missing control dimension is given its None member, so returned rows can be
                // copied onto those members below.
                if(hasEqualsDims){
                    dimMembers.clear();
                    for(String addDim : ctrlDims){
                        // 缺失控制维度默认取None
                        dimMembers.addMembers(Arrays.asList(addDim, dimensionMap.get(addDim).getNoneNumber()));
                    }
                }

                List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
                Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());
                // Only control dimensions present in the dataset are selected; the Account filter
                // uses just this dataset's accounts and the others use the union of both member
                // maps.
                for (Dimension dimension: dimensions){
                    // 这个控制维度数据集中如果不存在 那就不需要查了
                    // 包括科目
                    if (datasetDimMap.containsKey(dimension.getNumber())){
                        dimensionNums.add(dimension.getNumber());
                        Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());//dim mems
                        // 加入本次成员
                        for (Map<String, Map<String, Member>> shrekDimMembers : members) {
                            // 科目维度取该数据集的科目
                            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                memberSet.addAll(accounts);
                                continue;
                            }

                            Map<String, Member> memberMap = shrekDimMembers.get(dimension.getNumber());
                            memberSet.addAll(memberMap.keySet());
                        }
                    }
                }

                //数据集中其余维度默认取None成员
                for (String dimension : datasetDimMap.keySet()) {
                    membersMap.computeIfAbsent(dimension, f -> {
                        Set<String> dimMemberSet = new HashSet<>();
                        if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension)){
                            //内部单位维度None成员为ICNone, 其它取维度编码
                            dimMemberSet.add("ICNone");
                        }else{
                            dimMemberSet.add(dimension);
                        }

                        return dimMemberSet;
                    });
                }

                //创建查询条件
                SelectCommandInfo queryInfo = new SelectCommandInfo();

                //添加维度
                queryInfo.addDims(dimensionNums.toArray(new String[0]));
                //添加指标
                queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

                //添加过滤条件
                for (Map.Entry<String, Set<String>> dim : membersMap.entrySet()) {
                    queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
                }

                // The reader is closed by try-with-resources; each row has the amount at index 0
                // followed by member numbers in selected-dimension order.
                try(ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(bizModel), dataset, queryInfo, getControlData().getStats())){
                    while (reader.hasNext()) {
                        Object[] values = reader.next();
                        if (values == null || values[0] == null) {
                            continue;
                        }
                        // BigDecimal amounts are used as they are, other Number types are
                        // converted through their string form, and any other type skips the row.
                        if(values[0] instanceof BigDecimal){
                            value = (BigDecimal)values[0];
                        }else if(values[0] instanceof Number){
                            value = new BigDecimal(values[0].toString());
                        }else{
                            //无法识别数据
                            continue;
                        }
                        if (value == null) {
                            continue;
                        }
                        BgData bgData = new BgData(modelId);

                        bgData.setValue(value);

                        // 记录维度成员
                        int dimCount = dimensionNums.size();
                        for (int i = 0; i < dimCount; i++) {
                            bgData.setMember(dimensionNums.get(i), (String)values[i + 1]);//(0)是金额
                        }

                        // When the dataset lacks control dimensions, each combination from the
                        // expander gives a clone of the row with those dimensions set, so the
                        // row's key lines up with the control keys.
                        if(hasEqualsDims){
                            // 按缺失维度的成员展开数据
                            dimMembers.reset();
                            while(dimMembers.hasNext()){
                                String[] tmpNumbers = dimMembers.next();
                                BgData tmpData = bgData.clone();
                                // 设置缺失维度成员
                                int ctrlDimCount = ctrlDims.size();
                                for (int i = 0; i < ctrlDimCount; i++) {
                                    tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
                                }

                                bgDatas.add(tmpData);
                            }
                        }else {
                            bgDatas.add(bgData);
                        }
                    }
                }
            }
        }catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Fallback read through the OLAP service caller; the SQL builder is used only to assemble the
     * dimension list, measure and member filters for the query.
     */
    private void queryOlapByDB(BizModel bizModel, List<Map<String, Map<String, Member>>> members,
                               List<BgData> bgDatas) {
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        BgData bgData = null;
        Set<String> memberSet = new HashSet<>();
        // Dimensions and filters are assembled the same way as in the EB path, from the union of
        // budget and actual members.
        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());//builder本身不负责连接 只负责整理
        for (Dimension dimension : dimensions) {
            // 把每一个维度的编码都放到要查询的字段中
            builder.addSelectField(dimension.getNumber());
            memberSet.clear();
            // 把每一个维度的成员也放进来
            for (Map<String, Map<String, Member>> dimMembers : members) {
                // 这个map的结构是 <维度编码,<成员编码,成员>>
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }
            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }
        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());//金额

        Long modelId = bizModel.getId();
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        //添加维度
        queryInfo.addDims(builder.getSelectField());
        //添加指标
        queryInfo.addMeasures(builder.getMeasures());

        //添加过滤条件
        builder.getFilters().forEach(p->queryInfo.addFilter(p.p1, p.p2));

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The request is built for the model and its control business model id, using the model
        // cache.
        IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId, bizModel.getControlBusModelId(), null, queryInfo, null);

        //使用原始维度顺序
        request.getOlapQuery().setUseDimension(bizModel.getDimensionArrays());

        // 必须覆盖维度的代理
        request.getOlapQuery().setDimensionMap(bizModel.getDimensionMap(cacheHelper));

        // 无需关注数据集维度
        request.getProperties().setPropertyValue("IGNORE_DATASET", KDValue.valueOf(BgConstant.TRUE_STR));
        // 无需计算
        request.getProperties().setPropertyValue("IGNORE_CALC", KDValue.valueOf(BgConstant.TRUE_STR));
        // 不保存模型
        request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        // 无业务权限控制
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.valueOf(BgConstant.TRUE_STR));

        IOlapServiceCaller caller = new OlapServiceCaller();
        List<IKDCell> cells = caller.query(request);
        // No cells means no rows, so this model's parameters are left unfilled by queryOlap.
        if(cells==null || cells.isEmpty()){
            return;
        }
        IKDCell cell = null;
        for(Iterator<IKDCell> iterator = cells.iterator(); iterator.hasNext();){
            cell = iterator.next();
            bgData = new BgData(modelId);

            int dimCount = dimensions.size();
            for (int i = 0; i < dimCount; i++) {
                // The i-th member number of the cell's meta belongs to the i-th model dimension.
                bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
            }
            bgData.setValue(cell.getValue().getDecimal());
            bgDatas.add(bgData);
        }
    }

    /**
     * 获取维度成员
     *
     * @param dimension
     * @param members
     * @return
     */
    protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
        // Returns a new set holding the member numbers, or an empty set for null or empty input.
        Set<String> children = new HashSet<>();
        if (dimension == null || members == null || members.isEmpty()) {
            return children;
        }

        children.addAll(members.keySet());

        return children;
    }

    /**
     * Matches the grouped cube rows to each parameter through its budget, in-transit occupation
     * and actual keys, filling values by period, then does the same for every rule in the
     * parameter's group and applies adjust-check amounts.
     */
    protected void fillValue(BizModel bizModel, Collection<IControlParam> controlParams,
                             Map<String, Collection<BgData>> bgDataMap, Map<String, Set<String>> hasNumbers) {
        // Nothing is filled without rows, which also guarantees that the timing log at the end can
        // read the first parameter.
        if (bizModel == null || controlParams == null || controlParams.isEmpty() || bgDataMap == null
                || bgDataMap.isEmpty()) {
            return;
        }

        long startTime = System.currentTimeMillis();

        // 分别声明期间 bgPeriods acPeriods分别用于存储预算和执行期间
        // 其中的bgDataKey acDataKey分别存储预算和执行的key
        // 用于从bgDataMap中找到实际数据
        // 至于bgDatas其中存储的是bgData的对应集合
        String yearNum = null;
        Collection<BgData> bgDatas = null;
        Map<String, BigDecimal> valueMap = null;

        int groupNo = 0;
        boolean isEbByModel = bizModel.isEBByModel();
        String AT_ATTotal = "AuditTrail_ATTotal";
        //在途占用预算
        String AT_BO = "AuditTrail_BudgetOccupation";

        boolean hasAdjustCheck = this.getParameter().isHasAdjustCheck(); // 预算调整校验
        boolean hasQueryActControlRule = this.getParameter().isHasQueryActControlRule(); // 核对在途占用预算/超标规则
        boolean hasQueryActControlRuleByBudOcc = this.getParameter().isHasQueryActControlRuleByBudOcc(); // 选中在途冻结预算
        Map<String, BigDecimal> adjustValueMap = this.getParameter().getAdjustValueMap();
        Map<String, BigDecimal> submitValueMap = this.getParameter().getSubmitValueMap();
        List<Dimension> dimensions = bizModel.getDimensions();

        BgControlLogUtils.info(this.getControlData().getStats(), this.getControlData().isNeedLog(), "bgDataKey-" + StringUtils.join(bgDataMap.keySet(), ","));
        // Shared by all parameters so one adjust entry is applied to at most one parameter in the
        // EB branch of the adjust-check step.
        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());

        // Maps dimension id, as a string, to dimension number, because group rule member maps are
        // keyed by dimension id except for Account.
        Map<String, String> dimNumbers = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dim : dimensions) {
            dimNumbers.put(String.valueOf(dim.getId()), dim.getNumber());
        }

        for (IControlParam controlParam : controlParams) {
            // Parameters of other models are skipped; the EB flag is set even on parameters that
            // do not query the budget.
            if (!controlParam.checkBizModel(bizModel)) {
                continue;
            }

            controlParam.setEbByModel(isEbByModel);

            //预算缓存查询类
            if (!controlParam.isQueryBudget()) {
                continue;
            }

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for(Dimension dimension : dimensions){
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }

            // Cumulative (addup) parameters read budget values over the actual period list instead
            // of the budget period list.
            List<List<String>> bgPeriods;
            if (controlParam.isAddup()) {
                bgPeriods = controlParam.getAcPeriod();
            } else {
                bgPeriods = controlParam.getBgPeriod();
            }
            List<List<String>> acPeriods = controlParam.getAcPeriod();

            // Budget and actual change types and versions are read once per parameter and compared
            // against every row below.
            String ctBgMemberNum = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            String ctAcMemberNum = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            String verBgMemberNum = controlParam.getVersion(true).getNumber();
            String verAcMemberNum = controlParam.getVersion(false).getNumber();
            // 唯一定位key

            String bgDataKey;
            // Parameters with a group id build their keys with the setting's member numbers and
            // dimension ids for the group.
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {

                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
                        controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
                        hasUserDefinedDimensionMap);
            } else {
                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            }

            // 首先是预算数据
            if (bgDataMap.containsKey(bgDataKey)) {
                bgDatas = bgDataMap.get(bgDataKey);
                for (BgData data : bgDatas) {
                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                    if (changeType == null || version == null) {
                        continue;
                    }

                    String periodNum;
                    if (isEbByModel) {
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    } else {
                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }

                    if (changeType.equals(ctBgMemberNum) && version.equals(verBgMemberNum)) {
                        for (List<String> period : bgPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                    // 往控制参数中设置期间和金额
                                    controlParam.getBudgetValues().put(data.getPeriodKey(true), data.getValue());
                                }
                            } else {
                                if (periodNum.equals(period.get(1))) {
                                    controlParam.getBudgetValues().put(data.getPeriodKey(false), data.getValue());
                                }
                            }
                        }
                    }
                }
            }

            //进行预算控制与组织调整校验时，设置预算金额并存入IControlParam参数中
            if(hasAdjustCheck) {
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel, adjustValueMap, submitValueMap, existKeys, controlParam, hasUserDefinedDimensionMap);
            }
            String bgDataKeyByAuditTrail;
            // Takes the first "!"-separated key segment starting with "AuditTrail_", or
            // "AuditTrail_ATTotal" if none exists; that segment is swapped for
            // "AuditTrail_BudgetOccupation" to find in-transit occupation rows.
            String auditTrail = bgDataKey.contains("AuditTrail_")?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() :
                    "AuditTrail_ATTotal" ;
            if(bgDataKey.indexOf(auditTrail)>=0) {
                bgDataKeyByAuditTrail =  bgDataKey.replace(auditTrail, "AuditTrail_BudgetOccupation");
                /*  在途占用预算*/
                if(bgDataMap.containsKey(bgDataKeyByAuditTrail)){
                    bgDatas = bgDataMap.get(bgDataKeyByAuditTrail);
                    for (BgData data : bgDatas) {
                        String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                        String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                        if (changeType == null || version == null) {
                            continue;
                        }

                        String periodNum;
                        if (isEbByModel) {
                            yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                            periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                        } else {
                            periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                        }

                        // Occupation rows use the same change-type and version test as budget rows
                        // and are stored as occupation values by period key.
                        if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                            for (List<String> period : bgPeriods) {
                                if (isEbByModel) {
                                    if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                        controlParam.getBudgetOccupationValues().put(data.getPeriodKey(true), data.getValue());
                                    }
                                } else {
                                    if (periodNum.equals(period.get(1))) {
                                        controlParam.getBudgetOccupationValues().put(data.getPeriodKey(false), data.getValue());
                                    }
                                }
                            }
                        }
                    }
                }

                //选中在途冻结预算
                if(hasAdjustCheck || hasQueryActControlRule && hasQueryActControlRuleByBudOcc) {
                    dealAdjustCheckBudgetOccupation(bgPeriods, bgDataKeyByAuditTrail, isEbByModel, submitValueMap, controlParam,bizModel.getDimensions());
                }
            }


            // The actual key is built like the budget key but from the actual-side members.
            String acDataKey;
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {

                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
                        controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
                        hasUserDefinedDimensionMap);
            } else {
                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            }
            BgControlLogUtils.info(this.getControlData().getStats(), this.getControlData().isNeedLog(),"acDataKey-" +acDataKey);


            if (bgDataMap.containsKey(acDataKey)) {
                bgDatas = bgDataMap.get(acDataKey);
                for (BgData data : bgDatas) {
                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                    if (changeType == null || version == null) {
                        continue;
                    }

                    String periodNum;
                    if (isEbByModel) {
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    } else {
                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }

                    // Actual rows must have change type Execute, Occupation or ActualChanges and
                    // the actual version; values are stored per change type and then per period
                    // key.
                    if (verifyActual(changeType, version, verAcMemberNum)) {
                        for (List<String> period : acPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                    valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
                                    valueMap.put(data.getPeriodKey(true), data.getValue());
                                }
                            } else {
                                if (period.get(1).equals(periodNum)) {
                                    valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
                                    valueMap.put(data.getPeriodKey(false), data.getValue());
                                }
                            }
                        }
                    }
                }
            }

            // A group number above zero means the setting belongs to a rule group whose other
            // rules are read into the parameter's extra data maps.
            groupNo = controlParam.getSetting().getGroupNo();
            if (groupNo > 0) {// 存在分组控制方案
                long groupStart = System.currentTimeMillis();
                // 按分组号取同组的控制方案
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules != null) {
                    // 记录一下当前方案的核心数据
                    String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(),
                            controlParam.getControlScheme(), bizModel.getDimensions(), controlParam,
                            controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
                            hasUserDefinedDimensionMap);
                    for (BgControlSetting rule : rules) {
                        boolean isExist = true;
                        String dimNumber = null;
                        // 判断方案成员是否存在于查询到的数据中
                        for (Map.Entry<String, String> entry : rule.getMemberMap().entrySet()) {
                            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                                dimNumber = entry.getKey();
                            } else {
                                dimNumber = dimNumbers.get(entry.getKey());
                            }
                            if (hasNumbers.containsKey(dimNumber) && !hasNumbers.get(dimNumber).contains(entry.getValue())) {
                                isExist = false;
                                break;
                            }
                        }
                        if (!isExist) {
                            continue;
                        }
                        // 与当前方案相同时标记为忽略
                        boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(),
                                controlParam.getControlScheme(), bizModel.getDimensions(), controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap));
                        // 填充预算数据
                        bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), rule, controlParam, rule.getOboMemberNumberMap(),
                                rule.getOboDimIds(), hasUserDefinedDimensionMap);
                        if (bgDataMap.containsKey(bgDataKey)) {
                            bgDatas = bgDataMap.get(bgDataKey);
                            for (BgData data : bgDatas) {
                                String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                if (changeType == null || version == null) {
                                    continue;
                                }

                                String periodNum;
                                if (isEbByModel) {
                                    yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                    periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                } else {
                                    periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                }

                                if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                    for (List<String> period : bgPeriods) {
                                        if (isEbByModel) {
                                            if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                // 需要修改ignore, 因此clone
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        } else {
                                            if (period.get(1).equals(periodNum)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        /* 在途占用预算-组*/
                        if(bgDataKey.indexOf(auditTrail)>=0) {
                            bgDataKeyByAuditTrail =  bgDataKey.replace(auditTrail, "AuditTrail_BudgetOccupation");
                            if(bgDataMap.containsKey(bgDataKeyByAuditTrail)){
                                bgDatas = bgDataMap.get(bgDataKeyByAuditTrail);
                                for (BgData data : bgDatas) {
                                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                    if (changeType == null || version == null) {
                                        continue;
                                    }

                                    String periodNum;
                                    if (isEbByModel) {
                                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                    } else {
                                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                    }

                                    if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                        for (List<String> period : bgPeriods) {
                                            if (isEbByModel) {
                                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            } else {
                                                if (period.get(1).equals(periodNum)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //选中在途冻结预算
                            if(hasAdjustCheck || hasQueryActControlRule && hasQueryActControlRuleByBudOcc) {
                                dealAdjustCheckGroupBudgetOccupation(bgPeriods, bgDataKeyByAuditTrail, isEbByModel, submitValueMap, controlParam, ignore, bizModel.getDimensions());
                            }
                        }

                        // 填充执行数据
                        acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), rule, controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap);
                        if (bgDataMap.containsKey(acDataKey)) {
                            bgDatas = bgDataMap.get(acDataKey);
                            for (BgData data : bgDatas) {
                                String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                if (changeType == null || version == null) {
                                    continue;
                                }

                                String periodNum;
                                if (isEbByModel) {
                                    yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                    periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                } else {
                                    periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                }

                                if (verifyActual(changeType, version, verAcMemberNum)) {
                                    for (List<String> period : acPeriods) {
                                        if (isEbByModel) {
                                            if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        } else {
                                            if (period.get(1).equals(periodNum)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each group's processing time is logged when the parameter wants logging.
                groupStart = System.currentTimeMillis() - groupStart;
                BgControlLogUtils.info(this.getControlData().getStats(), controlParam.isNeedLog(),
                        "budget-control-log : use_time_fillValue_group:"+groupStart);
            }

        }

            // Logs the total time using the first parameter's need-log flag; the collection is
            // non-empty because of the guard at the top.
            startTime = System.currentTimeMillis() - startTime;
            BgControlLogUtils.info(this.getControlData().getStats(), controlParams.iterator().next().isNeedLog(),
                    "budget-control-log : use_time_fillValue:" + startTime);
    }

    protected void fillValueByBudgetZeroAdjustCheck(BizModel bizModel,
                                                     Collection<IControlParam> controlParams){
        // Zero-budget path for adjust checks with no cube rows: only adjust amounts and submitted
        // in-transit amounts are applied, for the parameter and its group rules.
        if (bizModel == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }
        int groupNo = 0;
        boolean isEbByModel = bizModel.isEBByModel();

        String AT_ATTotal = "AuditTrail_ATTotal";
        String AT_BO = "AuditTrail_BudgetOccupation";

        boolean hasAdjustCheck = this.getParameter().isHasAdjustCheck(); // 预算调整校验

        Map<String, BigDecimal> adjustValueMap = this.getParameter().getAdjustValueMap();
        Map<String, BigDecimal> submitValueMap = this.getParameter().getSubmitValueMap();

        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());

        for (IControlParam controlParam : controlParams) {
            if (!controlParam.checkBizModel(bizModel)) {
                continue;
            }

            controlParam.setEbByModel(isEbByModel);

            //预算缓存查询类
            if (!controlParam.isQueryBudget()) {
                continue;
            }

            List<Dimension> dimensions = bizModel.getDimensions();
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for(Dimension dimension : dimensions){
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }

            List<List<String>> bgPeriods;
            if (controlParam.isAddup()) {
                bgPeriods = controlParam.getAcPeriod();
            } else {
                bgPeriods = controlParam.getBgPeriod();
            }

            // Unlike fillValue, the key is always built without group-id members.
            String bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            String auditTrail = bgDataKey.contains("AuditTrail_")?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() :
                    "AuditTrail_ATTotal" ;
            // Submitted in-transit occupation amounts are read under the occupation variant of the
            // parameter's key.
            if(bgDataKey.indexOf(auditTrail)>=0) {
                String bgDataKeyByAuditTrail =  bgDataKey.replace(auditTrail, "AuditTrail_BudgetOccupation");
                if(hasAdjustCheck) {
                    dealAdjustCheckBudgetOccupation(bgPeriods, bgDataKeyByAuditTrail, isEbByModel, submitValueMap, controlParam,bizModel.getDimensions());
                }
            }

            // The adjust amount is reset to zero and then set from the adjust map, as in
            // fillValue.
            if(hasAdjustCheck){
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(),isEbByModel,adjustValueMap,submitValueMap,existKeys,controlParam, hasUserDefinedDimensionMap);
            }

            groupNo = controlParam.getSetting().getGroupNo();
            if (groupNo > 0) {
                // 按分组号取同组的控制方案
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules != null) {
                    String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(),
                            controlParam.getControlScheme(), bizModel.getDimensions(), controlParam,
                            controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
                            hasUserDefinedDimensionMap);
                    for (BgControlSetting rule : rules) {

                        boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(),
                                controlParam.getControlScheme(), bizModel.getDimensions(), controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap));

                        /* 在途占用预算-组*/
                        if(bgDataKey.indexOf(AT_ATTotal)>=0) {
                            String groupBgDataKey = bgDataKey.replace(AT_ATTotal, AT_BO);
                            if(hasAdjustCheck) {
                                dealAdjustCheckGroupBudgetOccupation(bgPeriods, groupBgDataKey, isEbByModel, submitValueMap, controlParam, ignore,bizModel.getDimensions());
                            }
                        }
                    }
                }
            }
        }
    }

    private void dealAdjustCheckGroupBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey,
                                                      boolean isEbByModel, Map<String, BigDecimal> submitValueMap,
                                                      IControlParam controlParam,boolean ignore,List<Dimension> dimensions) {
        // Adds submitted amounts to the parameter's extra adjust-check occupation data, once per
        // budget period. Keys are "!"-separated segments including one starting with "billnumber"
        // and one starting with the period dimension number.
        for (List<String> period : bgPeriods) {
            for(Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()){
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                // The bill segment is found and removed from the key; its "billnumber_" prefix is
                // stripped to get the bill number compared with the parameter's.
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_","");
                //根据billNumber进行分组比较
                String realKey = key.replaceAll(billNumberStr,"");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                // EB keys need a period segment of at least four underscore parts; parts one to
                // three must equal the period's year and period joined by "_".
                if(isEbByModel){
                    if(split.length<4){
                        continue;
                    }
                    String periodKey = split[1]+"_"+split[2]+"_"+split[3];
                    String fyPeriod = period.get(0)+"_"+period.get(1);
                    if(fyPeriod.equals(periodKey)) {
                        String adjustMapKey = bgDataKey + periodStr + "!";
                        if (realKey.equals(adjustMapKey) && value != null) {
                            // An entry is used only when the adjust flag is set and its bill
                            // matches the parameter, or when the balance-and-occupation flag is
                            // set.
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if(!(adjustCheckFlag || controlParam.getQueryBalanceAndBudOccFlag())){
                                continue;
                            }
                            BgData data = new BgData();
                            data.setIgnore(ignore);
                            data.setValue(value);
                            data.setMember(SysDimensionEnum.Year.getNumber(), period.get(0));
                            data.setMember(SysDimensionEnum.Period.getNumber(), period.get(1));
                            // EB entries are stored under the full submitted key, so a repeated
                            // key replaces the earlier row.
                            controlParam.getExtAdjustCheckBgOcData().put(key, data);
                        }
                    }
                }else{
                    if(split.length<2){
                        continue;
                    }

                    // Non-EB keys match on the second part of the budget period segment; that
                    // segment is removed and the rest is rebuilt in control-dimension order before
                    // being compared with the occupation key.
                    String periodKey = split[1];
                    if(periodKey.equals(period.get(1))){
                        realKey = realKey.replaceAll(periodStr+"!","");
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey,dimensions,controlParam);
                        if(realKeyByControlDimension.equals(bgDataKey) && value != null ){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if(!(adjustCheckFlag || controlParam.getQueryBalanceAndBudOccFlag())){
                                continue;
                            }
                            String extAdjustCheckBgOcDataKey = bgDataKey + periodKey;
                            Map<String, BgData> extAdjustCheckBgOcData = controlParam.getExtAdjustCheckBgOcData();
                            // Non-EB amounts for the same key and period are summed: 100 then 50
                            // leaves one row of 150.
                            if(extAdjustCheckBgOcData.containsKey(extAdjustCheckBgOcDataKey)){
                                BgData bgData = extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey);
                                bgData.setValue(bgData.getValue().add(value));
                            } else {
                                BgData data = new BgData();
                                data.setIgnore(ignore);
                                data.setValue(value);
                                data.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), period.get(1));
                                controlParam.getExtAdjustCheckBgOcData().put(extAdjustCheckBgOcDataKey, data);
                            }
                        }
                    }
                }
            }

        }
    }

    private void dealAdjustCheckBudgetAmount(List<Dimension> dimensions, boolean isEbByModel,
                                             Map<String, BigDecimal> adjustValueMap,
                                             Map<String, BigDecimal> submitValueMap,
                                             Set<String> existKeys,
                                             IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // All four amounts are reset to zero and the adjust flag is set before any check, so a
        // parameter without a matching entry ends with zero adjust amounts.
        controlParam.setAmend(BigDecimal.ZERO);
        controlParam.setAmount(BigDecimal.ZERO);

        controlParam.setAdjustCheckAmount(BigDecimal.ZERO);
        controlParam.setAdjustCheckAmend(BigDecimal.ZERO);
        controlParam.setAdjustCheckFlag(true);
        if(adjustValueMap==null || adjustValueMap.size()<=0){
            return;
        }
        String bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
        for(Iterator<Map.Entry<String, BigDecimal>> iterator = adjustValueMap.entrySet().iterator(); iterator.hasNext();){
            Map.Entry<String, BigDecimal> entry = iterator.next();
            String key = entry.getKey();
            String periodStr = getAdjustPeriodKey(key,isEbByModel);
            if(isEbByModel) {
                // EB entries must equal the parameter's key plus a period segment built from its
                // budget year and period, and must carry the parameter's bill number.
                String periodNumber = controlParam.getYear(true).getNumber() + "_" + controlParam.getPeriod(true).getNumber();

                String[] split = periodStr.split("_");
                if(split.length<4){
                    continue;
                }
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);
                String realKey = key.replaceAll(billNumberStr,"");
                String billNumber = billNumberStr.replaceAll("billnumber_","");

                String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber()+"_"+periodNumber+"!";
                BgControlLogUtils.info(this.getControlData().getStats(), true,"adjustCheck adjustValueMapKey "+key+" bgDataKey "+bgDataKey+" realKey "+realKey+" bgDataKeyByPeriod "+bgDataKeyByPeriod);
                // existKeys stops one adjust entry from being applied to a second parameter of the
                // same run.
                if (realKey.equals(bgDataKeyByPeriod) && value!=null && billNumber.equals(controlParam.getBizNumber()) && !existKeys.contains(key)) {
                    controlParam.setAdjustCheckAmount(value);
                    controlParam.setAdjustCheckAmend(value);
                    existKeys.add(key);
                }
            }else{
                // Non-EB entries match on the budget period, then compare the key rebuilt in
                // control-dimension order with the parameter's budget key.
                String periodNumber = controlParam.getPeriod(true).getNumber();
                String[] split = periodStr.split("_");
                if(split.length<2){
                    continue;
                }
                if(periodNumber.equals(split[1])) {
                    BigDecimal value = entry.getValue();
                    String billNumberStr = getAdjustBillNumber(key);
                    String realKey = key.replaceAll(billNumberStr,"").replaceAll(periodStr+"!","");
                    String realKeyByControlDimension = getRealKeyByControlDimension(realKey,dimensions,controlParam);
                    String billNumber = billNumberStr.replaceAll("billnumber_","");
                    BgControlLogUtils.info(this.getControlData().getStats(), true,"adjustCheck adjustValueMapKey "+key+" bgDataKey "+bgDataKey+" realKey "+realKey+" realKeyByControlDimension "+realKeyByControlDimension);
                    if (realKeyByControlDimension.equals(bgDataKey) && value!=null && billNumber.equals(controlParam.getBizNumber())) {
                        controlParam.setAdjustCheckAmount(value);
                        controlParam.setAdjustCheckAmend(value);
                        // A matched non-EB entry is removed from the request's adjust map and the
                        // method returns, so each entry is used by at most one parameter.
                        iterator.remove();
                        return;
                    }
                }
            }

        }

    }

    /**
     * 获取实际用来取值的字段的key
     * @param realKey
     * @param controlDimensions
     * @param controlParam
     * @return
     */
    private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions, IControlParam controlParam) {
        // Rebuilds a "dimension_member!" key in the order of the control dimensions, so submitted
        // keys built with another dimension set compare equal to the parameter's key.
        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        Long modelId = controlParam.getBizModel().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member account = controlParam.getAccount(true);
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), account.getNumber());

        // The dimensions of the budget account's dataset decide which absent control dimensions
        // get a default segment.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        // Segments without "_" are copied first as they are; all segments are indexed by the text
        // before their first "_".
        for(String dimAndMember : split){
            String[] split1 = dimAndMember.split("_");
            if(split1.length==1){
                realKeySb.append(split1[0]).append("!");
            }
            existDimAndMemberMap.put(split1[0], dimAndMember);
        }

        // After this, controlDimNumbers holds only the control dimensions missing from the
        // account's dataset.
        controlDimNumbers.removeAll(dimNumbers);
        for(Dimension controlDimension : controlDimensions){
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if(ignDimNumbers!=null && ignDimNumbers.contains(controlDimension.getNumber())){
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            // Dimensions in the ignored set are skipped; present segments are kept, and
            // dataset-missing dimensions get "dim_dim". With control dims A, B, C, key "A_a1!" and
            // dataset dims A, B, the result is "A_a1!C_C!".
            if(existDimAndMemberMap.containsKey(controlDimensionNumber)){
                realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
            }else if(controlDimNumbers.contains(controlDimensionNumber)){
                realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
            }
        }
        return realKeySb.toString();
    }

    private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey, boolean isEbByModel,
                                                 Map<String, BigDecimal> submitValueMap, IControlParam controlParam,
                                                 List<Dimension> dimensions) {
        // Same matching as the group variant, but amounts go into the parameter's adjust-check
        // occupation values instead of extra BgData rows.
        for (List<String> period : bgPeriods) {
            for(Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()){
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_","");
                //根据billNumber进行分组比较
                String realKey = key.replaceAll(billNumberStr,"");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                if(isEbByModel){
                    if(split.length<4){
                        continue;
                    }
                    String periodKey = split[1]+"_"+split[2]+"_"+split[3];
                    String fyPeriod = period.get(0)+"_"+period.get(1);
                    if(fyPeriod.equals(periodKey)) {
                        String adjustMapKey = bgDataKey + periodStr + "!";
                        if (realKey.equals(adjustMapKey) && value != null) {
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if(!(adjustCheckFlag || controlParam.getQueryBalanceAndBudOccFlag())){
                                continue;
                            }
                            // EB values are keyed by "year_period", so a later matching entry for
                            // the same period replaces the earlier amount.
                            controlParam.getAdjustCheckBudgetOccupationValues().put(fyPeriod, value);
                        }
                    }
                }else{
                    if(split.length<2){
                        continue;
                    }

                    String periodKey = split[1];
                    if(periodKey.equals(period.get(1))){
                        realKey = realKey.replaceAll(periodStr+"!","");
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey,dimensions,controlParam);
                        if(realKeyByControlDimension.equals(bgDataKey) && value != null ){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if(!(adjustCheckFlag || controlParam.getQueryBalanceAndBudOccFlag())){
                                continue;
                            }
                            Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
                            // Non-EB values are keyed by the period number and summed across
                            // matching entries.
                            if(adjustCheckBudgetOccupationValues.containsKey(periodKey)){
                                BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
                                adjustCheckBudgetOccupationValues.put(periodKey, bigDecimal.add(value));
                            } else {
                                adjustCheckBudgetOccupationValues.put(periodKey, value);
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * Returns the last "!"-separated segment starting with the Period dimension number (EB) or the
     * BudgetPeriod number, or an empty string when none exists, which the callers' length checks
     * then skip.
     */
    private String getAdjustPeriodKey(String key, boolean isEbByModel) {
        String periodStr = "";
        String[] split = key.split("!");
        for(String s : split){
            if(isEbByModel){
                if(s.startsWith(SysDimensionEnum.Period.getNumber())){
                    periodStr = s;
                }
            }else{
                if(s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())){
                    periodStr = s;
                }
            }

        }
        return periodStr;
    }

    /**
     * Returns the last "!"-separated segment starting with "billnumber", or an empty string when
     * the key has none.
     */
    private String getAdjustBillNumber(String key) {
        String billNumberStr = "";
        String[] split = key.split("!");
        for(String s : split){
            if(s.startsWith("billnumber")){
                billNumberStr = s;
            }
        }
        return billNumberStr;
    }

    /**
     * 检验和预算缓存里维度成员是否符合
     *
     * @param changeType
     * @param ctrlParamChangeType
     * @param version
     * @param ctrlParamVersion
     * @return
     */
    protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType,
                                   @NotNull String version, @NotNull String ctrlParamVersion) {
        // A budget row must match both the parameter's budget change type and budget version.
        return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
    }



    /**
     * Actual rows accept any of three change types, Execute, Occupation and ActualChanges, and
     * must match the actual version; the same three are added to the actual member map in
     * builderMembers.
     */
    protected boolean verifyActual(@NotNull String changeType, @NotNull String version,
                                   @NotNull String ctrlParamVersion) {
        return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges"))
                && version.equals(ctrlParamVersion);
    }


    /**
     * 生成控制参数
     *
     * @param parameter
     * @param scheme
     * @param controlData
     * @param props
     * @param propsMap
     * @return
     */
    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme,
                                                      BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {

        // A per-scheme log is set on the scheme while parameters are built; it shares the control
        // data's log list when one exists, and the finally block puts back the shared stats and
        // writes the scheme log even on failure.
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-builderParams");
        if(controlData.getStats().getLogs()!=null){
            schemeStats.setLogs(controlData.getStats().getLogs());
        }
        if(scheme != null) {
            scheme.setStats(schemeStats);
        }
        try {
            return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);
        }finally {
            if(scheme != null) {
                scheme.setStats(controlData.getStats());
                BgControlLogUtils.info(this.getControlData().getStats(), true,schemeStats.toString());
            }
        }
    }

    /**
     * 校验控制参数，遍历预算监控方案，检查预算监控方案中是否存在非末级成员
     * 如果通过预算监控方案查询到了非末级成员抛出异常（存在则控制失败）
     *
     * @param bizModels
     * @param controlParams
     */
    protected void checkControlParams(Map<Long, BizModel> bizModels, Collection<IControlParam> controlParams) {
        // Only actual-side members are checked; Version, Year and BudgetPeriod dimensions are
        // exempt from the leaf rule.
        if (bizModels == null || bizModels.isEmpty() || controlParams == null || controlParams.isEmpty()) {
            return;
        }

        Member member = null;
        Map<Long, Map<String,List<String>>> notLeafMemberMap = Maps.newLinkedHashMap();

        // 遍历预算监控方案，当存在参数维度成员不为末级成员时，抛出异常提示
        for (IControlParam controlParam : controlParams) {
            if(controlParam.getBizModel() == null){
                continue;
            }
            BizModel bizModel = bizModels.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(this.getControlData().getStats(), true, "nofound-bizModel=" + controlParam.getBizModel().getKey());
                continue;
            }
            // Non-leaf members are grouped per model and then per dimension name, formatted as
            // name and number.
            Map<String,List<String>> subMap = notLeafMemberMap.computeIfAbsent(bizModel.getKey(),
                                                f -> new HashMap<>(10));
            for (Dimension dimension : bizModel.getDimensions()) {
                List<String> notLeafMemberList = null;
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    continue;
                }

                member = controlParam.getMember(false, dimension.getNumber());
                if (member != null ) {//末级判断
                    if(!member.isLeaf()){
                        notLeafMemberList = subMap.computeIfAbsent(dimension.getName(),
                                f -> Lists.newLinkedList());
                        notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
                    }
                }
            }
        }
        // Unless the request is a shared query, each model with non-leaf members raises
        // notExistMember, with a heading line and one numbered line per dimension.
        if(!this.getParameter().isHasShareQuery()) {
            //共享查询时不提示非末级校验
            for (Map.Entry<Long, Map<String,List<String>>> entryMap : notLeafMemberMap.entrySet()) {
                if (entryMap.getValue() == null || entryMap.getValue().isEmpty()) {
                    continue;
                }
                int i = 1;

                StringBuilder str = new StringBuilder();
                List<String> notLeafMemberDimNames = new ArrayList<>(entryMap.getValue().keySet());
                str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames, bizModels.get(entryMap.getKey()))).append("\r\n");
                for (Map.Entry<String,List<String>> entry : entryMap.getValue().entrySet()) {
                    String dimName = entry.getKey();
                    List<String> notLeafMembers = entry.getValue();
                    str.append(ControlException.notLeafMemberByDim(i++, dimName, notLeafMembers)).append("\r\n");
                }
                str.setLength(str.length() - 1);
                ControlException.notExistMember(str.toString());
            }
        }
    }

    /**
     * 遍历预算方案 将维度数据初始化 存入记录变化的数据中
     *
     * @param
     * @param bizModelMap
     * @param controlParams
     */
    public void builderMembersForReturn(Map<Long, BizModel> bizModelMap,Collection<IControlParam> controlParams){
        // Replaces the members field, so a following lockDo queries with these members.
        this.members = this.builderMembers(bizModelMap, controlParams);
    }

    /**
     * Builds, per model id, a two-map list, budget first and actual second, of dimension number to
     * member number to Member, from every parameter that queries the budget, including its group
     * rules' members.
     */
    public Map<Long, List<Map<String, Map<String, Member>>>> builderMembers(Map<Long, BizModel> bizModelMap,
                                                                             Collection<IControlParam> controlParams) {

        //key - 多维模型Id; value[]-维度成员
        Map<Long, List<Map<String, Map<String, Member>>>> members = new HashMap<>(10);
        if (bizModelMap == null || bizModelMap.isEmpty() || controlParams == null || controlParams.isEmpty()) {
            return members;
        }
        Map<String, Map<String, Member>> bgMemberMap = new HashMap<>(16);
        Map<String, Map<String, Member>> acMemberMap = new HashMap<>(16);

        Map<String, Member> memberMap = null;
        Member member = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;
        // 在途占用预算成员
        Member budgetOccupation = new Member(0L
                , ResManager.loadKDString("在途占用预算","CalcBalance_1"
                ,"epm-eb-business",new Object[]{}), "BudgetOccupation");
        // Parameters that do not query the budget add no members and are only logged.
        for (IControlParam controlParam : controlParams) {
            // 不是用来查询预算的
            if (!controlParam.isQueryBudget()) {
                BgControlLogUtils.infoThread(this.getControlData().getStats(),true,()->SerializationUtils.toJsonString(controlParam.toMap()));
                continue;
            }
            BizModel bizModel = bizModelMap.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(this.getControlData().getStats(),true,"nofound-bizmodel=" +controlParam.getBizModel().getKey());
                continue;
            }

            // The two maps for a model are created the first time the model appears, and reused
            // for its later parameters.
            List<Map<String, Map<String, Member>>> subMembers = members.get(bizModel.getKey());
            if (subMembers == null) {
                subMembers = new ArrayList<>(20);
                members.put(bizModel.getKey(), subMembers);
                bgMemberMap = new HashMap<>();
                subMembers.add(bgMemberMap);
                acMemberMap = new HashMap<>();
                subMembers.add(acMemberMap);
            } else {
                bgMemberMap = subMembers.get(0);
                acMemberMap = subMembers.get(1);
            }

            List<Dimension> dimensions = bizModel.getDimensions();
            for (Dimension dimension : dimensions) {
                // Year is skipped here because its members are added together with Period from
                // each period entry.
                if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                // Each period entry is a list of year number, period number and a leaf flag as
                // text; year members are always marked leaf, and period members take the parsed
                // flag.
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    // 预算的年份成员
                    Map<String, Member> yearMap = this.getMembers(SysDimensionEnum.Year.getNumber(), bgMemberMap);
                    // 预算的期间成员
                    Map<String, Member> periodMap = this.getMembers(SysDimensionEnum.Period.getNumber(), bgMemberMap);
                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                    // 同理 这里装了执行数据进去了
                    yearMap = this.getMembers(SysDimensionEnum.Year.getNumber(), acMemberMap);
                    periodMap = this.getMembers(SysDimensionEnum.Period.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                    continue;
                }
                // BudgetPeriod has no separate year, so only the period number from each entry is
                // added, on both sides.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // 预算期间没有年份 直接用期间编码
                    Map<String, Member> periodMap = this.getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), bgMemberMap);
                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                    periodMap = this.getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                    continue;
                }
                // 执行数据的变更类型补充 执行/占用/实际变动 三个成员
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    memberMap = this.getMembers1(dimension, bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = this.getMembers1(dimension, acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    if (!memberMap.containsKey("Execute")) {
                        member = new Member(null, "Execute", "Execute");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Execute", member);
                    }
                    if (!memberMap.containsKey("Occupation")) {
                        member = new Member(null, "Occupation",
                                "Occupation");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Occupation", member);
                    }
                    if (!memberMap.containsKey("ActualChanges")) {
                        member = new Member(null, "ActualChanges", "ActualChanges");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("ActualChanges", member);
                    }
                    continue;
                }
                // Version and DataType take the parameter's own member on each side.
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    memberMap = this.getMembers1(dimension, bgMemberMap);
                    member = controlParam.getMember(true, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = this.getMembers1(dimension, acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                } else {
                    // AuditTrail also adds the in-transit occupation member on the budget side, so
                    // the rows that fillValue looks up under the occupation key are returned by
                    // the query.
                    if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                        memberMap = this.getMembers1(dimension, bgMemberMap);
                        member = controlParam.getMember(true, SysDimensionEnum.AuditTrail.getNumber());
                        memberMap.put(member.getNumber(), member);
                        memberMap = this.getMembers1(dimension, acMemberMap);
                        member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
                        memberMap.put(member.getNumber(), member);
                        memberMap = this.getMembers1(dimension, bgMemberMap);
                        memberMap.put(budgetOccupation.getNumber(), budgetOccupation);
                    } else {
                        memberMap = this.getMembers1(dimension, bgMemberMap);
                        member = controlParam.getMember(true, dimension.getNumber());
                        memberMap.put(member.getNumber(), member);
                        memberMap = this.getMembers1(dimension, acMemberMap);
                        member = controlParam.getMember(false, dimension.getNumber());
                        memberMap.put(member.getNumber(), member);
                    }
                }
            }
            // 如果存在分流方案
            if (!controlParam.getGroupRuleMap().isEmpty()) {

                int groupNo = controlParam.getSetting().getGroupNo();
                // 按分组号取同组的控制方案
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules != null) {

                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    String userDefined = null;
                    String userDefName = null;
                    String userDefNumber = null;
                    String groupAccountNumber = null;
                    String groupAccountName = null;
                    Long userDefinedId = null;
                    Map<Long, Set<String>> oboMemberNumberMap = rules.get(0).getOboMemberNumberMap();

                    // 设置分流成员集合
                    Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
                    for (Dimension dimension : dimensions) {

                        member = controlParam.getMember(true, dimension.getNumber());
                        // For dimensions with group member numbers, a member is added only when a
                        // cached group member has the same number as the parameter's budget
                        // member.
                        if(CollectionUtils.isNotEmpty(oboMemberNumberMap.get(dimension.getId()))){
                            for(String oboMemberNumber : oboMemberNumberMap.get(dimension.getId())){
                                memberMap = this.getMembers1(dimension, bgMemberMap);
                                kd.epm.eb.common.cache.impl.Member oboMember = modelCacheHelper.getMember(dimension.getNumber(), oboMemberNumber);
                                if(oboMember != null && oboMember.getNumber().equals(member.getNumber())){
                                    member = new Member(null, oboMember.getName(), oboMember.getNumber());
                                    memberMap.put(member.getNumber(), member);
                                }
                            }
                        }
                        hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
                    }
                    // 设置分流方案所有成员
                    for (BgControlSetting setting : rules) {
                        memberMap = this.getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);
                        groupAccountNumber = setting.getGroupAccountNumber();
                        if (StringUtils.isNotEmpty(groupAccountNumber)) {
                            groupAccountName = setting.getGroupAccountName();
                            member = new Member(null, groupAccountName, groupAccountNumber);
                        } else {
                            member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
                        }
                        memberMap.put(member.getNumber(), member);

                        // 设置自定义维度成员
                        if(!this.getParameter().isHasAdjustCheck() && !this.getParameter().isHasQueryActControlRule()) {//非预算调整校验且非核对在途冻结预算
                            Map<Long, String[]> userDefinedMapNew = new HashMap<>(7);
                            for (int i = 1; i <= 7; i++) {
                                if (setting.getObject() != null && setting.getObject().getDynamicObject("userDefinedRuleField") != null) {
                                    DynamicObject dynamicObject = setting.getObject().getDynamicObject("userDefinedRuleField");
                                    if (dynamicObject.get("dimentions.userdefineddimid" + i) != null && dynamicObject.get("dimentions.userdefined" + i + ".number") != null) {
                                        userDefinedMapNew.put(dynamicObject.getLong("dimentions.userdefineddimid" + i),
                                                new String[]{dynamicObject.getString("dimentions.userdefined" + i + ".number"), dynamicObject.getString("dimentions.userdefined" + i + ".name")});
                                    }
                                }
                            }
                            for (Dimension dimension : dimensions) {
                                if (userDefinedMapNew.get(dimension.getId()) != null) {
                                    userDefNumber = userDefinedMapNew.get(dimension.getId())[0];
                                    userDefName = userDefinedMapNew.get(dimension.getId())[1];
                                    memberMap = this.getMembers1(dimension, bgMemberMap);
                                    if (StringUtils.isNotEmpty(userDefNumber)) {
                                        if (StringUtils.isEmpty(userDefName)) {
                                            userDefName = userDefNumber;
                                        }
                                        member = new Member(null, userDefName, userDefNumber);
                                    } else {
                                        List<Long> oboDimIdList = setting.getOboDimIds();
                                        if (CollectionUtils.isNotEmpty(oboDimIdList) && oboDimIdList.contains(dimension.getId())) {
                                            continue;
                                        }
                                        cacheMember = modelCacheHelper.getMember(dimension.getNumber(), dimension.getNumber());
                                        member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                    }
                                    memberMap.put(member.getNumber(), member);
                                }
                            }
                        }else{
                            // In adjust or act-control-rule mode, every slot from 1 to 7 is
                            // checked for each user-defined dimension: a matching slot gives its
                            // member, and any other slot adds the dimension's default member
                            // unless the dimension is a group dimension.
                            for (Dimension dimension : dimensions) {
                                if(hasUserDefinedDimensionMap.get(dimension.getId())){
                                    for (int i = 1; i <= 7; i++) {
                                        userDefinedId = setting.getObject().getDynamicObject("userDefinedRuleField").getLong("dimentions.userdefineddimid" + i);
                                        memberMap = this.getMembers1(dimension, bgMemberMap);
                                        if (userDefinedId != null && userDefinedId.equals(dimension.getId())) {
                                            userDefNumber = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".number");
                                            userDefName = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".name");
                                            if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)){
                                                member = new Member(null, userDefName, userDefNumber);
                                            }
                                        } else {
                                            List<Long> groupRuleOboDimIdList = setting.getOboDimIds();
                                            if(CollectionUtils.isNotEmpty(groupRuleOboDimIdList) && groupRuleOboDimIdList.contains(dimension.getId())){
                                                continue;
                                            }
                                            cacheMember = modelCacheHelper.getMember(dimension.getNumber(), dimension.getNumber());
                                            member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                        }
                                        memberMap.put(member.getNumber(), member);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) {
            members.clear();
        }
        return members;
    }

    /**
     * Looks up or creates the member map by the dimension's number.
     */
    private Map<String, Member> getMembers1(Dimension dimenion, Map<String, Map<String, Member>> dimMembers) {
        return this.getMembers(dimenion.getNumber(), dimMembers);
    }

    /**
     * Throws for an empty dimension number or a null map; otherwise returns the existing map or
     * creates and stores an empty one, so callers can add members directly.
     */
    private Map<String, Member> getMembers(String dimNumber, Map<String, Map<String, Member>> dimMembers) {
        if (StringUtils.isEmpty(dimNumber) || dimMembers == null) {
            throw new KDBizException("error members parameter.");
        }

        return dimMembers.computeIfAbsent(dimNumber, f -> new HashMap<>());
    }

}
