/*
 * Edits the range dimensions of one rule row inside the ModelPojo that the front-end rule control
 * sends as JSON. One-step handlers parse the event, find the row by id and the range by dimension
 * number, change the lists in place, and push the whole model back through updateRow. Two-step
 * edits open a selection window: the show methods save the model, row id, range number and flag in
 * the page cache. The matching callback methods then read them back, apply the result and clear
 * the cache. Each callback therefore relies on its show method having run earlier on the same
 * page.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则的适用范围维度：增删范围维度（rangeDimForRuleRow）、选择范围维度的成员、删除成员和排除成员。
 * 前端事件参数中 "modelPojo" 为控件的模型，"ruleManageRowPojo" 为规则行，单个范围时还有 "ruleRangePojo"、
 * "ruleRangMemberPojo"；"individualBoolean" 为 true 时针对个性范围。弹出选择窗口期间，模型、规则行和
 * 正在编辑的范围存放在页面缓存中。
 */
public class RuleRangeJsAction extends RuleJsAction {

    /**
     * Page-cache key for the whole model as JSON while a window is open. The callbacks rebuild the
     * model from this entry because a close callback carries no front-end event arguments.
     */
    private static final String CACHE_MODEL_POJO = "rangeModelPojo";

    /**
     * Key for the id of the row being edited; RuleUtils.getFocusRuleManageRowPojo uses it to find
     * that row again in the rebuilt model.
     */
    private static final String CACHE_RULE_ROW_ID = "rangeRuleRowIdString";

    /**
     * Key for the dimension number of the range whose members are being picked. It is removed when
     * the dimension list is opened instead, because that window adds whole ranges rather than
     * members.
     */
    private static final String CACHE_RANGE_NUMBER = "rangeDimensionNumberString";

    /**
     * Key for the individual flag, stored as text. Boolean.parseBoolean turns a missing entry into
     * false, which selects the ordinary range list.
     */
    private static final String CACHE_INDIVIDUAL = "rangeIndividualBoolean";

    public RuleRangeJsAction(RuleManagePlugin3 ruleManagePlugin3, CustomEventArgs customEventArgs) {
        super(ruleManagePlugin3, customEventArgs);
    }

    /**
     * 事件参数中 "individualBoolean" 为 true 时针对个性范围
     */
    private boolean isIndividualEvent(JsonNode jsonNode) {
        // A null node, a missing field, or any value that asBoolean does not read as true all give
        // false, so the ordinary range list is the default.
        JsonNode individual = jsonNode == null ? null : jsonNode.get("individualBoolean");
        return individual != null && individual.asBoolean();
    }

    /**
     * Returns null both on the close-callback path, where args is null, and when the argument
     * string is blank. Each front-end handler therefore exits early in those cases.
     */
    private JsonNode readEventArgs() {
        if (this.args == null || StringUtils.isBlank(this.args.getEventArgs())) {
            return null;
        }
        return JsonUtils.readTree(this.args.getEventArgs());
    }

    /**
     * Returns the row's live list, creating and attaching an empty one when it is null, so
     * additions by callers land in the row that is later serialised back. Even read-only calls
     * leave an empty list set on the row.
     */
    private static List<RuleRangePojo> getRangeList(RuleManageRowPojo ruleManageRowPojo, boolean individual) {
        List<RuleRangePojo> list = individual ? ruleManageRowPojo.getIndividualRuleRangePojoList() : ruleManageRowPojo.getRuleRangePojoList();
        if (list == null) {
            list = new ArrayList<>(16);
            if (individual) {
                ruleManageRowPojo.setIndividualRuleRangePojoList(list);
            } else {
                ruleManageRowPojo.setRuleRangePojoList(list);
            }
        }
        return list;
    }

    /**
     * Linear search by dimension number that skips null entries. The first match wins, so if a
     * number appears twice only the first range is ever edited. Returns null when nothing matches.
     */
    private static RuleRangePojo findRange(List<RuleRangePojo> list, String numberString) {
        for (RuleRangePojo ruleRangePojo : list) {
            if (ruleRangePojo != null && StringUtils.equals(ruleRangePojo.getNumberString(), numberString)) {
                return ruleRangePojo;
            }
        }
        return null;
    }

