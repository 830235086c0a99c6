/*
 * Holds the mobile display layout saved with a template: the dimension list, row and column
 * captions, and a grid of cells in which each cell holds one member number per dimension.
 * retrieveQuoteMembers folds that grid into a map from dimension to member numbers, so that
 * referenced members can be checked.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 移动端报表展示配置：行名、列名、行列维度（顺序即成员数组的列序）和每个单元格的成员编码数组。
 * 以 JSON 保存在模板上，设计时与一张 spread 互相转换（见 MobReportHelper）。
 */
public class MobReportDisplayConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Position i here names the dimension for index i of every cell array in members.
     */
    private List<String> dimensions;

    private List<String> rowNames;

    private List<String> colNames;

    /**
     * Walked as a list of lists of cells; each cell array is read position by position against
     * dimensions.
     */
    private List<List<String[]>> members;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getRowNames() {
        return rowNames;
    }

    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<List<String[]>> getMembers() {
        return members;
    }

    public void setMembers(List<List<String[]>> members) {
        this.members = members;
    }

    /**
     * 配置中引用的成员：维度 -> 成员编码（去重，保持出现顺序），用于成员引用检查
     */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> quoteMembers = new LinkedHashMap<>(16);
        if (dimensions == null || members == null) {
            return quoteMembers;
        }
        for (List<String[]> rowMembers : members) {
            // Null rows and null cells are skipped instead of failing.
            if (rowMembers == null) {
                continue;
            }
            for (String[] cellMembers : rowMembers) {
                if (cellMembers == null) {
                    continue;
                }
                // Only positions present in both the cell and dimensions are read, so longer cells
                // have their tail ignored and shorter ones contribute only their leading entries.
                for (int i = 0; i < cellMembers.length && i < dimensions.size(); i++) {
                    if (cellMembers[i] != null && !cellMembers[i].isEmpty()) {
                        // Example: dimensions [Account, Entity] with cells ["A1", "E1"] and ["A1",
                        // ""] give Account -> [A1] and Entity -> [E1]; empty strings are skipped
                        // and duplicates collapse in the set.
                        quoteMembers.computeIfAbsent(dimensions.get(i), k -> new LinkedHashSet<>(16)).add(cellMembers[i]);
                    }
                }
            }
        }
        return quoteMembers;
    }

}
