/*
 * Works out which cells of a budget spreadsheet template must be locked, and which may be edited,
 * when metric members can store values on non-leaf members, both in normal editing and in
 * approval-adjust mode. The two-argument init checks the page context first and may stop early
 * with a whole-page edit or lock verdict. Otherwise it calls initRowRoCol, which walks the member
 * lines of the axis holding the metric and records locked lines and locked single cells.
 * init(MultiAreaManager) repeats this for one area, but only after the page init, whose filtered
 * metric set, adjust parameters and page-level flags it reuses. Callers read the results through
 * the getters.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 非叶子存储指标值锁定
 * 1 方案
 * 2 维度和成员都不为空时候才校验
 *
 * 3 指标在页、列 如果不存在存储的情况 不允许编辑
 * 4 指标在页、列 如果存在存储的情况，需要区分叶子和非叶子分别设置锁定和编辑
 *    indexmem
 *      无非叶子设置
 *    noleafmem
 *      叶子编辑
 *      非叶子不锁定不编辑
 *    others
 *        叶子锁定不编辑
 *        非叶子锁定不编辑
 *
 *5 指标在行、列
 *    初始设置锁定
 *      一分行
 *     lockrows
 *          element
 *           row index
 *        noroot && no noleaf
 *        row index
 *     二分列
 *     lockcols
 *         row index && col index
 *         row index && (no root ||no noleaf other no leaf)
 *
 *    指标存在编辑
 *     初始设置编辑
 *          一分行
 *          edit rows
 *              row index && col index
 *           noroot && noleaf
 *          二分列
 *          edit cols
 *               row index && col index
 *           noleaf && noleaf
 *
 *
 *     校验编辑 + 维度(维度、指标)成员变动 都需要进行判断否则状态有错乱
 *     判断是否是统计
 *        不是统计不可编辑 多个非叶子成员 只要有不是指标不可编辑
 *     设置编辑行、列 一个或多个维度成员
 *         只设置一个维度编辑时，需要跟上次的编辑成员进行取交集
 *         设置多个维度编辑 也去交集
 *     过滤设置锁定信息
 *      一分行
 *          edit rows 过滤 编辑列影响不相同的编辑
 *          lock rows 过滤 需要编辑的维度 非叶子成员中编辑列和非叶子列比较
 *                        non -root && no noleaf vs -- > no  root || no noleaf  此时根和非叶子都不需要计算 加入锁定行集合中
 *                        non -root && no noleaf vs -- > non -root ||  noleaf  此时正常计算 不需要加锁
 *                        non -root && noleaf vs -- > no  root || no noleaf 此时正常计算 锁定 因为记录指标可能不存在 会去找子节点的指标加和
 *                        non -root && noleaf vs -- > non -root ||  noleaf  此时需要加入锁定行
 *          二分列
 *
 */
public class NoLeafStorageLockControllerHelper {
    // 是否指标维度未指标下面
    private final String dimNumber = SysDimensionEnum.Metric.getNumber();
    // 指标成员是否 未指标下面
    private Set<String> memNumbers = new HashSet<>(16);
    //页面指标
    private boolean dimInPageView;
    // 页 编辑指标  page的指标编辑
    private boolean editMemInPageView;
    //指标在页面 能编辑的情况
    private boolean noleafInPageView;
    // 指标和成员都在页面可以编辑
    private boolean wholePageCanEdit;
    // 指标和成员都在页面可以锁定
    private boolean wholePageLock;

    // 页 编辑指标  page的指标编辑
    private boolean dimInAreaPageView;
    /**
     * True when the area page view holds the metric dimension with a member from memNumbers;
     * cleared by resetArea.
     */
    private boolean editMemInAreaPageView;

    // 指标和成员都在页面可以编辑
    private boolean wholeAreaCanEdit;
    // 指标和成员都在页面可以锁定
    private boolean wholeAreaLock;
    //指标在页面 能编辑的情况
    private boolean noleafInAreaPageView;

