/*
 * Indexes cells by their member combination: each BGCell's members, read in sortedDim order, form
 * a MembersKey, and a later cell with an equal key replaces the earlier one.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;

public class CellConvertUtils {

    public static Map<MembersKey,BGCell> convertToMap(List<BGCell> bgCellList, List<String> sortedDim){
        Map<MembersKey,BGCell> returnMap = Maps.newHashMapWithExpectedSize(bgCellList.size());
        for(BGCell bgCell:bgCellList){
            Map<String, String> memberMap = bgCell.getMemberMap();
            // Members fill slots 1 to n in sortedDim order; slot 0 is not set, and a dimension the
            // cell lacks leaves null.
            String[] keys = new String[sortedDim.size()+1];
            for (int i = 0; i < sortedDim.size(); i++) {
                String dimNumber = sortedDim.get(i);
                String memberNumber = memberMap.get(dimNumber);
                keys[i+1] = memberNumber;
            }
            MembersKey membersKey = new MembersKey(keys);
            returnMap.put(membersKey,bgCell);
        }
        return returnMap;
    }
}
