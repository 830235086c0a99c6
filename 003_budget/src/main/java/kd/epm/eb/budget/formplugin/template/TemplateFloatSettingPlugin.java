/*
 * Drives the float-setting dialog of a budget template. The user picks one data area of the
 * spreadsheet, adds float ranges inside it, and sets per-dimension options for each range. Options
 * are float or fixed, member scope, where new members go, float position and sequence.
 * afterCreateNewData fills the data-area combo and rebuilds the entry grid from the stored
 * PositionInfo. Toolbar and button clicks switch between panels and open member pickers, and
 * closedCallBack writes picker results back into the grid. btn-confirm runs saveModel, which turns
 * the grid rows into base points on that PositionInfo and passes it to the parent. Shared state
 * lives in the page cache: panel state, float direction ("row"/"col"), the JSON list of ranges
 * added so far, one JSON member list per range plus dimension number, and a "change" flag that
 * mutes propertyChanged during reloads.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.SubPage;
import kd.epm.eb.budget.formplugin.report.floatreport.SeqLogicImpl;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.MembAddPositionEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.SelectPageType;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.SpreadSelectTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DynamicEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.util.PlatUtil;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;

/**
 * Registers itself as the before-F7 listener of the unfloatmem field, and as the callback target
 * of the confirm boxes and pickers it opens, so their results return to confirmCallBack and
 * closedCallBack.
 */