    // 是否是一分行 条件 这仨若成立 责一分行就不可能成立
    private boolean dimInRow;
    /**
     * Set from the partition dims; when neither this nor dimInRow nor a page flag is true, lines
     * are never added to lockRows or lockCols.
     */
    private boolean dimInCol;
    // 锁定的行只和行列列有关 负责只和行列列有关系
    private Set<Integer> lockRows = new HashSet<>(16);
    /**
     * Outer-loop indexes of fully locked lines when the metric sits on the column axis, so each
     * index here is a column.
     */
    private Set<Integer> lockCols = new HashSet<>(16);
    /**
     * Row index to column indexes of single locked cells, filled when the metric is on the row
     * axis or a page view.
     */
    private Map<Integer,Set<Integer>> lockRowCols = new HashMap<>(16);
    /**
     * Column index to row indexes of single locked cells, filled when the metric is on the column
     * axis and initRowRoCol has swapped the axes.
     */
    private Map<Integer,Set<Integer>> lockColRows = new HashMap<>(16);

    /*-------------各种锁定的标记-------------*/

    private AdjustParam adjustParam;
    // 维度没有在上下文 但是有非叶子
    private boolean hasNotLeafAndNotInAdjusrDim = false;
    /**
     * Model-level switch from CommonUtils.editNoLeafCell; in normal mode it must be true before
     * any non-leaf cell can become editable.
     */
    private boolean editNoLeafCell = false;
    /**
     * Chooses between the approval-adjust rules, driven by adjustParam, and the normal editing
     * rules, driven by editNoLeafCell.
     */
    private boolean approveAdjust = false;
    // 非叶子维度下 指标是否有聚合值
    boolean pageMeticHasAgg = false;
    // 页面级别的聚合值和非调整维度非叶子标记，区域初始化时恢复
    private boolean pageLevelMeticHasAgg = false;
    /**
     * Page-level copies of pageMeticHasAgg and hasNotLeafAndNotInAdjusrDim, which resetArea
     * restores before each area overwrites the working flags.
     */
    private boolean pageHasNotLeafAndNotInAdjusrDim = false;


    /**
     * Holds no state until init is called; the page init must run before the area init.
     */
    public NoLeafStorageLockControllerHelper(){
    }

