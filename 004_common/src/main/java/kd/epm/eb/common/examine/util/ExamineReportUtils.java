/*
 * Reads examine check results. It collects the dimension member combinations that failed a check,
 * walks result row trees, and tests whether a cell's members line up with a check item. All
 * methods are static and keep no state between calls.
 */
package kd.epm.eb.common.examine.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportDetail;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ExamineReportUtils {

    /**
     * Skips reports whose result is NoExamine or Pass. For other reports it returns a list of
     * exactly one group, built with the dataset's dimension numbers in model order and the
     * report's examine number.
     */
    public static List<ExamineCheckMemGroup> getNoPassMemberGroupV1(ExamineCheckReportV1 examineCheckReportV1) {
        ExamineCheckResultEnum examineCheckResultEnum = examineCheckReportV1.getExamineCheckResultEnum();
        if (examineCheckResultEnum == ExamineCheckResultEnum.NoExamine || examineCheckResultEnum == ExamineCheckResultEnum.Pass) {
            return Collections.emptyList();
        }

        // 数据集维度范围集合
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineCheckReportV1.getModelId());
        // Dimension order here fixes both the group's dimension array and the order of members
        // inside every key below.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(examineCheckReportV1.getDataSetId());
        String[] dimNums = dimensionList.stream().map(BaseCache::getNumber).toArray(String[]::new);

        // 数据集维度不通过维度范围
        List<ExamineCheckMemGroup> noPassExamineCheckMemGroup = Lists.newArrayListWithExpectedSize(16);
        Set<String> memberKeys = Sets.newHashSetWithExpectedSize(1024);
        StringBuilder sb = new StringBuilder();
        // The group is added to the result before it is filled; the same reference receives its
        // member keys after the loop.
        ExamineCheckMemGroup examineCheckMemGroup = new ExamineCheckMemGroup(dimNums, examineCheckReportV1.getExamineNumber());
        noPassExamineCheckMemGroup.add(examineCheckMemGroup);

        for (ExamineCheckReportDetail examineCheckReportDetail : examineCheckReportV1.getExamineCheckReportDetailList()) {
            Map<String, String> dimRange = examineCheckReportDetail.getDimRange();
            // Details without a dimension range add nothing, so the group can end with an empty
            // key list.
            if (dimRange == null || dimRange.isEmpty()) {
                continue;
            }
            // 新增没通过的维度成员范围
            sb.setLength(0);
            // Joins one member per dimension with '|'. With dimensions Entity, Account and range
            // {Entity:E1, Account:A1} the key is "E1|A1". A dimension missing from the range is
            // appended as the text "null".
            for (Dimension dimension : dimensionList) {
                String memNumber = dimRange.get(dimension.getNumber());
                sb.append(memNumber).append('|');
            }
            // Drops the trailing separator added after the last member.
            sb.setLength(sb.length()-1);
            // The set removes details that produce the same combination, so each combination
            // appears once.
            memberKeys.add(sb.toString());
        }
        // Splits each key back into a member array in dimension order. Because String.split drops
        // trailing empty strings, an empty last member gives a shorter array. The arrays follow
        // HashSet order, not detail order.
        List<String[]> collect = memberKeys.stream().map(e -> e.split("\\|")).collect(Collectors.toList());
        examineCheckMemGroup.setMemberKeys(collect);

        return noPassExamineCheckMemGroup;
    }

    /**
     * Walks the row tree depth-first, parent before children. It collects each row that has a
     * non-empty member key and non-empty diff members, and a row that fails this test still has
     * its children visited.
     */
    private static void addChildRow(ExamineCheckResultRow row, List<ExamineCheckResultRow> relateItemRows) {
        if (StringUtils.isNotEmpty(row.getMemberKey()) && MapUtils.isNotEmpty(row.getDiffMembers())) {
            relateItemRows.add(row);
        }
        List<ExamineCheckResultRow> childRows = row.getChildRows();
        if (CollectionUtils.isNotEmpty(childRows)) {
            for (ExamineCheckResultRow childRow : childRows) {
                addChildRow(childRow,relateItemRows);
            }
        }
    }

    //判断当前点和校验项都可以取到的同维成员是否全部相等
    public static boolean checkRelate(Map<String, String> cell, ExamineItem examineItem,Map<String, Set<String>> iterScope) {
        // Checks every dimension of the cell. Where the item has a member, the two must be equal.
        // Where it has none, the cell passes if iterScope has no entry for that dimension or that
        // entry contains the cell's member. Example: cell {Entity:E1, Account:A1}, item
        // {Entity:E1}, scope {Account:{A1,A2}} gives true, and Account A3 gives false. An empty
        // cell gives true.
        Map<String, String> members = examineItem.getMembers();
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            //维度编码和成员编码
            String dimNumber = entry.getKey();
            String cellMemNumber = entry.getValue();
            //group的某个维度同维成员
            String itemMemNumber = members.get(dimNumber);
            if (itemMemNumber == null) {
                //如果当前点的非同维成员在校验范围内 继续, 否则 对点不成功
                Set<String> scopeMembers = iterScope.get(dimNumber);
                // A dimension missing from iterScope is treated as unrestricted.
                if (scopeMembers == null || scopeMembers.contains(cellMemNumber)) {
                    continue;
                }
                return false;
            }
            //比较group的某个维度同维成员和当前点对应维度是否相等, 不相等则对点不成功
            if (!cellMemNumber.equals(itemMemNumber)) {
                return false;
            }
        }
        return true;
    }

    //判断当前点和校验项都可以取到的同维成员是否全部相等
    public static boolean checkRelate(Map<String, String> cell, Map<String,String> sameMembers,  Map<String, Integer> diffDimNumMap,
                                      List<String> itrMemberList, Map<String, String> diffMembers) {
        // Looks up the expected member for each cell dimension in a fixed order: sameMembers
        // first, then diffMembers, then itrMemberList at the index diffDimNumMap gives. An empty
        // string counts as absent. Example: cell {Entity:E1, Account:A1, Period:P1}, same
        // {Entity:E1}, diff {Account:A1}, index map {Period:0}, list [P1] gives true.
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            //维度编码和成员编码
            String dimNumber = entry.getKey();
            String cellMemNumber = entry.getValue();
            //group的某个同维成员
            String memNumber = sameMembers.get(dimNumber);
            if(StringUtils.isEmpty(memNumber)) {
                //取不同维成员
                memNumber = diffMembers.get(dimNumber);
                if(StringUtils.isEmpty(memNumber)){
                    //取校验维成员
                    Integer integer = diffDimNumMap.get(dimNumber);
                    memNumber = itrMemberList.get(integer);
                }
            }

            if (!cellMemNumber.equals(memNumber)) {
                return false;
            }
        }
        return true;
    }
}
