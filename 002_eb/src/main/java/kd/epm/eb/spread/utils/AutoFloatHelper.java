package kd.epm.eb.spread.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermControllerHelper;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections.CollectionUtils;

public class AutoFloatHelper {

  /**
   * Used only as the close-callback target of the paste dialog; when null, openFloatPasteForm
   * falls back to the first plugin registered on the view.
   */
  private IFormPlugin formPlugin;
  private IFormView formView;
  private IEbSpreadManager ebSpreadManager;
  private ISpreadContainer spreadContainer;
  /**
   * Recognised values are "autoFloatByMember", which records loaded numbers and skips validation,
   * and "insertFloatRows", which forces row insertion and skips locking; any other value,
   * including null, takes the default path.
   */
  private String actionType;
  /**
   * Compared with the MemberDisplayTypeEnum indexes in setCellValueByMemberDisplayType; a value
   * that matches none of the checked indexes shows the member name.
   */
  private int memberDisplayType = 1;

  /**
   * Both sets stay null until a call inserts or updates float rows or columns;
   * handleLockAndStyleControllers merges them to limit permission styling to the touched range.
   */
  private Set<Integer> insertedRowCols = null;
  private Set<Integer> updatedRowCols = null;
  /**
   * When true, the trailing total-range check, the F7 dropdown refresh and the style controller
   * pass are skipped.
   */
  private Boolean isImportData=false;


  /**
   * Helper without a form plugin; a paste dialog opened from it reports back to the view's first
   * plugin.
   */
  public AutoFloatHelper(IFormView formView, IEbSpreadManager ebSpreadManager,
      ISpreadContainer spreadContainer) {
    this.formView = formView;
    this.ebSpreadManager = ebSpreadManager;
    this.spreadContainer = spreadContainer;
  }
  /**
   * Helper for data import, which skips dropdown and style work during floating.
   */
  public AutoFloatHelper(IFormView formView, IEbSpreadManager ebSpreadManager,
                         ISpreadContainer spreadContainer,boolean isImportData) {
    this.formView = formView;
    this.ebSpreadManager = ebSpreadManager;
    this.spreadContainer = spreadContainer;
    this.isImportData = isImportData;
  }

  /**
   * Full helper whose plugin receives the paste dialog's close callback.
   */
  public AutoFloatHelper(IFormPlugin formPlugin, IFormView formView,
      IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer) {
    this.formPlugin = formPlugin;
    this.formView = formView;
    this.ebSpreadManager = ebSpreadManager;
    this.spreadContainer = spreadContainer;
  }