    /**
     * approveAdjust is unboxed into a primitive field, so a null argument throws. A null spread
     * manager leaves every flag false and every lock collection empty.
     */
    public NoLeafStorageLockControllerHelper init(IEbSpreadManager ebSpreadManager,Boolean approveAdjust){
        this.approveAdjust = approveAdjust;
        // 表格管理器为空时直接返回
        if (ebSpreadManager != null ){
            // This is null when the spread has no metric members; the filter below is then skipped
            // and every storage-capable metric of the model is kept.
            Set<String> membersFromSpread = ebSpreadManager.getAlldimensionWithMembers().get(dimNumber);
            // 这个容器是指可以设置 非叶子存储的指标
            memNumbers = MetricUtils.getMetricNumbersStorageNoDetail(ebSpreadManager.getModelobj().getId());
            if (membersFromSpread != null){
                // 保留上下文中的指标部分，过滤可以设置非叶子存储但是不在上下文的指标
                memNumbers.removeIf(e -> !membersFromSpread.contains(e));
            }

            Long modelId = ebSpreadManager.getModelobj().getId();
            // adjustParam and editNoLeafCell are only loaded here, and the area init and
            // initRowRoCol dereference adjustParam in approval mode.
            adjustParam = CommonUtils.getAdjustParam(modelId);
            editNoLeafCell = CommonUtils.editNoLeafCell(ebSpreadManager.getModelobj().getId());

            /*----------没开启权限，将所有上下文的单元格全部锁定----------*/
            wholePageLock = false;
            // In approval mode without approve-edit rights the whole page is locked and nothing
            // else is evaluated, so the axis flags and lock collections stay empty.
            if ( approveAdjust && !adjustParam.isApproveedit() ) {
                wholePageLock = true;
                return this;
            }

            // 遍历页维度的设置信息
            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
                if (entry.getKey().equals(dimNumber)){
                    dimInPageView = true;
                    if (entry.getValue() != null && memNumbers.contains(entry.getValue().getNumber())){
                        editMemInPageView = true;
                        continue;
                    }
                    // 指标维度不是维度成员或者是指标维度中未执行存储非叶子的成员
                    if (entry.getValue() != null){
                        pageMeticHasAgg = pageLevelMeticHasAgg = AdjustServiceHelper.checkMeticHasAgg(entry.getValue().getNumber(), ebSpreadManager.getModelCacheHelper());
                    }
                }
            }

            // 指标的页面设置 一定存在 且 指标和成员设置都没问题
            // 且 能进入审批调整节点
            // 能进入审核调整《的叶子》节点
            if ( editMemInPageView && approveAdjust
                    &&(adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf())
                    || (editMemInPageView && editNoLeafCell) ){
                wholePageCanEdit = true;
                return this;
            }
            /*----------页面也没有权限，在权限不够的情况将上下文中的所有指标属性锁住----------*/
            // 根据上下文中的维度设置来判断是否影响上下文中已存在的非叶子维度成员

            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
                // 检查页维度是否非叶子
                if (!isNoLeaf(entry.getValue(),entry.getKey(),ebSpreadManager.getModelCacheHelper(),ebSpreadManager.getDimemsionViews(),null)) {
                    continue;
                }
                noleafInPageView = true;
                // 检查页维度不是叶子
                if (approveAdjust){
                    // A non-leaf page member in a dimension outside the adjust dims is remembered
                    // for the line scans, and locks the whole page when adjusting non-leaf cells
                    // is not allowed.
                    if(!adjustParam.getDims().contains(entry.getKey())) {
                        hasNotLeafAndNotInAdjusrDim = pageHasNotLeafAndNotInAdjusrDim = true;
                        // 没有调整非叶子权限 ，页面维度存在非叶子，锁定
                        if(!adjustParam.isApproveeditnoleafcell() ){
                            wholePageLock = true;
                            return this;
                        }
                    }

                    // 页面维度或指标存在非叶子成员，维度存在聚合
                    if (pageMeticHasAgg ){
                        // 不在调整的维度里
                        if(!adjustParam.getDims().contains(entry.getKey())){
                            wholePageLock = true;
                            return this;
                        }
                    }else if(editMemInPageView){
                        // 没有调整非叶子权限
                        if(!adjustParam.isApproveeditnoleafcell()){
                            wholePageLock = true;
                            return this;
                        }
                    }else if(dimInPageView){
                        // 指标维度未设置非叶子
                        wholePageLock = true;
                        return this;
                    }
                }else{
                    // 页面维度存在非叶子成员,指标未上下文 非叶子未设置 非叶子未设置非叶子存储,页面上下文存在非叶子维度成员 就锁定上下文中所有的格子
                    if (!editNoLeafCell || memNumbers.isEmpty() || dimInPageView && !editMemInPageView){
                        wholePageLock = true;
                        break;
                    }
                }
            }
            if (wholePageLock){
                return this;
            }