    /**
     * 把改动后的模型刷新到前端，并选中该规则行
     */
    private void updateRow(ModelPojo modelPojo, RuleManageRowPojo ruleManageRowPojo) {
        // The focus id is stored on the model itself, so it travels to the front end inside the
        // JSON sent on the next line.
        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        // The whole model is sent, not just the edited row, and null fields are left out of the
        // JSON.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(modelPojo), null);
    }

    /**
     * Saves everything a close callback needs to repeat the lookup later. Passing a null range
     * number removes any leftover key, so an older member selection's dimension does not linger in
     * the cache.
     */
    private void cacheEditing(ModelPojo modelPojo, RuleManageRowPojo ruleManageRowPojo, String rangeNumberString, boolean individual) {
        this.getPageCache().put(CACHE_MODEL_POJO, JsonUtils.getJsonString(modelPojo));
        this.getPageCache().put(CACHE_RULE_ROW_ID, ruleManageRowPojo.getIdString());
        if (rangeNumberString == null) {
            this.getPageCache().remove(CACHE_RANGE_NUMBER);
        } else {
            this.getPageCache().put(CACHE_RANGE_NUMBER, rangeNumberString);
        }
        this.getPageCache().put(CACHE_INDIVIDUAL, String.valueOf(individual));
    }

    /**
     * Called only after a callback has applied its result. The early returns in the callbacks
     * leave these keys in place.
     */
    private void clearEditing() {
        this.getPageCache().remove(CACHE_MODEL_POJO);
        this.getPageCache().remove(CACHE_RULE_ROW_ID);
        this.getPageCache().remove(CACHE_RANGE_NUMBER);
        this.getPageCache().remove(CACHE_INDIVIDUAL);
    }

    /**
     * Returns null when nothing is cached, for example when a callback runs without its show
     * method having run first. Both callbacks then return without changing anything.
     */
    private ModelPojo getCachedModelPojo() {
        String json = this.getPageCache().get(CACHE_MODEL_POJO);
        return StringUtils.isBlank(json) ? null : JsonUtils.readValue(json, ModelPojo.class);
    }

