package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm,
        BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * 构建行列维度表格
     */
    private void buildSpreadRowColDimension(int memberDisplayType,boolean refreshName) {
        // 长代码类型的维度编码
        List<String> longDisplayDimNums = new ArrayList<>(16);

        // 模板变量
        Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
        // 表格展示成员／报表中展示成员
        List<ECell> list = getListECellFromAreaRanges(false);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (list != null) {
            for (ECell e : list) {
                // 跳过属性单元格及模板引用单元格
                if (TemplateHelper.checkPropertyCell(e)) {
                    continue;
                } else if (e.getUserObject("templateId") != null) {
                    continue;
                }

                // String.valueOf turns a null value or a missing "name" into the text "null", and
                // that text is used as the number or name.
                String memNumber = String.valueOf(e.getValue());
                String memName = String.valueOf(e.getUserObject("name"));
                // With refreshName set, the name comes from the model cache rather than from the
                // cell. If the member is not in the cache, the cell's stored name is kept. The
                // simple name is written only when it is not empty.
                if(refreshName){
                    String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                    Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                    if(member != null){
                        memName = member.getName();
                        String simpleName = member.getSimpleName();
                        if(StringUtils.isNotEmpty(simpleName)){
                            e.setUserObject("simplename", simpleName);
                        }
                    }
                }

                memName = getVarDimName(memName,memNumber,String.valueOf(e.getUserObject("dimnumber")),varNumberNameMap);
                setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);

            }

            // 批量更新单元格值
            getspreadContainer().updateCellValue2(list);
        }
    }

    private void buildSpreadRowColDimension(int memberDisplayType){
        buildSpreadRowColDimension(memberDisplayType,false);
    }

    /**
     * 取出此模板关联区域的单元格
     */
    private List<ECell> getListECellFromAreaRanges(boolean containsFloatOfImgOrWord) {
        List<IMultiAreaSetting> areaSettings = this.getTemplateModel().getAreaRanges();
        // Returns null rather than an empty list when there are no area settings. Callers must
        // check for null; buildSpreadRowColDimension does.
        if (areaSettings == null) {
            // 模板无区域设置时返回空
            return null;
        }
        List<ECell> eCells = new ArrayList<ECell>(16);
        areaSettings.forEach(area -> {
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
                    area.getStartPosition());
            int startCol = startPoint.x;
            int startRow = startPoint.y;
            // 表格数据
            ISheet sheet = area.getAreaSheet();
            List<ECell> originCells = sheet.packageIntoECells();
            for (ECell cell : originCells) {
                // 若表格中带有浮动图片或文字,则跳过该单元格
                if (containsFloatOfImgOrWord && cell.isFloatCell()) {
                    continue;
                }
                if (TemplateHelper.checkPropertyCell(cell)) {
                    continue;
                }
                ECell c = new ECell();
                // Turns a position inside the area sheet into an absolute spreadsheet position.
                // For example, a cell at row 2, col 1 in an area that starts at row 5, col 3 goes
                // to row 7, col 4.
                c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
                c.setValue(cell.getValue());
                //确保关键信息不丢失
                if (cell.getUserObject()!=null){
                    // Every user-object entry is copied onto the new cell, so keys such as
                    // dimnumber, name and templateId are kept for later steps.
                    cell.getUserObject().entrySet().forEach(e->{
                        c.setUserObject(e.getKey(), e.getValue());
                    });
                }
                //填充了模板引用的行列维度
                if (cell.getUserObject("templateId") !=null){
                    // Template-reference cells keep the sheet-relative row and column and do not
                    // get the area's start offset, so the offset added above is overwritten for
                    // them.
                    c.setRowAndCol(cell.getRow(),cell.getCol());
                }

                eCells.add(c);
            }
        });

        return eCells;
    }


    // 提交
    private void actionSave() {
        // The spread JSON is requested only when checkMember reports no blocking difference. The
        // container then calls back saveSpreadJson, which saves the template. Selecting the first
        // cell comes before the request.
        if (!checkMember()) {
            // 核心，选中第一行第一列
            this.getspreadContainer().setSelections(new CellArea(0, 0, 1, 1));
            this.getspreadContainer().getSpreadJson("saveSpreadJson");
        }
        // The current row/column dimensions and members are cached after every save attempt, so
        // the next checkMember compares against this attempt.
        this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));
        this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(this.dealWithMember()));
    }

    // 在spreadContainer控件上增加自定义方法，保存数据
    public void saveSpreadJson(Object param) {
        if (this.getTemplateModel() != null && param instanceof Map) {
            // Concatenating with "" turns a missing "data" entry into the text "null", and that
            // text is stored as the serialized spread.
            String spreadserial = ((Map) param).get("data") + "";

            this.getTemplateModel().setSpreadSerilal(spreadserial);
            // 把模板保存
            this.saveTemplateModel();

            this.getPageCache().put("edit", "1");
        }
    }

    /**
     * @return true 有未同步修改的显示设置 false 无
     * @Description 校验模型是否变动，影响到移动端显示设置
     */
    private Boolean checkMember() {
        Boolean isPageChanged = false;
        Map<String, Collection<String>> collectionMap = this.dealWithMember();
        // This assumes "members" and "rowcoldims" were cached by an earlier actionSave. If they
        // are absent, deserialization has nothing to compare against.
        Map<String, Collection<String>> cachedCollectionMap = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("members"));

        List<String> rowColDims = this.getTemplateModel().getRowcolDims();
        List<String> cachedRowColDims = (List) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rowcoldims"));
        // Dimension differences are counted only when both lists are non-empty. They only cause a
        // warning; they never block the save.
        if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
            if (rowColDims.size() != cachedRowColDims.size()) {
                isPageChanged = true;
            }
            for (String rowColDim : rowColDims) {
                if (!cachedRowColDims.contains(rowColDim)) {
                    isPageChanged = true;
                }
            }
        }

        // The member comparison is skipped when either side is empty, so no difference is reported
        // in that case.
        if (collectionMap.isEmpty() || cachedCollectionMap.isEmpty()) {
            //没有行列维度时不需要校验
        } else {
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if (cachedCollectionMap.containsKey(key)) {
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if (value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if (!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                } else {
                    isPageChanged = true;
                }
            }
        }

        // 校验
        MobReportDisplayConfig mobReportDisplayConfig = null;
        // The mobile display config is taken from the page cache first, then from the stored
        // record. The stored record is Base64 text of GZIP-compressed JSON. The config that is
        // read is cached again for later calls.
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        if(StringUtils.isEmpty(mobReportDisplayConfigStr)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
                    new QFilter[]{new QFilter("template", "=", this.getTemplateModel().getTemplateBaseInfo().getId())});
            if(dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))){
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
                    mobReportDisplayConfig = (MobReportDisplayConfig)SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        }else{
            mobReportDisplayConfig = (MobReportDisplayConfig)SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        }
        if(mobReportDisplayConfig!=null){
            this.getPageCache().put("MobReportDisplayConfig",SerializationUtils.toJsonString(mobReportDisplayConfig));

            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = this.dealWithMember();
            // Saving is blocked (return true) when a dimension or member used by the mobile config
            // is no longer in the template. Other changes only show a warning and return false.
            for(Map.Entry<String, Collection<String>> stringCollectionEntry: mobMap.entrySet()) {
                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                if(members == null){
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后进行保存。", "MobReportSettingPlugin_13",
                            "epm-eb-formplugin", new Object[0]));
                    return true;
                }
                if(!members.containsAll(stringCollectionEntry.getValue())){
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后进行保存。", "MobReportSettingPlugin_13",
                            "epm-eb-formplugin", new Object[0]));
                    return true;
                }
            }
            if(isPageChanged){
                this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14",
                        "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        // With no mobile config there is nothing to keep in step, so the save goes ahead.
        return false;
    }

    /**
     * @Description 处理业务成员，业务成员需要穿透
     */
    private Map<String, Collection<String>> dealWithMember() {
        // 成员穿透，暂不支持变量时间维度
        Map<String, Collection<String>> tempMap = this.getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null);
        // 获取带范围的引用成员
        Map<String, Collection<kd.epm.eb.common.model.Member>> tempMemberMap = this.getTemplateModel().retrieveQuoteMembersWithScope();
        // 移动端暂不支持变量时间维
        List<String> vmemberNumers = new ArrayList<>(8);
        // Defaults to an empty list so the contains check below works when no period variable is
        // found.
        Collection<String> yearMembers = new ArrayList<>(8);
        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            Collection<kd.epm.eb.common.model.Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if(vmembers != null){
                for(kd.epm.eb.common.model.Member vmember : vmembers){
                    // A BudgetPeriod member that is a variable and whose range is not ONLY is
                    // collected for expansion into its child periods. Every other scoped member is
                    // added to the member list once, and a null number is never added.
                    if(vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                            && vmember.getRange() != RangeEnum.ONLY.getIndex() && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())
                    ){
                        // Points at the live member list of that dimension, not a copy, so the
                        // contains check below also sees members added to it.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    }else{
                        if(!members.contains(vmember.getNumber()) && vmember.getNumber() != null){
                            members.add(vmember.getNumber());
                        }
                    }
                }
            }
        }
        // 如果有期间变量，则要找其下所有子项的编码
        if(CollectionUtils.isNotEmpty(vmemberNumers)){
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("model", "=", this.getModelId()));
            qFilters.add(new QFilter("number", "in", vmemberNumers));
            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", qFilters.toArray(new QFilter[0]));
            // The ids become strings through getLong, while the recursion uses getString("id").
            // Both are compared against parentid.
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());
            // 递归查找出所有子项
            queryAllChild(obj, selectIdString);
            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                // 不在年成员列表中且周期类型为3的数据
                if(!yearMembers.contains(number) && "3".equals(periodType)){
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }
        }
        return tempMap;
    }

    /**
     * 递归查询所有子项
     */
    private void queryAllChild (DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype",
                new QFilter("parentid", "in", selectIdString).toArray());
        // The recursion stops when a level returns no children. Each level's rows are appended to
        // baseQuery, so the caller's collection grows in place.
        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            // 递归查询
            queryAllChild(baseQuery, childIds);
        }
    }

    /**
     * 表格展示方式
     */
    private int getSpreadShowType() {
        // The show type defaults to 1 when nothing is cached. A non-numeric cached value makes
        // parseInt throw.
        int spreadShowType = 1;
        if (this.getPageCache().get("spreadShowType") != null) {
            spreadShowType = Integer.parseInt(this.getPageCache().get("spreadShowType"));
        }
        return spreadShowType;
    }

    /**
     * 表格展示方式
     */
    private void setSpreadShowType(int spreadShowType) {
        // 保存表格展示设置
        this.getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
    }


}
