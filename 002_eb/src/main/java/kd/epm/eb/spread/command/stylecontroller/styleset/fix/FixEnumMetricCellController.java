/*
 * Finds the spreadsheet cells of each fix area whose metric is in the model's enum value list and
 * adds their positions to the style context's enum cell collection. controlFix first loads the
 * enum ids, then handles a metric on the sheet's page view, then looks at each area's own page
 * view, rows or columns. Positions come from each area's data start point plus partition indexes.
 * The model cache helper is resolved lazily through the stored context, so controlFix must set
 * that context before any lookup runs.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FixEnumMetricCellController implements ISpreadStyleControl {
    /**
     * Filled on each controlFix call with the ids of the eb_enumvalue rows for this model's metric
     * dimension; each contains check scans the list.
     */
    private List<Long> enumMetricIds = null;

    /**
     * Left null until getModelCacheHelper first resolves it, then reused.
     */
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * Kept so that setAllEnumsInArea and getModelCacheHelper can reach the context without taking
     * it as a parameter.
     */
    private FixSpreadStyleControlContext styleControlContext = null;

    /**
     * 把枚举指标对应的单元格加到枚举单元格列表中
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext) {
        // Assigned first, because the lookups below read this field through getModelCacheHelper.
        this.styleControlContext = styleControlContext;
        // An empty query result means there is nothing to mark, so no cells are added.
        if (!initEnumMetricIDs(styleControlContext)) {
            return;
        }
        // A metric on the sheet page view is fully handled there: either every area was marked or
        // none, and the per-area scan is skipped.
        if (isMetricOnPageView(styleControlContext)) {
            return;
        }

        Long memId = null;
        Member member = null;

        // Maps metric number to member id for this call, across all areas, so each number is
        // looked up in the model cache only once.
        Map<String, Long> memNumAndIds = new HashMap<>(16);
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            // 获取区域页面维上的指标
            PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            if (apvd != null && apvd.getNumber() != null) {
                // 判断是否枚举指标
                memId = memNumAndIds.get(apvd.getNumber());
                if (memId == null) {
                    memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), apvd.getNumber()).getId();
                    memNumAndIds.put(apvd.getNumber(), memId);
                }
                // An enum metric on the area's page view covers the whole area, so the row and
                // column scans are skipped.
                if (enumMetricIds.contains(memId)) {
                    setAllEnumsInArea(multiAreaManager);
                    continue;
                }
            }
            // Partition index i maps to sheet row i + rowStartPoint, and index j to column j +
            // colStartPoint.
            int rowStartPoint = multiAreaManager.getValueAreaStart().getData_row_start();
            int colStartPoint = multiAreaManager.getValueAreaStart().getData_col_start();

            // 是否在行中
            if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                List<List<CellDimMember>> rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                if (rowpartitionDimMems != null) {
                    for (int i = 0; i < rowpartitionDimMems.size(); i++) {
                        if (rowpartitionDimMems.get(i) != null) {
                            for (CellDimMember cellDimMember : rowpartitionDimMems.get(i)) {
                                if (cellDimMember != null && cellDimMember.isMetric() && StringUtils.isNotEmpty(cellDimMember.getDimMemberNumber())) {
                                    memId = memNumAndIds.get(cellDimMember.getDimMemberNumber());
                                    // If the model has no such member, memId stays null and
                                    // nothing is cached, so the contains check fails and the row
                                    // is left alone.
                                    if (memId == null && (member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber())) != null) {
                                        memId = member.getId();
                                        memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                                    }
                                    if (enumMetricIds.contains(memId)) {
                                        // 吧当前行列上所有的位置都放到枚举列表中
                                        for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                                            styleControlContext.getEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                // Mirrors the row branch with the roles swapped: a matching column i marks that
                // column in every row partition.
                List<List<CellDimMember>> colpartitionDimMems = multiAreaManager.getColpartitionDimMems();
                if (colpartitionDimMems != null) {
                    for (int i = 0; i < colpartitionDimMems.size(); i++) {
                        if (colpartitionDimMems.get(i) != null) {
                            for (CellDimMember cellDimMember : colpartitionDimMems.get(i)) {
                                if (cellDimMember != null && cellDimMember.isMetric()) {
                                    memId = memNumAndIds.get(cellDimMember.getDimMemberNumber());
                                    if (memId == null) {
                                        memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber()).getId();
                                        memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                                    }
                                    if (enumMetricIds.contains(memId)) {
                                        for (int j = 0; j < multiAreaManager.getRowpartitionDimMems().size(); j++) {
                                            // Example: column partition 1 with rowStart 5,
                                            // colStart 3 and 3 row partitions adds (5,4), (6,4)
                                            // and (7,4).
                                            styleControlContext.getEnumCells().add(new ECell(rowStartPoint + j, colStartPoint + i));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    private boolean initEnumMetricIDs(FixSpreadStyleControlContext styleControlContext) {
        // 查询当前模型下指标维度的枚举值
        QFilter qFilter = new QFilter("model", "=", styleControlContext.getEbSpreadManager().getModelobj().getId());
        // Restricts the query to the metric dimension's id from the spread manager's cache helper,
        // together with the model filter above.
        QFilter qFilter1 = new QFilter("dimid", "=",
                styleControlContext.getEbSpreadManager().getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber()).getId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "id,enumnumber", new QFilter[]{qFilter, qFilter1});
        // Only the row id is kept. The enumnumber column is fetched but not used.
        enumMetricIds = docs.stream().map(e -> (e.getLong("id"))).collect(Collectors.toList());
        // Returning false makes controlFix stop without adding any cells.
        return enumMetricIds != null && enumMetricIds.size() > 0;
    }

    /***
     * 如果指标维度在pageview上
     */
    private boolean isMetricOnPageView(FixSpreadStyleControlContext styleControlContext) {
        // Returns true whenever the metric is on the sheet page view, so controlFix stops. Cells
        // are added only when that page view metric is an enum.
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) {
            return false;
        }
        Long memId = null;
        // 获取指标成员
        Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        if (mems != null && mems.size() > 0) {
            // Only the first member from the set's iterator is used, so with several members the
            // choice follows the set's iteration order.
            memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), mems.iterator().next()).getId();
        }
        // With no metric members, memId stays null and is not found, so nothing is marked and true
        // is still returned.
        if (!enumMetricIds.contains(memId)) {
            return true;
        }
        // 在枚举类中
        List<MultiAreaManager> multiAreaManagers = styleControlContext.getEbSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // Every area is marked in full, because the single page view metric applies to the
            // whole sheet.
            setAllEnumsInArea(multiAreaManager);
        }
        return true;
    }

    /**
     * Adds one cell for each pair of row and column partition, so 2 row partitions and 3 column
     * partitions give 6 cells starting at the data area's origin. A null area is ignored.
     */
    private void setAllEnumsInArea(MultiAreaManager multiAreaManager) {
        if (multiAreaManager != null) {
            int rowStartPoint = multiAreaManager.getValueAreaStart().getData_row_start();
            int colStartPoint = multiAreaManager.getValueAreaStart().getData_col_start();
            for (int i = 0; i < multiAreaManager.getRowpartitionDimMems().size(); i++) {
                for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                    styleControlContext.getEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                }
            }
        }
    }

    /**
     * Resolves in order: the cached field, then the spread manager's helper, then
     * ModelCacheContext.getOrCreate for the model id. The first non-null result is stored for
     * later calls.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
        }
        return modelCacheHelper;
    }

}
