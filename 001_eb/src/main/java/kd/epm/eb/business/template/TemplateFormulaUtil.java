/*
 * Keeps a template's fetch-formula cells in a map from a cell-range string to a small attribute
 * map (keys "formulaType", "preText" and "clear") and keeps the spreadsheet control in step with
 * that map. showFormulaPage checks the selection and opens the eb_formulaparam modal, passing any
 * existing attributes in. handleCellFormulaReturnValue then either removes the overlapping entry
 * and resets the cells, or records the range, merges, centres and locks it and writes a
 * descriptive text. replaceFormulaCellValue and refreshUnitFormulaCell turn entries into resolved
 * values such as a unit name, an entity member's text or a year or version name, and
 * updateFormulaMap shifts or drops keys after rows or columns are deleted.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * @ClassName TemplateFormulaUtil
 * @Description 模板编制公式（取数公式）处理
 */
public class TemplateFormulaUtil {
    /**
     * The class has no fields, so this one shared instance carries no state between callers; every
     * method works only on the maps and container passed in.
     */
    private static final TemplateFormulaUtil instance = new TemplateFormulaUtil();

    public static TemplateFormulaUtil getInstance() {
        return instance;
    }

    //编制公式的数据格式：key为单元格区域rec，value中formulaType为编制公式类型，preText为公式前的文本，clear表示清空

    //判断当前区域是否为设置了清空属性的区域
    private boolean isClearFormula(Map<String, String> formulaMap) {
        // An empty attribute map counts as a clear request, so a dialog that returns nothing
        // removes the formula instead of storing an empty entry.
        if (formulaMap.size() == 0) {
            return true;
        }
        // Any non-empty "clear" value triggers clearing; its content is not inspected.
        String clear = formulaMap.get("clear");
        return StringUtils.isNotEmpty(clear);
    }

    //处理返回的公式值结果数据
    public void handleCellFormulaReturnValue(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap, Map<String, String> formulaMap) {

        // With no selection or no container, nothing happens and the formula map is left as it
        // was.
        if (spreadSelector == null || spreadContainer == null) {
            return;
        }
        if (isClearFormula(formulaMap)) {
            //清空
            clearFormula(spreadSelector, spreadContainer, templateFormulaMap);
            return;
        }

        dealRetFormula(spreadSelector, spreadContainer, templateFormulaMap,formulaMap);
    }

