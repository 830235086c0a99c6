/*
 * Default methods that replace the platform's F7 lookup for dimension member fields with the
 * product's member F7 dialog. Each method resolves a dimension number from the field through
 * getCurrentDimNumber and a model through getModelId. Both are hooks an implementing form
 * overrides; their defaults return null and 0. The method then builds a MemberF7Parameter through
 * NewF7Utils.singleF7 or multipleF7, copies over the caller's options and the list's existing
 * filters, and opens it with NewF7Utils.openF7. switchF7 picks between the single-tree and
 * left-tree variants, and the switchDimNewF7 overloads chain down to one implementation.
 */
package kd.epm.eb.business.dataperm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public interface EbMembPerm {

    /**
     * A null parameter means a default single-tree F7. Any value that is not a LeftTreeF7Parameter
     * is cast to SingleTreeF7Parameter, so callers must pass one of those two types or null.
     */
    default void switchF7(BeforeF7SelectEvent evt, long busModelId, BaseF7Parameter f7Parameter) {
        if(f7Parameter == null){
            f7Parameter = new SingleTreeF7Parameter();
        }
        if(f7Parameter instanceof LeftTreeF7Parameter){
            switchLeftTreeF7(evt, busModelId, (LeftTreeF7Parameter) f7Parameter);
        }else {
            switchSingleTreeF7(evt, busModelId, (SingleTreeF7Parameter)f7Parameter);
        }
    }

    /**
     * Always opens a single-select dialog. The dimension comes from the key of the edit control
     * that raised the event.
     */
    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long busModelId, SingleTreeF7Parameter f7Parameter) {
        if(f7Parameter == null){
            f7Parameter = new SingleTreeF7Parameter();
        }
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String dimNumber = getCurrentDimNumber(basedataEdit.getKey());
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelId);
        // The view and dataset ids are copied only when they are set, so the dialog keeps its own
        // defaults otherwise.
        if(IDUtils.isNotNull(f7Parameter.getViewId())){
            f7Param.setViewId(f7Parameter.getViewId());
        }
        if(CollectionUtils.isNotEmpty(f7Parameter.getDataSetIds())){
            f7Param.setDatasetIds(f7Parameter.getDataSetIds());
        }
        f7Param.setOnlySelLeaf(f7Parameter.isOnlyLeaf());
        f7Param.setShowVariable(f7Parameter.isNeedVar());
        f7Param.setVerifyPermission(f7Parameter.isCheckPerm());
        // The enable-view flag is the negation of isForceDisableView.
        f7Param.setEnableView(!f7Parameter.isForceDisableView());
        // The flags are inverted here: queryDecompose true means decomposed members are shown, so
        // hideDecompose is false.
        f7Param.setHideDecompose(!f7Parameter.isQueryDecompose());
        f7Param.setShowDebitAndCredit(f7Parameter.isShowDrcrdirect());
        // A non-empty optional list limits selection to the ids of those members. Numbers that
        // resolve to no member come back as null and are filtered out before the ids are
        // collected.
        if (f7Parameter.getOptionalNumber() != null && !f7Parameter.getOptionalNumber().isEmpty()) {
            List<Member> members = f7Param.getModelCacheHelper().getMembers(f7Param.getDimensionNumber(), f7Parameter.getOptionalNumber());
            f7Param.setSelectRangeIds(members.stream().filter(member -> member != null).map(BaseCache::getId).collect(Collectors.toSet()));
        }
        // Filters already set on the platform list are carried into the new dialog, so it does not
        // offer members the original list excluded.
        if(evt.getFormShowParameter() instanceof ListShowParameter) {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            if(CollectionUtils.isNotEmpty(qFilters)) {
                f7Param.addCustomCommFilter(qFilters);
            }
        }
        NewF7Utils.openF7(evt, f7Param);
    }

    /**
     * The form show parameter is cast to ListShowParameter without a check, so this variant
     * requires a list-based F7. Its multi-select setting decides between a multiple and a single
     * dialog.
     */
    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long busModelId, LeftTreeF7Parameter f7Parameter) {
        if(f7Parameter == null){
            f7Parameter = new LeftTreeF7Parameter();
        }
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String dimNumber = getCurrentDimNumber(basedataEdit.getKey());
        MemberF7Parameter f7Param;
        if(showParameter.isMultiSelect()){
            f7Param = NewF7Utils.multipleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber), ListSelectedRow.class.getName());
        }else {
            f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber), ListSelectedRow.class.getName());
        }
        f7Param.setBusModelId(busModelId);
        if(IDUtils.isNotNull(f7Parameter.getViewId())){
            f7Param.setViewId(f7Parameter.getViewId());
        }
        if(CollectionUtils.isNotEmpty(f7Parameter.getDataSetIds())){
            f7Param.setDatasetIds(f7Parameter.getDataSetIds());
        }
        // Unlike the single-tree variant, this one also passes the root-selection flags and the
        // combined permission map.
        f7Param.setCanSelectRoot(f7Parameter.isCanSelectRoot());
        f7Param.setCanSelectBudgetPeriodRoot(f7Parameter.isCanSelectBudgetPeriodRoot());
        f7Param.setOnlySelLeaf(f7Parameter.isOnlyLeaf());
        f7Param.setShowVariable(f7Parameter.isNeedVar());
        f7Param.setVerifyPermission(f7Parameter.isCheckPerm());
        f7Param.setEnableView(!f7Parameter.isForceDisableView());
        f7Param.setHideDecompose(!f7Parameter.isQueryDecompose());
        f7Param.setShowDebitAndCredit(f7Parameter.isShowDrcrdirect());
        f7Param.setCombPermMap(f7Parameter.getCombPermMap());
        // Only null is skipped here; an empty optional list is still passed on to getMembers, and
        // the selection range is set from the result.
        if (f7Parameter.getOptionalNumber() != null) {
            List<Member> members = f7Param.getModelCacheHelper().getMembers(f7Param.getDimensionNumber(), f7Parameter.getOptionalNumber());
            f7Param.setSelectRangeIds(members.stream().filter(member -> member != null).map(BaseCache::getId).collect(Collectors.toSet()));
        }
        if(evt.getFormShowParameter() instanceof ListShowParameter) {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            if(CollectionUtils.isNotEmpty(qFilters)) {
                f7Param.addCustomCommFilter(qFilters);
            }
        }
        NewF7Utils.openF7(evt, f7Param);
    }

    /**
     * 将多选的BaseF7切换为NewF7
     * @param beforeF7SelectEvent
     */
    default void switchDimF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Acts only on a list F7 whose form id SysDimensionEnum recognises as a dimension tree;
        // otherwise the platform F7 is left unchanged. This variant is multi-select and takes the
        // dimension from the property name rather than the control key.
        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();
            SysDimensionEnum EbDimensionEnum = null;
            EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if (EbDimensionEnum != null) {
                String dimNumber = getCurrentDimNumber(beforeF7SelectEvent.getProperty().getName());
                // With the default getCurrentDimNumber, which returns null, the method returns
                // here and the platform F7 opens as usual.
                if (dimNumber == null)
                    return;
                Long modelId = getModelId();
                // With the default getModelId, which returns 0, the method returns here.
                if (modelId == null || modelId.equals(0L))
                    return;
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }
        }
    }
    /**
     * 将BaseF7切换为NewF7
     * @param evt
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt) {
        // The shorter overloads fill in null for the business model and dataset ids and false for
        // enableView.
        switchDimNewF7(evt, null);
    }
    /**
     * 将BaseF7切换为NewF7
     * @param evt
     * @param busModelId
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        switchDimNewF7(evt, busModelId,null);
    }

    /**
     * 将BaseF7切换为NewF7
     * @param evt f7事件
     * @param busModelId 业务模型id
     * @param datasetIds 数据集id
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId, List<Long> datasetIds) {
        //目前NewF7都用单选
        switchDimNewF7(evt, busModelId, datasetIds, false);
    }

    /**
     * 将BaseF7切换为单选的NewF7
     * @param evt f7事件
     * @param busModelId 业务模型id
     * @param datasetIds 数据集id
     * @param enableView 是否启用视图
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId, List<Long> datasetIds,boolean enableView) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();
            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if (EbDimensionEnum != null) {
                // Like switchDimF7, this uses the property name, but it opens a single-select
                // dialog.
                String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
                if (dimNumber == null)
                    return;
                Long modelId = getModelId();
                if (IDUtils.isNull(modelId))
                    return;
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                // enableView is set explicitly, so the dialog shows views only when a caller asks
                // for it.
                f7Param.setEnableView(enableView);
                // A null business model id or a null dataset list leaves the dialog's own setting
                // in place.
                if(busModelId != null) {
                    f7Param.setBusModelId(busModelId);
                }
                if(datasetIds!=null){
                    f7Param.setDatasetIds(datasetIds);
                }
                NewF7Utils.openF7(evt, f7Param);
            }
        }
    }

    /**
     * 获取当前字段对应的维度标识
     * @param controlKey
     * @return
     */
    default String getCurrentDimNumber(String controlKey) {
        // Implementers map a field or control key to its dimension number. Returning null makes
        // switchDimF7 and switchDimNewF7 leave the platform F7 alone.
        return null;
    }

    /**
     * switchDimF7 treats 0, as well as null, as having no model and returns early.
     */
    default Long getModelId() {
        return 0L;
    }
}