    /**
     * 把选中的维度加入打开维度列表时所针对的范围，范围中已有的维度跳过
     */
    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        // State comes only from the page cache written by showDimForRuleRow; this method never
        // reads the event arguments.
        ModelPojo modelPojo = getCachedModelPojo();
        if (modelPojo == null || listSelectedRowCollection == null) {
            return;
        }
        // The row is looked up again in the freshly deserialised model, so the additions land in
        // the same object that updateRow sends.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(this.getPageCache().get(CACHE_RULE_ROW_ID), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = Boolean.parseBoolean(this.getPageCache().get(CACHE_INDIVIDUAL));
        // Model cache of the row's own model, used to turn the selected primary keys into
        // dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<RuleRangePojo> rangeList = getRangeList(ruleManageRowPojo, individual);
        // Each selected key becomes a dimension. Keys the cache cannot resolve, and numbers
        // already in the target list, are skipped. Because new ranges are appended to that same
        // list, a duplicate within one selection is also added once. Example: the list holds A and
        // the selection is A, B, B; only one range for B is appended.
        for (ListSelectedRow row : listSelectedRowCollection) {
            Dimension dimension = modelCacheHelper.getDimension(ObjUtils.getLong(row.getPrimaryKeyValue()));
            if (dimension == null || findRange(rangeList, dimension.getNumber()) != null) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojo.setNameString(dimension.getName());
            // New ranges start optional with an empty member list, so a later member edit works on
            // a non-null list.
            ruleRangePojo.setNecessaryBoolean(Boolean.FALSE);
            ruleRangePojo.setRuleRangMemberPojoList(new ArrayList<>(16));
            rangeList.add(ruleRangePojo);
        }
        // The cache is cleared before the model is pushed, which ends this edit session.
        clearEditing();
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * 接收为正在编辑的范围选择的成员（含范围和视图）
     */
    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        // Any return value that is not a DynamicObjectCollection, including null, leaves the range
        // and the cached state untouched.
        Object returnData = closedCallBackEvent.getReturnData();
        ModelPojo modelPojo = getCachedModelPojo();
        if (!(returnData instanceof DynamicObjectCollection) || modelPojo == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(this.getPageCache().get(CACHE_RULE_ROW_ID), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = Boolean.parseBoolean(this.getPageCache().get(CACHE_INDIVIDUAL));
        // The range is found by the dimension number that showRangeDimMembForm cached, in the list
        // chosen by the cached flag.
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, individual), this.getPageCache().get(CACHE_RANGE_NUMBER));
        if (ruleRangePojo == null) {
            return;
        }
        // The returned rows replace the whole member list rather than being merged with it.
        // Members missing from the result are dropped, and an empty collection empties the range.
        List<RuleRangMemberPojo> memberPojoList = new ArrayList<>(16);
        for (DynamicObject row : (DynamicObjectCollection) returnData) {
            RuleRangMemberPojo memberPojo = new RuleRangMemberPojo();
            memberPojo.setIdString(row.getString("memberid"));
            memberPojo.setNumberString(row.getString("number"));
            memberPojo.setNameString(row.getString("name"));
            // Scope is kept as text. When RangeEnum recognises the int value, its number and name
            // are also stored; an unrecognised value leaves those two fields unset.
            memberPojo.setScopeString(row.getString("scope"));
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(row.getInt("scope"));
            if (rangeEnum != null) {
                memberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                memberPojo.setRangEnumNameString(rangeEnum.getName());
            }
            // A viewid of 0 leaves the view id unset on the member.
            long viewId = row.getLong("viewid");
            if (viewId != 0L) {
                memberPojo.setViewIdString(String.valueOf(viewId));
            }
            memberPojoList.add(memberPojo);
        }
        ruleRangePojo.setRuleRangMemberPojoList(memberPojoList);
        clearEditing();
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * 打开规则所属业务模型中规则行尚未使用的维度列表：不含规则主维度，也不含已在适用范围、个性范围中的维度
     */
    public void showDimForRuleRow() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        // Both the model and the current row are read from the event JSON. The row is then found
        // again inside that model so the cached copy and later edits refer to the same object.
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (modelPojo == null || currentRow == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = isIndividualEvent(jsonNode);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Numbers to hide from the list: the row's main dimension plus every number in either
        // range list. Example: main A, ordinary range B, individual range C, and business model
        // dimensions A, B, C, D; only D's id is collected.
        Set<String> usedNumbers = new HashSet<>(16);
        usedNumbers.add(ruleManageRowPojo.getDimensionNumberString());
        for (RuleRangePojo ruleRangePojo : getRangeList(ruleManageRowPojo, false)) {
            usedNumbers.add(ruleRangePojo.getNumberString());
        }
        for (RuleRangePojo ruleRangePojo : getRangeList(ruleManageRowPojo, true)) {
            usedNumbers.add(ruleRangePojo.getNumberString());
        }
        List<Long> dimensionIds = new ArrayList<>(16);
        // Ids come only from the dimensions of the row's business model; a null list leaves
        // dimensionIds empty.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelIdLong);
        if (dimensionList != null) {
            for (Dimension dimension : dimensionList) {
                if (!usedNumbers.contains(dimension.getNumber())) {
                    dimensionIds.add(dimension.getId());
                }
            }
        }
        // The range number is null here because the callback adds whole ranges, not members to an
        // existing one.
        cacheEditing(modelPojo, ruleManageRowPojo, null, individual);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        // The list is restricted to the row's model and to the unused ids computed above.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", modelIdLong));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", dimensionIds));
        // The callback id names the action that receives the selection; rangeDimForRuleRow then
        // reads the state cached just above.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "rangeDimForRuleRow"));
        this.getView().showForm(showParameter);
    }

