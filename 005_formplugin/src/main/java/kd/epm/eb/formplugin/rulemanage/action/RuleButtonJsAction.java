/*
 * Handles the new, delete and copy buttons of the rule editor. Each action reads the model the
 * front end sent as JSON in the event arguments, finds the focused row and edits the row list in
 * place. It then renumbers rows from 1, moves the focus and sends the whole model back through the
 * custom control's updateModelPojo method. Delete also removes a saved rule from the database and
 * clears the model's rule cache before the list is changed.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则编辑页面的新增、删除、复制规则。前端先把当前模型（ModelPojo 的 json）作为事件参数提交回来，
 * 这里改完后再整体刷新到前端。
 */
public class RuleButtonJsAction extends RuleJsAction {

    public RuleButtonJsAction(RuleManagePlugin3 ruleManagePlugin3, CustomEventArgs customEventArgs) {
        super(ruleManagePlugin3, customEventArgs);
    }

    private ModelPojo readModelPojo() {
        // Missing or blank event arguments give null, and each action then does nothing.
        if (this.args == null || StringUtils.isBlank(this.args.getEventArgs())) {
            return null;
        }
        return JsonUtils.readValue(this.args.getEventArgs(), ModelPojo.class);
    }

    private List<RuleManageRowPojo> getRows(ModelPojo modelPojo) {
        // A null row list is replaced by an empty list stored on the model, so callers can insert
        // without null checks.
        List<RuleManageRowPojo> rows = modelPojo.getRuleManageRowPojoList();
        if (rows == null) {
            rows = new ArrayList<>(16);
            modelPojo.setRuleManageRowPojoList(rows);
        }
        return rows;
    }

    private void resetOrderNumber(List<RuleManageRowPojo> rows) {
        // Order numbers are 1-based positions, redone after every insert or removal so they stay
        // contiguous.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setOrderNumberInteger(i + 1);
        }
    }

    private void refresh(ModelPojo modelPojo) {
        // Null fields are left out of the JSON sent back.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(modelPojo), null);
    }

    /**
     * 在当前规则之后（没有当前规则时在最后）增加一条空规则，并选中它
     */
    public void newRule() {
        ModelPojo modelPojo = readModelPojo();
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> rows = getRows(modelPojo);
        RuleManageRowPojo focusRow = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        Long modelIdLong;
        Long businessModelIdLong;
        // Model and business model come from the focused row; with no focus they come from the
        // OpenRulePojo in the page cache, and stay null if that is absent too.
        if (focusRow != null) {
            modelIdLong = ObjUtils.getLong(focusRow.getModelIdLongString());
            businessModelIdLong = ObjUtils.getLong(focusRow.getBusinessModelIdLongString());
        } else {
            OpenRulePojo openRulePojo = CacheUtils.get(this.getPageCache(), OpenRulePojo.class);
            modelIdLong = openRulePojo == null ? null : openRulePojo.getModelIdLong();
            businessModelIdLong = openRulePojo == null ? null : openRulePojo.getBusinessModelIdLong();
        }
        // A new rule always gets the Account dimension as its main dimension.
        RuleManageRowPojo newRow = RuleJsUtils.getEmptyRuleManageRowPojo(modelIdLong, businessModelIdLong, SysDimensionEnum.Account.getNumber());
        // Example: with three rows and the focus on the second, index is 2 and the new row becomes
        // the third; with no focus it is appended.
        int index = focusRow == null ? rows.size() : rows.indexOf(focusRow) + 1;
        rows.add(index, newRow);
        resetOrderNumber(rows);
        modelPojo.setFocusIdString(newRow.getIdString());
        refresh(modelPojo);
    }

    /**
     * 删除当前规则；已保存的规则同时从库中删除
     */
    public void delRule() {
        ModelPojo modelPojo = readModelPojo();
        if (modelPojo == null) {
            return;
        }
        RuleManageRowPojo focusRow = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (focusRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的规则。", "RuleButtonJsAction_0", "epm-eb-formplugin"));
            return;
        }
        // Read-only rules are refused before anything is deleted.
        if (Boolean.TRUE.equals(focusRow.getReadOnlyBoolean())) {
            this.getView().showTipNotification(ResManager.loadKDString("只读的规则不能删除。", "RuleButtonJsAction_1", "epm-eb-formplugin"));
            return;
        }
        Long modelIdLong = ObjUtils.getLong(focusRow.getModelIdLongString());
        Long ruleIdLong = ObjUtils.getLong(focusRow.getIdString());
        // Only a row marked as saved with a non-zero id touches the database; an unsaved row is
        // just removed from the list.
        if (Boolean.TRUE.equals(focusRow.getSavedInDbBoolean()) && ObjUtils.notNullOrZero(ruleIdLong)) {
            RuleUtils.deleteRule(modelIdLong, Collections.singleton(ruleIdLong));
            RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
        }
        List<RuleManageRowPojo> rows = getRows(modelPojo);
        // Example: deleting the second of three rows (index 1) moves the focus to the former third
        // row, now at index 1; deleting the last row focuses the new last row; deleting the only
        // row clears the focus.
        int index = rows.indexOf(focusRow);
        rows.remove(focusRow);
        resetOrderNumber(rows);
        if (rows.isEmpty()) {
            modelPojo.setFocusIdString(null);
        } else {
            modelPojo.setFocusIdString(rows.get(Math.min(index, rows.size() - 1)).getIdString());
        }
        refresh(modelPojo);
    }

    /**
     * 复制当前规则，副本放在当前规则之后；副本是新规则（未保存，编码需重新填写）
     */
    public void copyRule() {
        ModelPojo modelPojo = readModelPojo();
        if (modelPojo == null) {
            return;
        }
        RuleManageRowPojo focusRow = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (focusRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的规则。", "RuleButtonJsAction_2", "epm-eb-formplugin"));
            return;
        }
        // The JSON round trip gives the copy its own objects, so later edits to the copy do not
        // change the original's fragments.
        RuleManageRowPojo copyRow = JsonUtils.readValue(JsonUtils.getJsonString(focusRow), RuleManageRowPojo.class);
        // The copy gets a new UUID id, unlike the global long id newRule assigns; its number and
        // its saved and read-only flags are cleared, while formulas, ranges and the enable state
        // carry over.
        copyRow.setIdString(StrUtils.getSimpleUuidIdString());
        copyRow.setNumberString(null);
        copyRow.setSavedInDbBoolean(false);
        copyRow.setReadOnlyBoolean(false);
        List<RuleManageRowPojo> rows = getRows(modelPojo);
        rows.add(rows.indexOf(focusRow) + 1, copyRow);
        resetOrderNumber(rows);
        modelPojo.setFocusIdString(copyRow.getIdString());
        refresh(modelPojo);
    }
}
