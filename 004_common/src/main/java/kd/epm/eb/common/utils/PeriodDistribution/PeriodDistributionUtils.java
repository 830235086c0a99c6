/*
 * Picks the spreadsheet cells that qualify for period distribution and builds a
 * PeriodDisPageDomain from them. filterDetailMember reads the dataset's dimension order from the
 * model cache and records where BudgetPeriod and Metric sit. It then keeps each cell whose member
 * on every dimension passes the per-dimension rule in getMemberBooleanByDimNumber. filterBperiod
 * picks the highest-level period member among the kept cells and lists its leaf months, sorted by
 * the number after the last "M". It then keeps only the cells on that top period. getSubMenus
 * supplies the two right-click menu entries for the distribution modes.
 */
package kd.epm.eb.common.utils.PeriodDistribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPeriodInfo;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class PeriodDistributionUtils {
    
    /**
     * 过滤出符合期间分布条件的单元格
     */
    public static PeriodDisPageDomain  filterDetailMember(List<Map<String,String>> cells, Long datasetID, IModelCacheHelper modelCache) throws KDBizException {
        // Each array holds the member numbers of one accepted cell, in the dataset's dimension
        // order, so later code can read a cell at the period or metric index.
        List<String[]> _cells = new ArrayList<>(16);
        // Missing input yields null before any cache lookup, so callers must handle a null page
        // domain.
        if(CollectionUtils.isEmpty(cells) || datasetID == null || datasetID ==0 || modelCache==null){
            return null;
        }

        PeriodDisPageDomain  pageDomain = new PeriodDisPageDomain();
        String[] dimensionNums = modelCache.getDimensionNums(datasetID);

        // 获取BudgetPeriod，Metric的坐标位置
        putIndex(dimensionNums,pageDomain);

        for (Map<String,String> cell : cells) {
            boolean isadd = true;
            String[] membNums = new String[dimensionNums.length];
            for (int i = 0; i < dimensionNums.length; i++) {
                String dimensionNum = dimensionNums[i];
                String memberNum = cell.get(dimensionNum);
                // A blank member rejects the cell but the loop still checks the later dimensions.
                // A member that fails its rule stops the loop at once through break.
                if(StringUtils.isEmpty(memberNum)){
                    isadd = false;
                    continue;
                }
                Dimension dimension = modelCache.getDimension(dimensionNum);
                // The view comes from the dataset, so a member number is resolved in the view the
                // dataset uses for that dimension.
                Long viewID = modelCache.getViewsByDataSet(datasetID).get(dimensionNum);

                Member member = dimension.getMember(viewID,memberNum);
                boolean meetFlag = getMemberBooleanByDimNumber(dimensionNum, member);
                if(!meetFlag){
                    isadd = false;
                    break;
                }
                membNums[i] = memberNum;
            }

            if (isadd){
                _cells.add(membNums);
            }
        }

        // Reached when no cell passed every dimension rule.
        if(_cells.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。", "PeriodDistributionUtils_0", "epm-eb-common"));
        }

        // 确定顶点期间成员及其包含的月份，并过滤单元格
        filterBperiod(_cells,modelCache,pageDomain);

        return pageDomain;
    }

    /**
     * 获取BudgetPeriod，Metric的坐标位置
     */
    private static void putIndex(String[] dimensionNums, PeriodDisPageDomain pageDomain) {
        // Indexes are positions in dimensionNums, matching the layout of the membNums arrays built
        // by the caller.
        for (int i = 0; i < dimensionNums.length; i++) {
            String dimensionNum = dimensionNums[i];
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)){
                pageDomain.setPeriodIndex(i);
            }
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNum)){
                pageDomain.setMetricIndex(i);
            }
        }
    }

    /**
     * 确定顶点期间成员及其包含的月份，并只保留该期间的单元格
     */

    private static void filterBperiod(List<String[]> cells,IModelCacheHelper modelCache,PeriodDisPageDomain pageDomain) {
        Integer periodIndex = pageDomain.getPeriodIndex();

        // 获取层级最高的期间成员
        Member mdxMember = null;
        // A smaller level number means a member higher in the tree. With levels 2 and 3, the
        // level-2 member wins. The strict comparison keeps the first member found when levels tie.
        for (String[] cell : cells) {
            String bpmember = cell[periodIndex];
            // This lookup uses only the dimension number, not the dataset view used in
            // filterDetailMember.
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bpmember);
            // 更上层的成员
            if (member!=null && (mdxMember==null || mdxMember.getLevel()>member.getLevel())){
                mdxMember = member;
            }
        }

        // Reached when no period number in the kept cells resolves to a member.
        if(mdxMember==null){
            throw new KDBizException(ResManager.loadKDString("请先选择完整的维度成员", "PeriodDistributionUtils_1", "epm-eb-common"));
        }

        // 设置顶点成员
        String topPeriodNumber = mdxMember.getNumber();
        pageDomain.setTopPeriodNumber(topPeriodNumber);
        // 设置该成员包含的月份
        List<PeriodDisPeriodInfo> periodInfos = new ArrayList<>(16);
        for (Member member : mdxMember.getAllMembers()) {
            // Only leaves from getAllMembers are listed, and numbers ending in "._inv" are
            // skipped.
            if(member.isLeaf() && !member.getNumber().endsWith("._inv")){
                PeriodDisPeriodInfo periodInfo = new PeriodDisPeriodInfo();
                String number = member.getNumber(); //FY2020M1
                periodInfo.setNumber(number);
                // For "FY2020M1" the text after the last "M" is "1", giving suffix 1. A number
                // with no "M" or no digits after it makes parseInt throw NumberFormatException.
                String period = org.apache.commons.lang3.StringUtils.substringAfterLast(number, "M");
                int periodInteger = Integer.parseInt(period);
                periodInfo.setSuff(periodInteger);
                periodInfos.add(periodInfo);
            }
        }
        // Sorting on the integer suffix puts M10 after M9, where string order would put it after
        // M1.
        periodInfos = periodInfos.stream().sorted(Comparator.comparing(PeriodDisPeriodInfo::getSuff)).collect(Collectors.toList());
        pageDomain.setPeriodInfos(periodInfos);

        // 过滤 预算期间成员
        cells = cells.stream().filter(cell -> topPeriodNumber.equals(cell[periodIndex])).collect(Collectors.toList());
        pageDomain.setCells(cells);
    }



    /**
     * 根据维度获取成员不符合条件时的提示信息
     */
    private static String getMessageByDimNumber(Dimension dimension){
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
            return ResManager.loadKDString("区域内期间维度没有选择非明细成员，请重新框选区域", "PeriodDistributionUtils_2", "epm-eb-common");
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
            return ResManager.loadKDString("区域内变动类型维度没有开启期间分布属性的成员，请重新框选区域", "PeriodDistributionUtils_3", "epm-eb-common");
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
            return ResManager.loadKDString("区域内度量维度没有货币、数值、百分比类型的成员，请重新框选区域", "PeriodDistributionUtils_4", "epm-eb-common");
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())){
            return ResManager.loadKDString("区域内数据类型维度没有预算数的下级明细成员，请重新框选区域", "PeriodDistributionUtils_5", "epm-eb-common");
        }else {
            return ResManager.loadResFormat("区域内%1维度没有明细成员，请重新框选区域", "PeriodDistributionUtils_6", "epm-eb-common", dimension.getName());
        }
    }

    /**
     * 判断成员是否符合条件
     */
    private static boolean getMemberBooleanByDimNumber(String dimensionNum, Member member){
        // A member not found in the view is never eligible.
        if(member==null){
            return false;
        }
        // BudgetPeriod must be a non-leaf member. ChangeType must have period distribution
        // enabled. Metric must be a currency, non-monetary or rate type. DataType must be a leaf
        // other than "Actual". Any other dimension must be a leaf that is not an analyze member.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)){
            // 非明细成员
            return !member.isLeaf();
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNum)){
            return member.hasPeriodDistribution();
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimensionNum)){
            return MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())
                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())
                    || MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype());
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimensionNum)){
            return member.isLeaf() && !"Actual".equals(member.getNumber());
        }else {
            // 明细成员
            if(member.isAnalyzeMember()){
                return false;
            }
            return member.isLeaf();
        }

    }


    /**
     * 获取期间分布右键菜单
     */
    public static List<Map<String, Object>> getSubMenus() {
        // Each entry maps "text" to a localized label and "name" to the menu key. The average
        // entry comes first, then the rate entry.
        List<Map<String, Object>> subMenus = new LinkedList<>();
        Map<String, Object> subMenu1 = new HashMap<>();
        subMenu1.put("text", ResManager.loadKDString("平均分布", "PeriodDistributionUtils_8", "epm-eb-formplugin"));
        subMenu1.put("name", "periodDistributionAverage");
        Map<String, Object> subMenu2 = new HashMap<>();
        subMenu2.put("text", ResManager.loadKDString("比例分布", "PeriodDistributionUtils_9", "epm-eb-formplugin"));
        subMenu2.put("name", "periodDistributionRate");
        subMenus.add(subMenu1);
        subMenus.add(subMenu2);
        return subMenus;
    }
}
