/*
 * Builds member-selector (F7/F8) parameter objects for one dimension of a model and opens the
 * selector dialog on a form view. The RangeF7Param entry point picks one of three selector modes
 * by pattern, and openF8Range then copies permissions, filters, ranges, exclusions and preselected
 * members onto the MemberF7Parameter before the dialog opens. The deprecated overloads take loose
 * arguments and pass them on to the overload that takes a model cache helper. Preselection comes
 * from MemberCondition lists, a Base64-serialized RowColDimMember, or JSON kept in the page cache
 * under the view sign. Each source builds a map of member id to range index for setSelectIds.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers, and the logger is its only field, so calls share no state beyond the
 * view and parameter objects passed in.
 */
public class CustomF7utils {

    private static final Log log = LogFactory.getLog(CustomF7utils.class);

    /**
     * 打开自定义对象成员多选f7 - 支持功能配置
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param f7Param){

        // The dimension is loaded once here and passed to whichever of the three selector builders
        // runs below.
        DynamicObject dim = NewF7Utils.getDimension(modelId,dimNumber);
        // NORANGE uses the older multipleF7 builder with RowColDimMember as the return type and
        // opens through openF7, while the other two patterns build with multipleF8.
        if(f7Param.getPattern()== F7PatternEnum.NORANGE) {
            //F8递进范围选择模式 - 不带范围选择
            MemberF7Parameter f8Param = NewF7Utils.multipleF7(modelId, dim, RowColDimMember.class.getName());
            openF8Range(view, modelId, dimNumber, viewId, f7Param, f8Param);

            // This runs after openF8Range, which calls NewF7Utils.setCanSelectRoot, so the
            // user-defined member tree always ends up with root selection turned off whatever that
            // call set.
            if("epm_userdefinedmembertree".equals(f8Param.baseEntityNumber())){
                f8Param.setCanSelectRoot(false);
            }
            NewF7Utils.openF7(view, f8Param, f7Param.getCloseCallBack());
        }else if(f7Param.getPattern()== F7PatternEnum.FLOAT){
            //新版f8成员选择器 - 浮动成员选择器
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dim, RowColDimMember.class.getName());
            openF8Range(view, modelId, dimNumber, viewId, f7Param, f8Param);
            NewF7Utils.openF8Float(view, f8Param, f7Param.getCloseCallBack());
        }else{
            //新版f8成员选择器 - 带范围选择
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dim, DynamicObject.class.getName());
            f8Param.setReturnAllData(true); // 返回所有字段了！！
            openF8Range(view, modelId, dimNumber, viewId, f7Param, f8Param);
            NewF7Utils.openF8(view, f8Param, f7Param.getCloseCallBack());
        }
    }

    /**
     * Copies the RangeF7Param settings onto the selector parameter in a fixed order, so later
     * steps can override earlier ones: a user range replaces the range type set above, and a
     * page-cache selection under the sign replaces a selection built from con_list or memberInfo.
     */
    private static void openF8Range(@NotNull IFormView view, @NotNull Long modelId, @NotNull String dimNumber, Long viewId,
                                    @NotNull RangeF7Param f7Param, @NotNull MemberF7Parameter newF8Param){
        if(IDUtils.isNotNull(f7Param.getBizModelId())) {
            newF8Param.setBusModelId(f7Param.getBizModelId());
        }
        if(IDUtils.isNotNull(f7Param.getDatasetId())) {
            newF8Param.setDatasetId(f7Param.getDatasetId());
        }
        if(IDUtils.isNotNull(viewId)) {
            newF8Param.setViewId(viewId);
        }
        newF8Param.setEnableView(f7Param.isEnableView());

        newF8Param.setVerifyPermission(f7Param.isNeedPermCheck());
        if(f7Param.getPermType() != null){
            newF8Param.setPermType(f7Param.getPermType());
        }

        //自定义属性
        NewF7Utils.setShowCusProperty(newF8Param, f7Param);
        NewF7Utils.setCanSelectRoot(newF8Param);

        newF8Param.setCanSelectBudgetPeriodRoot(f7Param.isCanSelectBudgetPeriodRoot());
        // Variables are shown only when getIsNeedVar is exactly the string "isNeedVar"; null or
        // any other text gives false, because the commons-lang equals is null-safe.
        newF8Param.setShowVariable(StringUtils.equals("isNeedVar", f7Param.getIsNeedVar()));
        // The flags are inverted: querying decompose members means not hiding them, just as single
        // select below means multiSelect false.
        newF8Param.setHideDecompose(!f7Param.isQueryDecompose());
        newF8Param.setRangeType(f7Param.getRangeType());
        newF8Param.setLockRangeSelect(f7Param.isLockRangeSelect());
        newF8Param.setVariableType(f7Param.getVariableType()); //设置变量做了区分

        newF8Param.setMustSelected(f7Param.isMustSelected()); //设置必填
        newF8Param.setMultiSelect(!f7Param.isSingleSelect());
        newF8Param.setShowDisableVisible(f7Param.isShowDisableVisible());

        newF8Param.setShowDisable(f7Param.isShowDisable()); //是否显示已禁用成员

        newF8Param.setShowLevel(f7Param.isShowLevel()); // 前端显示层级树

        // A non-empty user range overrides the range type copied a few lines up and forces
        // CUSTOMIZE with those members as the custom range.
        if(CollectionUtils.isNotEmpty(f7Param.getUserRange())){
            newF8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
            newF8Param.setCusRange(f7Param.getUserRange());
        }

        if(f7Param.getDefaultRange()!=null) {
            newF8Param.setDefRangeValue(f7Param.getDefaultRange());
        }

        newF8Param.setShowExclude(f7Param.isShowExclude());
        // Exclusion ids are copied only when exclusion display is on; otherwise the parameter
        // keeps whatever exclusion ids it already had.
        if(newF8Param.isShowExclude()){
            newF8Param.setExcludeMemberIds(f7Param.getExcludeMemberIds());
        }

        if(CollectionUtils.isNotEmpty(f7Param.getqFilters())) {
            // filterF7Param may drop every filter, so the custom filter is added only when
            // something is left.
            List<QFilter> after = NewF7Utils.filterF7Param(f7Param.getqFilters());
            if(!after.isEmpty()) {
                newF8Param.addCustomCommFilter(after);
            }

            // 数据集
            if(IDUtils.isNull(f7Param.getDatasetId())) {
                for (QFilter filter : f7Param.getqFilters()) {
                    if(filter.getProperty().equalsIgnoreCase("dataset")){
                        if(filter.getValue() instanceof Long){
                            newF8Param.setDatasetId((Long) filter.getValue());
                        }else if(filter.getValue() instanceof Collection){
                            newF8Param.setDatasetIds(IDUtils.toLongs((Collection) filter.getValue()));
                        }
                        break;
                    }
                }
            }
        }

        // Explicit member conditions take precedence; the serialized float member is read only
        // when con_list is empty.
        if(CollectionUtils.isNotEmpty(f7Param.getCon_list())){
            //选中
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            loadSelectedData(f7Param.getCon_list(), newF8Param, modelCacheHelper.getDimension(dimNumber));
        } else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getMemberInfo())) {
            // memberInfo holds a Base64-serialized RowColDimMember; it supplies the float flags,
            // the default parent and the preselected members with their scopes.
            RowColDimMember floatMember = (RowColDimMember) SerializationUtils.deSerializeFromBase64(f7Param.getMemberInfo());
            if (floatMember != null) {
                newF8Param.setFloat(floatMember.isFloat());
                newF8Param.setFloatAddNew(floatMember.isQuickAddNew());
                if (floatMember.getDefaultParent() != null) {
                    newF8Param.setFloatParentId(floatMember.getDefaultParent().getId());
                }
                if (floatMember.getMembers() != null) {
                    // A linked map keeps the members in their serialized order, each mapped to its
                    // own scope.
                    Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(floatMember.getMembers().size());
                    for(IDimensionMember _member:floatMember.getMembers()){
                        selected.put(_member.getId(), _member.getScope());
                    }
                    newF8Param.setSelectIds(selected);
                }
            }
        }

        // Runs after the other preselection steps, so a non-empty page-cache entry for this sign
        // replaces any selection set above.
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getSign())) {
            newF8Param.setViewSign(f7Param.getSign());
            CustomF7utils.loadCacheSelectedData(view, newF8Param);
        }
    }

    /**
     * Defaults the range type to DEFAULT's number and passes no show parameter.
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId
            , boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView, List<MemberCondition> con_list, String sign) {
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list, sign,
                F7RangeTypeEnum.DEFAULT.getNumber(), null);
    }

    /**
     * @param showParameter showNotEnable true=可显示未启用的
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId
            , boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter) {
        // Passes enableView as false.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list,
                sign, rangeType, showParameter, false);
    }


    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, long viewId
            , boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter, boolean enableView, boolean isNeedPermCheck, Long bizModelId) {
        // Passes a null cache helper, so the target overload resolves it from modelId only if
        // member conditions are present.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list, sign, rangeType, showParameter, enableView, isNeedPermCheck, bizModelId,null);
    }



    /**
     * @param modelCacheHelper 模型上下文参数
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, long viewId
            , boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter, boolean enableView, boolean isNeedPermCheck, Long bizModelId, IModelCacheHelper modelCacheHelper) {
        // Always opens the range-selecting F8 dialog returning DynamicObject rows; unlike
        // openF8Range it sets no dataset, exclusion, custom-property or float options.
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
        f8Param.setMultiSelect(!isSingleSelect);
        if(IDUtils.isNotNull(bizModelId)) {
            f8Param.setBusModelId(bizModelId);
        }
        if(IDUtils.isNotNull(viewId)) {
            f8Param.setViewId(viewId);
        }
        f8Param.setEnableView(enableView);
        // An empty rangeType falls back to DEFAULT; any other text is resolved through
        // F7RangeTypeEnum.numberOf.
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeType)){
            f8Param.setRangeType(F7RangeTypeEnum.numberOf(rangeType));
        }else{
            f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
        }
        f8Param.setVerifyPermission(isNeedPermCheck);

        if(CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
            if(!after.isEmpty()) {
                f8Param.addCustomCommFilter(after);
            }
        }
        if(CollectionUtils.isNotEmpty(con_list)){
            //选中
            if(modelCacheHelper==null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            loadSelectedData(con_list, f8Param, modelCacheHelper.getDimension(dimNumber));
        }
        // As in openF8Range, the page-cache load comes after con_list, so a cached selection for
        // this sign replaces the condition-based one.
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(sign)) {
            f8Param.setViewSign(sign);
            CustomF7utils.loadCacheSelectedData(formView, f8Param);
        }

        //是否可以显示未启用成员
        if(showParameter!=null&&"true".equalsIgnoreCase((String)showParameter.getCustomParam("showNotEnable"))){
            f8Param.setShowNotEnable(true);
        }

        NewF7Utils.openF8(formView, f8Param, closeCallBack);
    }

    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId
            , boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter, boolean enableView) {
        // A null viewId becomes 0L, permission checking is off and bizModelId is passed as 0L.
        openCustomF7Range(modelId, dimNumber, viewId == null ? 0L : viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list, sign, rangeType, showParameter, enableView,false,0L);

    }

    // 从页面缓存中按 viewSign 读取已选成员
    public static void loadCacheSelectedData(@NotNull IFormView formView,@NotNull  MemberF7Parameter f8Param){

        // Despite the annotations, null arguments are tolerated and simply leave the parameter
        // untouched.
        if(formView==null||f8Param==null) return;
        // The page cache is keyed by the view sign, so the sign must already be set on the
        // parameter before this call.
        String selectedData = formView.getPageCache().get(f8Param.getViewSign());
        if(StringUtils.isNotEmpty(selectedData)) {
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(f8Param.getModelId());
            List<Map<String, Object>> members = null;
            // A JSON parse failure is logged with the raw text and leaves members null, so no
            // selection is set.
            try {
                members = SerializationUtils.fromJsonString(selectedData, List.class);
            }catch (Exception ex){
                log.error("f8-loadCacheSelectedData-error:", ex);
                log.error("f8-loadCacheSelectedData-error:", selectedData);
            }
            if(members!=null) {
                Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
                for (Map<String, Object> member : members) {
                    Object _scope = member.get("scope");
                    Long memberId = IDUtils.toLong(member.get("id"));
                    // If the id belongs to a custom property, it is replaced by the id of the
                    // property value found from the dimension number, the property number and the
                    // entry's "number"; if no value is found, the original id is kept.
                    CustomProperty property = propCache.getProperty(memberId);
                    if(property!=null){ //自定义属性ID 转化
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(f8Param.getDimensionNumber(),property.getNumber(), (String) member.get("number"));
                        if(propertyValue!=null){
                            memberId = propertyValue.getId();
                        }
                    }
                    // A string scope is parsed as an integer and mapped to its RangeEnum index;
                    // any other type, including a missing scope, falls back to ONLY. A non-numeric
                    // string makes parseInt throw.
                    if (_scope instanceof String) {
                        selected.put(memberId, RangeEnum.getRangeByVal(Integer.parseInt((String) _scope)).getIndex());
                    } else {
                        selected.put(memberId, RangeEnum.ONLY.getIndex());
                    }
                }
                f8Param.setSelectIds(selected);
            }
        }
    }

    /**
     * Resolves each condition to a member id and range index. A later condition for the same id
     * replaces the range but keeps the first position in the linked map. The map is set on the
     * parameter even when nothing resolves.
     */
    public static void loadSelectedData(List<MemberCondition> members, @NotNull MemberF7Parameter f8Param, @NotNull Dimension dimension){
        if(members!=null&&!members.isEmpty()) {
            if(f8Param!=null&&dimension!=null) {
                Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
                Map<Long, Integer> rangeLevels = Maps.newLinkedHashMapWithExpectedSize(members.size());
                MemberPropCache propCache = null;
                Map<String, Integer> varNumbers = Maps.newHashMapWithExpectedSize(members.size());
                for (MemberCondition member : members) {
                    // An empty range string means ONLY; otherwise the integer text is mapped
                    // through RangeEnum.getRangeByVal.
                    RangeEnum _range = RangeEnum.ONLY;
                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getRange())) {
                        _range = RangeEnum.getRangeByVal(Integer.parseInt(member.getRange()));
                    }
                    // 三种方式：id、number、longnumber（属性）
                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getId())){ // id
                        Long memberId = IDUtils.toLong(member.getId());
                        selected.put(memberId, _range.getIndex());
                        // Levels are recorded only when positive, and only for id and plain-number
                        // conditions, never for property or variable ones.
                        if(member.getRangeLevel()>0){ //记录层级信息
                            rangeLevels.put(memberId,member.getRangeLevel());
                        }
                    }else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getNumber())){
                        // Property conditions carry "propertyNumber!valueNumber" in longnumber;
                        // for example "P1!V1" looks up value V1 of property P1 on this dimension.
                        // Anything that does not split into exactly two parts is skipped, and the
                        // property cache is created once, on first use.
                        if (member.isProp()) { //number + longnumber
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getLongnumber())) {
                                String[] propNumbers = member.getLongnumber().split("!");
                                if (propNumbers.length == 2) {
                                    if (propCache == null) {
                                        propCache = MemberPropCacheService.getOrCreate(f8Param.getModelId());
                                    }
                                    CustomPropertyValue propertyValue = propCache.getPropertyValue(f8Param.getDimensionNumber(),propNumbers[0], propNumbers[1]);
                                    if (propertyValue != null) {
                                        selected.put(propertyValue.getId(), _range.getIndex());
                                    }
                                }
                            }
                            // Property conditions never fall through to the variable or member
                            // lookup, even when the property value is not found.
                            continue;
                        }
                        // Variables are gathered by number for a single batch query after the
                        // loop; a repeated number keeps the range of the last condition.
                        if (member.isVariable()) { //变量按 number 批量查询
                            varNumbers.put(member.getNumber(), _range.getIndex());
                        }else {
                            // Numbers not found in the dimension are skipped without error.
                            Member _member = dimension.getMember(member.getNumber());
                            if (_member != null) {
                                selected.put(_member.getId(), _range.getIndex());
                                if(member.getRangeLevel()>0){ //记录层级信息
                                    rangeLevels.put(_member.getId(),member.getRangeLevel());
                                }
                            }
                        }
                    }
                }
                // One query loads the period variables matching model, dimension and any collected
                // number, and each result takes the range index recorded for its number.
                if (!varNumbers.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", f8Param.getModelId());
                    builder.add("dimension", "=", f8Param.getDimensionId());
                    builder.add("number", "in", varNumbers.keySet());
                    Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable"
                            ,"id,number,name", builder.toArray());
                    if(vars!=null&&!vars.isEmpty()){
                        for(DynamicObject _var:vars.values()){
                            selected.put(_var.getLong("id"), varNumbers.get(_var.getString("number")));
                        }
                    }
                }
                f8Param.setSelectIds(selected);
                // Range levels are added only when at least one condition recorded a level.
                if (!rangeLevels.isEmpty()) {
                    f8Param.addRangeLevel(rangeLevels);
                }
            }
        }
    }
}
