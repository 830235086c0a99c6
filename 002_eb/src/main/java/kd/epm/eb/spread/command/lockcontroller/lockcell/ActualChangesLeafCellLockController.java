/*
 * Decides which cells of the first sheet a spread form must lock when a change-type member is a
 * leaf under the model's "ActualChanges" member and the data type and version do not both equal
 * "Actual" and "ACTUAL". control first returns early unless such a leaf appears among the spread's
 * change-type members. It then branches on which of the three dimensions sit in the page view.
 * When the page alone settles the case, it locks the whole sheet through lockAllData. Otherwise it
 * hands off to a helper that walks the row and column partition members, marks matching cells as
 * locked with a light background, and records each as a row-to-columns entry in the context's lock
 * map. The two instance fields carry page-level data type and version numbers from control into
 * those helpers, so control must set them before calling the helpers that read them.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 变动视角为"实际变动"的待分摊成员，在版本+数据类型不满足"ACTUAL"+"Actual"取数策略时不支持填报：
 * 三个维度都在页面维度时整表锁定，否则按行、列锁定对应单元格
 */

public class ActualChangesLeafCellLockController implements ISpreadLockControl {

  /**
   * The three dimension numbers come from SysDimensionEnum and are used as keys for the page-view
   * map and for lookups in the row and column partition dimension lists.
   */
  private static final String CHANGE_TYPE = SysDimensionEnum.ChangeType.getNumber(); //维度类型：变动视角
  private static final String DATA_TYPE = SysDimensionEnum.DataType.getNumber(); //维度类型：数据类型
  private static final String VERSION = SysDimensionEnum.Version.getNumber(); //维度类型：版本
  //整表锁定时的深色背景
  public static final String DARKCOLOR = "#E6E8EE";

  /**
   * Page-level data type member number. control writes it only in branches where data type is on
   * the page, right before calling the helper that reads it. It stays null (the Java default)
   * until then.
   */
  private String dataTypeNumber;
  /**
   * Page-level version member number. It follows the same rule as dataTypeNumber: control sets it
   * only when version is on the page, before calling the helpers that compare it with "ACTUAL".
   */
  private String versionNumber;

  private static final Log log = LogFactory.getLog(ActualChangesLeafCellLockController.class);

  /**
   * The branches go from most page dimensions to fewest, and each one ends with return, so only
   * one branch runs per call. The all-three-on-page case is tested first because it never needs
   * row or column data.
   */
  @Override
  public void control(SpreadLockContext styleControlContext) {
    // Without any ActualChanges leaf among the spread's change-type members, no branch below could
    // lock anything, so this exit skips all the page and partition scanning.
    if(!checkChangeTypeMemberHasActualChangesLeaf(styleControlContext)){
      return;
    }
    // The map is keyed by dimension number. A null lookup below means that dimension is not in the
    // page view and so must be on rows, columns or absent.
    Map<String,PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();

    //页面维度上下方是否有变动视角维度
    PageViewDimMember pvDimChangType = pvDimMems.get(CHANGE_TYPE);
    //页面维度上下方是否有数据类型维度
    PageViewDimMember pvDimDataType = pvDimMems.get(DATA_TYPE);
    //页面维度上下方是否有版本维度
    PageViewDimMember pvDimVersion = pvDimMems.get(VERSION);

    //==========
    // 页面维度场景
    //==========
    //变动视角+数据类型+版本都在页面维度
    if(pvDimChangType != null && pvDimDataType != null && pvDimVersion != null){
      // These locals shadow the fields of the same name, so this branch leaves dataTypeNumber and
      // versionNumber unchanged.
      String changTypeNumber = pvDimChangType.getNumber();
      String dataTypeNumber = pvDimDataType.getNumber();
      String versionNumber = pvDimVersion.getNumber();
      //是否不满足规定的版本+数据类型的取数策略
      boolean actualFlag = !"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(versionNumber);
      //上下方选择的变动视角是待分摊成员、且不满足规定的版本+数据类型的取数策略，则整表锁
      if(checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber) && actualFlag){
        // The whole sheet gets the dark background here instead of per-cell locking, because every
        // cell shares the same page members and so the same answer.
        styleControlContext.lockAllData(null,DARKCOLOR);
        log.info("locked by ActualChangesLeafCellLockController 1");
      }
      // Returns even when no lock was applied, so a page change-type member that is not a leaf
      // leaves the sheet fully editable under this controller.
      return;
    }
    //变动视角+数据类型在页面维度
    if(pvDimChangType != null && pvDimDataType != null){
      String changTypeNumber = pvDimChangType.getNumber();
      String dataTypeNumber = pvDimDataType.getNumber();
      // With change type and data type fixed on the page, only the version still varies per row or
      // column. A non-"Actual" data type alone already decides a whole-sheet lock.
      if(checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
        //判断数据类型，不是"实际数"，则不允许输入
        if(!"Actual".equals(dataTypeNumber)){
          styleControlContext.lockAllData(null,DARKCOLOR);
          log.info("locked by ActualChangesLeafCellLockController 2");
        }else{//数据类型为"Actual"时，再按行列上的版本判断
          //行、列上的版本维度成员不是"ACTUAL"时锁定
          oneDimInRowColView(styleControlContext,VERSION);
        }
      }
      // No row or column check happens when the page change-type member is not an ActualChanges
      // leaf.
      return;
    }
    //变动视角+版本在页面维度
    if(pvDimChangType != null && pvDimVersion != null){
      String changTypeNumber = pvDimChangType.getNumber();
      String versionNumber = pvDimVersion.getNumber();
      // This mirrors the previous branch with the roles swapped. Version is fixed on the page, so
      // a non-"ACTUAL" version locks everything, while "ACTUAL" leaves data type to be checked row
      // by row or column by column.
      if(checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
        //判断版本维度不是"ACTUAL"时，整表锁
        if (!"ACTUAL".equals(versionNumber)) {
          styleControlContext.lockAllData(null,DARKCOLOR);
          log.info("locked by ActualChangesLeafCellLockController 3");
        } else { //版本为"ACTUAL"时，再按行列上的数据类型判断
          //行、列上的数据类型维度成员不是"Actual"时锁定
          oneDimInRowColView(styleControlContext,DATA_TYPE);
        }
      }
      // Reached both after a lock decision and when the page change-type member is not a leaf.
      // Either way no further branch may run.
      return;
    }

