/*
 * Ties one main dimension member to the members related to it. BillAllMultiRelationDomain walks
 * the related list of each item when it searches schemes by column key.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class MultiDimRelationItem implements Serializable {

      MultiDimRelationMember mainDimMember;
      List<MultiDimRelationMember> relationDimMemberList;

    public MultiDimRelationMember getMainDimMember() {
        return mainDimMember;
    }

    public void setMainDimMember(MultiDimRelationMember mainDimMember) {
        this.mainDimMember = mainDimMember;
    }

    public List<MultiDimRelationMember> getRelationDimMemberList() {
        return relationDimMemberList;
    }

    public void setRelationDimMemberList(List<MultiDimRelationMember> relationDimMemberList) {
        this.relationDimMemberList = relationDimMemberList;
    }

    /**
     * Creates the list on the first add. An empty list passed to the setter is also replaced, so
     * that caller's list stops receiving later adds.
     */
    public void addRelationDimMember(MultiDimRelationMember multiDimRelationMember){
        if(CollectionUtils.isEmpty(relationDimMemberList)){
            relationDimMemberList = new ArrayList<>(16);
        }
        relationDimMemberList.add(multiDimRelationMember);
    }
}
