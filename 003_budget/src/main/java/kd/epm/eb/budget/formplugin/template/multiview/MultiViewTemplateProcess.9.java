package kd.epm.eb.budget.formplugin.template.multiview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.convert.convertor.CvtInfluenceConvertor;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**
     * Collects ids from an account-dimension cell or sort values from a change-type cell into the
     * caller's sets; cells of other dimensions leave both sets untouched.
     */
    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        String dimNum = cell.getDimension().getNumber();
        if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {

            cell.getMembers().forEach(o -> {
                        accountIds.add(o.getId());
                    }
            );

        } else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {

            cell.getMembers().forEach(o -> {
                // Member numbers are grouped into three sort values, so several members can add
                // the same value once to the set; numbers outside these lists add nothing.
                if ("BOP".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                } else if ("CPIncrease".equals(o.getNumber()) || "CPDecrease".equals(o.getNumber()) || "CPTraDif".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                } else if ("FYIncrease".equals(o.getNumber()) || "FYDecrease".equals(o.getNumber()) || "FYTraDif".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                }
            });
        }
    }

    /**
     * Sets the formula on the sheet cell and also queues a row/column/formula package in
     * cellValues, so the same formula can be sent on to the spread view.
     */
    private void formulaSetting(int r, int c, String formula, List<Map<String, Object>> cellValues) {
        Cell cell = getEffectiveSheet().getCell(r, c);
        cell.setFormula(formula);
        Map<String, Object> formulaPackage = new HashMap<>();
        formulaPackage.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        cellValues.add(formulaPackage);
    }

    @Override
    public void hideEbAppCtrl(Object modelId) {
        super.hideEbAppCtrl(modelId);
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app) {
            //场景,隐藏
            String scenKey4formula = sugarKey(DimEntityNumEnum.SCENARIO.getNumber()) + "4formula";
            Control ctl = getControl(scenKey4formula);
            // The scenario formula field may be absent or unbound on this form; it is hidden only
            // when both the control and its property exist.
            if (ctl == null) {
                return;
            }
            if (((FieldEdit) ctl).getProperty() == null) {
                return;
            }
            getView().setVisible(false, scenKey4formula);
        }
    }

    private void lockReport() {
        Long templateid = getTemplateModel().getId();
        // A template with no id or id 0 is skipped and nothing is locked.
        if (templateid == null || templateid == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "ITemplateMutexService", "lock", new Object[]{getTemplateModel().getNumber(), getTemplateModel().getModelId()});
    }

    private void unlockReport() {
        Long templateid = getTemplateModel().getId();
        // Mirrors the lock guard so unlocking uses the same number and model key as locking.
        if (templateid == null || templateid == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "ITemplateMutexService", "unlock", new Object[]{getTemplateModel().getNumber(), getTemplateModel().getModelId()});
    }

    /**
     * 修复场景sheet页面
     */
    public void repairNoneDimTemplateConfirm() {
        // The "repair_scenario" callback key is what links the user's confirmation to the repair
        // action.
        getView().showConfirm("repair scene PageViewentry of template?", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repair_scenario", this));
    }

    /**
     * Moves the scenario dimension of templates not saved by dimension
     * from the viewpoint entries to the page entries.
     */
    public void repairNoneDimTemplate() {
        long modelId = getModelId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // Only templates with issavebydim equal to 0 are repaired; templates saved by dimension
        // are excluded.
        qfBuilder.add("issavebydim", "=", 0);
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_templateentity_bg",
                "viewpointmembentry,viewpointmembentry.viewmembid,viewpointmembentry.viewdimension,pagemembentry,"
                        + "pagemembentry.seq,"
                        + "pagemembentry.pagemembid,"
                        + "pagemembentry.pagedimension,"
                        + "pagemembentry.membbound",
                qfBuilder.toArray());
        qfBuilder.clear();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("level", "=", 1);
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("epm_scenemembertree",
                "number,dimension",
                qfBuilder.toArray());
        // The single level-1 member of the scenario tree supplies both the dimension id used to
        // match entries and the member id placed on the page. If no such member exists, sceneDy is
        // null and this line throws before any template is touched.
        long sceneDimId = sceneDy.getLong("dimension.id");
        for (DynamicObject dy : dys) {
            DynamicObjectCollection viewpointmembentry =
                    dy.getDynamicObjectCollection("viewpointmembentry");

            int removeindex = -1;
            for (int index = 0; index < viewpointmembentry.size(); index++) {
                if (sceneDimId == viewpointmembentry.get(index).getLong("viewdimension.id")) {
                    removeindex = index;
                    break;
                }
            }
            if (removeindex > -1) {
                // Only the first viewpoint entry for the scenario dimension is removed; any later
                // duplicates for the same dimension stay in place.
                viewpointmembentry.remove(removeindex);
                // search the max seq num
                DynamicObjectCollection pagemembentry = dy.getDynamicObjectCollection("pagemembentry");
                int maxSeq = 0;
                for (DynamicObject pageDy : pagemembentry) {
                    maxSeq = Math.max(maxSeq, pageDy.getInt("seq"));
                }
                // The clone is taken from the first page entry, so a template with a matching
                // scenario viewpoint entry but no page entries fails here after the viewpoint
                // entry has already been removed in memory.
                DynamicObject dynamicObject = pagemembentry.get(0);
                // The copy keeps the first page entry's remaining field values; only member,
                // dimension, bound and seq are overwritten below.
                DynamicObject pageSceneDy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDataEntityType(), true, true);
                // scenario root member as new page member
                pageSceneDy.set("pagemembid", sceneDy.getLong("id"));
                pageSceneDy.set("pagedimension", sceneDimId);
                pageSceneDy.set("membbound", RangeEnum.VALUE_40.getValue());
                // The new entry goes after every existing page entry: with seqs 1, 2 and 5 it gets
                // 6. With no page entries maxSeq stays 0, which is never reached because the clone
                // above needs one.
                pageSceneDy.set("seq", maxSeq + 1);
                pagemembentry.add(pageSceneDy);
            }
        }
        // All loaded templates are saved together, including those with no scenario viewpoint
        // entry, which are saved unchanged.
        SaveServiceHelper.save(dys);
        getView().showSuccessNotification("sucess");
    }

}
