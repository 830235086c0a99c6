/*
 * Gathers every multi-dimension relation scheme for a bill and answers column-key questions about
 * them. Lookups scan the scheme list linearly: one finds the scheme whose main column key matches,
 * another the first scheme with any relation member on a given column. The two key lists answer
 * membership checks without scanning schemes. Every collection starts null and is set from
 * outside, so it must be set before the method that reads it is called.
 */
package kd.epm.eb.common.dimension.multidimrelation.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.utils.StringUtils;

public class BillAllMultiRelationDomain implements Serializable {
    private List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation;
    /**
     * No method here reads this map; it is only carried through its getter and setter.
     */
    private Map<String,MultiDimRelationScheme> schemeMap;
    private List<String> mainRelationColumnKeyList;
    private List<String> relationColumnKeyList;

    public Map<String, MultiDimRelationScheme> getSchemeMap() {
        return schemeMap;
    }

    public void setSchemeMap(Map<String, MultiDimRelationScheme> schemeMap) {
        this.schemeMap = schemeMap;
    }

    /**
     * Returns the first scheme in list order whose main column key matches, or null when none
     * does. billAllMultiDimMainColumnRelation must be set first, since it is iterated directly.
     */
    public MultiDimRelationScheme getMainDimColumnRelationByKey(String mainKey){
         for(MultiDimRelationScheme multiDimRelationScheme : billAllMultiDimMainColumnRelation){
              String mainDimColumnKey = multiDimRelationScheme.getMainDimColumnKey();
              if(StringUtils.equals(mainKey,mainDimColumnKey)){
                 return  multiDimRelationScheme;
              }
         }
         return null;
    }

    /**
     * Walks the schemes, then each scheme's items, then each item's relation members. It returns
     * the scheme that owns the first member whose column key matches, or null. Every item list and
     * member list must be non-null, because each is iterated without a check.
     */
    public MultiDimRelationScheme getMultiDimRelationSchemeByRelationKey(String relationKey){
        for(MultiDimRelationScheme multiDimRelationScheme : billAllMultiDimMainColumnRelation){
            List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
            for(MultiDimRelationItem dimRelationItem : dimRelationItems){
                List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();
                for(MultiDimRelationMember multiDimRelationMember : relationDimMemberList){
                   if( StringUtils.equals(multiDimRelationMember.getDimColumnKey(),relationKey)){
                          return multiDimRelationScheme;
                   }
                }
            }
        }
        return null;
    }

    /**
     * Keys that StringUtils.isEmpty rejects return false before the list is read; otherwise
     * mainRelationColumnKeyList must already be set.
     */
    public boolean columnKeyIsMainColumn(String mainColumnKey){
        if(StringUtils.isEmpty(mainColumnKey)){
            return false;
        }
       return mainRelationColumnKeyList.contains(mainColumnKey);
    }

    /**
     * Same guard as the main-column check; relationColumnKeyList must be set before a non-empty
     * key reaches contains.
     */
    public boolean columnKeyIsRelationColumn(String relationColumnKey){
        if(StringUtils.isEmpty(relationColumnKey)){
            return false;
        }
        return relationColumnKeyList.contains(relationColumnKey);
    }

    public List<MultiDimRelationScheme> getBillAllMultiDimMainColumnRelation() {
        return billAllMultiDimMainColumnRelation;
    }

    public void setBillAllMultiDimMainColumnRelation(List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation) {
        this.billAllMultiDimMainColumnRelation = billAllMultiDimMainColumnRelation;
    }

    public List<String> getMainRelationColumnKeyList() {
        return mainRelationColumnKeyList;
    }

    public void setMainRelationColumnKeyList(List<String> mainRelationColumnKeyList) {
        this.mainRelationColumnKeyList = mainRelationColumnKeyList;
    }

    public List<String> getRelationColumnKeyList() {
        return relationColumnKeyList;
    }

    public void setRelationColumnKeyList(List<String> relationColumnKeyList) {
        this.relationColumnKeyList = relationColumnKeyList;
    }
}