    //处理编制公式返回结果
    private void dealRetFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap, Map<String, String> formulaMap) {
        //更新模板数据，判断是否存在编辑公式属性的区域
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        // Every stored range is tested for overlap, so a selection touching two separate formula
        // ranges is rejected before anything changes, while exactly one overlapping range is
        // replaced.
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。",
                    "TemplateFormulaUtil_8", "epm-eb-business", new Object[0]));
        }
        String rect = spreadSelector.getRect();
        //移除旧记录
        if (formulaRecs.size() == 1) {
            // The old key is removed even when it differs from the new rect; for example, stored
            // "B2:C3" and a new selection "C3:D4" overlap, so B2:C3 is dropped and C3:D4 is stored
            // in its place.
            templateFormulaMap.remove(formulaRecs.get(0));
        }
        //加入新记录
        templateFormulaMap.put(rect,formulaMap);
        //合并单元格，显示公式描述
        List<CellArea> areas = new ArrayList<>(16);
        areas.add(new CellArea(spreadSelector.getRect()));
        //设置合并
        spreadContainer.setSpan(areas);
        //设置样式
        spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
        //锁定区域
        spreadContainer.lockCells(areas);
        // An unknown or missing type number gives null, and that part of the text is then empty;
        // the cell text is preText followed by the type's description, with either part empty when
        // absent.
        FormulaTypeEnum formulaType = FormulaTypeEnum.getTypeByNumber(formulaMap.get("formulaType"));
        String preText = formulaMap.get("preText");
        String value = (preText != null? preText :"") + (formulaType != null ? formulaType.getDesc() : "");
        //设置编制公式的文本描述
        setCellValue(spreadContainer, spreadSelector.getRect(), value);
    }

    /**
     * 获取合并、垂直居中对齐样式
     */
    private AreasStyle getMergeCellStyle(List<CellArea> areas) {
        // Builds one style entry whose range is every given area and whose only setting is
        // vertical centre alignment; it serves both a single new range and the whole list in
        // replaceFormulaCellValue.
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(areas);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setStyle(cellStyleInfo);
        return areasStyle;
    }

    //清空指定范围内的编制公式单元格内容，并且更新编制公式对象数据
    private void clearFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap) {
        // Uses the same overlap rule as the set path, but text and style are then reset on the
        // selected rect rather than on the stored key, while the whole stored entry is removed.
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。",
                    "TemplateFormulaUtil_8", "epm-eb-business", new Object[0]));
        }
        //移除旧记录
        if (formulaRecs.size() == 1) {
            templateFormulaMap.remove(formulaRecs.get(0));
        }
        //清空单元格文本
        setCellValue(spreadContainer, spreadSelector.getRect(), null);
        //清除公式单元格样式并解锁
        clearFormulaCellStyle(spreadContainer, spreadSelector.getRect());
    }



    //返回与选定范围有交集的公式区域
    private List<String> getCurAreaFormulasRec(SpreadSelector spreadSelector, Map<String, Map<String, String>> templateFormulaMap) {
        // Returns the keys of stored ranges that overlap the selection according to
        // ExcelUtils.isOverlap, in the map's iteration order; an empty map gives an empty list.
        String rect = spreadSelector.getRect();
        return templateFormulaMap.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
    }


    //设置编辑公式单元格的值
    private void setCellValue(ISpreadContainer spreadContainer, String formulaRec,String value) {
        //1、获取需要设置值的行列索引值
        CellArea area = new CellArea(formulaRec);
        // Only the top-left cell of the range (CellArea row r, column c) receives the value; on a
        // merged range that one cell shows across the span, and a null value empties it.
        List<ECell> cells = new ArrayList<>(16);
        ECell cell = new ECell();
        cell.setRowAndCol(area.getR(), area.getC());
        cell.setValue(value);
        cells.add(cell);
        spreadContainer.updateCellValue2(cells);
    }

    //清除取数公式单元格的样式并解除锁定
    private void clearFormulaCellStyle(ISpreadContainer spreadContainer, String formulaRec) {
        // Clears the styles and unlocks the same area, undoing the style and lock steps applied
        // when a formula is set.
        List<CellArea> areas = new ArrayList<>(16);
        CellArea area = new CellArea(formulaRec);
        areas.add(area);
        //清除样式
        spreadContainer.clearCellsStyle(areas);
        spreadContainer.unlockCells(areas);
    }



    /**
     * 判断控件选定的是否在指定的动态区域范围内
     * @param selectorRec 选定的矩形区域
     * @param areaRec 动态区域起始单元格
     */
    private boolean isInDynamicAreaRange(String selectorRec, String areaRec) {
        // Compares the selection's end coordinates with the start cell axis by axis, so a
        // selection counts as inside once it reaches or passes the start cell on both axes, even
        // if it begins above or left of it.
        RangeModel rangeModel = new RangeModel(selectorRec);
        //核查是否在动态取数范围内
        Point point = ExcelUtils.pos2Point(areaRec);
        return rangeModel.getXEnd() >= point.x && rangeModel.getYEnd() >= point.y;
    }

    /**
     * 判断选定的范围是否在指定的固定区域范围内
     * @param selectorRec 选定的矩形区域
     * @param areaRanges 固定区域列表
     * @return 与任一固定区域存在交集时返回true
     */
    private boolean isInFixAreaRange(String selectorRec, List<IMultiAreaSetting> areaRanges) {
        // Any partial overlap with a fixed area is enough, not full containment; an empty area
        // list gives false.
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (ExcelUtils.isOverlap(selectorRec,areaRange.getAreaRange())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示编制公式向导界面
     * @param plugin 父类页面视图
     * @param spreadSelector 编制公式绑定的单元格位置选择
     * @param templateModel 模板模型
     * @param isFix 是否为定点模板
     */
    public void showFormulaPage(AbstractFormPlugin plugin, SpreadSelector spreadSelector, ITemplateModel templateModel, boolean isFix) {

        // The check shows its own tip when it fails, so the caller only has to stop.
        if (!formulaAreaCheck(plugin, spreadSelector, templateModel,isFix)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_formulaparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Can throw when the selection overlaps two formula ranges, which aborts before the dialog
        // opens.
        Map<String, String> notAreaFormulaCell = getNotAreaFormulaCell(spreadSelector, templateModel.getFormulaMap());
        //将已有的公式设置传入到设置界面
        if (notAreaFormulaCell.size() != 0) {
            // Each stored attribute becomes a custom parameter under the same key, so the dialog
            // receives formulaType, preText and any other key that was saved.
            notAreaFormulaCell.forEach(formShowParameter::setCustomParam);
        }
        // The plugin receives the dialog's result through its close callback under the action id
        // "setFormula".
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "setFormula"));
        plugin.getView().showForm(formShowParameter);
    }

    //当模板数据区域存在编辑公式区域时，数据区域不允许选定公式区域
    private boolean formulaAreaCheck(AbstractFormPlugin plugin, SpreadSelector spreadSelector, ITemplateModel templateModel,boolean isFix) {

        // A null selection is reported to the user and blocks the dialog.
        if (spreadSelector == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要设置函数的范围。",
                    "TemplateFormulaUtil_0", "epm-eb-business", new Object[0]));
            return false;
        }

        boolean isInAreaRange = false;
        String rect = spreadSelector.getRect();
        if (isFix) {
            //定点模板
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            isInAreaRange = isInFixAreaRange(rect, areaRanges);
        }else {
            //动态模板，根据起始单元格来判断
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            // Without a partition setting there is no dynamic data area to protect, so any
            // selection passes.
            if (partitionSetting == null){
                return true;
            }
            String startPosition = partitionSetting.getPartitionInfo().getStartposition();
            isInAreaRange = isInDynamicAreaRange(rect,startPosition);
        }

        // A selection overlapping the data area is refused, which keeps formula ranges and data
        // areas apart.
        if (isInAreaRange) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据区域范围内不允许引用公式取数。",
                    "TemplateFormulaUtil_1", "epm-eb-business", new Object[0]));
            return false;
        }

        return true;
    }

    //获取指定范围内的是否存在编辑公式区域
     private Map<String, String> getNotAreaFormulaCell(SpreadSelector spreadSelector,  Map<String, Map<String, String>> formulaMap) {
        // Returns a fresh empty map on null input, so callers can always iterate the result.
        if (spreadSelector == null || formulaMap == null) {
            return new HashMap<>(16);
        }
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, formulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。",
                    "TemplateFormulaUtil_2", "epm-eb-business", new Object[0]));
        }
        // When one range overlaps, the stored attribute map itself is returned; no copy is made
        // here.
        return formulaRecs.size() == 0 ? new HashMap<>(16) :formulaMap.get(formulaRecs.get(0));
    }


    //刷新单位数据
    public void refreshUnitFormulaCell(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, String unit) {
        // Only UNIT entries are rewritten; each gets preText plus the unit name, written to the
        // range's top-left cell, and nothing is sent to the container when no UNIT entry exists.
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((key,value) -> {
            String formulaType = value.get("formulaType");
            FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
            if (FormulaTypeEnum.UNIT == typeByNumber) {
                RangeModel rangeModel = new RangeModel(key);
                int row = rangeModel.getYStart();
                int col = rangeModel.getXStart();
                String preText = value.get("preText");
                ECell cell = new ECell();
                cell.setRowAndCol(row, col);
                cell.setValue((preText == null ? "" : preText) + getUnitName(unit));
                cells.add(cell);
            }
        });

        if (cells.size() != 0) {
            spreadContainer.updateCellValue2(cells);
        }
    }

    //替换公式单元格文本成结果值
    public void replaceFormulaCellValue(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, String processType, Long processId, String entityNumber, String dataUnit,
                                        Long modelId, int displayTypeIndex, Long entityViewId) {
        List<ECell> cells = new ArrayList<>(16);
        List<CellArea> areas = new ArrayList<>(16);
        // 根据显示格式，获取需要显示长编码、全名的维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(displayTypeIndex, modelCacheHelper);
        boolean hasEntityLongDisplay = longDisplayDimNums.contains(SysDimensionEnum.Entity.getNumber());
        // Every entry, whatever its type, is merged, centred and filled again, so this call both
        // restores the layout and fills in resolved values.
        formulaMap.forEach((key,value) -> {
            RangeModel rangeModel = new RangeModel(key);
            int row = rangeModel.getYStart();
            int col = rangeModel.getXStart();
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            cell.setValue(getShowValue(value, processType, processId, entityNumber, dataUnit, modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay));
            cells.add(cell);
            areas.add(new CellArea(key));
        });
        if (cells.size() != 0) {
            //设置合并
            spreadContainer.setSpan(areas);
            //设置样式
            spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
            //填入单元格
            spreadContainer.updateCellValue2(cells);
        }
    }

    private String getShowValue(Map<String, String> formulaInfo, String processType, Long processId, String entityNumber, String dataUnit, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay) {
        // The shown value is preText followed by the resolved value, with a missing preText
        // treated as empty.
        String preText = formulaInfo.get("preText");
        String formulaType = formulaInfo.get("formulaType");
        //根据公式类型字符串，进行解析
        String formulaValue = getFormulaValue(dataUnit, formulaType, processType, processId, entityNumber, modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay);
        return (preText == null ? "" : preText) + formulaValue;
    }

    /**
     * 获取指定公式类型的值结果
     * @param modelId 模型id
     * @param displayTypeIndex 维度显示类型
     * @param entityViewId 组织视角
     */
    public String getFormulaValue (String dataUnit, String formulaType, String processType, Long processId, String entityNumber, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay) {
        // The checks run in a fixed order: no type gives an empty string, no process type gives
        // the type's static description, then UNIT and ENTITY are resolved locally, and every
        // other type is looked up from the report scheme or the task list.
        if (StringUtils.isEmpty(formulaType)) {
            //兼容取数公式没有类型的情况
            return "";
        }
        if (StringUtils.isEmpty(processType)) {
            //当无过程信息时，直接显示自定义文本
            return getSelfDesc(formulaType);
        }
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        if (FormulaTypeEnum.UNIT == typeByNumber) {
            return getUnitName(dataUnit);
        }

        // The member is looked up in the entity dimension for the given view; a missing member, or
        // a display index matching no branch, leaves the result empty.
        if (FormulaTypeEnum.ENTITY == typeByNumber){
            //从模型缓存中获取组织维度成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Member member =  modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),entityViewId,entityNumber);
            String formulaValue = "";
            String simpleName = "";
            if (member != null) {
                // 取数维度信息
                if (MemberDisplayTypeEnum.NAME.getIndex() == displayTypeIndex) {
                    formulaValue = member.getName();
                } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = member.getNumber();
                } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = member.getName() + ":" + member.getNumber();
                } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == displayTypeIndex) {
                    simpleName = StringUtils.isEmpty(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                    formulaValue = simpleName + ":" + member.getNumber();
                } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == displayTypeIndex) {
                    formulaValue = StringUtils.isEmpty(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == displayTypeIndex) {
                    // The long name is built from the member's parents in order for this view, but
                    // only when the display type marks the entity for long display; otherwise the
                    // plain name is used.
                    formulaValue =  hasEntityLongDisplay ? member.getLongName(modelCacheHelper.getParentsByOrder(entityViewId, member, false)) : member.getName();
                } else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == displayTypeIndex){
                    formulaValue = hasEntityLongDisplay ? member.getLongNumber() : member.getNumber();
                } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = hasEntityLongDisplay ? member.getLongName(modelCacheHelper.getParentsByOrder(entityViewId, member, false)) + ":" + member.getLongNumber() : member.getName() + ":" + member.getNumber();
                }
            }
            return formulaValue;
        }

        //区分报表方案过程
        if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
            return getFormulaValueFromRptScheme(processId, typeByNumber);
        }else {
            return getFormulaValueFromTask(modelId, processId, typeByNumber);
        }
    }

    // 从报表方案中获取相关信息
    private String getFormulaValueFromRptScheme(Long processId, FormulaTypeEnum typeByNumber) {
        // Loaded from cache by id; if no record is found the result is null.
        DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_schemeassign");
        if (schemeAssign == null) {
            return null;
        }
        // BUDGET maps to the year name, and every other type reaches the version name.
        if (FormulaTypeEnum.BUDGET == typeByNumber) {
            return schemeAssign.getString("year.name");
        }else {
            return schemeAssign.getString("version.name");
        }
    }

    //从任务表中获取相关信息
    private String getFormulaValueFromTask(Long modelId, Long processId, FormulaTypeEnum typeByNumber) {
        // Task lists linked to the process are resolved from the model and process ids.
        Collection<Long> taskListIds = ReportVarUtil.getTaskListFromTaskProcess(modelId, processId);
        //取过程绑定的第一条任务
        Long taskListId = taskListIds.iterator().next();
        //从任务表中，查询该任务表绑定的年+版本维度信息
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "year.name, version.name", new QFilter[]{new QFilter("id", "=", taskListId)});
        if (FormulaTypeEnum.BUDGET == typeByNumber) {
            return query.getString("year.name");
        }
        return query.getString("version.name");
    }

    //获取公式自定义的类型的信息
    private String getSelfDesc(String formulaType) {
        // An unknown type number gives an empty string instead of null.
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        if (typeByNumber == null) {
            return "";
        }
        return typeByNumber.getDesc();
    }

    private String getUnitName(String unit) {
        String name = "";
        // Each listed unit code maps to a localised unit name, and any other code gives an empty
        // string.
        switch (unit) {
            case "0":
                name =  ResManager.loadKDString("元",
                        "TemplateFormulaUtil_3", "epm-eb-business", new Object[0]);
                break;
            case "3"://千元
                name =  ResManager.loadKDString("千元",
                        "TemplateFormulaUtil_4", "epm-eb-business", new Object[0]);
                break;
            case "4"://万元
                name =  ResManager.loadKDString("万元",
                        "TemplateFormulaUtil_5", "epm-eb-business", new Object[0]);
                break;
            case "6"://百万元
                name =  ResManager.loadKDString("百万元",
                        "TemplateFormulaUtil_6", "epm-eb-business", new Object[0]);
                break;
            case "8"://亿元
                name =  ResManager.loadKDString("亿元",
                        "TemplateFormulaUtil_7", "epm-eb-business", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }

    //更新formulaData的内容
    public void updateFormulaMap(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, List<Integer> colIndexes) {
        // With no stored formulas there is nothing to shift.
        if (formulaMap.size() == 0) {
            return;
        }
        //需要修改整个区域，记录需要更改矩形的集合
        Map<String,String> replaceMap = new HashMap<>(16);
        //需要删除的（在删除的行和列的索引）
        List<String> deleteList = new ArrayList<>(16);
        //判定是否在删除list集合中，在则从集合中剔除，删除后将剩余的上移
        formulaMap.forEach((key,value) -> {
            CellArea area = new CellArea(key);
            int row = area.getR();
            int col = area.getC();
            // Only the start cell is tested, so a range whose first row or column is deleted is
            // dropped, while a range that merely spans a deleted row or column is kept at its
            // original size.
            if ((rowIndexes != null && rowIndexes.contains(row)) || (colIndexes != null && colIndexes.contains(col))) {
                //需要删除这条记录
                deleteList.add(key);
            }else{
                if (rowIndexes != null) {
                    // For example, a range starting at row 10 with deleted rows [2, 5, 12] has two
                    // smaller indexes, so it moves up by 2 to row 8; the indexes must use the same
                    // base as CellArea's row and column.
                    int sums = existLargerSums(row, rowIndexes);
                    if (sums != 0) {
                        //存在更小的删除行，将行-sums(小于当前索引的删除项个数）
                        replaceMap.put(key, getAfterRemoveRec(area, sums, true));
                    }
                }
                if (colIndexes != null) {
                    int sums = existLargerSums(col, colIndexes);
                    if (sums != 0) {
                        //上次的替换值
                        String rec = replaceMap.get(key);
                        if (StringUtils.isNotEmpty(rec)) {
                            area = new CellArea(rec);
                        }
                        //存在更小的删除列，将列-sums(小于当前索引的删除项个数）
                        replaceMap.put(key, getAfterRemoveRec(area, sums, false));
                    }
                }
            }
        });

        //删除无用项
        deleteList.forEach(formulaMap::remove);
        //修正替换后需要替换成矩形数据
        Map<String,Map<String,String>> tmp =  new HashMap<>(formulaMap);
        // All old keys are removed before any new key is added, so a shifted range landing on a
        // key that is itself moving does not lose either entry.
        replaceMap.keySet().forEach(formulaMap::remove);
        replaceMap.forEach((key,value) -> {
            Map<String, String> formula = tmp.get(key);
            if (formula != null) {
                formulaMap.put(value,formula);
            }
        });
    }

    // 处理浮动区的数据替换，仅处理浮动列：从列索引集合中剔除浮动列
    private void dealFloatArea(List<Integer> colIndexes,  IMultiAreaSetting areaSetting)  {
        // No float information means there are no columns to exclude.
        List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
        if (floatInfos == null || floatInfos.size() == 0) {
            return ;
        }
        String areaRange = areaSetting.getAreaRange();
        RangeModel rangeModel =  new RangeModel(areaRange);
        int colIndex = rangeModel.getYStart();
        floatInfos.forEach(e -> {
            for (int i = e.getCol_offset(); i <= e.getColEnd_offset(); i++) {
                // Integer.valueOf makes this List.remove(Object), which removes by value; an int
                // argument would remove by position instead.
                colIndexes.remove(Integer.valueOf(colIndex +i +1));
            }
        });
    }

    private String getAfterRemoveRec(CellArea area, int sums, boolean isRow) {
        int row = area.getR();
        int col = area.getC();
        // Shifts both start and end by sums along one axis and keeps Rc rows and Cc columns;
        // xy2Pos takes column first, so a 3-column, 2-row area at column 2, row 10 shifted 2 rows
        // becomes (2,8) to (4,9).
        String startPos = isRow ? ExcelUtils.xy2Pos(col, row - sums) : ExcelUtils.xy2Pos(col - sums, row);
        String endPos = isRow ?  ExcelUtils.xy2Pos(col + area.getCc() -1, row - sums + area.getRc() - 1)
                : ExcelUtils.xy2Pos(col + area.getCc() - sums -1, row + area.getRc() - 1);
        return startPos +":" + endPos;
    }

    //统计目标索引集合中小于当前行列索引的个数
    private int existLargerSums(int index, List<Integer> indexes) {
        // Counts the indexes strictly below the given index, counting each duplicate separately;
        // that count is exactly how far a cell moves after those rows or columns are deleted.
        int sum = 0;
        for (Integer integer : indexes) {
            if (integer < index) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * 根据指定的公式区域数据和显示值，返回所有的稿纸区域取数数据
     * @param isDivideCell 是否需要填充区域内所有单元格
     */
    public List<ECell> getAllAreaCells(String rec, String formulaValue, boolean isDivideCell) {
        RangeModel rangeModel = new RangeModel(rec);
        int row = rangeModel.getYStart();
        int col = rangeModel.getXStart();
        List<ECell> cells = new ArrayList<>(16);
        // Without division only the top-left cell is produced, which suits a merged range.
        if (!isDivideCell) {
            //仅填充首个单元格
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            cell.setValue(formulaValue);
            cells.add(cell);
        }else{
            //需要填充所有的单元格
            int rowEnd = rangeModel.getYEnd();
            int colEnd = rangeModel.getXEnd();
            // Produces one cell per position in row-major order, so a 2x2 range yields four cells
            // with the same value.
            for (int i = row; i <= rowEnd; i++) {
                for (int j = col; j <= colEnd; j++) {
                    ECell cell = new ECell();
                    cell.setRowAndCol(i, j);
                    cell.setValue(formulaValue);
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    //清空所有的编辑公式数据内容
    public void clearAllFormulas(ISpreadContainer spreadContainer,Map<String, Map<String, String>> templateFormulaMap) {
        // Removing through the iterator allows deletion during traversal without a
        // ConcurrentModificationException, and the map is empty afterwards.
        Iterator<Map.Entry<String, Map<String, String>>> templateFormulaIterator = templateFormulaMap.entrySet().iterator();
        while (templateFormulaIterator.hasNext()){
            Map.Entry<String, Map<String, String>> templateFormula = templateFormulaIterator.next();
            //清空单元格文本
            setCellValue(spreadContainer, templateFormula.getKey(), null);
            //清除公式单元格样式并解锁
            clearFormulaCellStyle(spreadContainer, templateFormula.getKey());
            //移除公式数据
            templateFormulaIterator.remove();
        }
    }

    /**
     * The confirm callback id "btn_setearea_clearformula" is what the caller's confirm handler
     * must match to act on the user's answer.
     */
    public void showClearFormulaConfirm(IFormView view) {
        view.showConfirm(ResManager.loadKDString("模板已设置编制属性，是否确定设置数据区域？如确认将清除所有的编制属性。",
                "TemplateFormulaUtil_10", "epm-eb-business", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_setearea_clearformula"));
    }

    /**
     * 检查指定位置是否存在编制公式，存在则恢复其显示值并提示无法清除
     */
    public void checkExistFormula(IFormView view, ISpreadContainer spreadContainer, String position, Map<String, Map<String, String>> templateFormulaMap) {
        // A null or empty map means no position can hold a formula.
        if (templateFormulaMap == null || templateFormulaMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> templateFormula: templateFormulaMap.entrySet()) {
            String rec = templateFormula.getKey();
            // Each stored range overlapping the position is handled, so several overlaps restore
            // several cells and raise one notification each.
            if (!ExcelUtils.isOverlap(rec,position)){
                continue;
            }
            //恢复公式单元格的显示值
            setCellValue(spreadContainer, templateFormula.getKey(), getShowValue(templateFormula.getValue(), null, 0L, null, null, 0L, MemberDisplayTypeEnum.NAME.getIndex(), 0L, false));
            view.showErrorNotification(ResManager.loadKDString("该区域已设置编制属性，无法清除内容。",
                    "TemplateFormulaUtil_11", "epm-eb-business", new Object[0]));
        }
    }
}
