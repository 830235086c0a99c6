/*
 * Handles the range events of a batch's template rule: it opens the dimension list or the member
 * picker, writes what the user picked into the row's common or individual range list, and pushes
 * the changed model back to the rule control. The show methods parse the model and the row from
 * the event arguments and find the row inside that model by its id. They then store the model
 * JSON, the row id, the range number and the individual flag in the page cache. rangeDimForRuleRow
 * and backRangeDimMember read that state back when a dialog returns, and clear it after writing.
 * The delete methods edit the parsed model directly and never touch the cache. Every path that
 * changes a row ends in updateRow.
 */
package kd.epm.eb.formplugin.rulebatch;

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
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Range dimensions of the rule template of a batch: adding and removing the dimensions of the
 * common range (rangeDimForRuleRow) and of the individual range (add_individual_dimension), and
 * choosing their members. The events of the rule control carry the control's model as
 * "modelPojo", the rule row as "ruleManageRowPojo", and for a single range "ruleRangePojo" and
 * "ruleRangMemberPojo". While a dialog is open the model, the row and the range being edited are
 * kept in the page cache.
 */
public class RuleBatchRangeJsAction extends RuleBatchJsAction {

    /**
     * Page cache key of the model JSON saved while a dialog is open. The return handlers rebuild
     * the model from it because they receive only the dialog's result.
     */
    private static final String CACHE_MODEL_POJO = "rangeModelPojo";

    /**
     * Key of the id of the row being edited, used to find the row again inside the cached model.
     */
    private static final String CACHE_RULE_ROW_ID = "rangeRuleRowIdString";

    /**
     * Key of the number of the range dimension whose members are being chosen. Opening the
     * dimension list removes it, so it is present only for the member picker flow.
     */
    private static final String CACHE_RANGE_NUMBER = "rangeDimensionNumberString";

    /**
     * Key of the common/individual flag, stored as "true" or "false". A missing value parses as
     * false, which selects the common range.
     */
    private static final String CACHE_INDIVIDUAL = "rangeIndividualBoolean";

    /**
     * Binds this action to the batch plugin and to the custom control event being handled.
     */
    public RuleBatchRangeJsAction(RuleBatchPlugin ruleBatchPlugin, CustomEventArgs customEventArgs) {
        super(ruleBatchPlugin, customEventArgs);
    }

    /**
     * Individual range events are "add_individual_dimension" and "deleteIndividualRuleRangePojo";
     * an event may also say so with "individualBoolean".
     */
    private boolean isIndividualEvent(JsonNode jsonNode) {
        // The event name takes precedence. For any other event, the "individualBoolean" flag
        // decides, and a missing flag means the common range.
        String eventName = this.args == null ? null : this.args.getEventName();
        if ("add_individual_dimension".equals(eventName) || "deleteIndividualRuleRangePojo".equals(eventName)) {
            return true;
        }
        JsonNode individual = jsonNode == null ? null : jsonNode.get("individualBoolean");
        return individual != null && individual.asBoolean();
    }

    /**
     * Returns null for missing or blank arguments, and every event handler then returns without
     * doing anything.
     */
    private JsonNode readEventArgs() {
        if (this.args == null || StringUtils.isBlank(this.args.getEventArgs())) {
            return null;
        }
        return JsonUtils.readTree(this.args.getEventArgs());
    }