  // 将浮动成员写入表格管理器
  public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager multiAreaManager,
      int row,
      int col, boolean needUpdateFixValue) {
    // Delegates with lock handling on, so lockOrUnlockCell runs afterwards unless actionType is
    // "insertFloatRows".
    setValueIntoSpreadManager(members, multiAreaManager, row, col, needUpdateFixValue, true);
  }

  /**
   * Returns true when the cached float rows of the given area hold no FloatRows whose seq equals
   * the page-cached "floatSeq", or when no cache or no list exists. Example: area "B3" caches seqs
   * 0 and 1 and floatSeq is "2", so the result is true; with floatSeq "1" it is false. An empty
   * floatSeq with a non-empty list also gives false.
   */
  private boolean checkLastRow(String index) {
    String areaFloatMembersStr = formView.getPageCache().get("areaFloatMembers");
    if (areaFloatMembersStr != null) {
      // The page cache holds the map as a serialized string written by autoFloatByMember, keyed by
      // area index.
      Map<String, List<FloatRows>> floatRowsByArea = (Map<String, List<FloatRows>>) ObjectSerialUtil.deSerializedBytes(areaFloatMembersStr);
      List<FloatRows> floatRows = floatRowsByArea.get(index);
      if (CollectionUtils.isEmpty(floatRows)) {
        return true;
      }
      String floatSeq = getView().getPageCache().get("floatSeq");
      if (StringUtils.isNotEmpty(floatSeq)) {
        // floatSeq is parsed for each element, so a non-numeric cached value throws
        // NumberFormatException here.
        FloatRows matchedRow = floatRows.stream().filter(x -> x.getSeq() == Integer.parseInt(floatSeq)).findFirst().orElse(null);
        if (matchedRow == null) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  // 将浮动成员写入表格管理器
  public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager multiAreaManager,
                                        int row,
                                        int col, boolean needUpdateFixValue,boolean needDealLockCell) {
    // Three batches go to the container at the end: float cell display values, fixed header values
    // copied into new rows, and dimension property cells.
    List<ECell> needUpdateValus = new ArrayList<>(16);
    List<ECell> needUpdateFixValus = new ArrayList<>(16);
    List<ECell> needPropertyValus = new ArrayList<>(16);
    boolean floatonrow =
        multiAreaManager.getFloatonWhere() == 0;//false为在列上
    // AreaInfo converts the absolute (row, col) into offsets within the area's data sheet; every
    // sheet access below uses those relative offsets, and the container calls add the area start
    // back.
    AreaInfo areaInfo = multiAreaManager.getAreaInfo(row, col);
    int insertRowCol = 0;
    Map<String, List<PropertyObj>> memEntitys = new HashMap<>();
    Long modelId = areaInfo.getMultiAreaManager().getModelCacheHelper().getModelobj().getId();
    // An empty list, or a null first member, clears the anchor cell and its property cells instead
    // of floating anything.
    if (members == null || members.size() == 0 || members.get(0) == null) {
      String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, row, col, floatonrow);
      clearPropertyCell(row, col, dimNum, multiAreaManager, !floatonrow);
      return;
    }

    // The dimension of the first member is used for all members, for the view lookup, for property
    // queries and for resetting property cells, so the list is expected to hold one dimension.
    String dimNum = members.get(0).getDimension().getNumber();
    Long viewId = 0L;
    if (multiAreaManager.getEbSpreadManager() != null) {
      Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager()
          .getDimemsionViews();
      viewId = IDUtils.toLong(
          DimensionViewServiceHelper.getViewId(dimensionViews, dimNum, multiAreaManager.getAreaIndex()));
    }

    List<String> memNums = members.stream().map(mem -> mem.getNumber())
        .collect(Collectors.toList());

    // Custom properties are queried only when the area defines properties for this dimension;
    // otherwise memEntitys stays empty and no property cells are written.
    Map<String, List<PropertyObj>> dimProps = areaInfo.getMultiAreaManager().getDimPropertys();
    if (dimProps != null && dimProps.containsKey(dimNum)) {
      memEntitys = DimPropertyHelper.queryMembersCustomProperties(memNums, modelId, dimNum);
    }

    // These position maps give, for each dimension in the row or column headers, its index in a
    // row or column, which is how fixed header cells of a new row are located.
    Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(
        areaInfo.getMultiAreaManager().getRowHeaders());
    Map<String, Integer> rowPropPosMap = DimPropertyHelper.getPropPosMap(
        areaInfo.getMultiAreaManager().getRowHeaders());
    Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(
        areaInfo.getMultiAreaManager().getColHeaders());
    // Set when the trailing blank slot is not added for a range-type-1 area; it shifts the
    // container insertion start by one below.
    boolean isTotalRnage = false;
    int rangeType = 0;
    IModelCacheHelper modelCacheHelper = getModelCacheHelper();
    // The loop runs one step past the members: that last step has a null member and only appends a
    // blank float slot after the written ones. Example: three members anchored at relative row 5
    // fill rows 5 to 7, and step i=3 checks row 8 for an empty float cell.
    for (int i = 0; i <= members.size(); i++) {
      Member member = null;
      if (i < members.size()) {
        member = members.get(i);
      }
      ECell cell;
      if (floatonrow) {
        cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
            .getECellNotAdd(
                areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
      } else {
        cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
            .getECellNotAdd(
                areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
      }
      // A missing cell is only logged here; it falls through to the insertion check below, which
      // treats a missing slot as needing a new row or column.
      if(cell==null){
        logger.info("AutoFloatHelper.setValueIntoSpreadManager inside loop i="+i+",member="+(member==null?"null":(member.getNumber()+"("+member.getName()+")"))+",cell is null");
      }else{
        logger.info("AutoFloatHelper.setValueIntoSpreadManager inside loop i="+i+",member="+(member==null?"null":(member.getNumber()+"("+member.getName()+")"))+",cell.isFloatCell()="+cell.isFloatCell()+",cell.getValue()="+cell.getValue()+",scope="+cell.getUserObject().get("scope"));
        Object fixMember = cell.getUserObject("fixMember");
        //如果是固定行，就跳过，不允许用浮动数据覆盖
        if("true".equals(fixMember)){
          // Skipping moves straight to the next index, so the member at this index is not written
          // to a later slot.
          continue;
        }
      }
      if(i==0 && cell!=null){
        // The anchor's range type is copied onto every header cell and float cell created below,
        // so later calls read the same type from any row.
        rangeType = cell.getUserObject("rangeType", 0);
      }
      if (i > 0) {
        // An existing float cell with no scope on the trailing step already gives a blank slot, so
        // nothing is inserted; "insertFloatRows" overrides this and always inserts.
        if (cell != null && cell.isFloatCell() && cell.getUserObject().get("scope") == null && member == null && !"insertFloatRows".equals(actionType)) {
          continue;
        }
        // A new row or column is inserted when the slot is missing, is not a float cell, holds its
        // own scope entry, or the action is "insertFloatRows".
        if (cell == null || !cell.isFloatCell() || (!cell.isFloatCell() && cell.getValue() != null)
            || cell.getUserObject().get("scope") != null || "insertFloatRows".equals(actionType)) {
          if (i == members.size()) {
            ECell tempECell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(
                    areaInfo.getRelativerow(), areaInfo.getRelativecol());
            // 跟据行列值类型判断是否有特殊行列域做了自动浮动判断
            if (!isImportData && tempECell != null && tempECell.getUserObject().get("rangeType") != null &&
                    (int) tempECell.getUserObject().get("rangeType") == 1 && checkLastRow(areaInfo.getMultiAreaManager().getAreaIndex())) {
              isTotalRnage = true;
              continue;//不再追加新的浮动行
            }
          }
          if (floatonrow) {

            // The model row is inserted first, and then an empty header-member list is added at
            // the same index, so rowpartitionDimMems stays index-aligned with the sheet rows.
            areaInfo.getMultiAreaManager().getData()
                .insertRow(areaInfo.getRelativerow() + i, true);
            List<ECell> insertedRowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getTable().get(areaInfo.getRelativerow() + i);
            if (insertedRowCells != null) {
              DimPropertyHelper.resetPropertyCellUserObject(dimNum, insertedRowCells);//浮动新插入的行的特征行，清除其存在的属性格式数据。
            }
            areaInfo.getMultiAreaManager().getRowpartitionDimMems()
                .add(areaInfo.getRelativerow() + i, new SPArrayList());
            // The row just above the insertion point is the template: each fixed, non-float and
            // non-property header cell in the new row takes that row's member and property
            // members, so the new row keeps the same fixed dimension combination.
            List<CellDimMember> beforecelldimmember = areaInfo.getMultiAreaManager()
                .getRowpartitionDimMems().get(areaInfo.getRelativerow() + i - 1);

            int len = areaInfo.getMultiAreaManager().getRowpartitionDims().size();
            for (int j = 0; j < len; j++) {
              String curDimNum = areaInfo.getMultiAreaManager().getRowpartitionDims().get(j);
              // Unboxing needs every row partition dimension to be present in the row headers; a
              // missing one makes get return null and the int assignment throws.
              int realPos = rowDimPosMap.get(curDimNum);
              ECell cell1 = areaInfo.getMultiAreaManager().getData().getDataSheet()
                  .getECellNotAdd(
                      areaInfo.getRelativerow() + i, realPos);
              Boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(cell1);
              if (cell1 != null && !cell1.isFloatCell() && !isPropertyCell) {
                areaInfo.getMultiAreaManager().getRowpartitionDimMems()
                    .get(areaInfo.getRelativerow() + i).set(realPos, beforecelldimmember.get(realPos));
                //这里将此行头属性赋值为上一行（刚插入行头上一行）的属性值
                Map<String, Integer> dimPropPosMap = DimPropertyHelper.getDimPropPosMap(curDimNum,
                    areaInfo.getMultiAreaManager()
                        .getRowHeaders());
                if (dimPropPosMap != null && !dimPropPosMap.isEmpty()) {
                  for (Integer propPos : dimPropPosMap.values()) {
                    areaInfo.getMultiAreaManager().getRowpartitionDimMems()
                        .get(areaInfo.getRelativerow() + i)
                        .set(propPos, beforecelldimmember.get(propPos));
                  }
                }

                //回写复制到新行的固定成员显示值
                if (needUpdateFixValue) {
                  // A detached copy holding the absolute position is sent to the container, so the
                  // copied fixed header text is shown and locked without moving the model cell.
                  ECell tempcell = new ECell();
                  tempcell.setUserObject(cell1.getUserObject());
                  tempcell.setRow(cell1.getRow() + areaInfo.getRow_start());
                  tempcell.setCol(cell1.getCol() + areaInfo.getCol_start());
                  setCellValueByMemberDisplayType(tempcell);
                  needUpdateFixValus.add(tempcell);
                }
              }
              // 保存rangeType
              if (cell1 != null) {
                cell1.setUserObject("rangeType", rangeType);
              }
            }

            // The slot is fetched again because the insertion put a new row at this index.
            cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                .getECellNotAdd(
                    areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
          } else {

            // Mirror of the row path for column floats: insert the model column, add an aligned
            // header list and copy fixed header members from the column to the left.
            areaInfo.getMultiAreaManager().getData()
                .insertColumn(areaInfo.getRelativecol() + i, true);
            areaInfo.getMultiAreaManager().getColpartitionDimMems()
                .add(areaInfo.getRelativecol() + i, new SPArrayList());
            List<CellDimMember> beforecelldimmember = areaInfo.getMultiAreaManager()
                .getColpartitionDimMems().get(areaInfo.getRelativecol() + i - 1);
            int len = areaInfo.getMultiAreaManager().getColpartitionDims().size();
            for (int j = 0; j < len; j++) {
              String curDimNum = areaInfo.getMultiAreaManager().getColpartitionDims().get(j);
              int realPos = colDimPosMap.get(curDimNum);
              ECell cell1 = areaInfo.getMultiAreaManager().getData().getDataSheet()
                  .getECellNotAdd(
                      realPos, areaInfo.getRelativecol() + i);
              Boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(cell1);
              if (cell1 != null && !cell1.isFloatCell() && !isPropertyCell) {
                areaInfo.getMultiAreaManager().getColpartitionDimMems()
                    .get(areaInfo.getRelativecol() + i).set(j, beforecelldimmember.get(realPos));
                if (needUpdateFixValue) {
                  ECell tempcell = new ECell();
                  tempcell.setUserObject(cell1.getUserObject());
                  setCellValueByMemberDisplayType(tempcell);
                  tempcell.setRow(cell1.getRow() + areaInfo.getRow_start());
                  tempcell.setCol(cell1.getCol() + areaInfo.getCol_start());
                  needUpdateFixValus.add(tempcell);
                }
              }
              // 保存rangeType
              if (cell1 != null) {
                cell1.setUserObject("rangeType", rangeType);
              }
            }
            cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                .getECellNotAdd(
                    areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
          }
          if(cell != null){
            cell.setUserObject("rangeType", rangeType);
          }
          // Counts inserted slots, including the trailing blank one; this count sizes the
          // container insertion and the area range growth below.
          insertRowCol++;
        }
      }
      if (cell != null && member != null) {
        String memNum = member.getNumber();
        int rr = cell.getRow();
        int rc = cell.getCol();
        // Relative sheet coordinates plus the area start give the absolute spreadsheet position
        // used for container updates.
        int r = rr + areaInfo.getRow_start();
        int c = rc + areaInfo.getCol_start();
        cell.setUserObject("name", member.getName());
        cell.setUserObject("number", memNum);
        cell.setUserObject("simplename", member.getSimpleName());
        cell.setUserObject("longnumber", member.getLongNumber());
        // The long name is built from the member's ordered parents in the resolved view, and only
        // when the member has a long number.
        if (modelCacheHelper != null && StringUtils.isNotEmpty(member.getLongNumber())) {
          cell.setUserObject("longname", member.getLongName(
              modelCacheHelper.getParentsByOrder(viewId, member, false)));
        }
        // Auto float by member stores the loaded number as the baseline; other actions compare
        // that baseline with the number just written. Example: loaded "A01", now "A02", so the row
        // (or column) index is added to updatedData.
        if ("autoFloatByMember".equals(actionType)) {
          cell.setUserObject("numberLoaded", memNum);
          cell.setUserObject("dimNumber", dimNum);
        } else {
          // 比较成员编码，记录有变化的行列
          String numberFromQuery = (String) cell.getUserObject("numberLoaded");
          if (numberFromQuery != null && !numberFromQuery.equals(cell.getUserObject("number"))) {
            multiAreaManager.getUpdatedData()
                .add(floatonrow ? String.valueOf(rr) : String.valueOf(rc));
          }
        }

        //根据成员显示类型设置显示值
        setCellValueByMemberDisplayType(cell);
        // Property cells come back with relative positions and are moved to absolute ones before
        // being queued for display.
        if (memEntitys.get(memNum) != null) {
          List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(rr, rc, dimNum, member,
              areaInfo.getMultiAreaManager(), memEntitys.get(memNum), floatonrow,
              memberDisplayType);
          for (ECell propertyCell : propertyCellList) {
            DimPropertyHelper.setCellAbsPos(propertyCell, areaInfo.getRow_start(),
                areaInfo.getCol_start());
            needPropertyValus.add(propertyCell);
          }
        }
        CellDimMember cellDimMember = null;
        // Metric members get a MetricCellDimMember whose data type comes from the member itself
        // or, failing that, from the manager's metric data type map keyed by member number.
        if (SysDimensionEnum.Metric.getNumber().equals(member.getDimension().getNumber())) {
          cellDimMember = new MetricCellDimMember(member.isLeaf(), member.getNumber());
          cellDimMember.setMetric(true);
          if (StringUtils.isNotEmpty(member.getDatatype())) {
            ((MetricCellDimMember) cellDimMember).setDatatype(Integer.valueOf(member.getDatatype()));
          } else if (ebSpreadManager != null && ebSpreadManager.getMetricDatatypeMap() != null) {
            ((MetricCellDimMember) cellDimMember)
                .setDatatype(ebSpreadManager.getMetricDatatypeMap().get(memNum));
          }
        } else {
          cellDimMember = new CellDimMember(member.isLeaf(), member.getNumber());
        }
        // The header member list and the display queue are updated only for row floats; for column
        // floats the cell's user object is set but nothing is queued at this point.
        if (floatonrow) {
          List<CellDimMember> dims = areaInfo.getMultiAreaManager().getRowpartitionDimMems()
              .get(areaInfo.getRelativerow() + i);
          // A row that never had a header list gets one here before the member is stored at the
          // float column's index.
          if (dims == null) {
            dims = new SPArrayList<>();
            areaInfo.getMultiAreaManager().getRowpartitionDimMems()
                .set(areaInfo.getRelativerow() + i, dims);
          }

          dims.set(areaInfo.getRelativecol(), cellDimMember);
          DimPropertyHelper.setCellDimMember(dimNum, rowPropPosMap,
              multiAreaManager.getDimPropertys(), memEntitys.get(memNum), dims);
          // Outside auto float by member, the row is checked against data locks and dimension
          // relations; a rejected member is removed from the cell and header list, and the display
          // refresh leaves the value null because the name is now null.
          if (!"autoFloatByMember".equals(actionType)) {
            if (!checkAfterSetFloat(rr, areaInfo)) {
              cell.setUserObject("name", null);
              cell.setUserObject("number", null);
              cell.setUserObject("simplename", null);
              cell.setValue(null);
              setCellValueByMemberDisplayType(cell);
              dims.set(areaInfo.getRelativecol(), null);
            } else {
              // After an accepted member, related dimensions in the same row may be filled in
              // automatically.
              setFloatRelationDimsValue(dimNum, memNum, cell, areaInfo);
            }

          }
          // The queued value is read after validation, so a rejected member sends an empty cell to
          // the container.
          needUpdateValus.add(new ECell(r, c, cell.getValue()));
        }

      }
    }
    if (insertRowCol > 0) {
      insertedRowCols = new HashSet<>(16);
      RangeModel rangeModel = areaInfo.getMultiAreaManager().getAreaRange();
      int c = 0;
      if (floatonrow) {
        // The overlap of the first two areas decides how rows are inserted in the container: a row
        // overlap means a field insertion across the area range, otherwise plain rows are inserted
        // below.
        String overlapType = checkRowColOverlap();
        // 浮行扩展时，获取底部所有浮列域
        List<MultiAreaManager> bottomAreas = getListOfBottomAreas(multiAreaManager);
        // c is the absolute row where insertion starts. Example: anchor row 10 with one existing
        // float row and three members gives insertRowCol 3 (two members plus the blank row), so c
        // = 3 - 3 + 10 + 1 = 11; without the blank row insertRowCol is 2 and c = 3 - 2 + 10 = 11.
        c = isTotalRnage ? members.size() - insertRowCol + row : members.size() - insertRowCol + row + 1;
        if ("row".equals(overlapType)) {// 行重叠
          CellArea cellArea = new CellArea(rangeModel.getY_start(), rangeModel.getX_start(),
              rangeModel.getY_end() - rangeModel.getY_start() + 1,
              rangeModel.getX_end() - rangeModel.getX_start() + 1);
          spreadContainer.fieldInsertRowCol(cellArea, c, insertRowCol, c - 1, floatonrow);
          for (int i = 0; i < insertRowCol; i++) {
            insertedRowCols.add(i + c);
          }
        } else {
          // Indexes start one above c, because insertRowsBelow adds each row under the given one;
          // for c = 11 and three rows these are 10, 11, 12.
          List<Integer> rowIndexes = Lists.newArrayListWithCapacity(insertRowCol);
          for (int i = 0; i < insertRowCol; i++) {
            rowIndexes.add(i + c-1);
          }
          spreadContainer.insertRowsBelow(rowIndexes,
              true);
          insertedRowCols.addAll(rowIndexes);
          if(needDealLockCell && !"insertFloatRows".equals(actionType)){
            //锁定最后插入的行
            spreadContainer.lockCells(Lists.newArrayList(new CellArea(
                rowIndexes.get(rowIndexes.size()-1)+1,multiAreaManager.getValueAreaStart().getData_col_start(),
                1,multiAreaManager.getColpartitionDimMems().size()
            )));
          }
          // 向下滚动底部所有浮列域
          if (bottomAreas != null) {
            for (MultiAreaManager m : bottomAreas) {
              m.getAreaRange().setY_start(m.getAreaRange().getY_start() + insertRowCol);
              m.getAreaRange().setY_end(m.getAreaRange().getY_end() + insertRowCol);
            }
          }
        }
        // The floating area itself grows by the inserted count so later lookups by absolute
        // position still hit it.
        areaInfo.getMultiAreaManager().getAreaRange()
            .setY_end(areaInfo.getMultiAreaManager().getAreaRange().getY_end() + insertRowCol);
        // New float cells need their dropdown editors and unlock state refreshed in the container.
        setFloatCellF7Style(areaInfo.getMultiAreaManager());
      } else {

        // Column insertion starts after the members that fit into existing columns, following the
        // same count rule as rows but with no blank-slot adjustment.
        c = members.size() - insertRowCol + col + 1;
        CellArea cellArea = new CellArea(rangeModel.getY_start(), rangeModel.getX_start(),
            rangeModel.getY_end() - rangeModel.getY_start() + 1,
            rangeModel.getX_end() - rangeModel.getX_start() + 1);
        spreadContainer.fieldInsertRowCol(cellArea, c, insertRowCol, c - 1, floatonrow);
        for (int i = c; i < insertRowCol; i++) {
          insertedRowCols.add(i);
        }

        areaInfo.getMultiAreaManager().getAreaRange()
            .setX_end(areaInfo.getMultiAreaManager().getAreaRange().getX_end() + insertRowCol);
      }

    }
    // Absolute rows (or columns) of the written cells; handleLockAndStyleControllers restyles only
    // this range together with insertedRowCols.
    if (needUpdateValus != null && needUpdateValus.size() > 0) {
      if (floatonrow) {
        updatedRowCols = needUpdateValus.stream().map(e -> e.getRow()).collect(Collectors.toSet());
      } else {
        updatedRowCols = needUpdateValus.stream().map(e -> e.getCol()).collect(Collectors.toSet());
      }
    }
    // Member values go first, then property values; copied fixed header values are also locked so
    // the new rows cannot edit them.
    spreadContainer.updateCellValue2(needUpdateValus);
    spreadContainer.updateCellValue2(needPropertyValus);
    if (needUpdateFixValus.size() > 0) {
      spreadContainer.updateCellValue2(needUpdateFixValus);
      spreadContainer.lockECells(needUpdateFixValus);

    }

    // 刷新浮行里的锁定信息
    if(needDealLockCell && !"insertFloatRows".equals(actionType)){
      lockOrUnlockCell(areaInfo,members);
    }

  }

  /**
   * 浮动后校验
   * 只能填入未被数据锁锁定的，如果数据锁锁定提示用户
   * 填入的有数据，组合是否无效
   * @param index
   * @param areaInfo
   */
  private boolean checkAfterSetFloat(int index, AreaInfo areaInfo) {
    // The combination for each data cell is built from page dimensions first, and then row and
    // column header members overwrite entries for the same dimension.
    ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
    //封装原有页面维度成员关系
    Map<String, String> dimMemberMap = new HashMap<>(16);
    //获取当前页面维度信息
    Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
    if (pageViewDimMemberMap != null) {
      for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
        if (entry.getValue() == null || entry.getValue().getNumber() == null) {
          continue;
        }
        dimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
      }
    }
    // 获取区域维度视图信息
    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
    Set<String> dimSet = ebSpreadManager.getAlldimensionWithMembers().keySet();
    Map<String, Long> dimViewMap = getRealDimView(dimensionViews, dimSet, areaInfo.getMultiAreaManager().getAreaIndex());
    //获取模型
    Long modelId = areaInfo.getMultiAreaManager().getModelCacheHelper().getModelobj().getId();
    // index is a relative sheet row, as passed from setValueIntoSpreadManager.
    List<ECell> cells = sheet.getRow(index);
    for (ECell cell : cells) {
      // Only plain data cells with a value are checked: empty cells, cells carrying any user
      // object (headers) and float cells are skipped.
      if (cell.getValue() == null) {
        continue;
      }
      if (!cell.getUserObject().isEmpty() || cell.isFloatCell()) {
        continue;
      }
      // 取出所有行头
      Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(cell.getRow());
      if (rowMems != null) {
        for (Map.Entry<String, CellDimMember> entry : rowMems.entrySet()) {
          if (entry.getValue() != null) {
            dimMemberMap.put(entry.getKey(), entry.getValue().getDimMemberNumber());
          } else {
            // A row header with no member means the combination is incomplete, so the whole check
            // passes.
            return true;
          }
        }
      }
      //取出所有列头
      Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(cell.getCol());
      if (colMems != null) {
        Map<String, String> colDimMemberMap = colMems.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey,kv -> kv.getValue().getDimMemberNumber()));
        dimMemberMap.putAll(colDimMemberMap);
      }

      //校验是否被数据锁锁定
      if (CommonCheckUtil.checkDataLock(modelId, ebSpreadManager.getBusModelid(), dimMemberMap)) {
        //如果有被锁定的地方，提示用户
        int row = areaInfo.getRow_start() + cell.getRow();
        int col = areaInfo.getCol_start() + cell.getCol();
        String pos = ExcelUtils.xy2Pos(col, row);
        getView().showTipNotification(
            ResManager.loadResFormat("%1当前维度组合已被数据锁定，不允许手工录入数据。",
                "AutoFloatHelper_2", "epm-eb-spread", pos));
        return false;
      }
      IFormView view = getView();
      IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
      Long reportProcessId = ebSpreadManager.getReportProcessId();
      // Relation maps are read from the report process on each checked cell.
      Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
      Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = ReportHelper.getDimMemRelationMap(view, reportProcessId);
      // A false result from the relation check marks the combination as invalid; only the first
      // such cell is reported.
      if (!DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, dimMemRelationMap, dimViewMap)) {
        //如果有无效组合，也提示用户。
        int row = areaInfo.getRow_start() + cell.getRow();
        int col = areaInfo.getCol_start() + cell.getCol();
        String pos = ExcelUtils.xy2Pos(col, row);
        getView().showTipNotification(
            ResManager.loadResFormat("设置浮动成员后，%1为无效组合且存在数据，请检查。",
                "AutoFloatHelper_1", "epm-eb-spread", pos));
        return false;
      }
    }
    return true;
  }

  /**
   * 获取真实维度默认视图
   */
  public Map<String, Long> getRealDimView(Map<String, Long> dimensionViews, Set<String> dimSet, String partition) {
    Map<String, Long> dimViewMap = new HashMap<>(dimensionViews.size());
    for (String dim : dimSet) {
      Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dim, partition);
      if (viewId == null) {
        viewId = dimensionViews.get(dim);
      }
      if (viewId != null) {
        dimViewMap.put(dim, viewId);
      }
    }
    return dimViewMap;
  }

  /**
   * 根据指定的单元格坐标，获取该单元格所在的行区域中的成员信息
   */
  public Map<String, String> getRowMemberMapByCell(int row, int col) {
    // Insertion order follows the row partition dimensions, so callers get the header dimensions
    // in template order.
    Map<String, String> memberMap = new LinkedHashMap<>(16);
    AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col);
    //如果为空，或者对应值区域位置不在值区区域，则直接返回
    if(areaInfo == null || areaInfo.getRelativerow()< 0 || areaInfo.getRelativecol() < 0){
      return memberMap;
    }
    MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
    // 单元格所在行拥有的维度和成员的映射集合
    Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
    List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
    // 拼接成维度和成员的映射
    for (String dim : rowpartitionDims) {
      if (rowMems.get(dim) != null) {
        memberMap.put(dim, rowMems.get(dim).getDimMemberNumber());
      }else{
        // A header slot without a member is kept as an empty string so the dimension is still
        // present in the map.
        memberMap.put(dim,"");
      }
    }
    return memberMap;
  }

  /**
   * 浮动成员关联维度联动浮动
   * @param dimNumber
   * @param curMemberNumber
   * @param currentCell
   * @param areaInfo
   */
  public void setFloatRelationDimsValue(String dimNumber, String curMemberNumber, ECell currentCell, AreaInfo areaInfo) {
    // Relative coordinates of the float cell are turned into absolute ones, which
    // getRowMemberMapByCell expects.
    int rr = currentCell.getRow();
    int rc = currentCell.getCol();
    int r = rr + areaInfo.getRow_start();
    int c = rc + areaInfo.getCol_start();
    // 取出原先行维度信息，并将原先页面维度添加进map中
    Map<String, String> rowMemberMapBeforeCell = getRowMemberMapByCell(r, c);
    // Page view dimensions are merged over the row members, so for a shared dimension the page
    // member wins in the relation lookup.
    Map<String, String> viewMemMap = ebSpreadManager.getPageViewDims().entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, value1 -> value1.getValue().getNumber()));
    rowMemberMapBeforeCell.putAll(viewMemMap);
    // 找出需要进行浮动关联的维度和成员
    Map<String, String> dimRelationMap = fillDimRelationMap(dimNumber, curMemberNumber, rowMemberMapBeforeCell);
    if(dimRelationMap == null || dimRelationMap.size() == 0){
      return;
    }
    MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
    Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();
    // A separate helper with no action type and the default display type is used, so each nested
    // float is validated again and may itself fill further related dimensions.
    AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), this.ebSpreadManager, this.getspreadContainer());
    // Float cells to the left of the current dimension keep any existing value; cells to its right
    // are overwritten when a single related member is found.
    boolean beforeCurrentDimFlag = true;
    ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
    List<ECell> cells = sheet.getRow(currentCell.getRow());
    for (ECell cell : cells) {
      if (!cell.isFloatCell()) {
        continue;
      }
      Object value = cell.getValue();
      String curDimNum = getDimByAreaInfo(areaInfo, cell.getRow(), cell.getCol());
      String curMemNum = dimRelationMap.get(curDimNum);
      // 当前浮动维度无需自动匹配
      if (dimNumber.equals(curDimNum)) {
        beforeCurrentDimFlag = false;
        continue;
      }
      // 无联动成员、值已相同或当前维度之前已有值时，不需要重新赋值
      if (curMemNum == null || StringUtils.equals(curMemNum, String.valueOf(value))
          || (beforeCurrentDimFlag && value != null)) {
        continue;
      }
      // The suggested member has to be one of the members the spread manager knows for that
      // dimension, or the cell is left alone.
      Set<String> members = this.ebSpreadManager.getAlldimensionWithMembers().get(curDimNum);
      if (!members.contains(curMemNum)) { // 确保需要浮动点击的单元格对应维度的成员存在
        continue;
      }
      // The copy carries the absolute position, which is what setValueIntoSpreadManager expects as
      // row and column.
      ECell copyCell = DimPropertyHelper.createCell(cell);
      DimPropertyHelper.setCellAbsPos(copyCell, areaInfo.getRow_start(), areaInfo.getCol_start());

      if(kd.bos.dataentity.utils.StringUtils.isEmpty(curMemNum)){
        continue;
      }

      Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, curDimNum, multiAreaManager.getAreaIndex());
      Member member = this.getModelCacheHelper().getMember(curDimNum, viewId, curMemNum);
      if (member == null) {
        continue;
      }
      autoFloatHelper.setValueIntoSpreadManager(Collections.singletonList(member),areaInfo.getMultiAreaManager(), copyCell.getRow(), copyCell.getCol(), true);
    }
  }

  /**
   * For row floats the dimension comes from the cell's column position in the row header map; for
   * column floats from its row position in the column header map.
   */
  private String getDimByAreaInfo(AreaInfo areaInfo,int relationRow,int relationCol) {
    boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;// false为在列上
    String dimnumber = "";
    if (floatonrow) {
      Map<String, Integer> dimPosMap = areaInfo.getMultiAreaManager().getRowDimPosMap();
      dimnumber = TemplateHelper.getDimNumByPos(dimPosMap, relationCol);
    }else{
      Map<String, Integer> dimPosMap = areaInfo.getMultiAreaManager().getColDimPosMap();
      dimnumber = TemplateHelper.getDimNumByPos(dimPosMap, relationRow);
    }
    return dimnumber;
  }

  /**
   * 填充当前单元格成员相关的自动浮动维度成员信息
   * @param dimNum            当前单元格维度
   * @param memNum            当前单元格成员
   * @param dimMemberMap      当前维度成员映射
   */
  public Map<String, String> fillDimRelationMap(String dimNum, String memNum, Map<String, String> dimMemberMap) {
    IModelCacheHelper modelCache = getModelCacheHelper();
    Map<String, String> result = new HashMap<>(16);
    // Without a serialized template in the page cache no suggestions can be made; its dataset
    // gives the views used to resolve candidate members.
    String template = getView().getPageCache().get("bgtemplate_info");
    if(StringUtils.isEmpty(template)) {
      return result;
    }
    BgTemplate bgTemplate = (BgTemplate)ObjectSerialUtil.deSerializedBytes(template);
    Long datasetID = bgTemplate.getDatasetID();
    Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetID);
    IFormView view = getView();
    Long reportProcessId = ebSpreadManager.getReportProcessId();
    Map<String, List<String>> dimRelationMap =  ReportHelper.getDimRelationMap(view, reportProcessId);
    List<String> relationDims = dimRelationMap.get(dimNum);
    if (CollectionUtils.isEmpty(relationDims)) {
      return result;
    }
    Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = ReportHelper.getDimMemRelationMap(view, reportProcessId);
    // 获取维度成员联动维度成员映射集合 可联动维度:可取值的成员
    Map<String, Set<String>> relationMemberSetMap = DimensionRelationUtils.getRelationMemberSetMap(this.getModelCacheHelper(), dimNum, memNum , dimRelationMap.get(dimNum), dimMemRelationMap);
    // Only the current member map's entries for dimensions related to dimNum are checked, and
    // dimNum itself is excluded.
    Map<String, String> filterDimMemberMap = dimMemberMap.entrySet().stream()
            .filter(kv -> relationDims.contains(kv.getKey()))
            .filter(kv -> !dimNum.equals(kv.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    for (Map.Entry<String, String> entry : filterDimMemberMap.entrySet()) {
      String dim = entry.getKey();
      Set<String> relationMemberSet = relationMemberSetMap.get(dim);
      // A dimension is changed only when its current member is not allowed by the relation with
      // the new member; candidates are then narrowed to leaf members, and only a single leaf
      // candidate is returned. Example: two leaf candidates give no entry, one gives that member.
      if (relationMemberSet != null && !relationMemberSet.isEmpty()  && !relationMemberSet.contains(entry.getValue())) {
        List<String> memberList = DimensionRelationUtils.getDimRelationMems(this.getModelCacheHelper(), dim,
                dimMemberMap, dimRelationMap, dimMemRelationMap);
        memberList = memberList.stream().filter(number -> {
          Long viewId = viewsByDataSet.get(dim);
          Member member = modelCache.getMember(entry.getKey(), viewId, number);
          return member != null && member.isLeaf();
        }).collect(Collectors.toList());
        if (memberList.size() == 1) {
          result.put(dim, memberList.get(0));
        }
      }
    }
    return result;
  }

  /**
   * An empty name leaves the cell value unchanged; this is how cleared cells stay blank when
   * display is refreshed.
   */
  private void setCellValueByMemberDisplayType(ECell cell) {
    Object name = cell.getUserObject("name");
    if(name == null || StringUtils.isEmpty(name.toString())){
      return;
    }

    Object number = cell.getUserObject("number");
    Object simpleName = cell.getUserObject("simplename");
    // A missing simple name falls back to the full name, so the simple-name display types still
    // show text.
    if (simpleName == null || StringUtils.isEmpty(simpleName.toString())) {
      simpleName = name;
    }

    // Example with name "Sales", simple name empty and number "S01": NAMEANDNUMBER gives
    // "Sales:S01", SIMPLENAME gives "Sales", and NUMBER gives "S01".
    if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
      cell.setValue(number);
    } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType) {
      cell.setValue(name + ":" + number);
    } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
      cell.setValue(simpleName + ":" + number);
    } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
      cell.setValue(simpleName);
    } else {
      cell.setValue(name);
    }
  }

  private void setFloatCellF7Style(MultiAreaManager areaManager) {
    if(this.isImportData) {
      return;
    }
    // A negative float position means the area has no float, so no editors are set.
    if (areaManager == null || areaManager.getFloatonWhere() < 0) {
      return;
    }
    RangeModel rangeModel = areaManager.getAreaRange();
    // The start point is "x:y" offsets added to the area range start to get the absolute origin of
    // the data sheet. Example: start point "2:3" and area start (1, 4) give origin x 3, y 7.
    String[] startPointSplit = areaManager.getStartpoint().split(":");
    Point dataPoint = new Point(rangeModel.getX_start() + Integer.parseInt(startPointSplit[0]),
        rangeModel.getY_start() + Integer.parseInt(startPointSplit[1]));
    List<ECell> floatF7cells = new ArrayList<>(16);
    List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
    List<CellArea> floatF7Areas = new ArrayList<>(16);
    List<CellArea> fixMemberAreas = new ArrayList<>(16);
    ISheet sheet = areaManager.getData().getDataSheet();
    int valColStart = sheet.getValueAreaColStart();
    // Only header columns left of the value area are visited; float cells get dropdown editors,
    // with the quick-add variant when flagged, and fixed header cells are reset.
    sheet.iteratorECells(cell -> {
      if (cell != null && cell.getCol() < valColStart) {
        int absRow = cell.getRow() + dataPoint.y;
        int absCol = cell.getCol() + dataPoint.x;
        ECell absCell = new ECell(absRow, absCol, cell.getValue());
        if (cell.isFloatCell()) {
          floatF7cells.add(new ECell(absRow, absCol));
          if("true".equals(cell.getUserObject("isQuickAddNew"))) {
            floatF7cells_quickAddNew.add(absCell);
          } else {
            floatF7cells.add(absCell);
          }
          floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));
        } else {
          fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
        }
      }
    });
    if (floatF7cells.size() > 0) {
      this.getspreadContainer().setFListCells(floatF7cells, true, false, false);
    }
    if(floatF7cells_quickAddNew.size() > 0) {
      this.getspreadContainer().setFListCells(floatF7cells_quickAddNew, true, false, true);

    }
    if (fixMemberAreas.size() > 0) {
      this.getspreadContainer().resetCell(fixMemberAreas);
    }
    // Float header cells are unlocked so users can pick members in them.
    this.getspreadContainer().unlockCells(floatF7Areas);
  }

  /**
   * Returns null with fewer than two areas; otherwise every area whose top row is strictly below
   * this area's top, which may be an empty list.
   */
  public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager multiAreaManager) {
    if (multiAreaManager == null || ebSpreadManager.getMultiAreaManager().size() < 2) {
      return null;
    }
    RangeModel rangeModel = multiAreaManager.getAreaRange();
    List<MultiAreaManager> areas = new ArrayList<MultiAreaManager>(16);
    for (MultiAreaManager m : ebSpreadManager.getMultiAreaManager()) {
      if (m.getAreaRange().getY_start() > rangeModel.getY_start()) {
        areas.add(m);
      }
    }
    return areas;
  }

  /**
   * Same rule as getListOfBottomAreas but on X: areas starting strictly to the right of this one.
   */
  public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager multiAreaManager) {
    if (multiAreaManager == null || ebSpreadManager.getMultiAreaManager().size() < 2) {
      return null;
    }
    RangeModel rangeModel = multiAreaManager.getAreaRange();
    List<MultiAreaManager> areas = new ArrayList<MultiAreaManager>(16);
    for (MultiAreaManager m : ebSpreadManager.getMultiAreaManager()) {
      if (m.getAreaRange().getX_start() > rangeModel.getX_start()) {
        areas.add(m);
      }
    }
    return areas;
  }

  /**
   * 检查第一个和第二个行列域的重叠情况
   *
   * @return
   */
  public String checkRowColOverlap() {
    // Only the first two areas are compared; fewer than two gives null.
    if (ebSpreadManager.getMultiAreaManager().size() < 2) {
      return null;
    }
    RangeModel rangeModel1 = ebSpreadManager.getMultiAreaManager().get(0).getAreaRange();
    RangeModel rangeModel2 = ebSpreadManager.getMultiAreaManager().get(1).getAreaRange();
    boolean rowOverlap = false;
    boolean colOverlap = false;
    // Inclusive interval tests. Example: rows 2-10 and 8-15 overlap, columns 1-4 and 6-9 do not,
    // so the result is ROW.
    if (rangeModel1.getY_start() <= rangeModel2.getY_end()
        && rangeModel1.getY_end() >= rangeModel2.getY_start()) {
      rowOverlap = true;
    }
    if (rangeModel1.getX_start() <= rangeModel2.getX_end()
        && rangeModel1.getX_end() >= rangeModel2.getX_start()) {
      colOverlap = true;
    }
    return rowOverlap && colOverlap ? ROWCOL : rowOverlap ? ROW : colOverlap ? COL : null;
  }

  private void lockOrUnlockCell(AreaInfo areaInfo, List<Member> members) {
    int relativerow = areaInfo.getRelativerow();
    // Fills the per-column lock and style-lock flags for the area and reloads permission groups
    // before the rows are handled.
    initLockRowCols(areaInfo);
    if (lockRowCols == null) {
      return;
    }
    int cellarea_colstart = areaInfo.getMultiAreaManager().getValueAreaStart().getData_col_start();
    int cols = areaInfo.getMultiAreaManager().getColpartitionDimMems().size();
    // Detailed permission checks run only when permission groups exist and the write checker lacks
    // full permission.
    boolean needCheckPerm =
        permDimGroups != null && writePermChecker != null && !writePermChecker.hasAllPerm();
    List<PermDimGroup> rowColPermDimGroups =
        needCheckPerm ? MemPermControllerHelper.getRowColPermGroup(areaInfo.getMultiAreaManager(),
            true, permDimGroups) : null;

    // One pass per member, starting at the anchor row; column floats skip every pass, so only row
    // floats are locked here.
    for (int i = 0; i < members.size(); i++) {
      if (areaInfo.getMultiAreaManager().getFloatonWhere() != 0) {
        continue;
      }
      Map<String, CellDimMember> rowdims = areaInfo.getMultiAreaManager()
          .getRowpartitionDimMemsByRow(relativerow + i);
      boolean lock = false;
      boolean havenull = false;
      MetricCellDimMember metricCellDimMember = null;
      // A null header member skips the row; a ChangeType member of "Occupation" or "Execute", or a
      // read-only member, locks the whole row.
      for (Map.Entry<String, CellDimMember> celldim : rowdims.entrySet()) {
        String dimNumber = celldim.getKey();
        String memNumber = celldim.getValue() != null ? celldim.getValue().getDimMemberNumber() : null;
        if (celldim.getValue() == null) {
          havenull = true;
        } else if ((SysDimensionEnum.ChangeType.getNumber()
            .equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute"
            .equals(memNumber)))
            || getMemberPermCache(areaInfo.getMultiAreaManager()).isOnlyReadperm(celldim.getKey(),
            celldim.getValue().getDimMemberNumber())) {
          lock = true;
        }
        if (celldim.getValue() instanceof MetricCellDimMember) {
          metricCellDimMember = (MetricCellDimMember) celldim.getValue();
        }
      }
      if (!havenull) {
        // Permission groups are checked only for real members with an id; page dimension members
        // are loaded once and reused for later calls.
        if (!lock && needCheckPerm && members.get(i) != null && IDUtils.isNotNull(members.get(i).getId()) && rowColPermDimGroups != null && rowColPermDimGroups.size() > 0) {
          if (pageViewDimMemIds == null) {
            pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
          }
          Map<String, Member> apvDimMemIds = getAreaPageViewDimMemIds(areaInfo.getMultiAreaManager());
          for (PermDimGroup permDimGroup : rowColPermDimGroups) {
            Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
            dimNumSet.addAll(areaInfo.getMultiAreaManager().getRowpartitionDims());
            Map<String, MemberItem> memberGroup = new HashMap<>(16);
            // Page members go in first, then area page members overwrite them, then the row's
            // header members are added for the group and row dimensions.
            pageViewDimMemIds.forEach((k, v) -> {
              MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
            });
            apvDimMemIds.forEach((k, v) -> {
              MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
            });
            MemPermControllerHelper.putInMemberGroup(modelCacheHelper, ebSpreadManager.getDimemsionViews(),
                areaInfo.getMultiAreaManager().getRowpartitionDims(),
                areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(relativerow + i),
                dimNumSet, memberGroup);
            if (!writePermChecker.check(memberGroup)) {
              lock = true;
              // allUnlock is only ever set to false on this helper, so one restricted row switches
              // this and later rows of the same helper to per-column handling.
              this.allUnlock = false;
              break;
            }
          }
        }

        int cellarea_rowstart = relativerow + areaInfo.getRow_start() + i;
        CellArea cellArea =
            new CellArea(cellarea_rowstart, cellarea_colstart, 1, cols);
        List<CellArea> cellAreas = Lists.newArrayList(cellArea);
        boolean needSpLock = false;
        CellStyleInfo cellStyleInfo;
        // A locked row gets the lock background across every value column; an unlocked row is
        // unlocked in full only while no restriction has been found.
        if (lock) {
          cellStyleInfo = getLockCellStyle(metricCellDimMember, areaInfo.getMultiAreaManager().isUserStyle());
          spreadContainer.lockCells(cellAreas);
        } else {
          cellStyleInfo = getUnLockCellStyle(metricCellDimMember, areaInfo.getMultiAreaManager().isUserStyle());
          if (this.allUnlock) {
            spreadContainer.unlockCells(cellAreas);
          } else {
            // 特殊样式锁
            cellStyleInfo.setFrc(null);
            cellStyleInfo.setBkc(null);
            needSpLock = true;
          }
        }
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(cellAreas);
        spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));

        if (needSpLock) {
          List<CellArea> unlockcells = new ArrayList<>(16);
          List<CellArea> styleLockcells = new ArrayList<>(16);
          // Style-locked columns are locked and given the lock background, columns not flagged in
          // lockRowCols are unlocked with a white background, and flagged columns are not touched.
          for (int j = 0; j < cols; j++) {
            CellArea styleCellArea = new CellArea(cellarea_rowstart, cellarea_colstart + j, 1, 1);
            if (styleLockCols != null && styleLockCols[j]) {
              styleLockcells.add(styleCellArea);
            } else if (!lockRowCols[j]) {
              unlockcells.add(styleCellArea);
            }
          }
          spreadContainer.unlockCells(unlockcells);
          spreadContainer.lockCells(styleLockcells);
          // Colours are applied only when the area has no user style, the same rule
          // getLockCellStyle uses.
          if (!areaInfo.getMultiAreaManager().isUserStyle()) {
            AreasStyle areasStyleUnLock = new AreasStyle();
            AreasStyle areasStyleLock = new AreasStyle();
            areasStyleUnLock.setRange(unlockcells);
            areasStyleLock.setRange(styleLockcells);
            areasStyleUnLock.setStyle(new CellStyleInfo().ofBkc("#FFFFFF"));
            areasStyleLock.setStyle(new CellStyleInfo().ofBkc("#FFF8E1"));
            spreadContainer.setCellStyle(Lists.newArrayList(areasStyleUnLock, areasStyleLock));
          }
        }
      }
    }

    // 非按成员自动浮动时，处理锁定及样式控制
    if (!"autoFloatByMember".equals(actionType)) {
      // Auto float by member calls the controller chain itself once after all areas, so it is not
      // repeated per row here.
      handleLockAndStyleControllers();
    }

  }

  /**
   * 锁定控制
   * 枚举单元格下拉及成员权限样式控制
   */
  private void handleLockAndStyleControllers() {
    // The controllers run in this order on one shared context and the chain stops as soon as one
    // sets stopcommand; their collected styles are applied in one call.
    FixSpreadLockContext lockContext =
        new FixSpreadLockContext(this.ebSpreadManager, null);
    List<ISpreadLockControl> lockControls = new LinkedList<>();
    lockControls.add(new FixPageViewDimNoLeafController(this.getView()));
    lockControls.add(new FixApproveNeedLockCellController(getVirtualReportProcessId(), this.getView(), ApproveBillHelper.queryBill(this.getApproveBillId())));
    lockControls.add(new RealFixNoLeafCellLockController());
    lockControls.add(new FixRollCellLockController());
    lockControls.add(new DimRelationLockController(getView()));
    lockControls.add(new FixDataLockCellLockController());
    lockControls.add(new AdjustDecomposeCellLockController(getView()));
    lockControls.add(new FixActualChangesLeafCellLockController());
    for (ISpreadLockControl lockControl : lockControls) {
      lockControl.controlfix(lockContext);
      if (lockContext.isStopcommand()) {
        break;
      }
    }
    if (lockContext.getAreasStyles().size() > 0) {
      spreadContainer.setCellStyle(lockContext.getAreasStyles());
    }

    if (!this.isImportData){
      FixSpreadStyleControlContext styleContext = new FixSpreadStyleControlContext(
              this.ebSpreadManager, null);
      new FixEnumMetricCellController().controlFix(styleContext);
      // Permission styling covers only the span from the smallest to the largest updated or
      // inserted row. Example: rows {12, 14, 15} give the range 12 to 15.
      Set<Integer> rowCols = new HashSet<>();
      if (this.getUpdatedRowCols() != null && !this.getUpdatedRowCols().isEmpty()) {
        rowCols.addAll(this.getUpdatedRowCols());
      }
      if (this.getInsertedRowCols() != null && !this.getInsertedRowCols().isEmpty()) {
        rowCols.addAll(this.getInsertedRowCols());
      }
      if (!rowCols.isEmpty()) {
        int startrow = rowCols.stream().min(Integer::compareTo).get();
        int endrow = rowCols.stream().max(Integer::compareTo).get();
        // 只对本次更新和插入的行范围处理权限样式
        OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(startrow, endrow, 0, 50);
        new MemPermStyleController(viewArea, null).controlFix(styleContext);
      }
      // Enum metric cells collected by the style controller get dropdown editors.
      if(styleContext.getEnumCells().size() > 0){
        spreadContainer.setFListCells(styleContext.getEnumCells(),true, true);
      }
      if (styleContext.getAreasStyles() != null && styleContext.getAreasStyles().size() > 0) {
        spreadContainer.setCellStyle(styleContext.getAreasStyles());
      }
    }
  }

  /**
   * 获取虚拟版本id
   */
  private String getVirtualReportProcessId() {
    // The report process id is swapped for the virtual one tied to the approval bill; null stays
    // null.
    Long reportProcessId = ebSpreadManager.getReportProcessId();
    reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(),ebSpreadManager);
    return reportProcessId == null ? null : String.valueOf(reportProcessId);
  }

  /**
   * Metric members take their data-type style; other cells start from an empty style, and the lock
   * background is added only when the area has no user style.
   */
  private CellStyleInfo getLockCellStyle(MetricCellDimMember metricCellDimMember, boolean userStyle) {
    CellStyleInfo cellStyleInfo;
    if (metricCellDimMember != null) {
      cellStyleInfo = new SheetMetricDimStyleController().getCellStyleInfoByDataType(
          metricCellDimMember);
    } else {
      cellStyleInfo = new CellStyleInfo();
    }
    if (!userStyle) {
      cellStyleInfo.setBkc("#FFF8E1");
    }
    return cellStyleInfo;
  }

  /**
   * Built from the lock style so data-type formatting matches, then the background is turned white
   * when the area has no user style.
   */
  private CellStyleInfo getUnLockCellStyle(MetricCellDimMember metricCellDimMember, boolean userStyle) {
    CellStyleInfo cellStyleInfo = getLockCellStyle(metricCellDimMember, userStyle);
    if (!userStyle) {
      cellStyleInfo.setBkc("#FFFFFF");
    }
    return cellStyleInfo;
  }

  /**
   * Starts true and is cleared by any page, column or row restriction found by this helper; it
   * decides whether a row can be unlocked as a whole.
   */
  private Boolean allUnlock = true;
  /**
   * Indexed by value column position in colpartitionDimMems; true means the column is locked by
   * permission or page settings.
   */
  private boolean[] lockRowCols = null;
  /**
   * Columns listed in the float cell's "lockcols" user object; they are locked and styled even
   * when permissions allow editing.
   */
  private boolean[] styleLockCols = null;
  List<PermDimGroup> permDimGroups = null;
  DimMemberPermChecker writePermChecker = null;
  /**
   * Loaded on first need and then reused for the helper's lifetime.
   */
  Map<String, Member> pageViewDimMemIds = null;

  /**
   * Both arrays are sized to the number of value columns and start all false; for column floats
   * they stay false.
   */
  private void initLockRowCols(AreaInfo areaInfo) {
    lockRowCols = new boolean[areaInfo.getMultiAreaManager().getColpartitionDimMems().size()];
    styleLockCols = new boolean[areaInfo.getMultiAreaManager().getColpartitionDimMems().size()];
    // Permission groups and the write checker are reloaded on each call from the model and dataset
    // of the spread manager.
    if (this.ebSpreadManager != null && this.ebSpreadManager.getModelobj() != null) {
      permDimGroups = MemPermControllerHelper.getPermDimGroupsWithData(this.ebSpreadManager.getModelobj().getId(),
          this.ebSpreadManager.getDatasetid());
      writePermChecker = MemPermControllerHelper.getWritePermChecker(this.ebSpreadManager);
    }
    boolean needCheckPerm =
        permDimGroups != null && writePermChecker != null && !writePermChecker.hasAllPerm();

    if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
      //判断页面级类的无权或只读权
      for (Map.Entry<String, PageViewDimMember> dimMemberEntry : areaInfo.getMultiAreaManager()
          .getEbSpreadManager().getPageViewDims().entrySet()) {
        String dimNumber = dimMemberEntry.getKey();
        String memNumber = dimMemberEntry.getValue().getNumber();
        // Any page dimension member with no permission, read-only permission, or ChangeType
        // "Occupation" or "Execute" locks every column and ends the method, leaving style locks
        // unset.
        if (!getMemberPermCache(areaInfo.getMultiAreaManager()).isNoperm(dimNumber, memNumber)
            && !getMemberPermCache(areaInfo.getMultiAreaManager())
            .isOnlyReadperm(dimNumber, memNumber) && (
            !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) || (!"Occupation"
                .equals(memNumber) && !"Execute".equals(memNumber)))) {
          continue;
        }
        allUnlock = false;
        for (int i = 0;
            i < areaInfo.getMultiAreaManager().getColpartitionDimMems().size(); i++) {
          if (i < lockRowCols.length) {
            lockRowCols[i] = true;
          }
        }
        return;
      }

      for (int i = 0; i < areaInfo.getMultiAreaManager().getColpartitionDimMems().size(); i++) {
        // 列维度成员
        List<CellDimMember> colpartitionMems = areaInfo.getMultiAreaManager()
            .getColpartitionDimMems().get(i);
        if (colpartitionMems != null) {
          boolean lock = false;
          int dimPos = 0;
          // dimPos counts only real dimension members, skipping null and property entries, so it
          // indexes colpartitionDims even when property members sit in between.
          for (int j = 0; j < colpartitionMems.size(); j++) {
            CellDimMember cellDimMember = colpartitionMems.get(j);
            if (cellDimMember == null) {
              continue;
            }
            if (cellDimMember.isProperty()) {
              continue;
            }
            String dimnumber = areaInfo.getMultiAreaManager().getColpartitionDims()
                .get(dimPos);
            //维度权限控制或者只读，列头Lock
            if (getMemberPermCache(areaInfo.getMultiAreaManager())
                .isNoperm(dimnumber, cellDimMember.getDimMemberNumber())
                || getMemberPermCache(areaInfo.getMultiAreaManager())
                .isOnlyReadperm(dimnumber, cellDimMember.getDimMemberNumber())) {
              lock = true;
              this.allUnlock = false;
              break;
            }
            dimPos++;
          }
          // A column not locked by its own members is then checked against every permission group
          // together with page and area page members.
          if (!lock && needCheckPerm) {
            List<PermDimGroup> rowColPermDimGroups = MemPermControllerHelper.getRowColPermGroup(
                areaInfo.getMultiAreaManager(), false, permDimGroups);
            if (rowColPermDimGroups != null && rowColPermDimGroups.size() > 0) {
              if (pageViewDimMemIds == null) {
                pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(
                    ebSpreadManager);
              }
              // 区域页面维度还要传过去
              Map<String, Member> apvDimMemIds = getAreaPageViewDimMemIds(
                  areaInfo.getMultiAreaManager());
              for (PermDimGroup permDimGroup : rowColPermDimGroups) {
                Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
                dimNumSet.addAll(areaInfo.getMultiAreaManager().getColpartitionDims());
                Map<String, MemberItem> memberGroup = new HashMap<>(16);
                pageViewDimMemIds.forEach((k, v) -> {
                  MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                });
                apvDimMemIds.forEach((k, v) -> {
                  MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                });
                MemPermControllerHelper.putInMemberGroup(modelCacheHelper,
                    ebSpreadManager.getDimemsionViews(),
                    areaInfo.getMultiAreaManager().getColpartitionDims(),
                    colpartitionMems,
                    dimNumSet, memberGroup);
                if (!writePermChecker.check(memberGroup)) {
                  lock = true;
                  this.allUnlock = false;
                  break;
                }
              }
            }
          }
          if (i < lockRowCols.length) {
            lockRowCols[i] = lock;
          }
        }
      }
      // The float definition cell is found by walking back from the anchor; its "lockcols" set
      // marks style-locked columns, and indexes past the column count are ignored.
      UserObject floatCellUserObject = getFloatCellUserObject(areaInfo.getMultiAreaManager(),
          areaInfo.getRelativerow(), areaInfo.getRelativecol());
      if (floatCellUserObject != null) {
        Object lockColsObj = floatCellUserObject.getUserObject("lockcols");
        if (lockColsObj instanceof Set) {
          Set<Integer> lockCols = (Set<Integer>) lockColsObj;
          for (Integer col : lockCols) {
            if (col < styleLockCols.length) {
              styleLockCols[col] = true;
            }
          }
          this.allUnlock = false;
        }
      }
    }
  }

  /**
   * Area-level page members are resolved to Member objects in the area's view; ones that cannot be
   * resolved are left out.
   */
  private Map<String, Member> getAreaPageViewDimMemIds(MultiAreaManager multiAreaManager) {
    Map<String, Member> apvDimMemIds = new HashMap<>(16);
    Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
    if (pageViewDimMemberMap != null && pageViewDimMemberMap.size() > 0) {
      for (Map.Entry<String, PageViewDimMember> entry: pageViewDimMemberMap.entrySet()) {
        PageViewDimMember pageViewDimMember = entry.getValue();
        if (pageViewDimMember == null) {
          continue;
        }
        String dimNumber = entry.getKey();
        String memNumber = pageViewDimMember.getNumber();
        Member member = modelCacheHelper.getMember(dimNumber, DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex()), memNumber);
        if (member != null) {
          apvDimMemIds.put(dimNumber, member);
        }
      }
    }
    return apvDimMemIds;
  }

  /**
   * Walks back toward row 0 for row floats, or column 0 for column floats, until a cell carries a
   * scope entry. Example: anchor row 7 with the scope at row 4 checks rows 7, 6, 5, 4; if none is
   * found it returns null.
   */
  public static UserObject getFloatCellUserObject(MultiAreaManager multiAreaManager, int realrow,
      int realcol) {
    while (realrow >= 0 && realcol >= 0) {
      ECell cell = multiAreaManager.getData().getDataSheet()
          .getECellNotAdd(realrow, realcol);
      if (cell != null && cell.getUserObject() != null
          && cell.getUserObject().get("scope") != null) {
        return cell.getUserObject();
      }
      if (multiAreaManager.getFloatonWhere() == 0) {
        realrow--;
      } else {
        realcol--;
      }
    }
    return null;
  }

  public void autofloatByCtrlVs(Map<MultiAreaManager, List<ECell>> floatPasteCells) {
    if (floatPasteCells == null || floatPasteCells.size() == 0) {
      return;
    }
    List<ECell> nullCells = new ArrayList<>(16);
    for (Map.Entry<MultiAreaManager, List<ECell>> multiAreaManagerListEntry : floatPasteCells.entrySet()) {
      MultiAreaManager multiAreaManager = multiAreaManagerListEntry.getKey();
      List<ECell> cells = multiAreaManagerListEntry.getValue();
      //按照scope分类
      Map<ECell, List<ECell>> splitCells = splitByScopeCell(cells, multiAreaManager);
      for (Map.Entry<ECell, List<ECell>> cellsEntry : splitCells.entrySet()) {
        if (cellsEntry.getKey() == null || cellsEntry.getValue() == null) {
          continue;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cellsEntry.getKey()
            .getUserObject("scope");
        Set<String> valuesset = new HashSet<>();
        initValuesMap(multiAreaManager, valuesset, cellsEntry.getValue());
        if (valuesset.size() > 0) {
          String dimNumber = null;
          if (dimensionEntry instanceof DefaultRowColDimensionEntry
              && multiAreaManager.getEbSpreadManager() != null
              && dimensionEntry.getDimension() != null) {
            dimNumber = dimensionEntry.getDimension().getNumber();
            Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager()
                .getDimemsionViews();
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                dimensionEntry.getDimension().getNumber(), multiAreaManager.getAreaIndex());
            // The view id is set on the scope entry before resolving it, so the scope members come
            // from the area's own view.
            if (IDUtils.isNotNull(viewId)) {
              ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
            }
          }
          Set<Member> scopeMembers = multiAreaManager.getEbSpreadManager()
              .resolveScopeByDimensionEntry(dimensionEntry);
          // For the entity dimension, candidates are limited to the current organisation and
          // members whose long number starts with its long number followed by "!".
          if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && this.formView != null) {
            String currentOrgNumber = this.formView.getPageCache().get(
                "current_entity_number");
            String currentOrgLongNumber = this.formView.getPageCache().get(
                "current_entity_longnumber");
            if (StringUtils.isNotEmpty(currentOrgNumber)
                && StringUtils.isNotEmpty(currentOrgLongNumber)) {
              scopeMembers = scopeMembers.stream().filter(
                  e -> currentOrgNumber.equals(e.getNumber()) || (e.getLongNumber() != null
                      && e.getLongNumber().startsWith(currentOrgLongNumber + "!"))).collect(
                  Collectors.toSet());
            }
          }
          // Pasted text is matched exactly against member names and numbers; each cell is then
          // floated, or cleared and recorded for the dialog.
          Map<String, Object> results = exactSearch(valuesset, scopeMembers);
          dealEveryCellWithResults(multiAreaManager, cellsEntry.getValue(), results, nullCells,
              cellsEntry.getKey());
        }
      }
    }
    // Cleared cells are sent to the container as blanks, and any unresolved paste opens the dialog
    // with the collected infos.
    if (nullCells.size() > 0) {
      spreadContainer.updateCellValue2(nullCells);
    }
    if (floatPasteInfos.size() > 0) {
      openFloatPasteForm();
    }

  }

  /**
   * 自动浮动
   *
   * @param areaFloatMembers 指定浮动区域、浮动成员
   * @param count            浮动成员数
   * @param refreshAllAreas  选择浮动的所有区域
   */
  public void autoFloatByMember(List<FloatRows> areaFloatMembers, int count, boolean refreshAllAreas) {
    // 标记为按成员自动浮动
    this.setActionType("autoFloatByMember");

    // Float rows come either from the page cache, left by an earlier batch, or from the given list
    // grouped by area index.
    Map<String, List<FloatRows>> floatRowsByArea = new HashMap<>(16);
    if (areaFloatMembers == null) {
      String areaFloatMembersStr = getView().getPageCache().get("areaFloatMembers");
      if (areaFloatMembersStr != null) {
        floatRowsByArea = (Map<String, List<FloatRows>>) ObjectSerialUtil.deSerializedBytes(areaFloatMembersStr);
      }
    } else {
      for (FloatRows fr : areaFloatMembers) {
        List<FloatRows> frs = floatRowsByArea.computeIfAbsent(fr.getNumber(), f -> new LinkedList<>());
        frs.add(fr);
      }
    }

    if (floatRowsByArea.isEmpty()) {
      return;
    }

    // subMap removes the rows it takes from floatRowsByArea, so what remains is cached for the
    // next batch.
    Map<String, List<FloatRows>> toRefresh = subMap(floatRowsByArea, count, refreshAllAreas);

    if (!floatRowsByArea.isEmpty()) {
      getView().getPageCache().put("areaFloatMembers", ObjectSerialUtil.toByteSerialized(floatRowsByArea));
    } else {
      // An empty remainder clears the cache entry, so checkLastRow then reports the last batch.
      getView().getPageCache().put("areaFloatMembers", null);
    }

    List<FloatRows> floatRows = null;
    // Areas are visited in spread manager order and each selected FloatRows is written
    // independently.
    for (MultiAreaManager multiAreaManager : this.ebSpreadManager.getMultiAreaManager()) {
      if ((floatRows = toRefresh.get(multiAreaManager.getAreaIndex())) != null) {
        for (FloatRows fr : floatRows) {
          setValuesIntoSpreadManager(fr);
        }
      }
    }

    // Lock and style controllers run once after all areas are filled, since lockOrUnlockCell skips
    // them for this action.
    handleLockAndStyleControllers();

  }

  private Map<String, List<FloatRows>> subMap(Map<String, List<FloatRows>> areaFloatMembers, int count, boolean refreshAllAreas) {
    Map<String, List<FloatRows>> result = new HashMap<>(areaFloatMembers.size());

    if (areaFloatMembers == null || areaFloatMembers.isEmpty() || count <= 0) {
      return result;
    }

    // With refreshAllAreas every area may take up to count rows; otherwise areas share one budget
    // taken in order of the area key's row.
    if (refreshAllAreas) {
      for (Map.Entry<String, List<FloatRows>> entry : areaFloatMembers.entrySet()) {
        result.put(entry.getKey(), subList(entry.getValue(), count));
      }
    } else {
      List<String> areaIndexes = new ArrayList<>(areaFloatMembers.keySet());
      // areaFloatMembers是无序的，需要按照报表区域的坐标位置排序
      areaIndexes.sort(Comparator.comparingInt(areaKey -> ExcelUtils.pos2Point(areaKey).y));

      List<FloatRows> subList;
      int remainingCnt = count;
      for (String areaIndex : areaIndexes) {
        if (remainingCnt <= 0) {
          return result;
        }
        subList = subList(areaFloatMembers.get(areaIndex), remainingCnt);
        for (FloatRows f : subList) {
          remainingCnt -= f.getFloatRows().size();
        }
        List<FloatRows> frs = result.computeIfAbsent(areaIndex, key -> new LinkedList<>());
        frs.addAll(subList);

        // Fully drained areas are removed from the source map so they are not cached again.
        if (areaFloatMembers.get(areaIndex).isEmpty()) {
          areaFloatMembers.remove(areaIndex);
        }
      }
    }
    return result;
  }

  private List<FloatRows> subList(List<FloatRows> sourceList, int count) {
    List<FloatRows> result = new LinkedList<>();
    if (sourceList == null || count <= 0) {
      return result;
    }

    int remainingCnt = count;
    FloatRows fr;
    List<FloatRows.FloatRow> memberRows;
    Iterator<FloatRows> it = sourceList.iterator();

    // Whole FloatRows are taken and removed while they fit; the first one that does not fit is
    // split, and its remainder stays in the source. Example: count 5 with sizes 3 and 4 takes 3,
    // then 2 of 4, leaving 2.
    while (it.hasNext() && remainingCnt > 0) {
      fr = it.next();
      memberRows = fr.getFloatRows();
      if (memberRows.size() <= remainingCnt) {
        result.add(fr);

        remainingCnt -= memberRows.size();
        it.remove();
      } else {
        // The split part keeps the area number, seq, float dimensions and range type so it floats
        // into the same place.
        FloatRows splitRows = new FloatRows(fr.getNumber(), fr.getSeq(), fr.getFloatDims());
        splitRows.setRangeType(fr.getRangeType());
        splitRows.setFloatRows(new ArrayList<>(memberRows.subList(0, remainingCnt)));
        result.add(splitRows);

        // 剩余的
        fr.setFloatRows(new ArrayList<>(memberRows.subList(remainingCnt, memberRows.size())));
      }
    }
    return result;
  }

  // 根据FloatRows对象设置不同浮动维度的成员
  private void setValuesIntoSpreadManager(FloatRows floatRows) {
    if (floatRows == null || floatRows.getFloatRows() == null || floatRows.getFloatRows().size() <= 0) {
      return;
    }

    // The spread manager is expected to be a FixSpreadManager; the cast fails otherwise.
    List<MultiAreaManager> multiAreaManagers = ((FixSpreadManager) this.ebSpreadManager).getMultiAreaManager();
    MultiAreaManager multiAreaManager = null;
    for (MultiAreaManager areaManager : multiAreaManagers) {
      if (floatRows.getNumber().equals(areaManager.getAreaIndex())) {
        multiAreaManager = areaManager;
        break;
      }
    }
    if (multiAreaManager == null || multiAreaManager.getFloatonWhere() != 0) {
      // 这里只处理浮行
      return;
    }

    // 全局浮动维度Seq
    int floatSeq;
    // 当前区域的浮动维度
    List<String> floatDims;
    // 当前区域的维度及视图信息
    Map<String, Long> dimensionViews;
    // 浮动维度scope单元格
    Map<String, ECell> scopeCells;
    // 底层数据表
    ISheet sheet;
    // 浮动区域起始地址偏移
    MultiAreaManager.ValueArea valueAreaStart;
    // 浮动的根据某个维度scope查询定位的成员所属的视图
    Long viewId = null;

    floatSeq = floatRows.getSeq();
    // 记录当前刷新浮行Seq
    getView().getPageCache().put("floatSeq", floatSeq + "");

    floatDims = floatRows.getFloatDims();
    dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();

    scopeCells = getScopeCells(multiAreaManager, floatSeq);
    sheet = multiAreaManager.getData().getDataSheet();
    if (scopeCells == null || scopeCells.size() <= 0) {
      return;
    }

    valueAreaStart = multiAreaManager.getValueAreaStart();
    //从以上维度的scope单元格起，找到要插入的空单元格
    String memNumber, dimNumber;
    // Each float dimension is written separately: from its scope cell, the first empty float cell
    // below it becomes the anchor, and column i of every float row gives the member.
    for (int i = 0; i < floatDims.size(); i++) {
      dimNumber = floatDims.get(i);
      ECell scopeCell = scopeCells.get(dimNumber);
      //向下寻找第一个空单元格
      if (scopeCell == null) {
        continue;
      }
      ECell firstEmptyFloatCell = getFirstEmptyFloatCell(sheet, scopeCell.getRow(),
          scopeCell.getCol());
      if (firstEmptyFloatCell == null) {
        continue;
      }
      int absRowStart = valueAreaStart.getRow_start() + firstEmptyFloatCell.getRow();
      int absColStart = valueAreaStart.getCol_start() + firstEmptyFloatCell.getCol();

      List<Member> members = new LinkedList<>();
      //然后向下根据浮动维度填入对应成员
      for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
        memNumber = floatRow.getColItems().get(i);
        // The area-specific view key is dimension number plus "_" plus area index, with the plain
        // dimension key as fallback.
        viewId = dimensionViews.get(dimNumber + "_" + multiAreaManager.getAreaIndex());
        if (IDUtils.isNull(viewId)) {
          viewId = dimensionViews.get(dimNumber);
        }
        // A member that cannot be found is added as null; if it is first in the list,
        // setValueIntoSpreadManager clears the anchor instead of floating.
        Member member = this.getModelCacheHelper().getMember(dimNumber, viewId, memNumber);
        members.add(member);
      }
      setValueIntoSpreadManager(members, multiAreaManager, absRowStart, absColStart, true, true);
    }
  }

  private Map<String, ECell> getScopeCells(MultiAreaManager multiAreaManager, int floatSeq) {
    Map<String, ECell> scopeCells = new HashMap<>(16);
    if (multiAreaManager == null || multiAreaManager.getFloatonWhere() != 0 || floatSeq < 0) {
      return scopeCells;
    }

    ISheet sheet = multiAreaManager.getData().getDataSheet();
    int tempSeq = 0;
    // Rows are scanned top to bottom and each row holding a scope cell counts as one float seq.
    // Example: floatSeq 1 selects the second such row.
    for (int r = 0; r < sheet.getMaxRowCount(); r++) {
      for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
        ECell cell = sheet.getECellNotAdd(r, c);
        if (!isScopeCell(cell)) {
          continue;
        }
        // 找到此次刷新的浮行维度
        if (tempSeq == floatSeq) {
          //记录找到的scope cell及浮动维度的坐标信息
          int scopeCellRow = cell.getRow();
          int scopeCellCol = cell.getCol();
          IRowColDimensionEntry scope = (IRowColDimensionEntry) cell.getUserObject("scope");
          scopeCells.put(scope.getDimension().getNumber(), cell);

          // 找到当前浮行下面可能同行的其他维度
          for (int col = scopeCellCol + 1; col < sheet.getValueAreaColStart(); col++) {
            cell = sheet.getECellNotAdd(scopeCellRow, col);
            if (isScopeCell(cell)) {
              scope = (IRowColDimensionEntry) cell.getUserObject("scope");
              scopeCells.put(scope.getDimension().getNumber(), cell);
            }
          }
          // 记录完成直接返回
          return scopeCells;
        } else {
          tempSeq++;
          // 该行已定位到一个浮行，不再遍历该行后面的格子
          break;
        }
      }
    }
    return scopeCells;
  }

  private ECell getFirstEmptyFloatCell(ISheet sheet, int startRow, int col) {
    if (sheet == null) {
      return null;
    }
    // The scan includes startRow, so an empty scope cell itself is returned.
    for (int r = startRow; r < sheet.getMaxRowCount(); r++) {
      ECell cell = sheet.getECellNotAdd(r, col);
      if (cell != null && cell.isFloatCell() && cell.getValue() == null) {
        return cell;
      }
    }
    return null;
  }

  private boolean isScopeCell(ECell cell) {
    return cell != null && cell.isFloatCell() && cell.getUserObject("scope") != null;
  }

  public IFormView getView() {
    return formView;
  }

  public ISpreadContainer getspreadContainer() {
    return spreadContainer;
  }

  private IModelCacheHelper modelCacheHelper;

  public IModelCacheHelper getModelCacheHelper() {
    if(this.modelCacheHelper==null){

      // The model cache is resolved once per helper from the spread manager's model id.
      this.modelCacheHelper = ModelCacheContext.getOrCreate(this.ebSpreadManager.getModelobj().getId());
    }
    return this.modelCacheHelper;
  }

  private Log logger = LogFactory.getLog(AutoFloatHelper.class);


  private Map<ECell, List<ECell>> splitByScopeCell(List<ECell> cells,
      MultiAreaManager multiAreaManager) {
    Map<ECell, List<ECell>> splitmap = new HashMap<>();
    if (cells == null || cells.size() == 0) {
      return splitmap;
    }
    Map<Integer, ECell> firstScopeCell = new HashMap<>();
    for (ECell cell : cells) {
      Integer colIndex = cell.getCol();
      ECell scopecell = multiAreaManager.getScopeCell(cell.getRow(), cell.getCol());
      // For row floats the first scope lookup per column is remembered and reused for later cells
      // of that column whose lookup returns null.
      if (multiAreaManager.getFloatonWhere() == 0) {
        //如果是浮行，第一个要记录
        if (!firstScopeCell.containsKey(colIndex)) {
          firstScopeCell.put(colIndex, scopecell);
        }
      }
      if (scopecell == null && firstScopeCell.containsKey(colIndex)) {
        scopecell = firstScopeCell.get(colIndex);
      }

      List<ECell> splitcells = splitmap.get(scopecell);
      if (splitcells == null) {
        splitcells = new ArrayList<>(16);
        splitmap.put(scopecell, splitcells);
      }
      splitcells.add(cell);
    }
    return splitmap;
  }


  /**
   * Filled by dealEveryCellWithResults across every paste handled by this helper and sent
   * serialized to the paste dialog.
   */
  private List<FloatPasteInfo> floatPasteInfos = new ArrayList<>(16);

  private void dealEveryCellWithResults(MultiAreaManager multiAreaManager,
      List<ECell> cells, Map<String, Object> results, List<ECell> nullCells,
      ECell scopeCell) {
    MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
    Map<String, Long> dimViews = this.ebSpreadManager.getDimemsionViews();
    for (ECell cell : cells) {
      String value = String.valueOf(cell.getUserObject("needPasteValue"));
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      int realRow = cell.getRow() + valueRowColStart.getRow_start();
      int realCol = cell.getCol() + valueRowColStart.getCol_start();
      boolean noneSearch = false;
      Member searchedMem = null;
      if (results == null || results.size() == 0) {
        noneSearch = true;
      } else {
        // A Member result floats that member; a non-Member result marks a duplicate name or
        // number, and a missing result means no match.
        Object result = results.get(value);
        if (result == null) {
          noneSearch = true;
        } else if (result instanceof Member) {
          searchedMem = (Member) result;
          cell.setValue(searchedMem.getNumber());
          cell.setUserObject("number", searchedMem.getNumber());
        }
      }

      if (searchedMem == null) {
        //没有成功设置
        if (multiAreaManager.getFloatonWhere() == 0) {
          List<CellDimMember> cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(cell.getRow());
          if(cellDimMembers != null){
            cellDimMembers.set(cell.getCol(), null);
          }
        } else {
          multiAreaManager.getColpartitionDimMems().get(cell.getCol()).set(cell.getRow(), null);
        }
        ECell tempcell = new ECell();
        //清空后的值
        tempcell.setRow(realRow);
        tempcell.setCol(realCol);
        nullCells.add(tempcell);
        //记录信息，提示用户如何处理
        FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
        floatPasteInfo.setPosition(ExcelUtils.xy2Pos(realCol, realRow));
        floatPasteInfo.setPasteValue(value);
        // Check result 0 means no match was found; 1 means several members matched.
        floatPasteInfo.setCheckResult(noneSearch ? 0 : 1);//1表示有多个同名成员
        floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject(
            "scope");
        floatPasteInfo.setDimNumber(dimensionEntry.getDimension().getNumber());
        floatPasteInfo.setViewId(DimensionViewServiceHelper.getViewId(dimViews,
            dimensionEntry.getDimension().getNumber(), multiAreaManager.getAreaIndex()));
        // Quick-add scopes get deal code 1 with the default parent number; others get deal code 3.
        if (dimensionEntry.isQuickAddNew()) {
          floatPasteInfo.setDeal(1);
          floatPasteInfo.setParentNumber(dimensionEntry.getDefaultParentNum());
        } else {
          floatPasteInfo.setDeal(3);
        }
        floatPasteInfos.add(floatPasteInfo);
      } else {
        // Absolute coordinates are passed because setValueIntoSpreadManager converts them through
        // AreaInfo.
        setValueIntoSpreadManager(Lists.newArrayList(searchedMem), multiAreaManager, realRow,
            realCol, true);
      }

    }
  }

  private Map<String, Object> exactSearch(Set<String> valuesset,
      Set<Member> scopeMembers) {
    // A value matched by two or more members becomes the marker 1 instead of a Member. Example:
    // "S01" as the name of two members gives 1.
    Map<String, Object> nameresult = new HashMap<>();
    for (Member member : scopeMembers) {
      if (!valuesset.contains(member.getName())) {
        continue;
      }
      Object lastvalue = nameresult.get(member.getName());
      if (lastvalue == null) {
        nameresult.put(member.getName(), member);
      } else {
        if (lastvalue instanceof Member) {
          nameresult.put(member.getName(), 1);
        }
      }
    }

    Map<String, Object> numberresult = new HashMap<>();
    for (Member member : scopeMembers) {
      if (!valuesset.contains(member.getNumber())) {
        continue;
      }
      Object lastvalue = numberresult.get(member.getNumber());
      if (lastvalue == null) {
        numberresult.put(member.getNumber(), member);
      } else {
        if (lastvalue instanceof Member) {
          numberresult.put(member.getNumber(), 1);
        }
      }
    }
    // Name matches overwrite number matches for the same text, so a name match takes priority.
    numberresult.putAll(nameresult);
    return numberresult;
  }


  private void initValuesMap(MultiAreaManager multiAreaManager, Set<String> valuesset,
      List<ECell> cells) {
    boolean floatOnRow = multiAreaManager.getFloatonWhere() == 0;
    for (ECell cell : cells){
      String value = cell.getUserObject("needPasteValue") == null ? null
          : cell.getUserObject("needPasteValue") + "";

      // A cell with no paste value clears its header member at once; empty strings are skipped,
      // and the set removes repeated texts.
      if (floatOnRow) {
        if (value == null) {
          multiAreaManager.getRowpartitionDimMems().get(cell.getRow()).set(cell.getCol(), null);
        }
      } else {
        if (value == null) {
          multiAreaManager.getColpartitionDimMems().get(cell.getCol()).set(cell.getRow(), null);
        }
      }
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      valuesset.add(value);
    }
  }

  private void openFloatPasteForm() {
    FormShowParameter form = new FormShowParameter();
    form.setFormId("eb_fixreportpaste");
    form.getOpenStyle().setShowType(ShowType.Floating);
    // The dialog reports back through the "floatpasteupdate" callback on the given plugin, or on
    // the view's first plugin when none was given.
    IFormPlugin callBackPlugin = null != this.formPlugin ? this.formPlugin
        : this.getView().getService(FormViewPluginProxy.class)
            .getPlugIns().get(0);
    CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin,
        "floatpasteupdate");
    form.setCloseCallBack(closeCallBack);
    form.setCustomParam("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
    form.setCustomParam("modelid", this.getModelCacheHelper().getModelobj().getId());
    form.setCustomParam("reportVersion", getView().getService(IPageCache.class).get("reportVersion"));
    getView().showForm(form);
  }

  public IMemberPermCache getMemberPermCache(
      MultiAreaManager multiAreaManager) {
    return multiAreaManager.getEbSpreadManager().getMemberPerm();
  }

  public static final String ROW = "row";
  public static final String COL = "col";
  public static final String ROWCOL = "rowcol";


  private void clearPropertyCell(int r, int c, String dimNum, MultiAreaManager multiAreaManager,
      Boolean isRowPartition) {
    List<ECell> needUpdateValus = new ArrayList<>(16);
    // getECell is used here rather than getECellNotAdd; the cleared cell and its property cells
    // are sent in one update with display type 1.
    ECell eCell = multiAreaManager.getData().getDataSheet().getECell(r, c);
    eCell.setValue(null);
    needUpdateValus.add(eCell);
    List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null,
        multiAreaManager, null, isRowPartition, 1);
    needUpdateValus.addAll(propertyCellList);

    spreadContainer.updateCellValue2(needUpdateValus);
  }

  public String getActionType() {
    return actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public int getMemberDisplayType() {
    return memberDisplayType;
  }

  public void setMemberDisplayType(int memberDisplayType) {
    this.memberDisplayType = memberDisplayType;
  }

  /**
   * Null until setValueIntoSpreadManager inserts rows or columns; it then holds the absolute
   * indexes given to the container.
   */
  public Set<Integer> getInsertedRowCols() {
    return insertedRowCols;
  }

  /**
   * Null until a row float writes a value; it holds the absolute rows (or columns) of written
   * cells.
   */
  public Set<Integer> getUpdatedRowCols() {
    return updatedRowCols;
  }

  public void setFilterMemberList(List<Map<String, List<MemberCondition>>> filterMemberList) {
    this.filterMemberList = filterMemberList;
  }

  private List<Map<String, List<MemberCondition>>> filterMemberList;
  private String currentEntityMember;
  private String areaOverLap;

  public String getAreaOverLap() {
    return areaOverLap;
  }

  public void setAreaOverLap(String areaOverLap) {
    this.areaOverLap = areaOverLap;
  }

  public String getCurrentEntityMember() {
    return currentEntityMember;
  }

  public void setCurrentEntityMember(String currentEntityMember) {
    this.currentEntityMember = currentEntityMember;
  }

  // 获取页面上的审批单id
  public Long getApproveBillId() {
    // Returns 0 when no view is attached; otherwise the approval bill id is read from the page.
    Long id = 0L;
    if (formView != null) {
      id = ApproveBillHelper.getAppBillIdFromPage(formView);
    }
    return id;
  }

}
