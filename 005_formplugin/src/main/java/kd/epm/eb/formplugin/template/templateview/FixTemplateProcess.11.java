package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener
        , EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private IModelCacheHelper modelCacheHelper;
    private ISheet getSheetCellDimMems(SpreadSelector selector) {

        ISheet sheet = new ESheet();
        if (selector == null) return sheet;
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();

        // Only the first area that overlaps the current selection rectangle is used. With no
        // overlap, an empty sheet is returned.
        List<IMultiAreaSetting> as = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if (as == null || as.size() <= 0) return sheet;
        String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
        int rowColDimSize = orderedDimNumbers.length;
        if (as == null || as.size() <= 0) return sheet;

        IMultiAreaSetting area = as.get(0);
        ISheet eSheet = area.getAreaSheet();
        List<String> rowDims = area.getRowdims();
        List<String> colDims = area.getColdims();
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int dataRowStart = dataPoint.y;
        int dataColStart = dataPoint.x;

        Map<String, Long> viewIds = DimensionViewServiceHelper.getViewIds(getTemplateModel().getDimemsionViews(), areaRange[0]);

        // Each selected cell maps to a result cell at (rowIndex, colIndex), counted from 0 at the
        // selection's top-left, so the returned sheet is relative to the selection and not to the
        // spreadsheet.
        for (int row = startRow, rowIndex = 0; row <= endRow; row++, rowIndex++) {
            for (int col = startCol, colIndex = 0; col <= endCol; col++, colIndex++) {
                // Positions relative to the data start of the first overlapping area. If
                // startPosition puts the data start at row 5 and the selection begins at row 7,
                // areaRowIndex is 2, and the header cells to its left and above are read from the
                // area sheet.
                int areaRowIndex = row - dataRowStart;
                int areaColIndex = col - dataColStart;
                int maxRowIndexInSheet = endPoint.y - dataRowStart;
                int maxColIndexInSheet = endPoint.x - dataColStart;
                area.getColdims().size();
                area.getRowdims().size();
                // A cell past the area's end column stops only the current row. A row past the end
                // stops each row's inner loop at once, so the outer loop keeps running without
                // writing anything.
                if (areaRowIndex > maxRowIndexInSheet
                        || areaColIndex > maxColIndexInSheet)
                    break;
                HashMap<String, String> memNumbers = new HashMap<>(16);
                int floatCnt = 0;

                // 取数据行
                for (int memColIndex = areaColIndex - 1; memColIndex >= 0; memColIndex--) {
                    ECell cell = eSheet.getECellNotAdd(areaRowIndex, memColIndex);
                    if (cell == null) continue;
                    if (cell.isFloatCell()) {
                        floatCnt++;
                    } else {
                        String dimNumber = (String) cell.getUserObject("dimnumber");
                        String memNumber = (String) cell.getUserObject("number");
                        // Cells without a member number, or whose dimension is not one of this
                        // area's row dimensions, are skipped. A later cell with the same dimension
                        // overwrites an earlier one.
                        if (memNumber == null || !rowDims.contains(dimNumber)) {
                        } else {
                            memNumbers.put(dimNumber, memNumber);
                        }
                    }
                }

                // 取数据列
                for (int memRowIndex = areaRowIndex - 1; memRowIndex >= 0; memRowIndex--) {
                    ECell cell = eSheet.getECellNotAdd(memRowIndex, areaColIndex);
                    if (cell == null) {
                        continue;
                    }
                    if (cell.getUserObject() == null) continue;
                    String dimNumber = (String) cell.getUserObject("dimnumber");
                    String memNumber = (String) cell.getUserObject("number");
                    if (memNumber == null || !colDims.contains(dimNumber)) {
                    } else {
                        memNumbers.put(dimNumber, memNumber);
                    }
                }
                // Area viewpoint members are added last, so they replace any row or column member
                // of the same dimension.
                if (area.getAreaViewpointmembentry() != null) {
                    area.getAreaViewpointmembentry().forEach(e -> {
                        if (e.getDimension() != null && e.getMember() != null) {
                            memNumbers.put(e.getDimension().getNumber(), e.getMember().getNumber());
                        }
                    });
                }
                // A cell is written only when enough dimensions are resolved: each float cell
                // lowers the requirement by one. With 4 row/col dimensions and 1 float cell, 3
                // members are enough. Cells that fall short are left absent from the result sheet.
                if (memNumbers.size() >= rowColDimSize - floatCnt) {
                    ECell eCell = sheet.getECell(rowIndex, colIndex);
                    // 向文本范围单元格写入成员
                    eCell.setFloatCell(floatCnt > 0);
                    eCell.setUserObject("memNumbers", memNumbers);

                    // Only the first float definition whose row offsets enclose this area row is
                    // attached. Overlapping definitions after it are ignored.
                    if (eCell.isFloatCell() && area.getFloatInfos() != null) {
                        for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                            if (areaRowIndex >= floatInfo.getRow_offset() && areaRowIndex <= floatInfo.getRowEnd_offset()) {
                                eCell.setUserObject("floatInfo", floatInfo);
                                eCell.setUserObject("viewIds", viewIds);
                                break;
                            }
                        }
                    }

                    String display = MobReportHelper.getMemberDisplay(getModelCacheHelper(),
                            orderedDimNumbers, memNumbers);

                    eCell.setValue(display);
                }
            }
        }
        return sheet;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return getModelCacheHelper(true);
    }

    /**
     * Lazily caches the helper for this plugin instance. With isCreate false and nothing cached
     * yet, this returns null instead of creating one.
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate) {
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        if (isCreate) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        }
        return modelCacheHelper;
    }

    private void hideToolbarAndContextMenuItems() {
        getspreadContainer().lockToolbarItems(getHideToolBarItems(), getShowToolBarItems());
        getspreadContainer().hideContextMenuItems(getHideContextMenuItems(), getShowContextMenuItems());
    }

    /**
     * Switch-view and upload are always locked. Inserting rows or columns is locked only once the
     * template has at least one area range, because shifting cells would move the defined areas.
     */
    private List<ToolBarItemsEnum> getHideToolBarItems() {
        List<ToolBarItemsEnum> list = Lists.newArrayList(
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE);
        if (getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() <= 0) {
        } else {
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

    /**
     * Mirrors getHideToolBarItems: insert is re-enabled only when no area ranges exist.
     */
    private List<ToolBarItemsEnum> getShowToolBarItems() {
        List<ToolBarItemsEnum> list = new ArrayList<>(16);
        if (getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() == 0) {
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

    private List<ContextMenuItemsEnum> getHideContextMenuItems() {
        List<ContextMenuItemsEnum> list = Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.DELETEROWORCOLUMNS,
        ContextMenuItemsEnum.REMOVESLICER);
        return list;
    }

    private List<ContextMenuItemsEnum> getShowContextMenuItems() {
        List<ContextMenuItemsEnum> list = new ArrayList<>(16);
        list.add(ContextMenuItemsEnum.INSERTROWS);
        list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
        list.add(ContextMenuItemsEnum.DELETEROWS);
        list.add(ContextMenuItemsEnum.DELETECOLUMNS);
        return list;
    }

    /**
     * The cached count from appended columns is used first. The sheet default applies until the
     * first expansion.
     */
    private Integer getColumnCount() {
        String str = getPageCache().get("columnCount");
        if (str != null) return Integer.valueOf(str);
        return AbstractESheet.getDefaultMaxCol();
    }

    private Integer getRowCount() {
        String str = getPageCache().get("rowCount");
        if (str != null) return Integer.valueOf(str);
        return AbstractESheet.getDefaultMaxRow();
    }

    private void cacheRowCount(int rc) {
        getPageCache().put("rowCount", String.valueOf(rc));
    }

    private void cacheColumnCount(int cc) {
        getPageCache().put("columnCount", String.valueOf(cc));
    }

    /**
     * The append runs when either count is positive. Only positive counts are added to the cached
     * totals, so a negative value never shrinks them.
     */
    private void expendSheet(int rows, int cols) {
        if (!(rows <= 0) || !(cols <= 0)) {
            getspreadContainer().appendRowCols(rows, cols);
            if (rows > 0) {
                cacheRowCount(getRowCount() + rows);
            }
            if (cols > 0) {
                cacheColumnCount(getColumnCount() + cols);
            }
        }
    }

    /**
     * 保存成员引用
     */
    public void saveMemberQuote(ITemplateModel templateModel) {
        if (templateModel == null) return;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Long resourceId = templateModel.getTemplateBaseInfo().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();


        // When Entity is a page dimension, its quote entry is replaced by a collection holding
        // only the dimension number itself, not member numbers. Only the first match is used.
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            IDimension dimension = pageDimensionEntry.getDimension();
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Collection<String> collection = new ArrayList<>(16);
                collection.add(SysDimensionEnum.Entity.getNumber());
                quoteMembers.put(SysDimensionEnum.Entity.getNumber(), collection);
                break;
            }
        }

        Map<String, Collection<kd.epm.eb.common.model.Member>> quoteMembersWithScope = templateModel.retrieveQuoteMembersWithScope();

        // Only the Entity dimension inside float partitions is added. Those members are appended
        // to both the plain and the scoped quote maps. The Entity entry just set from the page
        // dimension is extended rather than replaced.
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            List<MultiAreaSetting.FloatInfo> floatInfos = areaRange.getFloatInfos();
            // Every area must have non-null float infos and partitions here, since they are
            // iterated without null checks.
            for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    if (StringUtils.equals(dimension.getNumber(), SysDimensionEnum.Entity.getNumber())) {
                        Collection<String> collection = quoteMembers.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                        Collection<kd.epm.eb.common.model.Member> members1 = quoteMembersWithScope.computeIfAbsent(dimension.getNumber(), t -> new ArrayList<>(16));
                        for (IDimensionMember member : members) {
                            collection.add(member.getNumber());
                            int scope = member.getScope();
                            kd.epm.eb.common.model.Dimension dimension1 = new kd.epm.eb.common.model.Dimension();
                            dimension1.setNumber(dimension.getNumber());
                            kd.epm.eb.common.model.Member member1 = new kd.epm.eb.common.model.Member(dimension1);
                            member1.setRange(scope);
                            member1.setNumber(member.getNumber());
                            member1.setType(member.getType());
                            members1.add(member1);
                        }
                    }
                }
            }
        }

        // The service is called only when the builder produces quotes, so an empty result leaves
        // stored quotes untouched.
        List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId, templateModel, resourceId, modelCacheHelper);
        if (!quotes.isEmpty()) {
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    // 初始化自定义维度的F7入口下拉项
    private void initDimPropertyData() {
        // Id 0 marks a template that has not been saved yet, so there are no stored property sets
        // to load.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == 0) {
            return;
        }
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        if (propertyPks.size() == 0) {
            return;
        }
        DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Object[] pks = propertyPks.toArray(new Object[propertyPks.size()]);
        DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks, dimPropertySetType);
        if (dimPropertySetDys == null || dimPropertySetDys.length == 0) {
            return;
        }
        // Each property set with F7 items is cached as JSON under its own area key. Sets with no
        // items leave any earlier cache entry in place.
        for (int pos = 0; pos < dimPropertySetDys.length; pos++) {
            List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDys[pos]);
            if (f7items.size() > 0) {
                String area = dimPropertySetDys[pos].getString("arearange");
                String cacheAreaKey = getAreaCacheKey(area);
                getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
            }
        }
    }

    // 保存自定义维度的F7入口下拉项、位置信息
    private void saveF7Propertyitems() {
        // 删除原来的多维属性表体记录
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid != null && templateid != 0) {
            TemplateHelper.delDimproperty(Collections.singletonList(templateid));
        }
        List<DynamicObject> dimPropertySetDys = new ArrayList<DynamicObject>(6);
        DynamicObject propertyDy = null;
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            propertyDy = getF7Propertyitem(areaRange);
            if (propertyDy != null) {
                dimPropertySetDys.add(propertyDy);
            }
        }
        if (dimPropertySetDys.size() == 0) {
            return;
        }
        // The save runs in its own new transaction, so it commits independently of any surrounding
        // transaction.
        try (TXHandle h = TX.requiresNew("epm_FixSaveF7items")) {
            SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
        }
    }

    private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange) {
        DynamicObject dimPropertySetDy = null;
        if (areaRange.getDimPropertys().size() == 0) {
            return dimPropertySetDy;
        }
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        Long modelId = getTemplateModel().getModelId();
        List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(), modelId);
        // Without stored property sets a new one is created. Otherwise the first stored set is
        // loaded and modified, so every area reuses that same first record.
        if (propertyPks.size() == 0) {
            dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items, templateid, areaRange.getAreaRange(), modelId);
        } else {
            dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0), "eb_dimproperty");
            dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items, dimPropertySetDy);
        }
        return dimPropertySetDy;
    }

    /**
     * The area range string is part of the key, so initDimPropertyData and any reader must pass
     * exactly the same range text.
     */
    private String getAreaCacheKey(String area) {
        String cacheAreaKey = "CacheDimPropertySelected_" + area;
        return cacheAreaKey;
    }
}
