/*
 * Drives one tab of a multi-dimensional budget report form. On new data it restores a serialized
 * report postman from the form's custom parameters, builds the tab environment from it and
 * registers a custom "acct" formula with the client spreadsheet. Button visibility depends on
 * whether the form is a query form and on an organization-versioning check for the current entity,
 * year and period. Member-tree fields and the "spreadf7" cell field are hooked so their F7 lookups
 * open a member selector. That selector is built from the field's dimension, narrowed by a range
 * and preselected from the active cell.
 */
package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.DimMember;

/**
 * 多维模式下，表单插件控件相关业务
 *
 */
public class MultiTabReportProcessPlugin extends AbstractMultiReportPlugin implements EbMembPerm {

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    protected boolean willExecuteBizRule() {
        return super.willExecuteBizRule();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //复制新增情况下，不进行初始化
        if(isMockCreateNewData()){
            return;
        }
        // 初始化表头
        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
        // The postman parameter is mandatory for a normal creation; without it creation fails with
        // an exception instead of showing an empty tab.
        if(StringUtils.isEmpty(postmanSerial)){
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        // The postman is deserialized from its string form and handed to the tab setup before the
        // formula is registered.
        initReportTabEnv(postman);

        this.registerFormula();
    }

    @Override
    protected void setPageComponentEnable() {
        String varKey = "epm_entitymembertree";
        // Only the entity member tree is handled here; it stays enabled only when it is a variable
        // dimension.
        if(!isVarDimension(varKey)){

            // 视图模式下，不是备选单位维度，直接置灰
            getView().setEnable(false, new String[]{varKey});
        }

    }

    @Override
    protected boolean isCsl() {
        return false;
    }

    @Override
    protected void initBtnState() {
        // 获取当前页签下组织版本是否在撤销审核的过程中
        boolean isReadOnlyByOrgVersioning = false;
        // The entity, year and period tree fields may be absent from the form, so all three are
        // checked before their values are read and cast.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        //动态维度标准版不一定存在，先判空
        if (properties.containsKey("epm_entitymembertree")
                && properties.containsKey("epm_yearmembertree")
                && properties.containsKey("epm_periodmembertree")) {
            // The liquidation check is fed the entity member, the model id and the year and period
            // member ids. A true result makes the tab read-only for buttons.
            isReadOnlyByOrgVersioning = EntityVersioningUtil.isLiquidation(
                    (DynamicObject) getModel().getValue("epm_entitymembertree"),
                    getModelId(),
                    ((DynamicObject)getModel().getValue("epm_yearmembertree")).getString("id"),
                    ((DynamicObject)getModel().getValue("epm_periodmembertree")).getString("id"));
            getView().updateView("epm_entitymembertree");
        }
        //查询界面
        if(isReportQueryForm()){
            setBtnVisible(false);
            getView().setVisible(true, query_itemkyes);
        }else {
            this.hideBtn("query_export");
            if (isReadOnlyByOrgVersioning) {
                setBtnVisible(false);
            } else {
                super.initBtnState();
            }
        }
    }

    private void setBtnVisible(boolean isVisible){
        // Shows or hides every key in all_itemkyes at once.
        getView().setVisible(isVisible, all_itemkyes);
    }

    @Override
    public void actionSave() {
        super.actionSave();
    }

    @Override
    protected void afterLoadReport() {
        super.afterLoadReport();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Mutual-exclusion handling runs after the base class has processed each property change.
        mutexControl();
    }

    /**
     * 注册公式
     */
    private void registerFormula() {
        //注册 会计科目 函数
        Map<String, Object> formula = new HashMap<>();
        // Declares a formula named "acct" taking 7 arguments. The seven parameter names listed
        // below match that count in order: organization unit, book type, account, fetch type,
        // fiscal year, fiscal period and currency.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), "acct");
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), 7);
        formula.put("returnType", 1);//返回值类型
        Map<String, Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), ResManager.loadKDString("Acct总账科目余额取数公式","MultiTabReportProcessPlugin_0", "epm-eb-budget", new Object[0]));
        description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), Lists.newArrayList(new Map<?, ?>[]{
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("组织单元编码", "MultiTabReportProcessPlugin_1", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("账簿类型编码", "MultiTabReportProcessPlugin_2", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("会计科目编码", "MultiTabReportProcessPlugin_3", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("取数类型", "MultiTabReportProcessPlugin_4", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("会计年度", "MultiTabReportProcessPlugin_5", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("会计期间", "MultiTabReportProcessPlugin_6", "epm-eb-budget", new Object[0])),
                MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("币别编码", "MultiTabReportProcessPlugin_7", "epm-eb-budget", new Object[0]))
        }));
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        // The formula is sent as a one-element list to the client spreadsheet control keyed
        // "report".
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), "report", Lists.newArrayList(new Map<?, ?>[]{formula}));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only EPM forms hook the listener, and only on keys passing the prefix check that do not
        // end in "_id".
        if(isEPM() && checkControlKeyPrefix(this.getView(),e.getKey()) && !e.getKey().endsWith("_id")) {
            BasedataEdit bsEdit = (BasedataEdit)e.getControl();
            bsEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The member F7 is prepared first. For the cell field, the dialog's result is then routed
        // back under the "cellF7" action id.
        switchLeftTreeF7(evt);
        if (evt.getProperty().getName().equals("spreadf7")) {
            FormShowParameter parameter = evt.getFormShowParameter();
            CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
            parameter.setCloseCallBack(closeCallBack);
        }
    }

    /**
     * 将F7维度替换成左侧树的维度
     *
     * @param evt
     */
    private void switchLeftTreeF7(BeforeF7SelectEvent evt) {
        String ctrlKey = evt.getProperty().getName();
        // Applies to prefixed member-tree keys not ending in "_id", and to the spreadsheet cell
        // field "spreadf7".
        if ((checkControlKeyPrefix(this.getView(), ctrlKey) && !ctrlKey.endsWith("_id")) || ctrlKey.equals("spreadf7")) {
            // The F7 parameter is built single-select from the dimension behind the control. It is
            // switched to multi-select only when the incoming list parameter asks for it.
            DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), getCurrentDimNumber(ctrlKey));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), dimObj);
            if(evt.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                f7Param.setMultiSelect(showParameter.isMultiSelect());
            }

            // Outside lookup-list calls, keys without an "epm_" or "eb_" prefix get a range only
            // when they are "spreadf7". All other cases use the member set from
            // getAllMemberByRange, and a null set leaves the range unrestricted.
            if (!"getLookUpList".equals(evt.getSourceMethod()) && !ctrlKey.startsWith("epm_") && !ctrlKey.startsWith("eb_")) {
                if ("spreadf7".equals(ctrlKey)) {
                    //单元格组织弹出单独处理
                    String rangeStr = this.getPageCache().get("spreadf7_rangeFilter");
                    if (StringUtils.isNotEmpty(rangeStr)) {
                        Map<Long, Integer> rangeMap = new LinkedHashMap();

                        try {
                            // The cached range is a JSON list of objects with "id" and "scope",
                            // e.g. [{"id":"101","scope":"2"}] yields {101=2}. The linked map keeps
                            // list order, and a repeated id keeps its last scope.
                            List<Map<String, String>> _ranges = JSON.parseObject(rangeStr, List.class);
                            if (_ranges != null) {
                                for (Map<String, String> _range : _ranges) {
                                    rangeMap.put(IDUtils.toLong(_range.get("id")), Integer.valueOf(_range.get("scope")));
                                }
                            }
                        } catch (Exception ex) {
                            // A parse error is only logged; entries read before the failure are
                            // still applied as the range.
                            log.warn(CommonServiceHelper.getStackTraceStr(ex));
                        }

                        f7Param.setSelectRange(rangeMap);
                    }
                }
            } else {
                Set<Long> selectRangeIds = this.getAllMemberByRange(ctrlKey);
                if (selectRangeIds != null) {
                    f7Param.setSelectRangeIds(selectRangeIds);
                }
            }

            // Preselection reads the first entry of the "KEY_DIM_FLAG" list on the selector's
            // start cell. If it is a DimMember, that member is looked up by model, dimension and
            // number. A match becomes the single preselected id; otherwise nothing is preselected.
            Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
            if (cell != null) {
                Object _obj = cell.getUserObject("KEY_DIM_FLAG");
                if (_obj instanceof List) {
                    List<Object> _datas = (List)_obj;
                    if (!_datas.isEmpty()) {
                        _obj = _datas.get(0);
                        if (_obj instanceof DimMember) {
                            QFBuilder builder = new QFBuilder();
                            builder.add("model", "=", f7Param.getModelId());
                            builder.add("dimension", "=", f7Param.getDimensionId());
                            builder.add("number", "=", ((DimMember)_obj).getNumber());
                            DynamicObject _member = BusinessDataServiceHelper.loadSingleFromCache(f7Param.entityNumber(), "id", builder.toArray());
                            if (_member != null) {
                                f7Param.setSelectIds(Collections.singleton(_member.getLong("id")));
                            }
                        }
                    }
                }
            }

            // The selector returns ListSelectedRow results.
            f7Param.setReturnClassName(ListSelectedRow.class.getName());
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    public String getCurrentDimNumber(String controlKey) {
        // For the cell field, the dimension number comes from the page cache and may be null if
        // nothing was cached.
        if (controlKey.equals("spreadf7"))
            return this.getPageCache().get("spreadf7_dimNumber");
        String dimNumber = null;

        if (checkControlKeyPrefix(getView(), controlKey) && !controlKey.endsWith("_id")) {
            //如果是标准维度
           SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(controlKey);
            if (sysDimensionEnum != null) {
                dimNumber = sysDimensionEnum.getNumber();
            }
            //如果是自定义维度
            else if (controlKey.startsWith("epm_userdefinedmembertree_")) {
                // Custom dimension keys carry the dimension after the prefix, e.g.
                // "epm_userdefinedmembertree_abc" yields "abc", which is then matched against real
                // dimension numbers. Keys matching neither case return null.
                dimNumber = queryDimBumberByLoWNumber(getView(), controlKey.substring("epm_userdefinedmembertree_".length()));
            }
        }
        return dimNumber;
    }

    /**
     * 根据低代码的控件标识找到实际维度number（忽略大小写匹配）
     *
     * @param formView
     * @param dimNumber
     * @return
     */
    private String queryDimBumberByLoWNumber(IFormView formView, String dimNumber) {
        // Scans every dimension number of the model cached under "KEY_MODEL_ID" and returns the
        // first case-insensitive match. For example, "abc" returns "ABC"; with no match it returns
        // null. The DataSet is closed by try-with-resources even on an early return.
        IPageCache pageCache = formView.getService(IPageCache.class);
        QFilter qFilter = new QFilter("model", "=", IDUtils.toLong(pageCache.get("KEY_MODEL_ID")));
        try (DataSet data = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "epm_dimension", "number",
                new QFilter[]{qFilter}, null)) {

            while (data.hasNext()) {
                String number = data.next().getString("number");
                if (number != null && number.equalsIgnoreCase(dimNumber)) {
                    return number;
                }
            }
        }


        return null;
    }

    protected void editDescriptionAction() {

        long tempId = getTemplateId();
        // Uses the fully qualified QFBuilder because the imported QFBuilder is a different class.
        kd.epm.eb.common.ebcommon.common.util.QFBuilder qfBuilder = new kd.epm.eb.common.ebcommon.common.util.QFBuilder();
        qfBuilder.add("id", "=",tempId);
        // Loads only the description field of the current template from the cache.
        DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity_bg","description",qfBuilder.toArray());

        RichTextEditor rap  = this.getControl("editdescription");

        // The template's description text is placed into the "editdescription" rich text editor.
        rap.setText(temp.getString("description"));

    }

}
