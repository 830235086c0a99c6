package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportHelper;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {


    private ITemplateModel templateModel = null;


    public String getSpreadKey() {
        return "template_spread";
    }


    /**
     * Drops hidden-dimension entries whose number is not among the current dimensions. Returns
     * null unchanged.
     */
    private ITemplateModel ensureAllDims(ITemplateModel iTemplateModel) {
        List<String> allDimNumbers = getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        if (iTemplateModel != null) {
            iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
        }
        return iTemplateModel;
    }


    /**
     * Reuses the held model, but refills its base info from the page cache (or the show parameter)
     * whenever the base info is missing or has a zero id or model id.
     */
    public ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            if (templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0 || templateModel.getTemplateBaseInfo().getModelID() == 0) {
                String templateinfo = getPageCache().get("bgtemplate_info");
                if (StringUtils.isEmpty(templateinfo)) {
                    templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
                }
                if (StringUtils.isNotEmpty(templateinfo)) {
                    templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
                }
            }
            return templateModel;
        }

        // The page cache comes first and the form's custom parameter second. With neither present,
        // an empty FixTemplateModel is used.
        String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

    /**
     * Always rebuilds a fresh model from the cache or the parameters and never touches the held
     * field, so changes made to the result are not stored in the model.
     */
    public ITemplateModel getCacheTemplateModel() {
        String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel = null;
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

    public void cacheTemplateModel() {
        cacheTemplateModel(false);
    }

    /**
     * Does nothing until a model has been loaded. Base info is written only on request, because
     * getTemplateModel reloads it from "bgtemplate_info".
     */
    public void cacheTemplateModel(boolean isCacheBaseInfo) {
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
            if (isCacheBaseInfo) {
                getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            }
        }
    }

    /**
     * Fills in a missing id (null or 0) and an empty name on hidden, viewpoint and page dimensions
     * from the current dimension list. Dimensions without a number, or not found there, are left
     * as they are.
     */
    private ITemplateModel getTemplateModelFullInfo() {
        ITemplateModel iTemplateModel = getTemplateModel();
        List<IDimension> dimensions = new ArrayList<>(16);
        iTemplateModel.getHidedimentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        iTemplateModel.getViewpointmembentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        iTemplateModel.getPagemembentry().forEach(
                e -> dimensions.add(e.getDimension())
        );
        dimensions.forEach(
                e -> {
                    if (e.getNumber() != null) {
                        IDimension dimension = getDimByNumber(e.getNumber());
                        if (dimension!=null){
                            if ( e.getId() == null ||  e.getId() == 0L) {
                                e.setId(dimension.getId());
                            }
                            if (StringUtils.isEmpty(e.getName())) {
                                e.setName(dimension.getName());
                            }
                        }
                    }
                }
        );
        return iTemplateModel;
    }

    /**
     * Templates with no id (null or 0) are never locked; unlockReport applies the same rule, so
     * lock and unlock stay paired.
     */
    private void lockReport() {
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid != 0) {
            TemplateMutexServiceHelper.lock(getTemplateModel().getTemplateBaseInfo().getId(), getTemplateModel().getModelId());
        }
    }

    private void unlockReport() {
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid != 0) {
            TemplateMutexServiceHelper.unlock(templateid, getTemplateModel().getModelId());
        }
    }

    private void refreshEbTemplateListView() {
        CloseCallBackUtil.reSetParentView(getView(), (String) getView().getFormShowParameter().getCustomParam("parentpageid"));
    }


    protected void refreshBtnUnitStyle() {
        // The data unit must be an integer string, or parseInt throws.
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()), getView(), "btn_dataunit");
    }

    protected String getDataUnit() {
        return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
    }

    private void changebtnUnit(String itemkey) {
        Set<String> unitbtns = Sets.newHashSet(new String[]{"btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8"});
        if (unitbtns.contains(itemkey)) {
            // The unit is the last character of the button key, e.g. "btn_unit6" gives "6". Keys
            // outside the set are ignored.
            String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
            getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
            // Only the model JSON is cached here; the changed base info reaches the page cache
            // only when cacheTemplateModel(true) is called.
            cacheTemplateModel();
            refreshBtnUnitStyle();
        }
    }

    private void showBaseInfoForm() {
        ITemplateModel templateModel = getTemplateModel();
        CloseCallBack closeCallBack = new CloseCallBack(this, "templatebaseinfoclosecallback_eb");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templateentity");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        // Passes on whatever the page cache holds for "issetarea", which may be null.
        formShowParameter.setCustomParam("issetarea",getPageCache().get("issetarea"));
        formShowParameter.setCaption(ResManager.loadKDString("预算模板", "FixTemplateProcess_22", "epm-eb-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }


    /**
     * 弹出度量样式设置界面
     */
    private void showMetricStyleForm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_metriccellstyle");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());

        // Gives the style form the cached model JSON, or else the JSON this form was opened with.
        // Changes not yet cached are not included.
        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
        } else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }

        getView().showForm(formShowParameter);
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        Object newValue = cellValueEvent.getNewValue();
        ECell eCell = cellValueEvent.getCell();
        int r = eCell.getRow();
        int c = eCell.getCol();
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        // A cell outside every area range keeps its typed value; only the template formula check
        // runs for it.
        if (area == null) {
            TemplateFormulaUtil.getInstance().checkExistFormula(getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap());
            return;
        }

        ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, getTemplateModel().getAreaRanges());
        // Property cells copy the typed value and user object onto the area's cell, and skip
        // member resolution.
        if (TemplateHelper.checkPropertyCell(areaCell)) {
            areaCell.setValue(eCell.getValue());
            areaCell.setUserObject(eCell.getUserObject());
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        IDimension dimension = getDimensionOnRowCol(r, c);
        if (dimension == null) {// 非维度单元格，数据区域内强制设置空公式
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            // Only cells at or below and right of the area's absolute start point are data cells.
            // These are forced to an empty formula and reset; cells above or left of it keep their
            // input.
            if (r>=startPoint.y && c >= startPoint.x ) {
                getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
                CellArea cellArea = new CellArea(r, c, 1, 1);
                getspreadContainer().resetCell(Collections.singletonList(cellArea));

                if (newValue != null) {
                    getView().showTipNotification(ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        boolean isFloatCell =  areaCell != null &&  areaCell.isFloatCell();

        // Float cells never hold a member value, so the typed text is cleared and no member is
        // looked up.
        if (isFloatCell){
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }else {
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
            boolean isBaseView = DimensionViewServiceHelper.getInstance().isBaseView(viewId);
            // Members of a non-base view live in eb_viewmember and are filtered by view id.
            // Base-view members come from the dimension's own member entity, with analyze-view
            // members left out.
            String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";

            QFilter qfModel = new QFilter("model", "=", getModelId());
            QFilter qfDimension = new QFilter("dimension", "=", dimension.getId());
            // Account members are also scoped to the template's dataset, since the same number can
            // exist in other datasets.
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                qfDimension.and(new QFilter("dataset", "=", dataSetId));
            }
            if (isBaseView) {
                qfDimension.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
            } else {
                qfDimension.and("view", "=", viewId);
            }

            // A null new value turns into the text "null" here. It is still non-empty, so it also
            // reaches the period-variable lookup below.
            String numberName = cellValueEvent.getNewValue() + "";
            Boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());

            QFilter qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or("name", "=", getNumberName(numberName, isPeriod));
            // Entity members and members of epm_userdefinedmembertree can also be matched by
            // simple name, besides number and name.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber()) || StringUtils.equals("epm_userdefinedmembertree", dimension.getMemberModel())) {
                qfNumberName.or("simplename", "=", getNumberName(numberName, isPeriod));
            }

            boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);
            String selectField = isMetric ? "id,number,name,use" : "id,number,name";

            boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || !SysDimensionEnum.include(dimension.getNumber(), true);
            String newSelectField = isExistSimpleName ? selectField + ",simplename" : selectField;

            DynamicObject memObj = null;
            boolean multiMatch = false;
            DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[]{qfModel, qfDimension, qfNumberName});
            if (mems != null) {
                // Only a single match becomes the member. Two or more hits set multiMatch, so the
                // cell shows the ambiguous-name message instead of "member does not exist".
                if (mems.length == 1) {
                    memObj = mems[0];
                } else if (mems.length > 1) {
                    multiMatch = true;
                }
            }

            // 部分支持周期综合表达式=2+3、2-3
            boolean isVar = false;
            if (memObj == null && StringUtils.isNotEmpty(numberName)) {
                isVar = true;
                qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or("name", "=", getNumberName(numberName, isPeriod));
                memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField, new QFilter[]{qfModel, new QFilter("dimension", "=", dimension.getId()), qfNumberName});
            }

            Map<String, List<ECell>> cellsMap = null;
            if (memObj != null) {
                DefaultDimMember dimMem;
                if (isVar) {
                    dimMem = createVarDimMember(numberName, memObj.getString("number"));
                } else {
                    dimMem = new DefaultDimMember(memObj.getLong("id"), memObj.getString("name"), memObj.getString("number"), 0);
                }
                if (isMetric && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))) {
                    dimMem.setUse(memObj.getString("use"));
                }
                // simplename is read only when the loaded entity really has that property, because
                // isExistSimpleName is worked out from the dimension number, not from the entity.
                if (isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename") && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))) {
                    dimMem.setSimpleName(memObj.getString("simplename"));
                }
                cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
            } else {
                // An unmatched entry clears the members bound to this cell in the model before the
                // error text is written into the cell.
                cellsMap = updateTemplateModelDimMembers(r, c, null);
                if (cellValueEvent.getNewValue() != null) {
                    if (multiMatch) {
                        eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员名称，建议使用维度成员编码复制粘贴:%1", "FixTemplateProcess_49", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    } else {
                        eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    }
                }
                getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            }

            // 在设置了数据属性后，返回了属性的单元格信息,设置属性的默认值
            if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
                setSpreadPropertyValue(r, c, cellsMap.get("property"));
            }
        }

        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
        areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
        getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));

        // Only non-float dimension cells are registered as list cells.
        if (!isFloatCell) {
            getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
        }
    }

    /**
     * 根据手动输入的周期变量表达式创建变量成员，编码以"@"开头
     */
    private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
        String name;
        String number;
        // When the text contains "@", only the part after the last "@" is kept, and it becomes
        // both the name and the number.
        if (numberName.contains("@")) {
            String[] arr = numberName.split("@");
            name = arr[arr.length - 1];
            number = name;
        } else {
            name = numberName;
            // "+" is checked before "-", so text holding both splits on "+" and keeps only the
            // part after the last "+" as the offset.
            if (name.contains("+")) {
                String[] offset = numberName.split("\\+");
                number = dimNumber + "+" + offset[offset.length - 1];

            } else if (name.contains("-")) {
                String[] offset = numberName.split("-");
                number = dimNumber + "-" + offset[offset.length - 1];
            } else {
                number = dimNumber;
            }
        }

        // Strips any "@" that came in through dimNumber or the offset, so the single "@" prefix
        // added below is the only one.
        number = number.replace("@", "");
        return new DefaultDimMember(0L, name, "@" + number, 0);
    }
}