            // 维度、指标在页面上下文中是完全可以锁定或者编辑，或者可以判定出部分影像行或者列的编辑信息
            if (ebSpreadManager instanceof EbSpreadManager){
                List<String> rowDims = ebSpreadManager.getRowpartitionDims();
                List<String> colDims = ebSpreadManager.getColpartitionDims();
                dimInRow = rowDims.contains(dimNumber);
                dimInCol = colDims.contains(dimNumber);
                // true,当前设置的指标在行轴
                int dimIndex = dimInRow ? rowDims.indexOf(dimNumber) : colDims.indexOf(dimNumber);
                if (dimIndex >= 0){
                    // 指标存在情况 判断行维度和列维度的排序
                    initRowRoCol(ebSpreadManager,null);
                    return this;
                }
            }
        }
        return this;
    }


    /**
     * Normalises the axes so that the loop's "rows" are the lines of the axis carrying the metric,
     * or the real rows when the metric is on a page view. An area manager supplies its own
     * partitions and replaces the spread manager argument with the one it owns.
     */
    private void initRowRoCol(IEbSpreadManager ebSpreadManager,MultiAreaManager multiAreaManager){
        List<List<CellDimMember>> rowDimMems ;
        List<List<CellDimMember>> colDimMems ;
        List<String> rowDims;
        List<String> colDims;
        // 找到是一分行还是二分列
        if (dimInRow ||  dimInPageView || dimInAreaPageView){
            if( multiAreaManager != null ) {
                rowDimMems =  multiAreaManager.getRowpartitionDimMems();
                colDimMems =  multiAreaManager.getColpartitionDimMems();
                rowDims = multiAreaManager.getRowpartitionDims();
                colDims = multiAreaManager.getColpartitionDims();
                ebSpreadManager = multiAreaManager.getEbSpreadManager();
            }else{
                rowDimMems = ebSpreadManager.getRowpartitionDimMems();
                colDimMems = ebSpreadManager.getColpartitionDimMems();
                rowDims = ebSpreadManager.getRowpartitionDims();
                colDims = ebSpreadManager.getColpartitionDims();
            }
        }else {
            if( multiAreaManager != null ) {
                rowDimMems = multiAreaManager.getColpartitionDimMems();
                colDimMems = multiAreaManager.getRowpartitionDimMems();
                rowDims = multiAreaManager.getColpartitionDims();
                colDims = multiAreaManager.getRowpartitionDims();
                ebSpreadManager = multiAreaManager.getEbSpreadManager();
            } else {
                rowDimMems = ebSpreadManager.getColpartitionDimMems();
                colDimMems = ebSpreadManager.getRowpartitionDimMems();
                rowDims = ebSpreadManager.getColpartitionDims();
                colDims = ebSpreadManager.getRowpartitionDims();
            }
        }

        // 遍历行,判断维度成员是否锁定
        int dimIndex = rowDims.indexOf(dimNumber);
        for (int i = 0; i < rowDimMems.size(); i++) {
            boolean isRowLeaf;
            // 上下文 指标设置了编辑/锁定行 或者 成员存在非叶子的情况 isRowLeaf false 否则 true
            if( multiAreaManager != null ) {
                // A line starts as leaf only when no page or area page dimension holds a non-leaf
                // member; the approval-mode scan below can still clear it.
                isRowLeaf = !noleafInPageView && !noleafInAreaPageView;
            }else{
                isRowLeaf = !noleafInPageView;
            }
            //最外层是行 内存放单行每一列
            // 当前行
            List<CellDimMember> oneRowMems = rowDimMems.get(i);
            if (oneRowMems == null){
                continue;
            }

            // 过滤属性维度
            oneRowMems = oneRowMems.stream().filter(e->e==null || !e.isProperty()).collect(Collectors.toList());

            // A line with fewer non-property members than partition dims counts as empty and gets
            // no locks at all.
            if (rowDims.size() > oneRowMems.size()){
                // 空行
                continue;
            } else if (oneRowMems.size() > dimIndex) {
                //影像行或列中 指标所在维度是否在列中

                boolean noLeafEditMember;
                boolean hasAgg;
                // With the metric on this axis, each line's own metric member decides aggregation
                // and storage; a line with a null metric member is skipped.
                if (!dimInPageView && !dimInAreaPageView){
                    CellDimMember meticMember = oneRowMems.get(dimIndex);
                    if (meticMember == null ){
                        continue;
                    }

                    hasAgg = AdjustServiceHelper.checkMeticHasAgg(meticMember.getDimMemberNumber(), ebSpreadManager.getModelCacheHelper());
                    noLeafEditMember = isNoLeafEditMember(meticMember);
                }else {
                    // 设置的维度成员在备选中，page上下文中存在非叶子,肯定有问题、顶轴全锁 page指标上所有的叶子和非叶子
                    // 这种情况是下一层判断的维度存在非叶子成员
                    noLeafEditMember = editMemInPageView || editMemInAreaPageView;
                    hasAgg = pageMeticHasAgg;
                }

                boolean editRow = false;
                boolean lockRow = false;
                // Approval mode: a storage metric with both adjust rights makes the whole line
                // editable. Otherwise a page non-leaf in a non-adjust dim locks a non-storage
                // line. Any other line is scanned member by member.
                if (approveAdjust ){
                    if (noLeafEditMember && adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf() ){
                        editRow = true;
                    }else if (hasNotLeafAndNotInAdjusrDim && !noLeafEditMember){
                        // 上下文中调整维度有非叶子,但是不在调整维度中，且非叶子未设置非叶子存储,页面上下文存在非叶子维度成员
                        // 则锁定上下文中所有的格子
                        lockRow = true;
                    } else {
                        // The scan stops at the first null member and marks the line editable. For
                        // a non-leaf member, an aggregating metric locks unless its dim is an
                        // adjust dim. A non-aggregating metric locks unless it is a storage metric
                        // and non-leaf adjusting is allowed.
                        for (int index = 0; index < oneRowMems.size(); index++) {
                            //列不为空且不是父级
                            CellDimMember cellDimMember = oneRowMems.get(index);
                            if (cellDimMember == null){
                                editRow = true;
                                break;
                            }

                            // 单元格成员是否是非叶子记录指标维度dim
                            String dim = rowDims.get(index);

                            String areaIndex = null;
                            if (multiAreaManager != null){
                                areaIndex = multiAreaManager.getAreaIndex();
                            }
                            if (isNoLeaf(cellDimMember,dim,ebSpreadManager.getModelCacheHelper(),ebSpreadManager.getDimemsionViews(),areaIndex)){
                                // 是非叶子成员
                                isRowLeaf = false;
                                if(hasAgg){
                                    if(!adjustParam.getDims().contains(dim)){
                                        lockRow = true;
                                        break;
                                    }
                                }else {
                                    // 面维度设置过非叶子存储 但是未设置维度成员
                                    if(!noLeafEditMember){
                                        lockRow = true;
                                        break;
                                    }

                                    // 叶子节点可调整非叶子未勾选
                                    if(!adjustParam.isApproveeditnoleafcell()){
                                        // 指标所在维度是非叶子成员 这一行不可编辑 但是非叶子维度设置了非叶子成员存储 记得开上锁
                                        lockRow = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // page上下文中存在非叶子维度成员,指标未上下文 非叶子未设置 且 非叶子未设置非叶子存储
                    // 该记录指标维度是否存在非叶子成员
                    if (editNoLeafCell && noLeafEditMember){
                        // page上下文中存在非叶子维度成员,设置是否可以编辑
                        // 不设置 不能编辑  设置维度未维度成员 且 需要设置非叶子成员 都可以存储
                        editRow = true;
                    }else if ( (noleafInPageView || noleafInAreaPageView) && !noLeafEditMember){
                        // page上下文中存在非叶子维度成员
                        // 锁定所有格子
                        lockRow = true;

                    }else {
                        for (int index = 0; index < oneRowMems.size(); index++) {
                            //列不为空且不是父级
                            CellDimMember cellDimMember = oneRowMems.get(index);
                            if (cellDimMember == null){
                                editRow = true;
                                break;
                            }

                            // 单元格成员是否是非叶子记录指标维度dim
                            String dim = rowDims.get(index);
                            String areaIndex = null;
                            if (multiAreaManager != null){
                                areaIndex = multiAreaManager.getAreaIndex();
                            }
                            if (isNoLeaf(cellDimMember,dim,ebSpreadManager.getModelCacheHelper(),ebSpreadManager.getDimemsionViews(),areaIndex) ){
                                if (!editNoLeafCell || !noLeafEditMember){
                                    // 是非叶子成员
                                    // 指标所在维度是非叶子成员 这一行不可编辑 但是非叶子维度设置了非叶子成员存储 记得开上锁
                                    lockRow = true;
                                    break;
                                }
                            }
                        }
                    }
                }


                // An editable line records nothing, so every cell in it stays editable.
                if (editRow){
                    // 全行可以编辑不用加入列或不加入行
                } else {
                    if(lockRow){

                        // Locked lines go to lockCols when the metric is on the column axis, to
                        // lockRows when it is on the row axis or a page view, and nowhere
                        // otherwise.
                        if( !dimInRow && !dimInPageView && !dimInAreaPageView ){
                            // 指标在列上
                            if( dimInCol ) {
                                // 加入锁定列
                                lockCols.add(i);
                            }
                        }else {
                            lockRows.add(i);
                        }

                    }

                    // 行不存在非叶子 或者 行存在非叶子 但是可以调整 且可编辑
                    // 这里有可能是加入单元格的锁定 即行列都不在一分但是 行列排序都在指标之后/之前
                    if ( (dimInRow || dimInPageView || dimInAreaPageView) && !lockRows.contains(i) || !lockCols.contains(i)){
                        // 遍历影响的列 viewcolmap col index,cellset
                        for (int j = 0; j < colDimMems.size(); j++) {
                            // 行上有 指标 是否锁定行的可能 [下列]可通过反转直接锁定整列
                            // 1 此行指标不是非叶子
                            //  2 指标直接成员调整权限是否影响后面的非叶子(而且找不到权限设置直接全锁，此处后边加)
                            //  3 后面也是记录指标且存在非叶子
                            boolean isLeaf = isRowLeaf;
                            //最外层时列 内存放单列每一行
                            // 当前列
                            List<CellDimMember> oneColMems = colDimMems.get(j);

                            if (oneColMems == null){
                                continue;
                            }
                            // 过滤属性维度
                            oneColMems = oneColMems.stream().filter(e->e==null || !e.isProperty()).collect(Collectors.toList());

                            boolean lock = false;
                            // Applies the same non-leaf rules as the line scan to the members of
                            // the cross-axis line, stopping at the first null member.
                            for (int index = 0 ;index < oneColMems.size() ; index++) {
                                CellDimMember cellDimMember = oneColMems.get(index);
                                if (cellDimMember == null ) {
                                    // 空 证明后面是空或者就是叶子成员
                                    // 行没有不可编辑的情况，那么此行可编辑
                                    break;
                                }

                                // 单元格成员是否是非叶子记录指标维度dim
                                String dim = colDims.get(index);
                                String areaIndex = null;
                                if (multiAreaManager != null){
                                    areaIndex = multiAreaManager.getAreaIndex();
                                }
                                if (isNoLeaf(cellDimMember,dim,ebSpreadManager.getModelCacheHelper(),ebSpreadManager.getDimemsionViews(),areaIndex)){
                                    // 非叶子成员
                                    isLeaf = false;
                                    // 统计 === 范围之内的
                                    if(approveAdjust) {
                                        if (hasAgg ){
                                            if(!adjustParam.getDims().contains(dim)){
                                                lock = true;
                                                break;
                                            }
                                        }else {
                                            // 非叶子指标 必须含有该维度
                                            if(!noLeafEditMember){
                                                lock = true;
                                                break;
                                            }
                                            // 非叶子根
                                            // 叶子节点可调整非叶子未勾选
                                            if(!adjustParam.isApproveeditnoleafcell()){
                                                // 指标所在维度是非叶子成员 这一行不可编辑 但是非叶子维度设置了非叶子成员存储 记得开上锁
                                                lock = true;
                                                break;
                                            }
                                        }

                                    }else {
                                        if (!editNoLeafCell || !noLeafEditMember) {
                                            // 指标所在维度是非叶子成员 这一行不可编辑 但是非叶子维度设置了非叶子成员存储 记得开上锁
                                            lock = true;
                                            break;
                                        }
                                    }

                                }
                            }


                            //此处代表一行 合并次处判断，没有不能编辑的单元格，就可以直接锁定这一行(一分行)
                            //                                           列（二分列）
                            if (isLeaf && approveAdjust && !adjustParam.isAdjustleaf()){
                                // 全为叶子成员，但审批调整不允许调整叶子，锁定该单元格
                                lock = true;
                            }
                            if(lock) {
                                Set<Integer> set;
                                // When the axes were swapped the outer index i is a column, so the
                                // cell is stored under lockColRows[i]; otherwise it is stored
                                // under lockRowCols[i]. In both cases j is the cross-axis index.
                                if( !dimInRow && !dimInPageView && !dimInAreaPageView){
                                    // 当行的成员都是可以编辑的情况，直接加入行和加入列都可以，都会覆盖所有的可编辑单元格
                                    set= lockColRows.computeIfAbsent(i, e->new HashSet<>(16));
                                }else {
                                    set= lockRowCols.computeIfAbsent(i, e->new HashSet<>(16));
                                }
                                set.add(j);
                            }
                        }
                    }

                }

                // 上下文的维度+成员，在指标所在维度+成员的成员影像维度，但是不出现在指标所在dim的正交维度 是一直可以编辑的,不用考
            }
        }
    }


    /**
     * Relies on memNumbers, adjustParam, editNoLeafCell and approveAdjust from the page init. A
     * null manager leaves all state, including the previous area's locks, untouched. The metric
     * aggregation found here updates only the working flag, so the next resetArea restores the
     * page value.
     */
    public NoLeafStorageLockControllerHelper init( MultiAreaManager multiAreaManager){

        if (multiAreaManager != null){
            resetArea(); // 初始化成员

            IEbSpreadManager spreadManager = multiAreaManager.getEbSpreadManager();

            // 遍历页维度的设置信息
            for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                if (entry.getKey().equals(dimNumber)){
                    dimInAreaPageView = true;
                    if (entry.getValue() != null && memNumbers.contains(entry.getValue().getNumber())){
                        editMemInAreaPageView = true;
                        continue;
                    }
                    // 指标维度不是维度成员或者是指标维度中未执行存储非叶子的成员
                    if (entry.getValue() != null){
                        pageMeticHasAgg = AdjustServiceHelper.checkMeticHasAgg(entry.getValue().getNumber(), spreadManager.getModelCacheHelper());
                    }
                }
            }

            // 指标的页面设置 一定存在 且 指标和成员设置都没问题
            // 且 能进入审批调整节点
            // 能进入审核调整《的叶子》节点
            if ( editMemInAreaPageView && approveAdjust
                    &&(adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf())
                    || (editMemInAreaPageView && editNoLeafCell) ){
                wholeAreaCanEdit = true;
                return this;
            }
            /*----------页面也没有权限，在权限不够的情况将上下文中的所有指标属性锁住----------*/
            // 根据上下文中的维度设置来判断是否影响上下文中已存在的非叶子维度成员

            for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                // 检查页维度是否非叶子
                if (!isNoLeaf(entry.getValue(),entry.getKey(),spreadManager.getModelCacheHelper(),spreadManager.getDimemsionViews(),multiAreaManager.getAreaIndex())) {
                    continue;
                }
                noleafInAreaPageView = true;
                // 检查页维度不是叶子
                if (approveAdjust){
                    if(!adjustParam.getDims().contains(entry.getKey())) {
                        // Only the working flag is set here, not the page-level copy, so the mark
                        // does not carry over to later areas.
                        hasNotLeafAndNotInAdjusrDim = true;
                        // 没有调整非叶子权限 ，页面维度存在非叶子，锁定
                        if(!adjustParam.isApproveeditnoleafcell() ){
                            wholeAreaLock = true;
                            return this;
                        }
                    }

                    // 页面维度或指标存在非叶子成员，维度存在聚合
                    if (pageMeticHasAgg ){
                        // 不在调整的维度里
                        if(!adjustParam.getDims().contains(entry.getKey())){
                            wholeAreaLock = true;
                            return this;
                        }
                    }else if(editMemInAreaPageView){
                        // 没有调整非叶子权限
                        if(!adjustParam.isApproveeditnoleafcell()){
                            wholeAreaLock = true;
                            return this;
                        }
                    }else if(dimInAreaPageView){
                        // 指标维度未设置非叶子
                        wholeAreaLock = true;
                        return this;
                    }
                }else{
                    // 页面维度存在非叶子成员,指标未上下文 非叶子未设置 非叶子未设置非叶子存储,页面上下文存在非叶子维度成员 就锁定上下文中所有的格子
                    if (!editNoLeafCell || memNumbers.isEmpty() || dimInAreaPageView && !editMemInAreaPageView){
                        wholeAreaLock = true;
                        break;
                    }
                }
            }
            if (wholeAreaLock){
                return this;
            }

            // 维度、指标在页面上下文中是完全可以锁定或者编辑，或者可以判定出部分影像行或者列的编辑信息
            if (dimInPageView || dimInAreaPageView){
                initRowRoCol(spreadManager,multiAreaManager);
            }else {
                List<String> rowDims = multiAreaManager.getRowpartitionDims();
                List<String> colDims = multiAreaManager.getColpartitionDims();
                dimInRow = rowDims.contains(dimNumber);
                dimInCol = colDims.contains(dimNumber);
                initRowRoCol(spreadManager,multiAreaManager);
            }

        }
        return this;
    }

    /**
     * The lock collections are cleared in place, not replaced, so any set or map obtained from a
     * getter for an earlier area is emptied too. Page-level whole-page flags are not touched.
     */
    private void resetArea(){
        editMemInAreaPageView = false;
        noleafInAreaPageView = false;
        wholeAreaCanEdit = false;
        pageMeticHasAgg = pageLevelMeticHasAgg;
        hasNotLeafAndNotInAdjusrDim = pageHasNotLeafAndNotInAdjusrDim;

        dimInAreaPageView = false;
        dimInRow = false;
        dimInCol = false;

        lockRows.clear();
        lockCols.clear();
        lockRowCols.clear();
        lockColRows.clear();
        wholeAreaLock = false;
    }


    /**
     * A null member counts as leaf. A member flagged non-leaf is non-leaf without a view lookup; a
     * member flagged leaf is rechecked against the dimension view, using the area index when
     * given, else the member's own partition.
     */
    public boolean isNoLeaf(CellDimMember cellDimMember,String dimNum,IModelCacheHelper modelCacheHelper , Map<String,Long> dimensionViews,String partitionNum){
        if (cellDimMember == null){
            return false;
        }
        boolean isLeaf = cellDimMember.isIsleaf();
        if (isLeaf){
            isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper,dimensionViews,isLeaf, dimNum,cellDimMember.getDimMemberNumber(),partitionNum != null ? partitionNum : cellDimMember.getPartition());
        }
        return !isLeaf;
    }

    /**
     * Without a member, dimension or cache helper it falls back to the member's own flag,
     * returning false for a null member; otherwise the dimension view helper decides, given that
     * flag and the partition.
     */
    public boolean isNoLeaf(PageViewDimMember member, String dimNum, IModelCacheHelper modelCacheHelper , Map<String,Long> dimensionViews, String partitionNum){
        if (member == null || dimNum==null || modelCacheHelper==null){
            return (member != null && !member.isIsleaf());
        }else {
            return !DimensionViewServiceHelper.isLeaf(modelCacheHelper,dimensionViews,member.isIsleaf(), dimNum,member.getNumber(),partitionNum);
        }
    }

    /**
     * True only for a non-null, non-property member whose number is in memNumbers after it was
     * filtered to the metrics present in the spread.
     */
    public boolean isNoLeafEditMember(CellDimMember cellDimMember){
        return cellDimMember != null && !cellDimMember.isProperty() && memNumbers.contains(cellDimMember.getDimMemberNumber());
    }

    /**
     * The getters return the live collections, not copies, so later init or resetArea calls change
     * what an earlier caller holds.
     */
    public Set<Integer> getLockRows() {
        return lockRows;
    }

    public Set<Integer> getLockCols() {
        return lockCols;
    }

    public Map<Integer, Set<Integer>> getLockRowCols() {
        return lockRowCols;
    }

    public Map<Integer, Set<Integer>> getLockColRows() {
        return lockColRows;
    }

    /**
     * Set only by the page init, and resetArea leaves it as it is.
     */
    public boolean isWholePageCanEdit() {
        return wholePageCanEdit;
    }

    /**
     * Set when a storage metric on the area page view meets the same rights as the page-level edit
     * check; it is cleared at the start of each area init.
     */
    public boolean isWholeAreaCanEdit() {
        return wholeAreaCanEdit;
    }

    /**
     * When true, the page init stopped before any row or column locks were built, so the lock
     * collections carry no information.
     */
    public boolean isWholePageLock() {
        return wholePageLock;
    }

    /**
     * When true, the area init stopped before initRowRoCol, so the lock collections stay empty
     * after resetArea.
     */
    public boolean isWholeAreaLock() {
        return wholeAreaLock;
    }





}
