/*
 * Keeps a grid of dimensions (columns) and rows, where each row is an array with one member per
 * dimension at the same index as its dimension in the dimension list. Each row also has a
 * sort-info list at the same index in a second list, so every row operation updates both lists
 * together. Adding or removing a dimension resizes every row array to match the new dimension
 * count. The getters return the live lists, so outside changes skip these rules.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;

/**
 * 完全网格模式  数据批量传入，数据结构用于作内部传递
 */
public class BatchMembEntity implements Serializable {

    /**
     * The order of this list decides which slot of each row array belongs to which dimension.
     */
    private List<IDimension> dimensions = new ArrayList<>();
    //每行一个维度成员数组
    private List<RowColDimMember[]> memberRows = new ArrayList<>();

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    // 每一行的排序维度信息
    private List<List<FixReportSortDiminfoDto>> sortInfoList = new ArrayList<>();

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    // 增加一个完全网格维度
    public void addDimension(long id, String number, String name, int dseq, String membModel) {

        DefaultDimension dimension = new DefaultDimension(id, name, number, dseq, membModel);
        dimensions.add(dimension);
        int dimSize = dimensions.size();
        for (int i = 0; i < memberRows.size(); i++) {
            // Arrays.copyOf pads the new last slot with null, e.g. a row of length 2 becomes
            // length 3 with row[2] null.
            memberRows.set(i, Arrays.copyOf(memberRows.get(i), dimSize));
        }
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
        int dimSize = dimensions.size();
        for (int i = 0; i < memberRows.size(); i++) {
            memberRows.set(i, Arrays.copyOf(memberRows.get(i), dimSize));
        }
    }

    //新增完全网格行
    public void addRow() {
        int dimSize = dimensions.size();
        // With no dimensions no row is created, so neither list grows.
        if (dimSize == 0) {
            return;
        }
        RowColDimMember[] newRow = new RowColDimMember[dimSize];
        memberRows.add(newRow);
        sortInfoList.add(new ArrayList<>(16));
    }

    //删除完全网格行
    public void delRows(int[] rowIndexs) {
        for (int index : rowIndexs) {
            // Rows are marked null first and removed afterwards, because removing inside the loop
            // would shift the positions of the later indexes still to be handled.
            memberRows.set(index, null);
            sortInfoList.set(index, null);
        }
        memberRows.removeIf(row -> row == null);
        sortInfoList.removeIf(row -> row == null);
    }

    //删除完全网格列
    public IDimension delDimension(String dimNum) {
        // A lookup that finds nothing returns -1, which leaves the grid unchanged and makes the
        // method return null.
        int index = getDimIndex(dimNum);
        IDimension dim = null;
        if (index > -1) {
            dim = dimensions.get(index);
            dimensions.remove(index);
            // 修改值
            int dimSize = dimensions.size();
            if (dimSize == 0) {
                // Removing the last dimension drops every row and its sort info.
                memberRows.clear();
                sortInfoList.clear();
                return dim;
            }
            for (int i = 0; i < memberRows.size(); i++) {
                RowColDimMember[] vals = new RowColDimMember[dimSize];
                RowColDimMember[] oldVals = memberRows.get(i);
                int j = 0;
                // Copies every slot except the removed one, e.g. removing index 1 from [a,b,c]
                // gives [a,c].
                for (int z = 0; z < oldVals.length; z++) {
                    if (z != index) {
                        vals[j++] = oldVals[z];
                    }
                }
                memberRows.set(i, vals);
            }
        }
        return dim;
    }

    // 通过维度编码获取下标值
    private int getDimIndex(String dimNum) {
        // The match ignores case and takes the first dimension found; a null dimNum throws here.
        dimNum = dimNum.toLowerCase(Locale.getDefault());
        int index = -1;
        for (int i = 0; i < dimensions.size(); i++) {
            if (dimensions.get(i).getNumber().toLowerCase(Locale.getDefault()).equals(dimNum)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Swaps each listed row with its neighbour above or below; rows moved down are taken from the
     * highest index, so that a row already moved is not moved again. An index at an edge goes out
     * of range.
     */
    public void moveRow(int[] rowIndexs, boolean isUp) {
        int sign = isUp ? -1 : 1;// 向上为true
        int[] indexs = rowIndexs.clone();
        Arrays.sort(indexs);
        for (int i = 0; i < indexs.length; i++) {
            // Up uses ascending order and down uses descending order, e.g. moving rows 2 and 3 up
            // swaps 2 with 1 and then 3 with 2, so the rows keep their order.
            int index = indexs[isUp ? i : indexs.length - 1 - i];
            // List.set returns the element it replaced, which serves as the swap temporary.
            RowColDimMember[] row = memberRows.set(index + sign, memberRows.get(index));
            memberRows.set(index, row);
            List<FixReportSortDiminfoDto> sort = sortInfoList.set(index + sign, sortInfoList.get(index));
            sortInfoList.set(index, sort);
        }
    }

    public void changeDimSeq(int oldSeq, int newSeq) {
        if (oldSeq < 0 || oldSeq > dimensions.size() || oldSeq == newSeq
                || newSeq < 0 || newSeq > dimensions.size()) {
            // Out-of-range or equal positions return without change.
            return;
        }
        // Example with [A,B,C,D], old 0 and new 2: C is held, A goes to 2, B shifts to 0, C lands
        // at 1, giving [B,C,A,D].
        int sign = newSeq > oldSeq ? 1 : -1;
        IDimension movedDim = dimensions.set(newSeq, dimensions.get(oldSeq));
        for (int index = oldSeq + sign; index != newSeq; index += sign) {
            dimensions.set(index - sign, dimensions.get(index));
        }
        dimensions.set(newSeq - sign, movedDim);
        // Each row array is rearranged in the same way, so its members stay aligned with their
        // dimensions; the sort info is not touched.
        memberRows.forEach(row -> {
            RowColDimMember movedMemb = row[newSeq];
            row[newSeq] = row[oldSeq];
            for (int index = oldSeq + sign; index != newSeq; index += sign) {
                row[index - sign] = row[index];
            }
            row[newSeq - sign] = movedMemb;
        });
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }
}
