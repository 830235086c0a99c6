/*
 * Iterates over every combination of several member lists (their Cartesian product), returning one
 * member from each list per call, in the order the lists were added. addMembers registers a list
 * and rewinds the cursor. next reads the current combination, then moveDown advances the cursor
 * like an odometer, with the last list changing fastest. The dimension names are stored separately
 * and take no part in iteration.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 按维度成员列表的笛卡尔积逐组迭代
 */
public class DimMembers implements Iterator<String[]>{
    /**
     * addMembers(List) adds a list without a name, so this list can be shorter than allMembers.
     */
    private List<String>dimensions = new ArrayList<>();
    public void addDimension(String dimension){
        dimensions.add(dimension);
    }
    public List<String> getDimensions(){
        return dimensions;
    }

    private List<List<String>>allMembers = new ArrayList<>();
    public void addMembers(List<String>members){
        if (members == null) return;
        allMembers.add(members);
        // Each added list rebuilds the cursor from zero, so adding members mid-iteration restarts
        // at the first combination; the hasNext field is not reset here.
        indexes = new int[allMembers.size()];
        sizes = new int[allMembers.size()];
        int in = allMembers.size();
        for (int i = 0;i < in;i ++){
            indexes[i] = 0;
            sizes[i] = allMembers.get(i).size();
        }
    }
    public void addMembers(String dimension, List<String>members){
        if (dimension == null || members == null) return;
        addDimension(dimension);
        addMembers(members);
    }

    private int indexes[] = new int[0];
    private int sizes[] = new int[0];
    @Override
    public boolean hasNext() {
        if (sizes.length == 0) return false;
        if (!hasNext) return false;
        boolean hasNext = true;
        int in = sizes.length;
        for (int i = 0;i < in;i ++){
            // An empty member list has size 0, so index 0 >= 0 and the whole product yields
            // nothing.
            if (indexes[i] >= sizes[i]){
                hasNext = false;
                break;
            }
        }
        return hasNext;
    }
    private boolean hasNext = true;
    @Override
    public String[] next() {
        if (!hasNext()) throw new NoSuchElementException();

        String[]members = new String[allMembers.size()];
        int in = members.length;
        for (int i = 0;i < in;i ++){
            members[i] = allMembers.get(i).get(indexes[i]);
        }
        moveDown();
        return members;
    }
    private void moveDown(){
        int i;
        boolean hasMove;
        for (i = indexes.length - 1;i >= 0;i --){
            // Example with sizes [2,3]: indexes run (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). Then
            // every position sits at its last index, hasNext becomes false, and six arrays have
            // been returned.
            if (indexes[i] < sizes[i] - 1){
                indexes[i] ++;
                break;
            }else if (indexes[i] == sizes[i] - 1){
                //当前维度已到末尾，向前查找可进位的维度，并将其后的维度归零
                hasMove = false;
                if (i > 0){
                    for (int j = i-1;j >= 0;j --){
                        if (indexes[j] < sizes[j] - 1){
                            i = j;
                            hasMove = true;
                            break;
                        }
                    }
                    // If no earlier position can carry, the outer loop steps left and repeats the
                    // search until i reaches 0, which ends iteration.
                    if (hasMove) {
                        indexes[i]++;
                        for (int x = i + 1; x < indexes.length; x++) {
                            indexes[x] = 0;
                        }
                        return;
                    }
                }else {
                    hasNext = false;
                    return;
                }
            }
        }
    }
    @Override
    public void remove(){
        throw new RuntimeException("cant remove object");
    }
    public void clear(){
        indexes = new int[0];
        sizes = new int[0];
        allMembers.clear();
        dimensions.clear();
        hasNext = true;
    }
    /**
     * Keeps the member lists and sizes and only rewinds the cursor, so the same product can be
     * iterated again.
     */
    public void reset(){
        hasNext = true;
        int in = indexes.length;
        for (int i = 0;i < in;i ++){
            indexes[i] = 0;
        }
    }
}
