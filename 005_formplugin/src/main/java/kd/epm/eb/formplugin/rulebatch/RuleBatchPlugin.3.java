package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the rule batch page. Most actions end by calling the custom control's
 * saveModelPojo with a callback name, so the front end decides what happens next for that key.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Turns a tool-palette key into formula tokens or a function-page request. Unknown keys are
     * ignored.
     */
    public void dealToolClick(String nodeKey) {

        ToolEnum tool = ToolEnum.getToolEnumByKey(nodeKey);
        if (null == tool) {
            return;
        }

        if (StringUtils.isNotEmpty(tool.getShowStr())) {
            List<FormulaPojo> fpl = new ArrayList<>(16);
            if (tool.getParent() == ToolEnum.COMPUTE) {
                FormulaPojo fp = new FormulaPojo();
                fp.setValueString(tool.getShowStr());
                fp.setTypeString("text");
                fpl.add(fp);
            } else if (tool.isShowInPage()) {
                String showStr1 = tool.getShowStr();
                // The show string is non-empty here. With one or two characters, each character
                // becomes its own text token, for example "<>" gives "<" and ">".
                if (showStr1.length() < 3) {
                    // 当单项的字方只有一个或两个字时,直接将每个文字单独显示
                    for (String item : showStr1.split("")) {
                        FormulaPojo fp = new FormulaPojo();
                        fp.setValueString(item);
                        fp.setTypeString("text");
                        fpl.add(fp);
                    }
                } else {
                    // 将名称内的空格去除
                    String showStr = showStr1.replaceAll(" ", "");
                    // 将函数名称和括号部分分开再次展示
                    String[] str = showStr.split("\\(", 2);

                    FormulaPojo fp = new FormulaPojo();
                    fp.setValueString(str[0]);

                    // For parents other than LOGIC, MATH, FINANCE and DateFun, the type string is
                    // left unset.
                    if (tool.getParent() == ToolEnum.LOGIC) {
                        fp.setTypeString("logic");
                    } else if (tool.getParent() == ToolEnum.MATH || tool.getParent() == ToolEnum.FINANCE
                            || tool.getParent() == ToolEnum.DateFun) {
                        fp.setTypeString("other");
                    }
                    RuleUtils.setTipString(tool, fp);
                    fpl.add(fp);

                    // With no "(" in the string, str[0] is the whole string and otherStr is empty.
                    // Splitting "" still yields one element, so one text token with an empty value
                    // is added.
                    String otherStr = showStr.substring(str[0].length());
                    for (String item : otherStr.split("")) {
                        FormulaPojo fp1 = new FormulaPojo();
                        fp1.setValueString(item);
                        fp1.setTypeString("text");
                        fpl.add(fp1);
                    }
                }
            }
            // fpl stays empty for tools that are neither under COMPUTE nor shown in the page. Then
            // nothing is cached and the front end is not called.
            if (CollectionUtils.isNotEmpty(fpl)) {
                getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(fpl));
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
            }
        } else if (tool == ToolEnum.ALL
                || (tool.getParent() == ToolEnum.ALL)
                || (null != tool.getParent()
                && tool.getParent().getParent() == ToolEnum.ALL)) {
            // Reached only when the show string is empty. It matches ALL, its children and its
            // grandchildren; deeper tools do nothing. The tool code is cached as the function type
            // for the new page.
            String functionKey = tool.getCode();
            getPageCache().put("functiontype", functionKey);
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showFunctionNewPage");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // F7维度成员
            case "dimmember":
                LambdaUtils.run(() -> {
                    // Without a dimension on the current entry row, the member F7 does not open.
                    String currentDimensionNumber = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(currentDimensionNumber)) {
                        return;
                    }
                    // 交互-F7弹框成员受个性维度影响，互斥。
                    int currentDimRow = this.getModel().getEntryCurrentRowIndex("dimmembentity");
                    DynamicObject currentRow = this.getModel().getEntryRowEntity("dimmembentity", currentDimRow);
                    // The personalised-dimension checkbox and the member F7 are mutually
                    // exclusive. When the checkbox is ticked, only a tip is shown.
                    boolean indivi = currentRow.getBoolean("checkboxfield");
                    if (Boolean.TRUE.equals(indivi)) {
                        getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅能二选一", "RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dimmember");
                });
                break;
            case "searchnext":
                // RIGHT moves to the next match in the account tree and LEFT to the previous one,
                // both using the "accounttree_cache" search state.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("accounttree",
                        "accounttree_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("accounttree",
                        "accounttree_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "dimmember":
                dealRangeDimMembClean(e);
                break;
            case "checkboxfield":
                LambdaUtils.run(() -> {
                    // 交互-个性维度影响F7弹框维度成员，互斥。
                    // 获取分录值变化的行号
                    ChangeData changeData = e.getChangeSet()[0];
                    int rowIndex = changeData.getRowIndex();
                    String number = (String) getModel().getValue("dimensionnum", rowIndex);
                    // Rows without a dimension number ignore checkbox changes.
                    if (StringUtils.isBlank(number)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "checkboxfield");
                });
                break;
            case "leftdataset":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newDateSet = ObjUtils.getString(changeData.getNewValue());
                    String oldDateSet = ObjUtils.getString(changeData.getOldValue());
                    if (StringUtils.isBlank(newDateSet) || StringUtils.isBlank(oldDateSet) || newDateSet.equals(oldDateSet)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    // The new and old values are cached before the published-rule check, so a
                    // rollback has the old value to restore.
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setLeftdatasetNumberString(newDateSet);
                    ruleBatchPageContextPojo.setOldLeftdatasetNumberString(oldDateSet);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Any enabled batch rule under this plan's model and id blocks the switch. The
                    // field is rolled back, an error is shown, and the front end is not called.
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚修改
                        rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "leftdataset");

                });
                break;
            case "belongdimension":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newVal = ObjUtils.getString(changeData.getNewValue());
                    String oldVal = ObjUtils.getString(changeData.getOldValue());
                    // Blank or unchanged values are skipped, so clearing the field or setting it
                    // for the first time never reaches the front end.
                    if (StringUtils.isBlank(newVal) || StringUtils.isBlank(oldVal) || newVal.equals(oldVal)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setDimensionNumberString(newVal);
                    ruleBatchPageContextPojo.setOldDimensionNumberString(oldVal);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚「所属维度」
                        rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "belongdimension");

                });
                break;
            case "executerange":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newVal = ObjUtils.getString(changeData.getNewValue());
                    String oldVal = ObjUtils.getString(changeData.getOldValue());
                    if (StringUtils.isBlank(newVal) || StringUtils.isBlank(oldVal) || newVal.equals(oldVal)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setExecuterangeString(newVal);
                    ruleBatchPageContextPojo.setOldExecuterangeString(oldVal);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚「执行范围」
                        rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "executerange");
                });
                break;
            default:
                break;
        }
    }

    /**
     * Handles only clearing of a member. Any non-empty new value is ignored here.
     */
    public void dealRangeDimMembClean(PropertyChangedArgs e) {
        //清空成员要清空表中的数据
        Object newVal = e.getChangeSet()[0].getNewValue();
        // Only null or "" count as cleared. A value of whitespace is treated as a member.
        if (null == newVal || "".equals(newVal)) {
            // 获取分录值变化的行号
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimNum = (String) getModel().getValue("dimensionnum", rowIndex);
            // A row with a null dimension number is skipped. An empty string still triggers the
            // clean.
            if (null != dimNum) {
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
            }
        }
    }

}