    /**
     * 从规则行的某个范围中删除一个成员
     */
    public void deleteRuleRangMember() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRange = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentMember = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        // All four objects must be present in the event; any missing one makes the event a no-op.
        if (modelPojo == null || currentRow == null || currentRange == null || currentMember == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = isIndividualEvent(jsonNode);
        // The range is matched by dimension number only within the list chosen by
        // individualBoolean, so the same dimension in the other list is left alone.
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, individual), currentRange.getNumberString());
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            return;
        }
        // Members match on number and scope together, so the same member under a different scope
        // stays. Every matching entry is removed, not just the first.
        ruleRangePojo.getRuleRangMemberPojoList().removeIf(item -> StringUtils.equals(item.getNumberString(), currentMember.getNumberString())
                && StringUtils.equals(item.getScopeString(), currentMember.getScopeString()));
        // The model is pushed even when nothing matched.
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * 从规则行的适用范围（或个性范围）中删除一个维度及其成员
     */
    public void deleteRuleRangPojo() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRange = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (modelPojo == null || currentRow == null || currentRange == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = isIndividualEvent(jsonNode);
        // Removes every range with that number, unlike findRange, which stops at the first. A
        // number that matches nothing leaves the list unchanged, but the model is still pushed.
        getRangeList(ruleManageRowPojo, individual).removeIf(item -> item != null && StringUtils.equals(item.getNumberString(), currentRange.getNumberString()));
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * 打开某个范围维度的成员范围选择，已选成员预先选中
     */
    public void showRangeDimMembForm() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRange = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (modelPojo == null || currentRow == null || currentRange == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = isIndividualEvent(jsonNode);
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, individual), currentRange.getNumberString());
        if (ruleRangePojo == null) {
            return;
        }
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        String dimensionNumber = ruleRangePojo.getNumberString();
        // viewId stays 0 when the row has no business model, or when the business model's view map
        // has no entry for this dimension number.
        long viewId = 0L;
        if (businessModelIdLong != null) {
            Map<String, Long> viewMap = ModelCacheContext.getOrCreate(modelIdLong).getViewsByBusModel(businessModelIdLong);
            // The map is checked for null before assigning, because unboxing a missing Long into
            // the primitive would throw.
            if (viewMap != null && viewMap.get(dimensionNumber) != null) {
                viewId = viewMap.get(dimensionNumber);
            }
        }
        // Current members become MemberCondition entries for the selector; each member's scope
        // text becomes the condition's range.
        List<MemberCondition> memberConditions = new ArrayList<>(16);
        if (ruleRangePojo.getRuleRangMemberPojoList() != null) {
            for (RuleRangMemberPojo memberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(memberPojo.getIdString());
                memberCondition.setNumber(memberPojo.getNumberString());
                memberCondition.setName(memberPojo.getNameString());
                memberCondition.setRange(memberPojo.getScopeString());
                memberConditions.add(memberCondition);
            }
        }
        // Cached with the dimension number before opening, so backRangeDimMember can find this
        // range again.
        cacheEditing(modelPojo, ruleManageRowPojo, dimensionNumber, individual);
        // The only filter passed restricts members to the row's model.
        List<QFilter> qFilters = Lists.newArrayList(new QFilter("model", "=", modelIdLong));
        // The selection comes back through the callback id backRangeDimMember.
        CustomF7utils.openCustomF7Range(modelIdLong, dimensionNumber, viewId, false, qFilters,
                new CloseCallBack(this.getPlugin(), "backRangeDimMember"), this.getView(), memberConditions, null, null, null,
                true, false, businessModelIdLong);
    }

    /**
     * 从规则行某个范围的排除成员中删除一个成员
     */
    public void deleteRemoveRuleRangMember() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRange = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentMember = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        if (modelPojo == null || currentRow == null || currentRange == null || currentMember == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // Same lookup as deleteRuleRangMember, but the edit targets the range's separate list of
        // excluded members.
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, isIndividualEvent(jsonNode)), currentRange.getNumberString());
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
            return;
        }
        // Uses the same number-plus-scope match as for included members, removing every matching
        // entry.
        ruleRangePojo.getRemoveRuleRangMemberPojoList().removeIf(item -> StringUtils.equals(item.getNumberString(), currentMember.getNumberString())
                && StringUtils.equals(item.getScopeString(), currentMember.getScopeString()));
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * 清空规则行某个范围的全部排除成员
     */
    public void deleteRemoveRuleRangMemberPojoList() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRange = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (modelPojo == null || currentRow == null || currentRange == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, isIndividualEvent(jsonNode)), currentRange.getNumberString());
        if (ruleRangePojo == null) {
            return;
        }
        // A new empty list is set rather than clearing the old one, so the field is non-null
        // afterwards even if it was null before.
        ruleRangePojo.setRemoveRuleRangMemberPojoList(new ArrayList<>(16));
        updateRow(modelPojo, ruleManageRowPojo);
    }
}