    /**
     * Returns the list the row itself holds. When the row has none, it creates an empty list and
     * attaches it to the row, so adds and removes made through the result always change the row.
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
     * Does a linear search by dimension number and returns the first match or null, skipping null
     * entries. A null number matches only a range whose number is also null.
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
     * Keeps the edited row as the template of the batch when it is the template, and shows the
     * changed model in the rule control.
     */
    private void updateRow(ModelPojo modelPojo, RuleManageRowPojo ruleManageRowPojo) {
        // The plan in the page cache holds its own copy of the template row. The copy is replaced
        // when the ids match, so the plan sees the edit. Rows that are not the template leave the
        // plan untouched.
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        if (ruleBatchPlanPojo != null && ruleBatchPlanPojo.getTemplateRuleManageRowPojo() != null
                && StringUtils.equals(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleManageRowPojo.getIdString())) {
            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(ruleManageRowPojo);
            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
        }
        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        // Sends the whole model, now focused on the edited row, to the custom control through its
        // "updateModelPojo" method.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Saves everything a return handler needs before a dialog opens. A null range number removes
     * any number left by an earlier member picker, so the dimension-list flow cannot find a stale
     * range.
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
     * Called only after a successful write-back. Early returns in the handlers leave the keys in
     * place until the next cacheEditing call overwrites all four.
     */
    private void clearEditing() {
        this.getPageCache().remove(CACHE_MODEL_POJO);
        this.getPageCache().remove(CACHE_RULE_ROW_ID);
        this.getPageCache().remove(CACHE_RANGE_NUMBER);
        this.getPageCache().remove(CACHE_INDIVIDUAL);
    }

    /**
     * Returns null when no dialog state is cached, either before any show call or after
     * clearEditing.
     */
    private ModelPojo getCachedModelPojo() {
        String json = this.getPageCache().get(CACHE_MODEL_POJO);
        return StringUtils.isBlank(json) ? null : JsonUtils.readValue(json, ModelPojo.class);
    }

    /**
     * Adds the chosen dimensions to the range the dimension list was opened for. Dimensions the
     * range has already are skipped.
     */
    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        ModelPojo modelPojo = getCachedModelPojo();
        if (modelPojo == null || listSelectedRowCollection == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(this.getPageCache().get(CACHE_RULE_ROW_ID), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // The flag comes from the cache, not from the event, because the list returns only the
        // selected rows.
        boolean individual = Boolean.parseBoolean(this.getPageCache().get(CACHE_INDIVIDUAL));
        // Each selected list row's primary key is a dimension id, resolved through the model cache
        // of the row's own model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<RuleRangePojo> rangeList = getRangeList(ruleManageRowPojo, individual);
        for (ListSelectedRow row : listSelectedRowCollection) {
            Dimension dimension = modelCacheHelper.getDimension(ObjUtils.getLong(row.getPrimaryKeyValue()));
            // Checking by number keeps each dimension at most once in the range. This also holds
            // within one selection, because a new range is already in rangeList when the next row
            // is checked.
            if (dimension == null || findRange(rangeList, dimension.getNumber()) != null) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojo.setNameString(dimension.getName());
            // New ranges start optional and with an empty member list. Members are chosen later
            // through showRangeDimMembForm.
            ruleRangePojo.setNecessaryBoolean(Boolean.FALSE);
            ruleRangePojo.setRuleRangMemberPojoList(new ArrayList<>(16));
            rangeList.add(ruleRangePojo);
        }
        clearEditing();
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * Takes the members chosen for the range being edited, with their ranges and views.
     */
    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        ModelPojo modelPojo = getCachedModelPojo();
        // Any return data other than a DynamicObjectCollection, including null, leaves the range
        // unchanged and the cache as it was.
        if (!(returnData instanceof DynamicObjectCollection) || modelPojo == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(this.getPageCache().get(CACHE_RULE_ROW_ID), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = Boolean.parseBoolean(this.getPageCache().get(CACHE_INDIVIDUAL));
        // The range is found by the dimension number that showRangeDimMembForm cached. If no range
        // with that number is in the list, nothing is written.
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, individual), this.getPageCache().get(CACHE_RANGE_NUMBER));
        if (ruleRangePojo == null) {
            return;
        }
        // The picker's result replaces the range's member list as a whole, so members deselected
        // in the picker are dropped.
        List<RuleRangMemberPojo> memberPojoList = new ArrayList<>(16);
        for (DynamicObject row : (DynamicObjectCollection) returnData) {
            RuleRangMemberPojo memberPojo = new RuleRangMemberPojo();
            memberPojo.setIdString(row.getString("memberid"));
            memberPojo.setNumberString(row.getString("number"));
            memberPojo.setNameString(row.getString("name"));
            memberPojo.setScopeString(row.getString("scope"));
            // The scope is kept as its raw string and, when RangeEnum knows the integer value,
            // also as the enum's number and name. An unknown value leaves those two fields unset.
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(row.getInt("scope"));
            if (rangeEnum != null) {
                memberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                memberPojo.setRangEnumNameString(rangeEnum.getName());
            }
            long viewId = row.getLong("viewid");
            // A view id of 0 leaves viewIdString unset; any other value is stored as its decimal
            // string.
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
     * Opens the list of the dimensions of the batch's business model that the rule row does not
     * use yet: not its own dimension and not in its common or individual range.
     */
    public void showDimForRuleRow() {
        JsonNode jsonNode = readEventArgs();
        if (jsonNode == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRow = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (modelPojo == null || currentRow == null) {
            return;
        }
        // The row is taken from the parsed model rather than used as parsed, so later edits land
        // in the model that is cached and sent back.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // Decides which range list the dimension is added to, and also which callback id the list
        // returns under.
        boolean individual = isIndividualEvent(jsonNode);
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Hides the row's own dimension plus every dimension already in either range, so one
        // dimension can appear in at most one of the two ranges. For example, with the row on A,
        // common range B and individual range C, only the model's other dimensions are offered.
        Set<String> usedNumbers = new HashSet<>(16);
        usedNumbers.add(ruleManageRowPojo.getDimensionNumberString());
        for (RuleRangePojo ruleRangePojo : getRangeList(ruleManageRowPojo, false)) {
            usedNumbers.add(ruleRangePojo.getNumberString());
        }
        for (RuleRangePojo ruleRangePojo : getRangeList(ruleManageRowPojo, true)) {
            usedNumbers.add(ruleRangePojo.getNumberString());
        }
        List<Long> dimensionIds = new ArrayList<>(16);
        // Candidates are the dimensions of the batch's business model; with no plan cached, null
        // is passed as the business model id. A null result leaves the id list empty.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(ruleBatchPlanPojo == null ? null : ruleBatchPlanPojo.getBusinessModelIdLong());
        if (dimensionList != null) {
            for (Dimension dimension : dimensionList) {
                if (!usedNumbers.contains(dimension.getNumber())) {
                    dimensionIds.add(dimension.getId());
                }
            }
        }
        // The state is cached before the form opens so it is ready when the list returns. The
        // range number is null because a whole dimension is being added.
        cacheEditing(modelPojo, ruleManageRowPojo, null, individual);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        // The list is restricted twice: to the row's model, and to the candidate ids computed
        // above.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", modelIdLong));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", dimensionIds));
        // The callback id tells the plugin which range the selection is for. rangeDimForRuleRow
        // itself reads the individual flag from the cache.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), individual ? "add_individual_dimension" : "rangeDimForRuleRow"));
        this.getView().showForm(showParameter);
    }

    /**
     * Removes one member from a range of the rule row.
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
        if (modelPojo == null || currentRow == null || currentRange == null || currentMember == null) {
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRow.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        boolean individual = isIndividualEvent(jsonNode);
        RuleRangePojo ruleRangePojo = findRange(getRangeList(ruleManageRowPojo, individual), currentRange.getNumberString());
        // Returns when the range is not in the row or has no members to remove.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            return;
        }
        // A member is matched by number and scope together, so a member held with two different
        // scopes is removed only in the clicked scope. Every entry matching both is removed.
        ruleRangePojo.getRuleRangMemberPojoList().removeIf(item -> StringUtils.equals(item.getNumberString(), currentMember.getNumberString())
                && StringUtils.equals(item.getScopeString(), currentMember.getScopeString()));
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * Removes a dimension, with its members, from the common or individual range of the rule row.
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
        // Removes every range with that number from the chosen list. Its members go too, because
        // they are held inside the range.
        getRangeList(ruleManageRowPojo, individual).removeIf(item -> item != null && StringUtils.equals(item.getNumberString(), currentRange.getNumberString()));
        updateRow(modelPojo, ruleManageRowPojo);
    }

    /**
     * Opens the member range picker of one range dimension, with its members selected.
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
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        Long businessModelIdLong = ruleBatchPlanPojo == null ? null : ruleBatchPlanPojo.getBusinessModelIdLong();
        String dimensionNumber = ruleRangePojo.getNumberString();
        // viewId stays 0 unless the batch's business model maps this dimension number to a view.
        // For example, a map {E→123} gives 123 for dimension E and 0 for any other dimension.
        long viewId = 0L;
        if (businessModelIdLong != null) {
            Map<String, Long> viewMap = ModelCacheContext.getOrCreate(modelIdLong).getViewsByBusModel(businessModelIdLong);
            if (viewMap != null && viewMap.get(dimensionNumber) != null) {
                viewId = viewMap.get(dimensionNumber);
            }
        }
        // The current members are handed to the picker as conditions so it opens with them
        // selected; each member's scope string becomes the condition's range.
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
        // Caches the dimension number so backRangeDimMember can find this range when the picker
        // returns.
        cacheEditing(modelPojo, ruleManageRowPojo, dimensionNumber, individual);
        List<QFilter> qFilters = Lists.newArrayList(new QFilter("model", "=", modelIdLong));
        // The picker is limited to the row's model, and its result comes back under the action id
        // "backRangeDimMember".
        CustomF7utils.openCustomF7Range(modelIdLong, dimensionNumber, viewId, false, qFilters,
                new CloseCallBack(this.getPlugin(), "backRangeDimMember"), this.getView(), memberConditions, null, null, null,
                true, false, businessModelIdLong);
    }
}