    //==========
    //行列维度
    //变动视角在页面
    //==========
    //页面维度选中变动视角维度
    if (pvDimChangType != null) {
      String changTypeNumber = pvDimChangType.getNumber();
      // Data type and version are both on rows or columns here. The leaf test is done once for the
      // page member, so the helper only compares data type and version per row, column or cell.
      if(checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
        twoDimInRowColViewByDataTypeAndVersion(styleControlContext);
        return;
      }
      // A non-leaf page change-type member ends processing without any lock.
      return;
    }

    //==========
    //行列维度
    //变动视角不在页面
    //==========
    //数据类型和版本都在页面维度
    if(pvDimDataType != null && pvDimVersion != null){
      //版本和数据类型维度，赋值全局变量，方便调用方法后进行交叉场景判断
      this.dataTypeNumber = pvDimDataType.getNumber();
      this.versionNumber = pvDimVersion.getNumber();
      // Change type is on rows or columns. oneDimInRowColView checks each row or column's
      // change-type member against both fields just assigned.
      oneDimInRowColView(styleControlContext,CHANGE_TYPE);
      return;
    }
    //只有数据类型在页面维度
    if(pvDimDataType!=null){
      //数据类型维度，赋值全局变量，方便调用方法后进行交叉场景判断
      this.dataTypeNumber = pvDimDataType.getNumber();
      // Change type and version are read from rows or columns. The helper combines them with
      // dataTypeNumber set just above.
      twoDimInRowColViewByChangeTypeAndVersion(styleControlContext);
      return;
    }
    //只有版本在页面维度
    if(pvDimVersion!=null){
      //版本维度，赋值全局变量，方便调用方法后进行交叉场景判断
      this.versionNumber = pvDimVersion.getNumber();
      // Change type and data type are read from rows or columns. The helper combines them with
      // versionNumber set just above.
      twoDimInRowColViewByChangeTypeAndDataType(styleControlContext);
      return;
    }
    //三个维度都不在页面维度的场景
    threeDimInRowColView(styleControlContext);
    // Reached only when none of the three dimensions is in the page view. threeDimInRowColView
    // then reads all three from row and column members.
    return;
  }

  /**
   * 判断变动视角成员维度中是否包含有待分摊成员
   * true：包含；false：不包含
   *
   * @param styleControlContext
   * @return
   */
  private boolean checkChangeTypeMemberHasActualChangesLeaf(SpreadLockContext styleControlContext) {
    // A missing context or spread manager counts as "no leaf present", which makes control return
    // without locking.
    if(styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
      return false;
    }
    // Looks up the set of member numbers the spread uses for the change-type dimension. A null
    // set, when the dimension is absent, falls through to false.
    Set<String> changeTypeMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers().get(CHANGE_TYPE);
    if(changeTypeMems != null) {
      IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
      // Stops at the first member that passes the leaf test. Later members are not examined.
      for(String member : changeTypeMems) {
        if(checkMemberIsActualChangesLeaf(ebSpreadManager,member)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 传入的变动视角成员是否是"实际变动"的待分摊成员
   * true：是
   * false：不是
   *
   * @param ebSpreadManager
   * @param changeTypeMemberNumber
   * @return
   */
  private boolean checkMemberIsActualChangesLeaf(IEbSpreadManager ebSpreadManager,String changeTypeMemberNumber) {
    // A missing model object or an empty member number returns false. That is how callers holding
    // an empty placeholder number end up not locking.
    if (ebSpreadManager.getModelobj() == null || StringUtils.isEmpty(changeTypeMemberNumber)) {
      return false;
    }
    Long modelId = ebSpreadManager.getModelobj().getId();
    IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
    // Prefers the spread manager's own cache helper and falls back to the model-id keyed cache
    // only when none is attached.
    if (modelCacheHelper == null) {
      modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }
    //获取变动视角的实际变动成员
    Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(),
        "ActualChanges");
    //只在有业务模型时判断
    if (member != null && CommonUtils.hasBusinessModel(modelId) &&
        StringUtils.isNotEmpty(changeTypeMemberNumber)) {
      // Collects the numbers of the leaves under the "ActualChanges" member. This branch runs only
      // when that member exists and the model has a business model, and otherwise the method
      // returns false.
      List<String> leafMemberNumbers = member.getLeaf().stream()
          .map(BaseCache::getNumber)
          .collect(Collectors.toList());
      // Matching is by exact member number, so case or spacing differences in the passed number
      // give false.
      if (leafMemberNumbers.contains(changeTypeMemberNumber)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 行列维度交叉后的场景（一个行列维度）
   * @param styleControlContext
   * @param rowColDimNumber 行列维度编码
   */
  private void oneDimInRowColView(SpreadLockContext styleControlContext,String rowColDimNumber){
    // Handles the case where exactly one of the three dimensions still varies across rows or
    // columns. It locks whole rows or whole columns, never single crossing cells.
    if(styleControlContext == null){
      return;
    }
    //只处理数据类型、版本、变动视角，其余直接返回
    boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
    // Each flag picks which comparison the inner loop applies. Any other dimension number returns
    // before touching the sheet.
    boolean isVersion = rowColDimNumber.equals(VERSION);
    boolean isChangType = rowColDimNumber.equals(CHANGE_TYPE);
    if(!isDataType && !isVersion && !isChangType){
      return;
    }
    IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
    // If the dimension is on neither rows nor columns, the column lists are used, no entry ever
    // equals rowColDimNumber, and nothing gets locked.
    boolean isInRow = spreadManager.getRowpartitionDims().contains(rowColDimNumber);
    //判断条件维度所在位置，默认行，不在行上就一定在列上
    List<String> dimNumbers = isInRow ? spreadManager.getRowpartitionDims()
        : spreadManager.getColpartitionDims();
    List<List<CellDimMember>> rowColDimMems = isInRow ? spreadManager.getRowpartitionDimMems()
        : spreadManager.getColpartitionDimMems();
    //生成的rowColDimMems个数就是行列数
    ISheet sheet = spreadManager.getEbook().getSheet(0);
    // The index into the partition member list is used directly as the sheet row index (row case)
    // or sheet column index (column case) when locking.
    for (int rowcol = 0; rowcol < rowColDimMems.size(); rowcol++) {
      List<CellDimMember> cellDimMembers = rowColDimMems.get(rowcol);
      if (cellDimMembers == null || cellDimMembers.size() == 0) {
        continue;
      }
      // lock becomes true on the first matching member. The break then skips the rest of that
      // row's or column's members.
      boolean lock = false;
      int i = 0;
      //每行/列的维度成员顺序和维度顺序一致
      for (CellDimMember cellDimMember : cellDimMembers) {
        if (cellDimMember == null) {
          i++;
          continue;
        }
        // i advances for every slot, including null members, so each member stays matched to
        // its own dimension in the row or column partition order.
        String dimNumber = dimNumbers.get(i);
        String dimMemberNumber = cellDimMember.getDimMemberNumber();
        i++;
        // Only the slot belonging to the dimension under test is judged. Members of other
        // partition dimensions are skipped after advancing i.
        if(!rowColDimNumber.equals(dimNumber)){
          continue;
        }
        //判断数据类型，不是"实际数"，则不允许输入
        if(isDataType && !"Actual".equals(dimMemberNumber)){
          lock = true;
          break;
        }
        //判断版本是否是"实际数"
        if (isVersion && !"ACTUAL".equals(dimMemberNumber)) {
          lock = true;
          break;
        }
        //与页面维度组合后的待分摊成员或单成员以及不符合指定取数策略的，都要锁定
        if (isChangType && checkMemberIsActualChangesLeaf(spreadManager,dimMemberNumber) && (!"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(versionNumber))) {
          // Worked case: with page data type "Actual" and page version "ACTUAL", even a leaf
          // member leaves the row open. With page version anything else, a leaf member locks it. A
          // non-leaf member never locks.
          lock = true;
          break;
        }
      }
      //加锁并设置单元格背景
      if (lock) {
        //行维度上，循环的rowcol表示行号
        if (isInRow) {
          // Locks every value column of that row, from getValueAreaColStart up to but not
          // including getRealMaxCols. Header columns to the left stay as they are.
          log.info("locked_by_ActualChangesLeafCellLockController_oneDimInRowColView_isInRow_rowcol=" + rowcol);
          for(int col = sheet.getValueAreaColStart();col < sheet.getRealMaxCols();col ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(rowcol,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int row = rowcol;
            // The lock map is keyed by sheet row, with a set of column indexes per row.
            // computeIfAbsent creates the set on the first lock in a row, and the set absorbs
            // repeated columns when several rules lock the same cell.
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(col);
          }
        } else {//列维度上，循环的rowcol表示列号
          log.info("locked_by_ActualChangesLeafCellLockController_oneDimInRowColView_isInCol_rowcol=" + rowcol);
          // Column case: locks every value row of that column, from getValueAreaRowStart up to but
          // not including getRealMaxRows.
          for(int row = sheet.getValueAreaRowStart();row < sheet.getRealMaxRows();row ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,rowcol);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int col = rowcol;
            // Even for a column lock the map key is the row, so each locked cell is recorded under
            // its own row with this column added.
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(col);
          }
        }
      }
    }

  }

  /**
   * 行列维度交叉后的场景（页面维度已有变动视角，数据类型和版本在行列上）
   * @param styleControlContext
   */
  private void twoDimInRowColViewByDataTypeAndVersion(SpreadLockContext styleControlContext){
    // The page change-type member has already passed the leaf test in control. Here only data type
    // and version decide, and a cell stays open only when its data type is "Actual" and its
    // version is "ACTUAL".
    if(styleControlContext == null){
      return;
    }
    IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
    ISheet sheet = spreadManager.getEbook().getSheet(0);

    // These four flags select one of four layouts. If data type is on neither rows nor columns, no
    // branch matches and nothing is locked.
    boolean isDataTypeInRow = spreadManager.getRowpartitionDims().contains(DATA_TYPE);
    boolean isDataTypeInCol = spreadManager.getColpartitionDims().contains(DATA_TYPE);
    boolean isVersionInRow = spreadManager.getRowpartitionDims().contains(VERSION);
    boolean isVersionInCol = spreadManager.getColpartitionDims().contains(VERSION);
    //两个维度都在行上的场景
    if(isDataTypeInRow && isVersionInRow){
      // Both dimensions share each row, so a row is locked whole as soon as either member fails
      // its expected value.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        List<CellDimMember> cellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getRowpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //判断数据类型，不是"实际数"，则不允许输入
          if(DATA_TYPE.equals(dimNumber) && !"Actual".equals(dimMemberNumber)){
            // Example: a row with data type "Actual" and version "ACTUAL" never sets lock. A row
            // whose data type is anything else stops here with lock set.
            lock = true;
            break;
          }
          //判断版本是否是"实际数"
          if (VERSION.equals(dimNumber) && !"ACTUAL".equals(dimMemberNumber)) {
            lock = true;
            break;
          }
        }
        //加锁并设置单元格背景
        if (lock) {
          //行维度上，循环的row表示行号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInRow&&isVersionInRow_row=" + row);
          // Whole-row lock over the value columns, recorded in the same row-to-columns map as the
          // other branches.
          for(int col = sheet.getValueAreaColStart();col < sheet.getRealMaxCols(); col ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalRow = row;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(finalRow, t -> new HashSet<>(16));
            cols.add(col);
          }
        }
      }
    }else if(isDataTypeInCol && isVersionInCol){//两个维度都在列维度上的场景
      // This is the column-wise twin of the row branch. Each partition column is judged by its own
      // data type and version members.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        List<CellDimMember> cellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getColpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //判断数据类型，不是"实际数"，则不允许输入
          if(DATA_TYPE.equals(dimNumber) && !"Actual".equals(dimMemberNumber)){
            lock = true;
            break;
          }
          //判断版本是否是"实际数"
          if (VERSION.equals(dimNumber) && !"ACTUAL".equals(dimMemberNumber)) {
            lock = true;
            break;
          }
        }
        //加锁并设置单元格背景
        if (lock) {
          //列维度上，循环的col表示列号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByDataTypeAndVersion_isDataTypeInCol&&isVersionInCol_col=" + col);
          // Whole-column lock over the value rows. Each cell is recorded under its own row key.
          for(int row = sheet.getValueAreaRowStart();row < sheet.getRealMaxRows(); row ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isDataTypeInRow){//数据类型在行上，版本在列上的场景
      //数据类型在行上的索引
      int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATA_TYPE);
      //版本在列上的索引
      int versionIndex = spreadManager.getColpartitionDims().indexOf(VERSION);
      // Data type varies by row and version by column, so the decision is made per crossing cell
      // instead of per row.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        //同一行上数据类型的维度成员
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Rows without a member list are skipped, as are rows whose data-type slot holds null
        // (checked just below).
        if(rowCellDimMembers == null || rowCellDimMembers.size() < dtIndex){
          continue;
        }
        CellDimMember dtCellDimMember = rowCellDimMembers.get(dtIndex);
        if(dtCellDimMember == null){
          continue;
        }
        // The inner loop pairs this row's data type with every partition column's version member.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          //同一列上版本的维度成员
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          if(colCellDimMembers == null || colCellDimMembers.size() < versionIndex){
            continue;
          }
          CellDimMember versionCellDimMem = colCellDimMembers.get(versionIndex);
          if(versionCellDimMem == null){
            continue;
          }
          //同一行和同一列上的数据类型和版本两个值都满足规定的取数策略
          if("Actual".equals(dtCellDimMember.getDimMemberNumber()) && "ACTUAL".equals(versionCellDimMem.getDimMemberNumber())){
            // Example: row data type "Actual" and column version "ACTUAL" leave the cell open. Row
            // "Actual" with column version anything else locks just that cell.
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Row and column here are partition indexes passed straight to getECell as sheet
          // coordinates, without the value-area start offsets used by the whole-row and
          // whole-column branches.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }
      }
    }else if(isDataTypeInCol){//数据类型在列上，版本在行上的场景
      //数据类型在列上的索引
      int dtIndex = spreadManager.getColpartitionDims().indexOf(DATA_TYPE);
      //版本在行上的索引
      int versionIndex = spreadManager.getRowpartitionDims().indexOf(VERSION);
      // This mirrors the previous branch with the outer loop over columns (data type) and the
      // inner loop over rows (version). The lock rule per cell is the same.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        //同一列上数据类型的维度成员
        List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if(colCellDimMembers == null || colCellDimMembers.size() < dtIndex){
          continue;
        }
        CellDimMember dtCellDimMember = colCellDimMembers.get(dtIndex);
        if(dtCellDimMember == null){
          continue;
        }
        for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
          //同一行上版本的维度成员
          List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
          if(rowCellDimMembers == null || rowCellDimMembers.size() < versionIndex){
            continue;
          }
          CellDimMember versionCellDimMem = rowCellDimMembers.get(versionIndex);
          if(versionCellDimMem == null){
            continue;
          }
          //同一行和同一列上的数据类型和版本两个值都满足规定的取数策略
          if("Actual".equals(dtCellDimMember.getDimMemberNumber()) && "ACTUAL".equals(versionCellDimMem.getDimMemberNumber())){
            // Both members meet the rule, so this cell stays editable.
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Only the single crossing cell is locked and recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }

      }
    }
  }

  /**
   * 行列维度交叉后的场景（页面维度已有数据类型，变动视角和版本在行列上）
   * @param styleControlContext
   */
  private void twoDimInRowColViewByChangeTypeAndVersion(SpreadLockContext styleControlContext){
    // Data type is fixed on the page (dataTypeNumber). Change type and version come from rows or
    // columns, and both the leaf test and the version check are applied per row, column or cell.
    if(styleControlContext == null){
      return;
    }
    IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
    ISheet sheet = spreadManager.getEbook().getSheet(0);
    // If change type is on neither rows nor columns, no branch matches and nothing is locked, even
    // if version is present.
    boolean isChangeTypeInRow = spreadManager.getRowpartitionDims().contains(CHANGE_TYPE);
    boolean isChangeTypeInCol = spreadManager.getColpartitionDims().contains(CHANGE_TYPE);
    boolean isVersionInRow = spreadManager.getRowpartitionDims().contains(VERSION);
    boolean isVersionInCol = spreadManager.getColpartitionDims().contains(VERSION);
    //两个维度都在行上的场景
    if(isChangeTypeInRow && isVersionInRow){
      // Both dimensions are read from the same row, so one decision covers the whole row.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        List<CellDimMember> cellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        // Both start empty. A row with no change-type member keeps the empty string, which fails
        // the leaf test, so that row is never locked.
        String versionMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getRowpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //版本成员
          if (VERSION.equals(dimNumber)) {
            versionMemNum = dimMemberNumber ;
          }
        }
        //是否不满足版本+数据类型取数策略
        boolean actualChangesFlag = !"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(versionMemNum);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // Example: page data type "Actual" and row version "ACTUAL" give a false flag, so no
          // lock even for a leaf. Page data type anything else locks every row whose change type
          // is a leaf.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //行维度上，循环的row表示行号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndVersion_isChangeTypeInRow&&isVersionInRow:"+changeTypeMemNum+"_"+versionMemNum+"_"+dataTypeNumber+"_row=" + row);
          // Whole-row lock over the value columns, recorded in the shared lock map.
          for(int col = sheet.getValueAreaColStart();col <sheet.getRealMaxCols(); col ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int row1 = row;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row1, t -> new HashSet<>(16));
            cols.add(col);
          }
        }
      }
    }else if(isChangeTypeInCol && isVersionInCol){//两个维度都在列维度上的场景
      // Column-wise twin of the row branch. Change type and version are both read from each
      // partition column.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        List<CellDimMember> cellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        // An empty change-type number fails the leaf test, so columns without that member stay
        // open.
        String versionTypeMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getColpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //版本成员
          if (VERSION.equals(dimNumber)) {
            versionTypeMemNum = dimMemberNumber;
          }
        }
        //是否不满足版本+数据类型取数策略
        boolean actualChangesFlag = !"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(versionTypeMemNum);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // The lock condition is the same as in the row branch, with version taken from this
          // column.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //列维度上，循环的col表示列号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndVersion_isChangeTypeInCol&&isVersionInCol:"+changeTypeMemNum+"_"+versionTypeMemNum+"_"+dataTypeNumber+"_col=" + col);
          // Whole-column lock over the value rows. Each cell is recorded under its own row.
          for(int row = sheet.getValueAreaRowStart();row < sheet.getRealMaxRows(); row ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isChangeTypeInRow){//变动视角在行上，版本在列上的场景
      //变动视角在行上的索引
      int ctIndex = spreadManager.getRowpartitionDims().indexOf(CHANGE_TYPE);
      //版本在列上的索引
      int versionIndex = spreadManager.getColpartitionDims().indexOf(VERSION);
      // Change type is on rows and version on columns, so each crossing cell is judged on its own.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        //同一行上变动视角的维度成员
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Rows without a member list are skipped, as are rows whose change-type slot is null
        // (checked just below).
        if(rowCellDimMembers == null || rowCellDimMembers.size() < ctIndex){
          continue;
        }
        CellDimMember ctCellDimMember = rowCellDimMembers.get(ctIndex);
        if(ctCellDimMember == null){
          continue;
        }
        // The leaf test runs inside this loop, once per cell, against the row's change-type
        // member.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          //同一列上版本的维度成员
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          if(colCellDimMembers == null || colCellDimMembers.size() < versionIndex){
            continue;
          }
          CellDimMember versionCellDimMem = colCellDimMembers.get(versionIndex);
          if(versionCellDimMem == null){
            continue;
          }
          //版本和数据类型是否不满足规定的取数策略
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMem.getDimMemberNumber()) || !"Actual".equals(dataTypeNumber);
          //变动视角是待分摊成员且不满足取数策略时锁定
          if(checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) && actualChangesFlag){
            //加锁并设置单元格背景
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            // The cell is locked only when the row's change type is a leaf and the column version
            // or page data type breaks the rule.
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isChangeTypeInCol){//变动视角在列上，版本在行上的场景
      //变动视角在列上的索引
      int ctIndex = spreadManager.getColpartitionDims().indexOf(CHANGE_TYPE);
      //版本在行上的索引
      int versionIndex = spreadManager.getRowpartitionDims().indexOf(VERSION);
      // Mirror of the previous branch: change type is read per column and version per row.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        //同一列上变动视角的维度成员
        List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if(colCellDimMembers == null || colCellDimMembers.size() < ctIndex){
          continue;
        }
        CellDimMember ctCellDimMember = colCellDimMembers.get(ctIndex);
        if(ctCellDimMember == null){
          continue;
        }
        for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
          //同一行上版本的维度成员
          List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
          if(rowCellDimMembers == null || rowCellDimMembers.size() < versionIndex){
            continue;
          }
          CellDimMember versionCellDimMem = rowCellDimMembers.get(versionIndex);
          if(versionCellDimMem == null){
            continue;
          }
          //版本和数据类型是否不满足规定的取数策略
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMem.getDimMemberNumber()) || !"Actual".equals(dataTypeNumber);
          //变动视角是待分摊成员且不满足取数策略时锁定
          if(checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) && actualChangesFlag){
            //加锁并设置单元格背景
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            // Same per-cell rule as the row-change-type branch, with row and column roles swapped.
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }
  }

  /**
   * 行列维度交叉后的场景（页面维度已有版本，变动视角和数据类型在行列上）
   * @param styleControlContext
   */
  private void twoDimInRowColViewByChangeTypeAndDataType(SpreadLockContext styleControlContext){
    // Version is fixed on the page (versionNumber). Change type and data type come from rows or
    // columns.
    if(styleControlContext == null){
      return;
    }
    IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
    ISheet sheet = spreadManager.getEbook().getSheet(0);
    // If change type is on neither rows nor columns, no branch below runs and nothing is locked.
    boolean isChangeTypeInRow = spreadManager.getRowpartitionDims().contains(CHANGE_TYPE);
    boolean isChangeTypeInCol = spreadManager.getColpartitionDims().contains(CHANGE_TYPE);
    boolean isDataTypeInRow = spreadManager.getRowpartitionDims().contains(DATA_TYPE);
    boolean isDataTypeInCol = spreadManager.getColpartitionDims().contains(DATA_TYPE);
    //两个维度都在行上的场景
    if(isChangeTypeInRow && isDataTypeInRow){
      // Change type and data type are read together from each row, giving one decision per row.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        List<CellDimMember> cellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        // An empty data-type number counts as not "Actual", so a leaf row without a data-type
        // member still locks.
        String dataTypeMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getRowpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //数据类型成员
          if (DATA_TYPE.equals(dimNumber)) {
            dataTypeMemNum = dimMemberNumber;
          }
        }
        //是否不满足版本+数据类型取数策略
        boolean actualChangesFlag = !"Actual".equals(dataTypeMemNum) || !"ACTUAL".equals(versionNumber);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // Example: page version "ACTUAL" and row data type "Actual" leave a leaf row open.
          // Either value being different locks it.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //行维度上，循环的row表示行号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndDataType_isChangeTypeInRow&&isDataTypeInRow:"+changeTypeMemNum+"_"+dataTypeMemNum+"_"+versionNumber+"_row=" + row);
          // Whole-row lock over the value columns.
          for(int col = sheet.getValueAreaColStart();col <sheet.getRealMaxCols();col ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int row1 = row;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row1, t -> new HashSet<>(16));
            cols.add(col);
          }
        }
      }
    }else if(isChangeTypeInCol && isDataTypeInCol){//两个维度都在列维度上的场景
      // Column-wise twin: change type and data type are read from each partition column.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        List<CellDimMember> cellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        String dataTypeMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getColpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //数据类型成员
          if (DATA_TYPE.equals(dimNumber)) {
            dataTypeMemNum = dimMemberNumber;
          }
        }
        //是否不满足版本+数据类型取数策略
        boolean actualChangesFlag = !"Actual".equals(dataTypeMemNum) || !"ACTUAL".equals(versionNumber);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // Same rule as the row branch, with data type taken from this column.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //列维度上，循环的col表示列号
          log.info("locked_by_ActualChangesLeafCellLockController_twoDimInRowColViewByChangeTypeAndDataType_isChangeTypeInCol&&isDataTypeInCol:"+changeTypeMemNum+"_"+dataTypeMemNum+"_"+versionNumber+"_col=" + col);
          // Whole-column lock over the value rows. Each cell is recorded under its row.
          for(int row = sheet.getValueAreaRowStart();row < sheet.getRealMaxRows(); row ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isChangeTypeInRow){//变动视角在行上，数据类型在列上的场景
      //变动视角在行上的索引
      int ctIndex = spreadManager.getRowpartitionDims().indexOf(CHANGE_TYPE);
      //数据类型在列上的索引
      int dtIndex = spreadManager.getColpartitionDims().indexOf(DATA_TYPE);
      // Change type is on rows and data type on columns, so cells are judged one by one.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        //同一行上变动视角的维度成员
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Rows without a member list are skipped, as are rows whose change-type slot is null.
        if(rowCellDimMembers == null || rowCellDimMembers.size() < ctIndex){
          continue;
        }
        CellDimMember ctCellDimMember = rowCellDimMembers.get(ctIndex);
        if(ctCellDimMember == null){
          continue;
        }
        // Each column contributes its data-type member, which is combined with the page version.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          //同一列上数据类型的维度成员
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          if(colCellDimMembers == null || colCellDimMembers.size() < dtIndex){
            continue;
          }
          CellDimMember dtCellDimMem = colCellDimMembers.get(dtIndex);
          if(dtCellDimMem == null){
            continue;
          }
          //版本和数据类型是否不满足规定的取数策略
          boolean actualChangesFlag = !"ACTUAL".equals(versionNumber) || !"Actual".equals(dtCellDimMem.getDimMemberNumber());
          //变动视角是待分摊成员且不满足取数策略时锁定
          if(checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) && actualChangesFlag){
            //加锁并设置单元格背景
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            // The cell is locked only when the row's change type is a leaf and the page version or
            // column data type breaks the rule.
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isChangeTypeInCol){//变动视角在列上，数据类型在行上的场景
      //变动视角在列上的索引
      int ctIndex = spreadManager.getColpartitionDims().indexOf(CHANGE_TYPE);
      //数据类型在行上的索引
      int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATA_TYPE);
      // Mirror case: change type is read per column and data type per row.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        //同一列上变动视角的维度成员
        List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if(colCellDimMembers == null || colCellDimMembers.size() < ctIndex){
          continue;
        }
        CellDimMember ctCellDimMember = colCellDimMembers.get(ctIndex);
        if(ctCellDimMember == null){
          continue;
        }
        for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
          //同一行上数据类型的维度成员
          List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
          if(rowCellDimMembers == null || rowCellDimMembers.size() < dtIndex){
            continue;
          }
          CellDimMember dtCellDimMem = rowCellDimMembers.get(dtIndex);
          if(dtCellDimMem == null){
            continue;
          }
          //版本和数据类型是否不满足规定的取数策略
          boolean actualChangesFlag = !"ACTUAL".equals(versionNumber) || !"Actual".equals(dtCellDimMem.getDimMemberNumber());
          //变动视角是待分摊成员且不满足取数策略时锁定
          if(checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) && actualChangesFlag){
            //加锁并设置单元格背景
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            // Same per-cell rule as above, with row and column roles swapped.
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }
  }

  /**
   * 行列维度交叉后的场景（页面维度没有变动视角、数据类型、版本）
   * @param styleControlContext
   */
  private void threeDimInRowColView(SpreadLockContext styleControlContext){
    // All three dimensions come from rows or columns. Each of the eight branches below covers one
    // row/column placement. If any dimension is on neither side, no branch matches and nothing is
    // locked.
    if(styleControlContext == null){
      return;
    }
    IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
    ISheet sheet = spreadManager.getEbook().getSheet(0);
    // Six flags, one per dimension and axis. The branch conditions combine them to pick the
    // layout.
    boolean isChangeTypeInRow = spreadManager.getRowpartitionDims().contains(CHANGE_TYPE);
    boolean isChangeTypeInCol = spreadManager.getColpartitionDims().contains(CHANGE_TYPE);
    boolean isDataTypeInRow = spreadManager.getRowpartitionDims().contains(DATA_TYPE);
    boolean isDataTypeInCol = spreadManager.getColpartitionDims().contains(DATA_TYPE);
    boolean isVersionInRow = spreadManager.getRowpartitionDims().contains(VERSION);
    boolean isVersionInCol = spreadManager.getColpartitionDims().contains(VERSION);

    //三个维度都在行上的场景
    if(isChangeTypeInRow && isDataTypeInRow && isVersionInRow){
      // All three dimensions are on rows, so each row yields one decision.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        List<CellDimMember> cellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        String dataTypeMemNum = "";
        // The empty defaults mean a row without a change-type member fails the leaf test and stays
        // open. A missing data type or version counts as breaking the rule.
        String versionMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getRowpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //数据类型成员
          if (DATA_TYPE.equals(dimNumber)) {
            dataTypeMemNum = dimMemberNumber;
          }
          //版本成员
          if(VERSION.equals(dimNumber)){
            versionMemNum = dimMemberNumber;
          }
        }
        boolean actualChangesFlag = !"Actual".equals(dataTypeMemNum) || !"ACTUAL".equals(versionMemNum);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // Example: change type a leaf, data type "Actual", version "ACTUAL" leaves the row open.
          // Change that version to anything else and the row locks.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //行维度上，循环的row表示行号
          log.info("locked_by_ActualChangesLeafCellLockController_threeDimInRowColView_isChangeTypeInRow&&isDataTypeInRow&&isVersionInRow:"+changeTypeMemNum+"_"+dataTypeMemNum+"_"+versionMemNum+"_row=" + row);
          // Whole-row lock over the value columns.
          for(int col = sheet.getValueAreaColStart();col <sheet.getRealMaxCols();col ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int row1 = row;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row1, t -> new HashSet<>(16));
            cols.add(col);
          }
        }
      }
    }else if(isChangeTypeInCol && isDataTypeInCol && isVersionInCol){//三个维度都在列上的场景
      // All three dimensions are on columns, so this is the column-wise twin of the previous
      // branch.
      for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
        List<CellDimMember> cellDimMembers = spreadManager.getColpartitionDimMems().get(col);
        if (cellDimMembers == null || cellDimMembers.size() == 0) {
          continue;
        }
        boolean lock = false;
        int i = 0;
        //每行/列的维度成员顺序和维度顺序一致
        String changeTypeMemNum = "";
        String dataTypeMemNum = "";
        String versionMemNum = "";
        for (CellDimMember cellDimMember : cellDimMembers) {
          if (cellDimMember == null) {
            i++;
            continue;
          }
          String dimNumber = spreadManager.getColpartitionDims().get(i);
          String dimMemberNumber = cellDimMember.getDimMemberNumber();
          i++;
          //变动视角成员
          if(CHANGE_TYPE.equals(dimNumber)){
            changeTypeMemNum = dimMemberNumber;
          }
          //数据类型成员
          if (DATA_TYPE.equals(dimNumber)) {
            dataTypeMemNum = dimMemberNumber;
          }
          //版本成员
          if(VERSION.equals(dimNumber)){
            versionMemNum = dimMemberNumber;
          }
        }
        boolean actualChangesFlag = !"Actual".equals(dataTypeMemNum) || !"ACTUAL".equals(versionMemNum);
        //变动视角是待分摊成员且不满足取数策略时锁定
        if(checkMemberIsActualChangesLeaf(spreadManager,changeTypeMemNum) && actualChangesFlag){
          // Same rule as the all-rows branch, applied to one partition column.
          lock = true;
        }
        //加锁并设置单元格背景
        if (lock) {
          //列维度上，循环的col表示列号
          log.info("locked_by_ActualChangesLeafCellLockController_threeDimInRowColView_isChangeTypeInCol&&isDataTypeInCol&&isVersionInCol:"+changeTypeMemNum+"_"+dataTypeMemNum+"_"+versionMemNum+"_col=" + col);
          // Whole-column lock over the value rows. Each cell is recorded under its row.
          for(int row = sheet.getValueAreaRowStart();row < sheet.getRealMaxRows(); row ++){
            StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
            styleCell.setLocked(true);
            styleCell.setBackColor("#FFF8E1");
            final int finalCol = col;
            Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
            cols.add(finalCol);
          }
        }
      }
    }else if(isChangeTypeInRow && isDataTypeInRow && isVersionInCol){//变动视角+数据类型在行上，版本在列上
      //变动视角在行上的索引
      int ctIndex = spreadManager.getRowpartitionDims().indexOf(CHANGE_TYPE);
      //数据类型在行上的索引
      int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATA_TYPE);
      //版本在列上的索引
      int versionIndex = spreadManager.getColpartitionDims().indexOf(VERSION);
      // Change type and data type come from the row, version from the column. Only the version
      // varies inside the row.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember ctCellDimMember = null;
        CellDimMember dtCellDimMember = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Both row slots are read before any check. The leaf test happens once per row, before the
        // column loop.
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= ctIndex){
          ctCellDimMember = rowCellDimMembers.get(ctIndex);
        }
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= dtIndex){
          dtCellDimMember = rowCellDimMembers.get(dtIndex);
        }
        //同一行在变动视角上不是待分摊，则跳过
        if(ctCellDimMember == null || !checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber())){
          // Rows whose change type is missing or not a leaf are skipped entirely, so no column of
          // that row is locked by this branch.
          continue;
        }
        //同一行没有数据类型，则跳过
        if(dtCellDimMember == null){
          continue;
        }

        // For a leaf row, every column's version is paired with the row's data type.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          if(colCellDimMembers == null || colCellDimMembers.size() < versionIndex){
            continue;
          }
          CellDimMember versionCellDimMem = colCellDimMembers.get(versionIndex);
          if(versionCellDimMem == null){
            continue;
          }
          //版本和数据类型都满足取数策略时跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMem.getDimMemberNumber()) || !"Actual".equals(dtCellDimMember.getDimMemberNumber());
          // Cells where both values meet the rule stay editable. All other cells in a leaf row are
          // locked individually.
          if(!actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }
      }
    }else if(isChangeTypeInRow && isDataTypeInCol && isVersionInRow){//变动视角+版本在行上，数据类型在列上
      //变动视角在行上的索引
      int ctIndex = spreadManager.getRowpartitionDims().indexOf(CHANGE_TYPE);
      //版本在行上的索引
      int versionIndex = spreadManager.getRowpartitionDims().indexOf(VERSION);
      //数据类型在列上的索引
      int dtIndex = spreadManager.getColpartitionDims().indexOf(DATA_TYPE);
      // Change type and version come from the row, data type from the column.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember ctCellDimMember = null;
        CellDimMember versionCellDimMem = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Both row slots are read up front, and the leaf test runs once per row before the column
        // loop.
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= ctIndex){
          ctCellDimMember = rowCellDimMembers.get(ctIndex);
        }
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= versionIndex){
          versionCellDimMem = rowCellDimMembers.get(versionIndex);
        }
        //同一行在变动视角上不是待分摊，则跳过
        if(ctCellDimMember == null || !checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber())){
          continue;
        }
        //同一行没有版本，则跳过
        if(versionCellDimMem == null){
          continue;
        }

        // For a leaf row, each column's data type is paired with the row's version.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          if(colCellDimMembers == null || colCellDimMembers.size() < dtIndex){
            continue;
          }
          CellDimMember dtCellDimMem = colCellDimMembers.get(dtIndex);
          if(dtCellDimMem == null){
            continue;
          }
          //版本和数据类型都满足取数策略时跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMem.getDimMemberNumber()) || !"Actual".equals(dtCellDimMem.getDimMemberNumber());
          // Example: row version "ACTUAL" and column data type "Actual" skip. Any other column
          // data type locks that cell.
          if(!actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }
      }
    }else if(isChangeTypeInRow && isDataTypeInCol && isVersionInCol){//变动视角在行上，数据类型+版本在列上
      //变动视角在行上的索引
      int ctIndex = spreadManager.getRowpartitionDims().indexOf(CHANGE_TYPE);
      //数据类型在列上的索引
      int dtIndex = spreadManager.getColpartitionDims().indexOf(DATA_TYPE);
      //版本在列上的索引
      int versionIndex = spreadManager.getColpartitionDims().indexOf(VERSION);
      // Only change type comes from the row. Data type and version both come from each column.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember ctCellDimMember = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= ctIndex){
          ctCellDimMember = rowCellDimMembers.get(ctIndex);
        }
        //同一行在变动视角上不是待分摊，则跳过
        if(ctCellDimMember == null || !checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber())){
          // Rows that are not leaves are skipped before the column loop runs.
          continue;
        }

        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          CellDimMember dtCellDimMember = null;
          CellDimMember versionCellDimMember = null;
          // Data type and version are read from the same column, so both must be present for that
          // column to be judged.
          if(colCellDimMembers != null && colCellDimMembers.size() >= dtIndex){
            dtCellDimMember = colCellDimMembers.get(dtIndex);
          }
          if(colCellDimMembers != null && colCellDimMembers.size() >= versionIndex){
            versionCellDimMember = colCellDimMembers.get(versionIndex);
          }
          if(dtCellDimMember == null || versionCellDimMember == null){
            continue;
          }
          //版本和数据类型都满足取数策略时跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMember.getDimMemberNumber()) || !"Actual".equals(dtCellDimMember.getDimMemberNumber());
          // Both column values meet the rule, so the cell in this leaf row stays editable.
          if(!actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }

      }
    }else if(isChangeTypeInCol && isDataTypeInRow && isVersionInRow){//变动视角在列上，数据类型+版本在行上
      //数据类型在行上的索引
      int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATA_TYPE);
      //版本在行上的索引
      int versionIndex = spreadManager.getRowpartitionDims().indexOf(VERSION);
      //变动视角在列上的索引
      int ctIndex = spreadManager.getColpartitionDims().indexOf(CHANGE_TYPE);
      // Data type and version come from the row, change type from the column. The leaf test
      // therefore moves into the inner loop.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember dtCellDimMember = null;
        CellDimMember versionCellDimMember = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Both row slots must be present, otherwise the whole row is skipped.
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= dtIndex){
          dtCellDimMember = rowCellDimMembers.get(dtIndex);
        }
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= versionIndex){
          versionCellDimMember = rowCellDimMembers.get(versionIndex);
        }
        //同一行没有版本或数据类型，则跳过
        if(dtCellDimMember == null || versionCellDimMember == null){
          continue;
        }

        // Each column supplies the change-type member that is tested against the leaf list.
        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          CellDimMember ctCellDimMember = null;
          if(colCellDimMembers != null && colCellDimMembers.size() >= ctIndex){
            ctCellDimMember = colCellDimMembers.get(ctIndex);
          }

          if(ctCellDimMember == null){
            continue;
          }
          //版本和数据类型都满足取数策略时，或同一个列变动视角维度成员不是待分摊，都跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMember.getDimMemberNumber()) || !"Actual".equals(dtCellDimMember.getDimMemberNumber());
          // A cell locks only when its column's change type is a leaf and the row's data type and
          // version do not both meet the rule.
          if(!checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) || !actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }
      }
    }else if(isChangeTypeInCol && isDataTypeInRow && isVersionInCol){//变动视角+版本在列上，数据类型在行上

      //数据类型在行上的索引
      int dtIndex = spreadManager.getRowpartitionDims().indexOf(DATA_TYPE);
      //版本在列上的索引
      int versionIndex = spreadManager.getColpartitionDims().indexOf(VERSION);
      //变动视角在列上的索引
      int ctIndex = spreadManager.getColpartitionDims().indexOf(CHANGE_TYPE);
      // Data type comes from the row. Change type and version both come from each column.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember dtCellDimMember = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Only the data-type slot is needed from the row, and rows without it are skipped.
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= dtIndex){
          dtCellDimMember = rowCellDimMembers.get(dtIndex);
        }
        //同一行没有数据类型，则跳过
        if(dtCellDimMember == null){
          continue;
        }

        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          CellDimMember ctCellDimMember = null;
          CellDimMember versionCellDimMember = null;
          // Change type and version are read from the same column and must both be present.
          if(colCellDimMembers != null && colCellDimMembers.size() >= ctIndex){
            ctCellDimMember = colCellDimMembers.get(ctIndex);
          }
          if(colCellDimMembers != null && colCellDimMembers.size() >= versionIndex){
            versionCellDimMember = colCellDimMembers.get(versionIndex);
          }
          if(ctCellDimMember == null || versionCellDimMember == null){
            continue;
          }
          //版本和数据类型都满足取数策略时，或同一个列变动视角维度成员不是待分摊时，都跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMember.getDimMemberNumber()) || !"Actual".equals(dtCellDimMember.getDimMemberNumber());
          // Example: column change type a leaf, column version "ACTUAL", row data type "Actual"
          // skips. With any other row data type, the cell locks.
          if(!checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) || !actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }

      }
    }else if(isChangeTypeInCol && isDataTypeInCol && isVersionInRow){//变动视角+数据类型在列上，版本在行上
      //版本在行上的索引
      int versionIndex = spreadManager.getRowpartitionDims().indexOf(VERSION);
      //变动视角在列上的索引
      int ctIndex = spreadManager.getColpartitionDims().indexOf(CHANGE_TYPE);
      //数据类型在列上的索引
      int dtIndex = spreadManager.getColpartitionDims().indexOf(DATA_TYPE);
      // Version comes from the row. Change type and data type both come from each column.
      for (int row = 0; row < spreadManager.getRowpartitionDimMems().size(); row++) {
        CellDimMember versionCellDimMember = null;
        List<CellDimMember> rowCellDimMembers = spreadManager.getRowpartitionDimMems().get(row);
        // Only the version slot is needed from the row, and rows without it are skipped.
        if(rowCellDimMembers != null && rowCellDimMembers.size() >= versionIndex){
          versionCellDimMember = rowCellDimMembers.get(versionIndex);
        }
        //同一行没有版本，则跳过
        if(versionCellDimMember == null){
          continue;
        }

        for (int col = 0; col < spreadManager.getColpartitionDimMems().size(); col++) {
          List<CellDimMember> colCellDimMembers = spreadManager.getColpartitionDimMems().get(col);
          CellDimMember ctCellDimMember = null;
          CellDimMember dtCellDimMember = null;
          // Change type and data type are taken from the same column and must both be present.
          if(colCellDimMembers != null && colCellDimMembers.size() >= ctIndex){
            ctCellDimMember = colCellDimMembers.get(ctIndex);
          }
          if(colCellDimMembers != null && colCellDimMembers.size() >= dtIndex){
            dtCellDimMember = colCellDimMembers.get(dtIndex);
          }
          if(ctCellDimMember == null || dtCellDimMember == null){
            continue;
          }
          //版本和数据类型都满足取数策略时，或者同一个列变动视角维度成员不是待分摊时，都跳过
          boolean actualChangesFlag = !"ACTUAL".equals(versionCellDimMember.getDimMemberNumber()) || !"Actual".equals(dtCellDimMember.getDimMemberNumber());
          // The cell stays open when the column's change type is not a leaf or when both the
          // version and data type meet the rule.
          if(!checkMemberIsActualChangesLeaf(spreadManager,ctCellDimMember.getDimMemberNumber()) || !actualChangesFlag){
            continue;
          }
          //加锁并设置单元格背景
          StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
          // Single-cell lock recorded under its row, like the other crossing branches.
          styleCell.setLocked(true);
          styleCell.setBackColor("#FFF8E1");
          final int finalCol = col;
          Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
          cols.add(finalCol);
        }

      }
    }

  }

}
