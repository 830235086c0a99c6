/*
 * Shows one member picker per dimension of a template area, lets the user choose members, and
 * hands the chosen member ids back to the parent view on confirm. Form custom parameters
 * (positionType, isFloat, areaRange, numbers, ids, lock, lockDim, checkAllFill, innerInfo) drive
 * the work. getDimMemberDetail turns them into the list of row and column dimension details that
 * every other step walks. Each dimension gets one key from sugarF7Key, shared by the entity
 * property, the layout field, the runtime control and the model value. New data is handled in a
 * fixed order: bind properties, build the layout, preload values, then disable locked pickers.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * Each dimension key is built from the member entity number and dimension number, so the property
 * added in bindCtrlMapping, the field placed in fillDimItemField and the control returned by
 * onGetControl all refer to the same picker.
 */
public class TemplateMembSetting4SpreadF7Plugin extends AbstractTemplateBasePlugin implements EbMembPerm {
    
    @Override
    public void initialize() {
        // Picker properties and lookup filters are rebound after the base initialization, so the
        // entity type and controls used later contain one property per listed dimension.
        super.initialize();
        bindCtrlMapping();
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Binding comes before buildPageViewPanel and initPageviewPanelValues because setValue on
        // a picker key needs that property on the entity type.
        bindCtrlMapping();
        
        buildPageViewPanel();
        initPageviewPanelValues();
        checkLock();
        
        // Stores model permission data in the page cache under the template's model id and
        // application type, for the single-member pickers built in onGetControl.
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), this.getTemplateModel().getModelId(), this.getApplicationType());
    }
    
    private void checkLock(){
        // "lock" and "lockDim" are independent, so both may disable pickers in the same call.
        String lock = getFormCustomParam("lock");
        
        String lockDim = getFormCustomParam("lockDim");
        
        if(StringUtils.isNotEmpty(lock)){
        
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            // The prototype entry exists only for the class test below: "row" matches
            // row-dimension details, and any other non-empty value matches column-dimension
            // details.
            MembSettingBaseDetail c = "row".equals(lock)?new RowDimensionEntry(null):new ColDimensionEntry(null);
            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    if(m.getClass().isInstance(c)){
                        // 锁定维度
                        getView().setEnable(false, sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber()));
                    }
                    
                }
            }
        }
        
        if(StringUtils.isNotEmpty(lockDim)){
            
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            
            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    // The dimension number is compared case-sensitively, and every detail with
                    // that number is disabled, not only the first one.
                    if(m.getDimension().getNumber().equals(lockDim)){
                        // 锁定维度
                        getView().setEnable(false, sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber()));
                    }
                }
            }
        }
    }
    
    /**
     *  绑定F7控件到实体
     */
    private void bindCtrlMapping() {
        
        // The list is null when no area range matches in non-float mode; then no property or
        // filter is added.
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        if (ls != null) {
            
            MainEntityType mainEntityType = this.getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            
            ls.forEach(e -> {
                
                String membEntityNum = e.getDimension().getMemberEntityNumber();
                String f7Key = sugarF7Key(membEntityNum, e.getDimension().getNumber());
                // The property is added only when missing, so running this again from
                // afterCreateNewData does not duplicate it; the lookup filter below is applied on
                // every pass.
                if (!props.containsKey(f7Key)) {
                    
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("flexpanelap"), mainEntityType, f7Key.toLowerCase(), membEntityNum, this.getModel(), this.getView());
                }
                
                // 设置F7弹出的成员参照
                setF7LookUpFilter(membEntityNum, f7Key, e.getDimension().getNumber());
            });
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // switchDimNewF7 is called only when the form was opened with the "switch_eb_f7" custom
        // parameter; otherwise the base handling alone applies.
        if(this.getView().getFormShowParameter().getCustomParams().containsKey("switch_eb_f7")){
            switchDimNewF7(beforeF7SelectEvent);
        }
    }
    
    /**
     * Maps a control key to a dimension number, first by treating the key as a system dimension
     * tree number, then by matching its text after the last underscore against the "numbers"
     * parameter; returns null when neither matches.
     */
    public String getCurrentDimNumber(String controlKey) {
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByTreeNumber(controlKey);
        if (dimensionEnum != null) {
            return dimensionEnum.getNumber();
        } else {
            // Candidates are lowercased before comparison, so the suffix must already be
            // lowercase: key "f7_dim01" with numbers ["Dim01"] yields "Dim01". A key with no
            // underscore is compared whole.
            String dimNumLowcase = controlKey.substring(controlKey.lastIndexOf('_') + 1);
            String dimNumStr = (String) this.getView().getFormShowParameter().getCustomParam("numbers");
            if (dimNumStr != null) {
                for (String dimNum : SerializationUtils.fromJsonString(dimNumStr, String[].class)) {
                    if (dimNum.toLowerCase(Locale.getDefault()).equals(dimNumLowcase)) {
                        return dimNum;
                    }
                }
            }
        }
        return null;
    }
    
    private void setF7LookUpFilter(String membEntityNum, String f7Key, String dimNumber) {
        
        BasedataEdit f7 = this.getControl(f7Key);
        
        // Loads every base member of the entity for the template's model, with the dimension
        // number, so ids can be grouped by dimension.
        DynamicObjectCollection members = MemberServiceHelper.getAllBaseMember(membEntityNum, "id,dimension.number", this.getTemplateModel().getModelId());
        
        List<Long> ids = new ArrayList<>();
        
        members.forEach(member -> {
            // The user-defined member tree entity holds members of several dimensions, so only
            // members of this dimension are kept. For any other entity all loaded members are
            // allowed.
            if (membEntityNum.equals("epm_userdefinedmembertree")) {
                if (dimNumber.equals(member.getString("dimension.number"))) {
                    ids.add(member.getLong("id"));
                }
            } else {
                ids.add(member.getLong("id"));
            }
        });
        
        // The picker is limited to the collected ids; if none were found, the "in" list is empty.
        QFilter filter = new QFilter("id", "in", ids.toArray());
        f7.getQFilters().add(filter);
    }
    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Gives the form a copy of its entity type, to which bindCtrlMapping adds the runtime
        // picker properties.
        try {
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    // 初始化值
    private void initPageviewPanelValues() {
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        // "ids" holds semicolon-separated member ids; each part must parse as a long or
        // Long.valueOf throws.
        String ids = getFormCustomParam("ids");
        if (ls != null && StringUtils.isNotEmpty(ids)) {
            // 这里可能存在多个父节点的文件夹成员，根据选择分配的维度来取
            String[] idstr = ids.split(";");
            for (MembSettingBaseDetail m : ls) {
                String membEntityNum = m.getDimension().getMemberEntityNumber();
                
                for (int index = 0; index < idstr.length; index++) {
                    // Each id costs one query per dimension. The first id that belongs to this
                    // dimension (same dimension number) wins: with "101;202", where 202 is in
                    // dimension A, 101 misses and 202 is set for A.
                    DynamicObject dynaObj = QueryServiceHelper.queryOne(membEntityNum, "id,name,number", new QFilter[] {new QFilter("id", "=", Long.valueOf(idstr[index])),
                        new QFilter("dimension.number", "=", m.getDimension().getNumber())});
                    if (dynaObj != null) {
                        // A fresh object of the member entity is built that carries only id, name
                        // and number, which is enough to display the chosen member in the picker.
                        DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
                        o.set("id", dynaObj.getLong("id"));
                        o.set("name", dynaObj.get("name"));
                        o.set("number", dynaObj.get("number"));
                        this.getModel().setValue(sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber()), o);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * 构建页面的视图
     */
    private void buildPageViewPanel() {
        
        // 获取维度位置
        int positionType = (int) getFormCustomParam("positionType");
        
        PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
        
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("flexpanelap");
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        
        // ONROW builds only the row tab and ONCOL only the column tab. ONCROSS builds both at 50%
        // height each. Any other type leaves the panel empty.
        switch (type) {
            case ONROW:
                // 行维度
                FlexPanelAp rowDimFieldPanel = createTabAp(flex, "rowtab", "rowtab", true, false);
                fillDimItemField(rowDimFieldPanel, null, ls);
                break;
            case ONCOL:
                // 列维度
                FlexPanelAp colDimFieldPanel = createTabAp(flex, "coltab", "coltab", false, false);
                fillDimItemField(null, colDimFieldPanel, ls);
                break;
            case ONCROSS:
                // 交叉
                FlexPanelAp rowDimFieldPanel4Cross = createTabAp(flex, "rowtab", "rowtab", true, true);
                FlexPanelAp colDimFieldPanel4Cross = createTabAp(flex, "coltab", "coltab", false, true);
                fillDimItemField(rowDimFieldPanel4Cross, colDimFieldPanel4Cross, ls);
                break;
        }
        // The built tree replaces the metadata of "flexpanelap", the same container that
        // bindCtrlMapping adds entity properties under.
        this.getView().updateControlMetadata("flexpanelap", flex.createControl());
    }
    
    /**
     * A null panel means that side is not shown. Details belonging to it are dropped, so under
     * ONROW column details get no field.
     */
    private void fillDimItemField(FlexPanelAp rowFieldPanel, FlexPanelAp colFieldPanel, List<MembSettingBaseDetail> ls) {
        if (ls != null) {
            // One Style instance with top 10px and left 50px margins is shared by both panels.
            Style style = new Style();
            Margin margin = new Margin();
            margin.setTop("10px");
            margin.setLeft("50px");
            style.setMargin(margin);
            if (rowFieldPanel != null) {
                rowFieldPanel.setStyle(style);
                rowFieldPanel.setAlignItems("right");
            }
            
            if (colFieldPanel != null) {
                colFieldPanel.setStyle(style);
                colFieldPanel.setAlignItems("right");
            }
            
            ls.forEach(e -> {
                EntryFieldAp f7Field = new EntryFieldAp();
                Field<?> basedata = new BasedataField();
                f7Field.setName(new LocaleString(e.getDimension().getName()));
                // The field key matches the property key from bindCtrlMapping, so the layout field
                // binds to that entity property.
                f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
                f7Field.setFieldTextAlign("center");
                f7Field.setTextAlign("left");
                f7Field.setAlignSelf("center");
                f7Field.setQuickAddNew(false);
                ((BasedataField)basedata).setViewDetail(false);
                // The basedata field points at the dimension's member entity, so picks come from
                // that entity's records.
                basedata.setKey(e.getDimension().getMemberEntityNumber());
                ((BasedataField)basedata).setBaseEntityId(e.getDimension().getMemberEntityNumber());
                f7Field.setField(basedata);
                
                if (e instanceof RowDimensionEntry) {
                    // A panel whose item list is null receives no fields.
                    if (rowFieldPanel != null && rowFieldPanel.getItems() != null) {
                        rowFieldPanel.getItems().add(f7Field);
                    }
                } else if (e instanceof ColDimensionEntry) {
                    if (colFieldPanel != null && colFieldPanel.getItems() != null) {
                        colFieldPanel.getItems().add(f7Field);
                    }
                }
            });
        }
    }
    
    /**
     * Builds tab → tab page → inner flex panel, appends the tab to the given panel, and returns
     * the inner panel that will hold the fields. The tab page gets the key rowpage or colpage and
     * a localized row or column title.
     */
    private FlexPanelAp createTabAp(FlexPanelAp flex, String key, String name, boolean isRowDim, boolean setHeight) {
        TabAp tabap = new TabAp();
        tabap.setKey(key);
        tabap.setName(new LocaleString(name));
        if (setHeight) {
            tabap.setHeight(new LocaleString("50%"));
        }
        TabPageAp page = new TabPageAp();
        page.setKey(isRowDim?"rowpage":"colpage");
        page.setName(new LocaleString(isRowDim?ResManager.loadKDString("行维", "TemplateMembSetting4SpreadF7Plugin_0", "epm-eb-budget", new Object[0]):ResManager.loadKDString("列维", "TemplateMembSetting4SpreadF7Plugin_1", "epm-eb-budget", new Object[0])));
        
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setJustifyContent("space-between");
        fieldsetpanelap.setWidth(new LocaleString("90%"));
        fieldsetpanelap.setKey(isRowDim?"rowdimflexpanel":"coldimflexpanel");
        page.getItems().add(fieldsetpanelap);
        tabap.getItems().add(page);
        flex.getItems().add(tabap);
        return fieldsetpanelap;
    }
    
    /**
     * Returns the dimension details to show. Float mode picks details by the "numbers" list.
     * Otherwise the area matching "areaRange" decides, and positionType selects row, column or
     * both. Returns null when no area matches in non-float mode.
     */
    private List<?> getDimMemberDetail() {
        
        int positionType = (int) getFormCustomParam("positionType");
        String isFloat = getFormCustomParam("isFloat");
        String areaRange = getFormCustomParam("areaRange");
        if (Boolean.parseBoolean(isFloat)) {
            String[] numbers = SerializationUtils.fromJsonString(getFormCustomParam("numbers"),
                    String[].class);
            List<MembSettingBaseDetail> ls = new ArrayList<>();
            // Float mode defaults to the first area range entry, so the template must have at
            // least one; a matching "areaRange" replaces it.
            AreaRangeEntry areaRangeEntry = getTemplateModel().getAreaRangeEntries().get(0);
            
            if (areaRange != null) {
                for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
                    if (ar.getAreaRange().equals(areaRange)) {
                        // 用当前选区来获取维度
                        areaRangeEntry = ar;
                        break;
                    }
                }
            }
            
            
            // Column details are added before row details. Only dimensions whose number is listed
            // in "numbers" are kept.
            for (MembSettingBaseDetail memb : areaRangeEntry.getColDimEntries()) {
                if (Arrays.asList(numbers).contains(memb.getDimension().getNumber())) {
                    ls.add(memb);
                }
            }
            for (MembSettingBaseDetail memb : areaRangeEntry.getRowDimEntries()) {
                if (Arrays.asList(numbers).contains(memb.getDimension().getNumber())) {
                    ls.add(memb);
                }
            }
            return ls;
        } else {
            PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
            
            for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
                if (ar.getAreaRange().equals(areaRange)) {
                    switch (type) {
                        case ONROW:
                            
                            // ONROW and ONCOL return the area's own lists; ONCROSS copies rows
                            // then columns into a new list.
                            return ar.getRowDimEntries();
                        case ONCOL:
                            
                            return ar.getColDimEntries();
                        case ONCROSS:
                            List<MembSettingBaseDetail> ls = new ArrayList<>();
                            ls.addAll(ar.getRowDimEntries());
                            ls.addAll(ar.getColDimEntries());
                            return ls;
                        default:
                            break;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * On "confirm", counts the row and column details that do or don't have a member picked, and
     * collects the ids of the picked members in detail order. It then validates and returns the
     * result to the parent. Any other operation skips validation and closes with nothing returned.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        
        String oprtId = args.getOperateKey();
        
        ListSelectedRowCollection coll = new ListSelectedRowCollection();
        
        int rowdimSize = 0;
        int coldimSize = 0;
        int notSelectRowdimCount = 0;
        int notSelectColdimCount = 0;
        
        // Defaults to false, so by default a side may be left entirely empty.
        boolean checkAllFill = getFormCustomParam("checkAllFill", false);
        
        if ("confirm".equals(oprtId)) {
            // 判断是否全部填完
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            boolean isRow = false;
            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    if (m instanceof RowDimensionEntry) {
                        // 行维度
                        rowdimSize++;
                        isRow = true;
                    } else {
                        coldimSize++;
                        isRow = false;
                    }
                    String f7Key = sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber());
                    if (this.getModel().getValue(f7Key) == null) {
                        if (isRow) {
                            notSelectRowdimCount++;
                        } else {
                            notSelectColdimCount++;
                        }
                    } else {
                        // Reads the id from the picked member object stored under the same key,
                        // not from getValue.
                        ListSelectedRow row = new ListSelectedRow(this.getModel().getDataEntity().getDynamicObject(f7Key).get("id"));
                        coll.add(row);
                    }
                    
                }
                // A side is rejected only if it is partly filled: two row dimensions with one
                // picked gives size 2 and 1 unpicked, so the tip shows. Two with none picked
                // passes, since size equals the unpicked count.
                if (rowdimSize != notSelectRowdimCount && notSelectRowdimCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("行维存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_2", "epm-eb-budget", new Object[0]));
                    return;
                } else if (coldimSize != notSelectColdimCount && notSelectColdimCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("列维存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_3", "epm-eb-budget", new Object[0]));
                    return;
                }
                
                // With checkAllFill, any empty picker is rejected even when a whole side is empty.
                if (checkAllFill && (notSelectRowdimCount + notSelectColdimCount > 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_4", "epm-eb-budget", new Object[0]));
                    return;
                }
            }
        }
        
        // If nothing is picked, the view closes without returning data.
        if (coll.size() > 0) {
            int positionType = (int) getFormCustomParam("positionType");
            // Cross mode also reports which side was filled. If both sides are complete it returns
            // ONCROSS. If rows are complete it returns ONROW, meaning columns were empty.
            // Otherwise it returns ONCOL, as when rows were empty and columns were filled.
            if (PositionTypeEnum.ONCROSS.getValue() == positionType) {
                Map<String, Object> result = new HashMap<>();
                result.put("positionType",
                        (notSelectColdimCount + notSelectRowdimCount == 0) ? PositionTypeEnum.ONCROSS.getValue()
                                : (notSelectRowdimCount == 0) ? PositionTypeEnum.ONROW.getValue() : PositionTypeEnum.ONCOL.getValue());
                result.put("result", coll);
                this.getView().returnDataToParent(result);
            } else {
                
                this.getView().returnDataToParent(coll);
            }
        }
        this.getView().close();
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
        
        String ctrlKey = e.getKey();
        // Only this plugin's picker keys are handled; keys that fail the prefix check or end with
        // "_id" keep their default control.
        if (!checkControlKeyPrefix(this.getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
            return;
        }
        
        String isFloat = getFormCustomParam("isFloat");
        if (Boolean.parseBoolean(isFloat)) {
            // In float mode the "innerInfo" parameter is a serialized array of line info, and one
            // entry is looked up for this key's dimension.
            BasePointInnerLineInfo[] innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("innerInfo"));
            BasePointInnerLineInfo info = null;
            String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
            // Keys that carry no user-defined dimension number are resolved through the entity
            // number enum.
            if (dimNum == null) {
                dimNum = DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
            }
            for(BasePointInnerLineInfo basePointInnerLineInfo : innerInfos) {
            	// The dimension number is matched case-insensitively, because keys may hold a
            	// lowercased number.
            	if(dimNum.equalsIgnoreCase(basePointInnerLineInfo.getDimension().getNumber())) {
            		info = basePointInnerLineInfo;
            		break;
            	}
            }
            
            if (info == null) {
                // If no inner info matches, the key keeps its default control.
                return;
            }
            
            QFilter numberFilter = new QFilter("number", "=",info.getDimension().getNumber());
            
            // Loads the dimension record with this number inside the template's model, to get its
            // id for the member filter.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension",
                    "id,number,name,dseq,membermodel", new QFilter[] {getQFilterByModelID(), numberFilter});
            
            QFilter filter = TemplateFloatUtil.getFilterByInnerInfo(info, getTemplateModel().getModelId(), dimObj.getLong("id"));
            // When the inner info gives no filter, the picker falls back to all members of the
            // dimension.
            if(filter==null) {
            	filter = new QFilter("dimension", "=", dimObj.getLong("id"));
            }
            BasedataEdit basedataEdit = DataEntityUtils.createF7Component(ctrlKey,
                    this.getModel(), this.getView(),
                    filter, null);
            // The picker forwards its before-select event to this plugin only when isEPM() holds.
            if(isEPM()) {
            	basedataEdit.addBeforeF7SelectListener(this);
            }
            e.setControl(basedataEdit);
        } else {
            String entityNum = getEntityNumByF7key(ctrlKey);
            String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
            long dimId = 0;
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            // The first detail with the same member entity is used. Its dimension number must also
            // match, ignoring case, unless the key carries no dimension number.
            for (MembSettingBaseDetail p : ls) {
                if (p.getDimension().getMemberEntityNumber().equals(entityNum) &&
                        ((dimNum != null && dimNum.equalsIgnoreCase(p.getDimension().getNumber()))
                                || dimNum == null)) {
                    dimId = p.getDimension().getId();
                    break;
                }
            }
            // A key with no matching detail stops the control creation with a business exception
            // naming the dimension number.
            if(dimId == 0) {
                throw new KDBizException("not found dimension number ->"+dimNum);
            }
    
            BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(),this.getTemplateModel().getModelId(), dimId, ctrlKey, null, false);
            // Permission checks are turned off, and the picker is set to show all fiscal year and
            // period members. The "f7Click" custom data is passed with the control.
            basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);
            basedataSingleF7.setVerifyPermission(false);
            Map<String, Object> customData = new HashMap<String, Object>();
            customData.put("f7Click", "true");
            basedataSingleF7.setCustomData(customData);
            e.setControl(basedataSingleF7);
        }
        
    }
    
}