public class TemplateFloatSettingPlugin extends AbstractTemplateBasePlugin
        implements BeforeF7SelectListener, BasedataFuzzySearchListener, SubPage {
    private static final String entryentity = "entryentity";
    /**
     * Page cache key for panel state. It holds "show" while the main panel is visible and
     * SelectPageType.FLOAT's name while a sub panel is open; beforeClosed reads it to decide
     * whether closing only returns to the main panel.
     */
    private static final String PAFETYPE = "pagetype";
    /**
     * Page cache key for the JSON list of float ranges already added. put2SelectAreas checks new
     * ranges against it for overlap.
     */
    private static final String SELECTAREAS = "selectareas";
    /**
     * Page cache key for the float direction, "row" or "col". One direction applies to all ranges
     * of a data area, and saveModel encodes it as direct 2 or 1.
     */
    private static final String FLOATTYPE = "floattype";
    private static final String FLOATMEMTEXT = "floatmemtext";
    /**
     * Entry field that shows the new-member position text. It is also the action id that
     * closedCallBack matches for the single-member F7 result.
     */
    private static final String NEWMEMBAS = "newmembas";
    private static final String ISSEQ = "isseq";
    private static final String NEWMEMAREA = "newmemarea";
    private static final String UNFLOATMEM = "unfloatmem";
    /**
     * Field key "showfloatarea" holds the display text of the chosen float row or column.
     * FLOATAREAINDEX holds its zero-based index in the range.
     */
    private static final String FLOATAREA = "showfloatarea";
    private static final String FLOATAREAINDEX = "floatareaindex";
    private static final String DELETEFLOATAREA = "deletefloatarea";
    private static final String AREALISTEDIT = "arealistedit";
    /**
     * Entry value for the alignment row or column, stored as an offset from the data area's start
     * cell rather than as an absolute index.
     */
    private static final String ORGINDEX = "orgindex";

    @Override
    public void initialize() {
        // Only unfloatmem gets this listener, so only its clicks and typed lookups pass through
        // beforeF7Select.
        super.initialize();

        BasedataEdit unfloatmem = (BasedataEdit)getControl(UNFLOATMEM);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(true,  "showpanel");
        getView().setVisible(false,  "areapanel");
        getView().setVisible(false,  "combopanel");

        getView().setVisible(false,  "orglocal");
        getView().setVisible(false,  "orglocal");

        // Starts in the "show" state so the first close of the form is not intercepted by
        // beforeClosed.
        getPageCache().put(PAFETYPE, "show");
        String select = (String)getFormCustomParam("select");
        this.getModel().setValue("area", select);
        // setDataList must run first because it fills the data-area combo from the ps parameter.
        // lockUnFloatMembBtn must run after loadFloatArea because it disables unfloatmem on the
        // rows that loadFloatArea marks as floating.
        setDataList();
        loadFloatArea();
        lockUnFloatMembBtn();
        // 根据系统参数 CM007 设置是否显示序列
        this.setValue("isshowseq", ConfigServiceHelper.getBoolParam(getModelId(), "CM007"));
    }

    /**
     * 设置数据区域下拉内容
     */
    private void setDataList() {
        // Combo values are 1-based positions in the area manager's iteration order. The
        // value-to-range map goes into the page cache so propertyChanged("dataarea") can turn a
        // chosen value back into a range.
        Map<String, String> map = new HashMap<>(16);
        String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
        ComboEdit comboEdit = (ComboEdit)this.getControl("dataarea");
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>(10);
        int i = 1;
        int val = 1;
        // Example: areas A1:C5, E1:G5 and A7:C9 get values "1", "2" and "3". If ps is E1:G5, val
        // ends as 2 and that entry is preselected. If no area matches ps, val stays 1.
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = e.getAreaRange();
            keysAndValue[1] = String.valueOf(i);
            map.put(keysAndValue[1], keysAndValue[0]);
            keysAndValues.add(keysAndValue);
            if (ps.getAreaRange().equals(e.getAreaRange())) {
                val = i;

            }
            i++;
        }

        keysAndValues.forEach(new DynamicEnum(items));
        comboEdit.setComboItems(items);
        getPageCache().put("dataareamap", SerializationUtils.toJsonString(map));
        getModel().setValue("dataarea", val);
        // After the loop i equals the area count plus one, so i > 2 means there are at least two
        // data areas. Only then is the notice about switching areas shown.
        if(i > 2){
            getView().setVisible(true, "lab_datanoti");
        }else{
            getView().setVisible(false, "lab_datanoti");
        }
    }

    /**
     * Reads the direction stored in the spread model: direct 1 gives "col", anything else "row".
     * The inner loop returns on its first pass, so only the first base point of the first position
     * info that has one is used. Returns null when no position info has base points.
     */
    private String getFloatTypeFromModel(){
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            for(Iterator iterator = p.getBasePoints().iterator(); iterator.hasNext();) {
                BasePointInfo bs = (BasePointInfo)iterator.next();

                if(1 == bs.getDirect()){
                    return "col";
                }
                return "row";
            }
        }
        return null;
    }

    /**
     * Called by bar-confirm. It validates the typed range, works out whether it lies below-left
     * (row float) or right-top (column float) of the current data area, and enforces a single
     * direction. It then records the range and appends one entry row per row or column dimension
     * of the matching template area. Each failed check throws KDBizException before any entry row
     * is added.
     */
    public void addFloatArea(String select) {

        checkCell(select);
        String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
        // 所选区域相对于父区域的位置
        SpreadSelectTypeEnum selectType= SpreadAreaUtil.selectedInCanFloatArea(select, ps.getStartPosition(), ps.getAreaRange());


        String floattype = getPageCache().get(FLOATTYPE);
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        // New rows are appended after the existing ones, starting at the current row count.
        int index = dcs.size();
        // With an empty grid the cached direction is ignored, and the direction stored in the
        // spread model decides instead. When nothing is stored, the first range may choose either
        // direction.
        if(index ==0){
            floattype = null;
        }
        if(floattype == null){
            floattype = this.getFloatTypeFromModel();
        }
        // The codes passed to isCanFloatSet match saveModel's direct encoding: 2 for row float, 1
        // for column float. Any other position of the selection relative to the data area is
        // rejected.
        switch(selectType){
            case LEFT_BOTTOM:

                if(StringUtils.isNotEmpty(floattype) && "col".equals(floattype)) {
                    // 已经设置列浮动，不能再设置行浮动
                    throw new KDBizException(ResManager.loadKDString("当前页面已经设置列浮动，只可支持列浮动。", "TemplateFloatSettingPlugin_0", "epm-eb-budget"));
                }else{
                    // 符合行浮动为纯上下结构的要求，设置为行浮动
                    if(TemplateFloatUtil.isCanFloatSet(2, select, ps.getAreaRange(), this.getSpreadModel().getAreaManager().getPostionInfoSet())){
                        getPageCache().put(FLOATTYPE, "row");
                    }else{
                        throw new KDBizException(ResManager.loadKDString("不是纯上下结构，不支持行浮动。", "TemplateFloatSettingPlugin_1", "epm-eb-budget"));
                    }
                }
                break;
            case RIGHT_TOP:

                if(StringUtils.isNotEmpty(floattype) && "row".equals(floattype)) {
                    // 已经设置行浮动，不能再设置列浮动
                    throw new KDBizException(ResManager.loadKDString("当前页面已经设置行浮动，只可支持行浮动。", "TemplateFloatSettingPlugin_2", "epm-eb-budget"));
                }else{
                    // 符合列浮动为纯左右结构的要求，设置为列浮动
                    if(TemplateFloatUtil.isCanFloatSet(1, select, ps.getAreaRange(), this.getSpreadModel().getAreaManager().getPostionInfoSet())){
                        getPageCache().put(FLOATTYPE, "col");
                    }else{
                        throw new KDBizException(ResManager.loadKDString("不是纯左右结构，不支持列浮动。", "TemplateFloatSettingPlugin_3", "epm-eb-budget"));
                    }
                }
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "epm-eb-budget"));
        }
        // Throws if the new range overlaps a range added earlier. Otherwise the range joins the
        // cached list.
        put2SelectAreas(select);

        // 新增行所有信息
        MainEntityType maintype = this.getModel().getDataEntityType();
        EntryType entityType = (EntryType)maintype.getAllEntities().get(entryentity);
        // 判断是行浮动还是列浮动

        floattype = getPageCache().get(FLOATTYPE);
        List<? extends MembSettingBaseDetail> list = null;
        // The template area is found from the data area range ps, not from the new selection. Row
        // float then takes that area's row dimensions, and column float takes its column
        // dimensions.
        AreaRangeEntry areaEntry = this.getAreaRangeEntryBySelectArea(ps.getAreaRange());
        if("row".equals(floattype)){
            list = areaEntry.getRowDimEntries();
        }else{
            list = areaEntry.getColDimEntries();
        }
        for (MembSettingBaseDetail dim : list) {
            // Each dimension becomes one row tied to the new range. dim and muldim both start as
            // the member entity number, and checkEnable sets the editable cells of that row index.
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.set("selectarea", select);
            rowObj.set("dim", dim.getDimension().getMemberEntityNumber());
            rowObj.set("muldim", dim.getDimension().getMemberEntityNumber());
            rowObj.set("showdim", dim.getDimension().getName());
            rowObj.set("dimnumber", dim.getDimension().getNumber());
            this.getModel().createNewEntryRow(entryentity, index, rowObj);
            this.checkEnable(dim.getDimension().getMemberEntityNumber(), dim.getDimension().getNumber(), index);
            index++;
        }
    }

    /**
     * Returns the first template area range entry whose range contains the given range, per
     * SpreadAreaUtil.isInArea. Throws KDBizException when none matches, so callers never see null.
     */
    private AreaRangeEntry getAreaRangeEntryBySelectArea(String selectarea){
        AreaRangeEntry are = null;
        for(AreaRangeEntry entity : this.getTemplateModel().getAreaRangeEntries()){
            if(SpreadAreaUtil.isInArea(selectarea, entity.getAreaRange())){
                are = entity;
                break;
            }
        }
        if(are == null){
            throw new KDBizException(ResManager.loadKDString("找不到符合的区域", "TemplateFloatSettingPlugin_5", "epm-eb-budget"));
        }
        return are;
    }

    /**
     * 控制新增成员位置和序列字段是否可编辑，往来组织维未允许新增时不可编辑
     */
    private void checkEnable(String entity, String dimnum, int index){
        // The new-member position is editable only for user-defined member tree rows, and for
        // intercompany tree rows when the template allows adding intercompany members. All other
        // dimensions keep it disabled.
        if("epm_userdefinedmembertree".equals(entity) || "epm_icmembertree".equals(entity)){

            if(!this.getTemplateModel().isAllowaddic() && "epm_icmembertree".equals(entity)){
                this.getView().setEnable(false, index, NEWMEMBAS);
            }else{
                this.getView().setEnable(true, index, NEWMEMBAS);
            }
        }else{
            this.getView().setEnable(false, index, NEWMEMBAS);
        }

        // The sequence checkbox is editable only when a sequence member exists and its dimension
        // number equals this row's dimension number. If either is null the checkbox stays
        // disabled.
        DimMember member = this.getSeqMem();
        if(dimnum != null && member != null){
            if(dimnum.equals(member.getDimension().getNumber())){
                this.getView().setEnable(true, index, ISSEQ);
            }else{
                this.getView().setEnable(false, index, ISSEQ);
            }
        }else{
            this.getView().setEnable(false, index, ISSEQ);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four toolbars route to itemClick. The buttons and the three clickable entry fields
        // route to click.
        addItemClickListeners("advcontoolbarap", "toolbarap", "toolbarap1", "toolbaraporg");
        addClickListeners("btn-cancel", "btn-confirm", AREALISTEDIT );
        addClickListeners(new String[]{NEWMEMBAS, FLOATMEMTEXT, FLOATAREA});
    }

    /**
     * 工具栏点击事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Switching PAFETYPE to FLOAT means a close request now only returns to the main
            // panel, via beforeClosed.
            case "bar-add":
                //点击添加按钮，切换到区域选择面板
                this.getView().setVisible(false, "showpanel");
                this.getView().setVisible(true, "areapanel");
                this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
                break;
            // addFloatArea throws on invalid input, so the panel switch below runs only on success
            // and the area panel stays open for correction.
            case "bar-confirm":
                // 获取框选的区域地址
                String select = (String)this.getModel().getValue("area");
                addFloatArea(select);
                this.getView().setVisible(true, "showpanel");
                this.getView().setVisible(false, "areapanel");
                this.getPageCache().put(PAFETYPE, "show");
                break;
            // The combo value is an index into the candidate rows or columns of the selected row's
            // range. For example, choosing "1" stores index 1 and the label of the second
            // candidate on the first selected grid row. An empty combo value leaves the row
            // unchanged but still returns to the main panel.
            case "bar-confirmfloat":
                EntryGrid eg = (EntryGrid)this.getControl(entryentity);
                List<String> list= this.getSelectRowFloatRowOrCol();
                if(StringUtils.isNotEmpty((String)getModel().getValue("combofield"))){
                    int index = Integer.parseInt((String)getModel().getValue("combofield"));
                    this.getModel().setValue(FLOATAREAINDEX, index, eg.getSelectRows()[0]);
                    this.getModel().setValue(FLOATAREA, this.buildComboShowName(list.get(index)), eg.getSelectRows()[0]);
                }
                this.getView().setVisible(true, "showpanel");
                this.getView().setVisible(false, "combopanel");
                this.getPageCache().put(PAFETYPE, "show");
                break;
            // Deletion works per range, not per row: the distinct ranges of the selected rows are
            // listed in a confirm box, and the delete runs only in confirmCallBack on Yes.
            case "bar-del":
                // 删除当前选择的维度
                EntryGrid entry = (EntryGrid)this.getControl(entryentity);
                int[] selectrows = entry.getEntryState().getSelectedRows();
                if (selectrows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "TemplateFloatSettingPlugin_6", "epm-eb-budget"));
                    break;
                }
                // 提示确认删除所选的浮动范围
                StringBuilder sb = new StringBuilder();

                Set<String> areas = new HashSet<>(selectrows.length);
                for (int selectRow : selectrows) {
                    DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
                    String area = dcs.get(selectRow).getString("selectarea");
                    areas.add(area);
                }
                // Each range is followed by a comma and the last one is cut off. For example, rows
                // from A5:C6 twice and E5:F6 once give "A5:C6,E5:F6", in HashSet order.
                for(String area: areas){
                    sb.append(area).append(",");
                }
                this.getView().showConfirm(
                        ResManager.loadResFormat("是否删除浮动范围：%1 ?", "TemplateFloatSettingPlugin_7", "epm-eb-budget", new Object[] {sb.substring(0, sb.length() - 1)}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEFLOATAREA, this));

                break;
            // "select" holds the alignment label built in propertyChanged("area"). It is accepted
            // only when no grid row already uses that same label as its float position, per
            // checkOrgIndex.
            case "bar-confirmorg":
                if(StringUtils.isNotEmpty(this.getModel().getValue("select").toString())){
                    String orgindex= this.getModel().getValue("select").toString();
                    if(checkOrgIndex(orgindex)){
                        this.getModel().setValue("arealistedit", this.getModel().getValue("select"));

                        this.getView().setVisible(true, "showpanel");
                        this.getView().setVisible(false, "orglocal");
                        this.getPageCache().put(PAFETYPE, "show");
                    }else{
                        getView().showTipNotification(ResManager.loadKDString("请选择没有设置浮动的位置。", "TemplateFloatSettingPlugin_8", "epm-eb-budget"));
                    }

                }else{
                    getView().showTipNotification(ResManager.loadKDString("请选择行列。", "TemplateFloatSettingPlugin_9", "epm-eb-budget"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callback = messageBoxClosedEvent.getCallBackId();
        switch (callback) {
            // The delete reads the grid selection again at this point and removes every row of
            // each selected range.
            case DELETEFLOATAREA:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    this.deleteFloatArea();
                }
                break;
            // Yes on the intercompany prompt sets the new-member position to the model's ICOEntity
            // member with scope 1. saveModel maps scope 1 to DirectChild.
            case "ICADDAS":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    EntryGrid eg = (EntryGrid)this.getControl(entryentity);
                    DynamicObject ic = QueryServiceHelper.queryOne("epm_icmembertree", "id,name", new QFilter[] {new QFilter(
                            "model", "=", getModelId()), new QFilter("number", "=", "ICOEntity")});

                    String showtext = this.buildNewmembasShowname(ic.getString("name"), 1);
                    this.getModel().setValue(NEWMEMBAS, showtext, eg.getSelectRows()[0]);
                    this.getModel().setValue(NEWMEMAREA, ic.get("id"), eg.getSelectRows()[0]);
                    this.getModel().setValue("scope", 1, eg.getSelectRows()[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every row that shares a range with any selected row is deleted, and that range leaves the
     * cached list. Example: rows 0–2 on A5:C6 and row 3 on E5:F6; selecting row 1 deletes rows 0,
     * 1 and 2. The Set keeps each index once even when several selected rows share a range.
     */
    private void deleteFloatArea(){
        EntryGrid entry = (EntryGrid)this.getControl(entryentity);
        int[] selectrows = entry.getEntryState().getSelectedRows();
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        // 找del的area的重复项
        Set<Integer> deleteset = new HashSet<>();
        for (int selectRow : selectrows) {
            String area = dcs.get(selectRow).getString("selectarea");
            for(int i = 0; i < dcs.size(); i++){
                if(area.equals(dcs.get(i).getString("selectarea"))){
                    String selectarea = dcs.get(i).getString("selectarea");
                    this.removeFromSelectAreas(selectarea);
                    deleteset.add(i);
                }
            }
        }

        int[] focus = ArrayUtils.toPrimitive(deleteset.<Integer>toArray(new Integer[deleteset.size()]));
        this.getModel().deleteEntryRows(entryentity, focus);
    }

    /**
     * 读取浮动位置，表格加载显示。
     */
    private void loadFloatArea() {
        // Clears the grid first so that switching data areas never mixes rows from two areas.
        this.getModel().deleteEntryData(entryentity);

        String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
        // 查询本区域存储的布局信息
        PositionInfo posio = this.getSpreadModel().getAreaManager().searchStorePositionInfo(ps);
        if (null != posio) {
            List<BasePointInfo> bps = posio.getBasePoints();
            // A stored layout without base points also returns early, before the summary settings
            // are applied.
            if (bps == null) {
                return;
            }
            /* 基准点信息 */
            for (BasePointInfo basePointInfo : bps) {
                // 维度列表
                List<BasePointInnerLineInfo> lines = basePointInfo.getBasePointInnerLineInfo();
                int direct = basePointInfo.getDirect();
                // Uses the same encoding as saveModel: direct 1 is column float, anything else row
                // float. The cache ends with the direction of the last base point.
                String floattype = (direct == 1) ? "col" : "row";
                getPageCache().put(FLOATTYPE, floattype);

                for (BasePointInnerLineInfo basePointInnerLineInfo : lines) {
                    // 创建一行数据
                    int newrow = this.getModel().createNewEntryRow(entryentity);
                    DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
                    // 范围/维度/是否浮动/
                    rowObj.set("selectarea", basePointInfo.getDynaRange());
                    // The member entity number is derived from the dimension number, so dim and
                    // muldim match what addFloatArea writes for new rows.
                    String entity = DimensionUtil.getDimMembEntityNumByDimNum(basePointInnerLineInfo.getDimension().getNumber());
                    rowObj.set("dim", entity);
                    rowObj.set("muldim", entity);
                    rowObj.set("showdim", basePointInnerLineInfo.getDimension().getName());
                    rowObj.set("dimnumber", basePointInnerLineInfo.getDimension().getNumber());
                    rowObj.set("isfloat", basePointInnerLineInfo.isFloated());
                    rowObj.set("isseq", basePointInnerLineInfo.isSeq());
                    if (basePointInnerLineInfo.isFloated()) {
                        /* 浮动 */
                        if (basePointInnerLineInfo.getMemberAddOf() != null) {
                            /* 新增在哪位置 */
                            DynamicObject newmemarea = BusinessDataServiceHelper.loadSingle(Long.valueOf(basePointInnerLineInfo.getMemberAddOf().getId()), entity );
                            rowObj.set(NEWMEMAREA, newmemarea);
                            rowObj.set(NEWMEMBAS, this.buildNewmembasShowname(newmemarea.getString("name"), basePointInnerLineInfo.getAddPositionEnum().getVal()));
                            rowObj.set("scope", basePointInnerLineInfo.getAddPositionEnum().getVal());
                        }
                        // Row float picks its float position among the columns of the range, and
                        // column float among the rows. This matches getSelectRowFloatRowOrCol.
                        List<String> roclist;
                        if("row".equals(floattype)){
                            roclist = (List<String>) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
                        }else{
                            roclist = (List<String>) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
                        }

                        // Sequence lines are saved with offset -1, so their offset is not turned
                        // into a position label here.
                        if(!basePointInnerLineInfo.isSeq()){
                            rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
                            rowObj.set(FLOATAREA, this.buildComboShowName(roclist.get(basePointInnerLineInfo.getOffset())));
                        }
                        // Rebuilds the member list in the same id/scope/number/name map form that
                        // closedCallBack caches. It is stored under range plus dimension number so
                        // dealMemRange can read it back at save time.
                        List<DynaMembScopeInfo> ds = basePointInnerLineInfo.getDynaMembScopes();
                        List<Map<String, String>> list = new ArrayList<>(ds.size());
                        StringBuilder sb = new StringBuilder();
                        for (DynaMembScopeInfo dynaMembScopeInfo : ds) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(dynaMembScopeInfo.getMember().getId()));
                            map.put("scope", String.valueOf(dynaMembScopeInfo.getRange().getValue()));
                            map.put("number", dynaMembScopeInfo.getMember().getNumber());
                            map.put("name", dynaMembScopeInfo.getMember().getName());
                            sb.append(this.buildFloatMemShowname(dynaMembScopeInfo.getMember().getName(), dynaMembScopeInfo.getRange().getValue())).append(',');
                            list.add(map);
                        }

                        // No members gives an empty builder, and the text field is left unset
                        // instead of cut by one character.
                        if (sb.length() > 0) {
                            rowObj.set(FLOATMEMTEXT, sb.substring(0, sb.length() - 1));
                        }
                        this.put2FloatMemMap(basePointInfo.getDynaRange(), basePointInnerLineInfo.getDimension().getNumber(), list);
                    } else {
                        List<DynaMembScopeInfo> ds = basePointInnerLineInfo.getDynaMembScopes();
                        // 非浮动行只取第一个成员
                        DynaMembScopeInfo ms = ds.get(0);

                        // Loads the fixed member as a full object so the unfloatmem basedata field
                        // can show it.
                        DynamicObject unfloatmem = BusinessDataServiceHelper.loadSingle(Long.valueOf(ms.getMember().getId()), entity);
                        rowObj.set(UNFLOATMEM, unfloatmem);
                    }
                    this.checkEnable(entity, basePointInnerLineInfo.getDimension().getNumber(),newrow);
                }
                // Each stored range is added to the cached list, so ranges the user adds later are
                // checked for overlap against them.
                this.put2SelectAreas(basePointInfo.getDynaRange());
            }
            if(posio.getFloatSummaryWay() != null){
                // The combo value is the enum ordinal plus one, and setInfo reads "1" back as
                // SUPPORT. With SUPPORT, or when no summary way is stored, the org-range and
                // alignment fields are disabled; otherwise the alignment text is rebuilt.
                this.getModel().setValue("summaryway", posio.getFloatSummaryWay().ordinal() + 1);
                if(posio.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.SUPPORT){
                    this.getView().setEnable(false, "orgrange", AREALISTEDIT);
                }else{
                    buildAreaeditString();
                }
            }
            else {
                this.getView().setEnable(false, "orgrange", AREALISTEDIT);
            }
            if(posio.getFloatOrgRange() != null){
                // Org range values start at 3 and display pattern values at 5. These offsets match
                // setInfo's checks for "3", "5" and "6".
                this.getModel().setValue("orgrange",3+posio.getFloatOrgRange().ordinal());
            }
            if(posio.getFloatMemDisplayPattern()!= null){
                this.getModel().setValue("displaypattern",5 + posio.getFloatMemDisplayPattern().ordinal());
            }

            if(posio.getOffsetIndex() != null){
                // The offset list is shown comma-joined, for example [0, 2] becomes "0,2", and
                // setInfo splits it back into integers.
                String value = Joiner.on(",").join(posio.getOffsetIndex());
                this.getModel().setValue("offset", value);
            }

        }

    }


    /**
     * Only floating rows are touched: their fixed-member field is disabled. Other rows keep
     * whatever enable state they already had.
     */
    private void lockUnFloatMembBtn(){
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryentity);
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            if (rows.get(rowIndex).getBoolean("isfloat")) {
                this.getView().setEnable(false, rowIndex, UNFLOATMEM);
            }
        }
    }
    /**
     * 对齐范围地址描述
     */
    private void buildAreaeditString(){

        // Runs only once a float direction is cached. Column float aligns on a row, so it shows a
        // 1-based row number from the stored offset plus the start row. Row float aligns on a
        // column and shows a column label. The stored offset itself is copied into ORGINDEX
        // unchanged.
        if(this.getPageCache().get("floattype") != null){
            String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
            PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
            String stpo = ps.getStartPosition();
            String type = getPageCache().get(FLOATTYPE);
            String val = "";
            if("col".equals(type)){
                val = ResManager.loadResFormat("第%1行", "TemplateFloatSettingPlugin_10", "epm-eb-budget", new Object[] {(ps.getOrgMemColIndex() + ExcelUtils.pos2Y(stpo)) + 1});
            }else{
                val = ResManager.loadResFormat("第%1列", "TemplateFloatSettingPlugin_11", "epm-eb-budget", new Object[] {ExcelUtils.int2pos(ps.getOrgMemColIndex() + ExcelUtils.pos2X(stpo))});
            }
            this.getModel().setValue(ORGINDEX, ps.getOrgMemColIndex());
            this.getModel().setValue(AREALISTEDIT, val);
        }

    }

    /**
     * 用户确认后，生效保存
     */
    private void saveModel(){
        // 查找存储的区域，保存至该区域
        String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
        // The stored PositionInfo instance held by the spread model is changed in place. It is
        // then serialized for the parent and the spread model is re-cached.
        PositionInfo posio = this.getSpreadModel().getAreaManager().searchStorePositionInfo(ps);

        DynamicObjectCollection doc = getModel().getEntryEntity(entryentity);
        // Groups the grid rows by range. The LinkedHashMap keeps first-seen order, so rows [A5:C6
        // dim X, E5:F6 dim Y, A5:C6 dim Z] become two base points: A5:C6 with X and Z, then E5:F6
        // with Y.
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        // 分类
        for (DynamicObject obj : doc) {
            String select = obj.getString("selectarea");
            List<DynamicObject> list;
            if (map.get(select) == null) {
                list = new ArrayList<>();
            }else{
                list = map.get(select);
            }
            list.add(obj);
            map.put(select, list);
        }
        Set<Map.Entry<String, List<DynamicObject>>> set = map.entrySet();
        List<BasePointInfo> basePoints = new ArrayList<>(set.size());
        for (Map.Entry<String, List<DynamicObject>> entry : set) {
            String floattype = getPageCache().get(FLOATTYPE);
            // Row float saves direct 2 and column float direct 1, the encoding loadFloatArea and
            // getFloatTypeFromModel read back.
            int direct = "row".equals(floattype) ? 2 : 1;

            BasePointInfo bp = new BasePointInfo(entry.getKey(), direct);
            List<DynamicObject> list = entry.getValue();

            for (DynamicObject obj : list) {
                boolean isFloated = obj.getBoolean("isfloat");
                boolean isSeq = obj.getBoolean(ISSEQ);
                String name = obj.getString("showdim");
                String number = obj.getString("dimnumber");
                String dimentity = obj.getString("dim");
                Dimension dimension = new Dimension(name, number, dimentity);
                BasePointInnerLineInfo bpl = new BasePointInnerLineInfo(bp, dimension, isFloated);
                // A floating line takes its member scopes from the page cache. A new-member
                // position and a float offset are added only when the line is not a sequence line.
                if (isFloated) {
                    // 浮动范围
                    dealMemRange(bpl, obj, dimension);
                    // 新增成员的位置
                    DynamicObject memto = obj.getDynamicObject(NEWMEMAREA);

                    if(memto != null && !isSeq){
                        DimMember memberAddOf = ObjectConvertUtils.toDimMember(memto, dimension);
                        memberAddOf.setId(memto.getLong("id"));
                        bpl.setMemberAddOf(memberAddOf);
                        int scope = obj.getInt("scope");
                        // Scope 1 means DirectChild. Any other value, including 0 for an unset
                        // scope, means Brother.
                        if(scope == 1){
                            bpl.setAddPositionEnum(MembAddPositionEnum.DirectChild);
                        }else{
                            bpl.setAddPositionEnum(MembAddPositionEnum.Brother);
                        }
                    }
                    if(!isSeq){
                        // noDataWarning always throws. A missing float position therefore aborts
                        // the save, and because setBasePoints runs only after the loop, the stored
                        // layout stays unchanged.
                        if(StringUtils.isEmpty(obj.getString(FLOATAREAINDEX)))
                            this.noDataWarning();
                        int offset = obj.getInt(FLOATAREAINDEX);
                        bpl.setOffset(offset);
                    }
                }else{
                    // 所有维度都需成员，否则不可保存。
                    List<DynaMembScopeInfo> ds = new ArrayList<>(1);
                    DynamicObject unfloatmem = obj.getDynamicObject(UNFLOATMEM);
                    if(unfloatmem == null){
                        noDataWarning();
                    }
                    DimMember member = ObjectConvertUtils.toDimMember(unfloatmem, dimension);
                    member.setId(unfloatmem.getLong("id"));
                    DynaMembScopeInfo ms = new DynaMembScopeInfo(member, RangeEnum.VALUE_10);
                    ds.add(ms);
                    bpl.setDynaMembScopes(ds);
                }
                // Sequence lines always end with offset -1, overriding any offset set above.
                if(isSeq){
                    bpl.setSeq(true);
                    bpl.setOffset(-1);
                }
                bp.addBasePointInnerLineInfo(bpl);
            }
            basePoints.add(bp);
        }

        // Replaces every base point of the stored layout. Ranges deleted in the grid disappear
        // from the layout here.
        posio.setBasePoints(basePoints);
        setInfo(posio);

        // The serialized layout goes into the parent view's page cache under "returnpositioninfo"
        // before the spread model is cached again.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("returnpositioninfo", ObjectSerialUtil.toByteSerialized(posio));
        this.cacheSpreadModel();
    }

    /**
     * 浮动范围
     */
    private void dealMemRange(BasePointInnerLineInfo bpl, DynamicObject obj, Dimension dimension){
        // Uses the same key format as put2FloatMemPap writes, range plus dimension number. With no
        // cached list the line gets no member scopes at all.
        String key = obj.getString("selectarea") + obj.getString("dimnumber");
        String memsc = getPageCache().get(key);
        if(StringUtils.isEmpty(memsc)){
            return;
        }
        List<Map<String, String>> list = SerializationUtils.fromJsonString(memsc, List.class);
        List<DynaMembScopeInfo> ds = new ArrayList<>(list.size());

        // Each map entry is turned back into a member with its id, and the numeric scope string is
        // mapped back to a RangeEnum. Entries with a non-empty propid use the three-argument
        // constructor with true.
        for (Map<String, String> map : list) {
            DimMember member = new DimMember(map.get("name"),map.get("number"),null, dimension);
            member.setId(Long.parseLong(map.get("id")));
            // 范围
            String scope = map.get("scope");
            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
            DynaMembScopeInfo ms;
            if(StringUtils.isEmpty(map.get("propid"))){
                ms = new DynaMembScopeInfo(member, range);
            }else{
                ms = new DynaMembScopeInfo(member, range, true);
            }
            ds.add(ms);
        }
        bpl.setDynaMembScopes(ds);
    }


    /**
     * 按钮
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // Saves first; if saveModel throws, no message is sent and the form stays open.
            // Otherwise the parent is told of the change, the RPT application also gets the spread
            // model as return data, and the dialog closes.
            case "btn-confirm":
                this.saveModel();
                CommandParam com = new CommandParam("eb_template_floatsetting", (String)null, "changeMark",
                        this.getSpreadModel());
                sendMsg(this.getView(), com);
                if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT) {
                    this.getView().returnDataToParent(this.getSpreadModel());
                }
                this.getView().close();
                break;
            case "arealistedit":
                // The alignment picker needs a float direction, so it is blocked until a range has
                // been added or loaded.
                if(this.getPageCache().get(FLOATTYPE) == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先新增浮动范围", "TemplateFloatSettingPlugin_13", "epm-eb-budget"));
                }else{
                    this.getView().setVisible(false, "showpanel");
                    this.getView().setVisible(true, "orglocal");
                    this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
                }
                break;
            case "newmembas":
                // Works only for a floating current row. Intercompany rows go through the ICADDAS
                // confirm; other dimensions open the single-member F7 with the COMMON type.
                if(!isFloatRow()){
                    return;
                }
                EntryGrid eg = (EntryGrid)this.getControl(entryentity);
                DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                if(DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("dimnumber"))){
                    this.getView().showConfirm(
                            ResManager.loadKDString("往来组织确认要允许新增下级？", "TemplateFloatSettingPlugin_14", "epm-eb-budget"),
                            ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。", "TemplateFloatSettingPlugin_15", "epm-eb-budget"),
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("ICADDAS", this));
                    break;
                }else{
                    this.showSingleF7(key, SingleF7TypeEnum.COMMON);
                }
                break;
            case FLOATMEMTEXT:
                // Opens a multi-select picker over the row's dimension with the default range
                // ALL_DETAIL. The view sign uses the same range plus dimension key as the page
                // cache, and the selection returns in closedCallBack under FLOATMEMTEXT.
                if(!isFloatRow()){
                    return;
                }
                EntryGrid eg1 = (EntryGrid)this.getControl(entryentity);
                DynamicObject obj1 = this.getModel().getEntryRowEntity(entryentity, eg1.getSelectRows()[0]);
                // 浮动范围，只可选择源维度
                Long modelId = this.getTemplateModel().getModelId();
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(modelId, obj1.getString("dimnumber"));

                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dim, DynamicObjectCollection.class.getName());

                f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
                f8Param.setDefRangeValue(kd.epm.eb.common.enums.RangeEnum.ALL_DETAIL);
                f8Param.setViewSign(obj1.getString("selectarea") + obj1.getString("dimnumber"));
                CustomF7utils.loadCacheSelectedData(this.getView(), f8Param);
                NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, FLOATMEMTEXT));
                break;
            case FLOATAREA:
                // Fills the position combo with one item per candidate row or column, whose value
                // is its zero-based index as a string. The combo defaults to 0, and
                // bar-confirmfloat writes the choice back.
                if(!isFloatRow()){
                    return;
                }
                List<String> list= this.getSelectRowFloatRowOrCol();
                ComboEdit comboEdit = (ComboEdit)this.getControl("combofield");
                List<ComboItem> items = new ArrayList<>();
                List<String[]> keysAndValues = new ArrayList<>(list.size());
                for(int i=0; i < list.size(); i++) {
                    String[] keysAndValue = new String[2];
                    keysAndValue[0] = this.buildComboShowName(list.get(i));
                    keysAndValue[1] = String.valueOf(i);
                    keysAndValues.add(keysAndValue);
                }

                keysAndValues.forEach(new DynamicEnum(items));
                comboEdit.setComboItems(items);
                this.getView().setVisible(false, "showpanel");
                this.getView().setVisible(true, "combopanel");
                this.getModel().setValue("combofield", 0);
                this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
                break;
            default:
                break;
        }
    }

    private boolean isFloatRow(){
        // Reads isfloat of the grid's current row, while most other handlers use the first
        // selected row.
        return (Boolean)this.getModel().getValue("isfloat", this.getModel().getEntryCurrentRowIndex(entryentity));
    }

    /**
     * Row float labels a column and column float labels a row. The indexText from SpreadAreaUtil
     * is placed into the "第%1%2" resource format along with that word.
     */
    private String buildComboShowName(String indexText){
        String floattype = getPageCache().get(FLOATTYPE);
        String name = "row".equals(floattype)? ResManager.loadKDString("列",  "TemplateFloatSettingPlugin_12", "epm-eb-budget"): ResManager.loadKDString("行", "TemplateFloatSettingPlugin_121", "epm-eb-budget");
        return new StringBuilder(ResManager.loadResFormat("第%1%2", "TemplateFloatSettingPlugin_22", "epm-eb-budget", new Object[] {indexText, name}) ).toString();
    }

    /**
     * Returns the columns of the first selected row's range for row float and its rows otherwise.
     * Its indexes are the ones stored in FLOATAREAINDEX.
     */
    private List<String> getSelectRowFloatRowOrCol(){
        EntryGrid eg = (EntryGrid)this.getControl(entryentity);
        DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
        String floattype = getPageCache().get(FLOATTYPE);
        List<String> list = new ArrayList<>();
        if("row".equals(floattype)){
            list = (List<String>) SpreadAreaUtil.getCol(obj.getString("selectarea"));
        }else{
            list = (List<String>) SpreadAreaUtil.getRow(obj.getString("selectarea"));
        }
        return list;
    }

    /**
     * Loads the dimension by model and the row's dimension number, then opens a single-member F7
     * bound to the given field key, passing the row's current scope. The newmembas field uses the
     * eb_singlemember_float form.
     */
    private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {
        EntryGrid eg = (EntryGrid)this.getControl(entryentity);
        DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
        //找到dim对应的id、number、name、参数
        QFilter numberFilter = new QFilter("number", "=", obj.get("dimnumber"));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name,dseq,membermodel",
                new QFilter[] {new QFilter("model", "=", this.getTemplateModel().getModelId()), numberFilter});
        // 生成F7
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
                this.getView(), this.getModel(), this.getTemplateModel().getModelId(),
                dimObj.getLong("id"), key, (BeforeF7SelectListener)null, Boolean.valueOf(true), typeEnum);
        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "epm-eb-budget"));
        if(NEWMEMBAS.equals(key)){
            f7.setFormId("eb_singlemember_float");
        }
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.setScope(obj.getInt("scope"));
        f7.click();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // While a sub panel is open, the close is cancelled and the main panel comes back. Only a
        // close in the "show" state actually closes the dialog.
        String pagetype = getPageCache().get(PAFETYPE);
        if(SelectPageType.FLOAT.getName().equals(pagetype)){
            e.setCancel(true);
            this.getView().setVisible(true, "showpanel");
            this.getView().setVisible(false, "areapanel", "combopanel", "orglocal");
            this.getPageCache().put(PAFETYPE, "show");
        }
    }

    /**
     * 仅校验单元格地址
     */
    private boolean checkCell(String area) {

        try{
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            if(cc == 0 || rc ==0){
                throw new NumberFormatException();
            }
        }catch(IllegalArgumentException ex){
            this.log.error(ex);

            throw new KDBizException(ResManager.loadKDString("请输入正确的单元格范围。", "TemplateFloatSettingPlugin_18", "epm-eb-budget"));
        }
        return true;
    }

    /**
     * Always throws, and serves as the save-time guard for incomplete rows.
     */
    private void noDataWarning(){
        throw new KDBizException(ResManager.loadKDString("请完整填写每一行。", "TemplateFloatSettingPlugin_19", "epm-eb-budget"));
    }

    /**
     * 显示成员的选择界面
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // A click cancels the default picker and opens the single-member F7 limited to leaf
        // members. A typed lookup keeps the default list but filters it to members of the selected
        // row's dimension in this model.
        BasedataEdit baseEdit = (BasedataEdit)event.getSource();
        String methodName = PlatUtil.getOpMethod();
        if ("click".equalsIgnoreCase(methodName)) {
            event.setCancel(true);
            this.showSingleF7(baseEdit.getKey(), SingleF7TypeEnum.LEAF);
        } else if ("getLookupList".equalsIgnoreCase(methodName)) {
            ListShowParameter listFormShowParameter;
            QFilter filter = null;
            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
            //找到dim对应的id、number、name、
            QFilter filterModel = this.getQFilterByModelID();
            QFilter numberFilter = new QFilter("number", "=", obj.get("dimnumber"));
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name,dseq,membermodel",
                    new QFilter[] {filterModel, numberFilter});
            if (filter == null) {
                filter = new QFilter("dimension", "=", dimObj.getLong("id"));
            }
            listFormShowParameter = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(filter);
            listFormShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String)null));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // A null result means the picker was cancelled, and nothing changes. An empty selection
        // clears the text, yet the empty list is still cached, so the save then sets an empty
        // scope list.
        if (FLOATMEMTEXT.equals(actionId)) {
            DynamicObjectCollection doc = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            // 获取当前行，
            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
            List<Map<String, String>> list = new ArrayList<>();
            if(doc == null){
                return;
            }
            if (!doc.isEmpty()) {
                // The picked members come from the row's own dimension, so muldim is reset to dim.
                this.getModel().setValue("muldim", this.getModel().getValue("dim"), eg.getSelectRows()[0]);
                StringBuilder sb = new StringBuilder();
                Object[] ids = new Object[doc.size()];
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject object = doc.get(i);
                    ids[i] = object.get("id");
                    Map<String, String> map = new HashMap<>();
                    map.put("id", object.getString("id"));
                    map.put("scope", object.getString("scope"));
                    map.put("number", object.getString("number"));
                    map.put("name", object.getString("name"));
                    map.put("pid", object.getString("pid"));
                    // The text is built from the members' names and scopes: a VALUE_10 scope shows
                    // the bare name, any other scope shows the name with its range name. The parts
                    // are joined by commas, with the last comma cut off.
                    sb.append(this.buildFloatMemShowname(object.getString("name"), object.getInt("scope"))).append(',');
                    list.add(map);
                }
                this.getModel().setValue(FLOATMEMTEXT, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
            }else{
                this.getModel().setValue(FLOATMEMTEXT, null, eg.getSelectRows()[0]);
            }


            // 缓存map
            this.put2FloatMemMap(selobj.getString("selectarea"), selobj.getString("dimnumber"), list);
        } else if (NEWMEMBAS.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject)closedCallBackEvent.getReturnData();

            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            String showtext = this.buildNewmembasShowname(result.getString("name"), result.getInt("scopeval"));
            this.getModel().setValue(actionId, showtext, eg.getSelectRows()[0]);
            this.getModel().setValue(NEWMEMAREA, result.get("id"), eg.getSelectRows()[0]);
            this.getModel().setValue("scope", result.get("scopeval"), eg.getSelectRows()[0]);
        } else if (closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject)closedCallBackEvent.getReturnData();
            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
        }
    }

    public void handleData(BasedataFuzzySearchEvent event) {

    }

    /**
     * 记录已选的区域
     */
    private void put2SelectAreas(String select) {
        // The overlap test depends on direction: RIGHT_TOP for column float and LEFT_BOTTOM
        // otherwise. A clash throws before the range is added.
        String selectarea = getPageCache().get(SELECTAREAS);
        List<String> alist;
        if(StringUtils.isEmpty(selectarea)){
            alist = new ArrayList<>();
        }else{
            alist = SerializationUtils.fromJsonString(selectarea, List.class);
        }
        String floattype = getPageCache().get(FLOATTYPE);
        SpreadSelectTypeEnum areainwhere;
        if("col".equals(floattype)){
            areainwhere = SpreadSelectTypeEnum.RIGHT_TOP;
        }else{
            areainwhere = SpreadSelectTypeEnum.LEFT_BOTTOM;
        }
        // 判断此区域是否与已选区域有交叉
        if(SpreadAreaUtil.Area_contains_xy(select, alist, areainwhere)){
            throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_20", "epm-eb-budget"));
        }
        alist.add(select);

        getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
    }

    /**
     * 移除已选的区域
     */
    private void removeFromSelectAreas(String select) {
        // List.remove drops only the first equal entry. When nothing is cached the call does
        // nothing.
        String selectarea = getPageCache().get(SELECTAREAS);
        List<String> alist;
        if(StringUtils.isNotEmpty(selectarea)) {
            alist = SerializationUtils.fromJsonString(selectarea, List.class);
            alist.remove(select);
            getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
        }
    }

    private void put2FloatMemMap(String select, String dimnum, List<Map<String, String>>doc) {

        // The key has no separator, so range "A5:C6" with dimension "Entity" gives "A5:C6Entity".
        // dealMemRange, propertyChanged and the picker's view sign all build the same key.
        String key = select + dimnum;

        getPageCache().put(key, SerializationUtils.toJsonString(doc));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // switchDataArea sets "change" to "false" while it reloads, so the value writes made
        // during the reload trigger none of the reactions below.
        if(getPageCache() ==null || "false".equals(getPageCache().get("change"))){
            return;
        }
        // 切换清空
        if(FLOATMEMTEXT.equals(key) && e.getChangeSet()[0].getNewValue() == null){
            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
            String cakey = selobj.getString("selectarea") + selobj.getString("dimnumber");
            getPageCache().put(cakey, null);
        }
        // 对齐改变
        if("summaryway".equals(key)){
            // Summary way "1" makes alignment meaningless: org range and alignment are disabled
            // and the alignment text is cleared.
            if(this.getModel().getValue("summaryway").equals("1")){
                this.getView().setEnable(false, "orgrange", AREALISTEDIT);
                this.getModel().setValue(AREALISTEDIT, "");
            }else{
                this.getView().setEnable(true, "orgrange", AREALISTEDIT);
            }
        }
        // 框选区域变更
        if("area".equals(key)){
            // Builds the alignment label from the first cell of the typed range and stores
            // ORGINDEX relative to the data area's start. For row float with start B3 and cell D3,
            // the column difference gives ORGINDEX 2.
            String area = e.getChangeSet()[0].getNewValue().toString();
            String cell = area.split(":")[0];
            if(getPageCache().get(FLOATTYPE) != null && StringUtils.isNotEmpty(cell)){
                String pssch = (String)this.getView().getFormShowParameter().getCustomParam("ps");
                PositionInfo ps = (PositionInfo)deSerializedBytes(pssch);
                String stpo = ps.getStartPosition();
                String type = getPageCache().get(FLOATTYPE);
                String val = "";
                if("col".equals(type)){
                    ExcelUtils.pos2Y(stpo);
                    val = ResManager.loadResFormat("第%1行", "TemplateFloatSettingPlugin_10", "epm-eb-budget", new Object[] {ExcelUtils.pos2Y(cell) + 1});
                    this.getModel().setValue(ORGINDEX, ExcelUtils.pos2Y(cell) - ExcelUtils.pos2Y(stpo));
                }else{
                    val = ResManager.loadResFormat("第%1列", "TemplateFloatSettingPlugin_11", "epm-eb-budget", new Object[] {ExcelUtils.int2pos(ExcelUtils.pos2X(cell))});
                    this.getModel().setValue(ORGINDEX, ExcelUtils.pos2X(cell) - ExcelUtils.pos2X(stpo));
                }
                this.getModel().setValue("select", val);
            }

        }

        if("dataarea".equals(key)){
            // The combo value is looked up in the map cached by setDataList to get the area range
            // to switch to.
            String area = e.getChangeSet()[0].getNewValue().toString();
            String ca = getPageCache().get("dataareamap");
            Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);
            this.switchDataArea(map.get(area));
        }

        if("isfloat".equals(key)){
            EntryGrid eg = (EntryGrid)this.getControl(entryentity);
            int currentRow = eg.getSelectRows()[0];

            // Turning float on picks the only candidate automatically when the range has a single
            // row or column, and locks the fixed member. Turning it off unlocks it.
            if(e.getChangeSet()[0].getNewValue().equals(true)){

                List<String> list= this.getSelectRowFloatRowOrCol();
                if(list.size() == 1){
                    this.getModel().setValue(FLOATAREAINDEX, 0, currentRow);
                    this.getModel().setValue(FLOATAREA, this.buildComboShowName(list.get(0)), currentRow);
                }
                this.getView().setEnable(false, currentRow, UNFLOATMEM);
            }else{
                this.getView().setEnable(true, currentRow, UNFLOATMEM);
            }
        }
        if(ISSEQ.equals(key)){
            // Ticking sequence sets the float members to the model's parent sequence member with
            // scope VALUE_90, clears the new-member fields and updates the cached list. Unticking
            // sets isfloat to false, which unlocks the fixed-member field through the isfloat
            // branch.
            if(e.getChangeSet()[0].getNewValue().equals(true)){
                DimMember mem = SeqLogicImpl.getParentSeqMem(getModelId());
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>();
                EntryGrid eg = (EntryGrid)this.getControl(entryentity);
                DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(mem.getId()));
                map.put("scope", String.valueOf(RangeEnum.VALUE_90.getValue()));
                map.put("number", mem.getNumber());
                map.put("name", mem.getName());
                map.put("pid", "");
                sb.append(this.buildFloatMemShowname(mem.getName(), RangeEnum.VALUE_90.getValue())).append(",");
                list.add(map);
                this.getModel().setValue(FLOATMEMTEXT, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
                // 其它清空
                this.getModel().setValue(NEWMEMBAS, null, eg.getSelectRows()[0]);
                this.getModel().setValue(NEWMEMAREA, null, eg.getSelectRows()[0]);
                this.getModel().setValue("scope", null, eg.getSelectRows()[0]);

                this.put2FloatMemMap(selobj.getString("selectarea"), selobj.getString("dimnumber"), list);
            }else{
                EntryGrid eg = (EntryGrid)this.getControl(entryentity);
                this.getModel().setValue("isfloat", false, eg.getSelectRows()[0]);
            }

        }
    }
    /**
     * 切换数据区域
     */
    private void switchDataArea(String area){
        // Finds the position info whose range equals the chosen area. When none matches, nothing
        // changes.
        PositionInfo p = null;
        for(PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if(e.getAreaRange().equals(area)){
                p = e;
                break;
            }
        }

        if(p != null){
            // Replaces the ps parameter and caches the form show parameter, so every later read of
            // "ps" sees the new area. The cached range list is reset because loadFloatArea adds
            // back the ranges of the new area.
            this.getView().getFormShowParameter().setCustomParam("ps", toByteSerialized(p));
            this.getView().cacheFormShowParameter();
            getPageCache().put("change", "false");
            getPageCache().put(SELECTAREAS, null);
            loadFloatArea();
            this.getView().updateView(entryentity);
            lockUnFloatMembBtn();
            getPageCache().put("change", "true");
        }

    }

    private void setInfo(PositionInfo posio){
        // Maps the form fields onto the layout. Summary way "1" gives SUPPORT with alignment index
        // -1. Any other value gives NONSUPPORT and keeps the old alignment index unless both the
        // alignment text and ORGINDEX are filled.
        Object summaryWay = this.getModel().getValue("summaryway");
        Object orgRange = this.getModel().getValue("orgrange");
        Object displayPattern = this.getModel().getValue("displaypattern");
        if (summaryWay.equals("1")) {
            posio.setOrgMemColIndex(-1);
            posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.SUPPORT);
        } else {
            if (StringUtils.isNotEmpty(this.getModel().getValue(AREALISTEDIT).toString()) && StringUtils.isNotEmpty(this.getModel().getValue(ORGINDEX).toString())) {
                posio.setOrgMemColIndex(Integer.parseInt((String)this.getModel().getValue(ORGINDEX)));
            }

            posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.NONSUPPORT);
        }

        // Org range "3" means LEAF and anything else DIRECT. Display pattern "5" means NAME, "6"
        // NAMEANDNUMBER and anything else NUMBER.
        if (orgRange.equals("3")) {
            posio.setFloatOrgRange(PositionInfo.FloatOrgRange.LEAF);
        } else {
            posio.setFloatOrgRange(PositionInfo.FloatOrgRange.DIRECT);
        }

        if (displayPattern.equals("5")) {
            posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
        } else if (displayPattern.equals("6")) {
            posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
        } else {
            posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
        }

        if(this.getModel().getValue("offset") != null){
            String offset = this.getModel().getValue("offset").toString();
            List<Integer> offsetindex = new ArrayList<>();
            // Parts are trimmed and empty ones skipped, so " 0, 2,,3" becomes [0, 2, 3]. A
            // non-numeric part throws NumberFormatException.
            Splitter.on(',').trimResults().omitEmptyStrings().split(offset).forEach((i) -> {
                offsetindex.add(Integer.valueOf(i));
            });
            posio.setOffsetIndex(offsetindex);
        }
    }

    private String buildNewmembasShowname(String name, int scope){
        // The scope value picks the add-position enum whose name follows the quoted member name,
        // for example scope 1 with the add-position name of DirectChild.
        String showtext = ResManager.loadResFormat("\"%1\"的%2", "TemplateFloatSettingPlugin_21", "epm-eb-budget",new Object[]{name, MembAddPositionEnum.getMembAddPositionEnumByVal(scope).getName()});

        return showtext;
    }
    // 根据范围，输出显示结果
    private String buildFloatMemShowname(String name, int scope){
        String showtext;
        // A VALUE_10 scope shows only the name. Other scopes show the quoted name followed by the
        // range enum's name.
        if(RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10){
            showtext = name;
        }else{
            showtext = ResManager.loadResFormat("\"%1\"的%2",  "TemplateFloatSettingPlugin_21", "epm-eb-budget", new Object[] {name, RangeEnum.getRangeByVal(scope).getName()});
        }
        return showtext;
    }

    private boolean checkOrgIndex(String orgindex){
        // Returns false as soon as any row's float position label equals the given alignment
        // label. An empty grid returns true.
        DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject obj : doc) {
            String select = obj.getString(FLOATAREA);
            if(orgindex.equals(select)){
                return false;
            }
        }
        return true;
    }

    private DimMember getSeqMem(){
        return null;
    }

}
