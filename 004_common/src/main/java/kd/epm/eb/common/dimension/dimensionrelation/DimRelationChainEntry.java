/*
 * Pairs a status code with a list of dimension strings and treats two entries as equal when the
 * codes match and the lists hold the same strings in any order. hashCode sorts the list first, so
 * reordered lists hash alike in hash sets or maps.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DimRelationChainEntry {
    /**
     * Starts as "1" for a new entry. equals and hashCode call methods on it, so it must not be set
     * to null.
     */
    private String statusCode = "1";
    private List<String> dimsList = new ArrayList<>(16);

    public DimRelationChainEntry() {
    }

    public DimRelationChainEntry(String statusCode, List<String> dimsList) {
        this.statusCode = statusCode;
        this.dimsList = dimsList;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public List<String> getDimsList() {
        return dimsList;
    }

    public void setDimsList(List<String> dimsList) {
        this.dimsList = dimsList;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DimRelationChainEntry){
            DimRelationChainEntry object = (DimRelationChainEntry)obj;
            // Sizes must match and the codes must be equal before the contents are compared. For
            // example, [A,B] against [B,A] is equal, while [A,B] against [A,C] leaves [B] after
            // removal and is unequal.
            if(this.getDimsList().size() == object.getDimsList().size()
                    && this.getStatusCode().equals(object.getStatusCode()))
            {
                // Works on a copy so removeAll does not change this entry's own list.
                List<String> temDims = new ArrayList<>(16);
                temDims.addAll(this.getDimsList());
                temDims.removeAll(object.getDimsList());
                if(temDims.size()==0){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }

        }else{
            return false ;
        }
    }

    @Override
    public int hashCode() {
        // Sorting makes the hash independent of list order: [B,A] and [A,B] both join to "A,B"
        // before hashing.
        List<String> thisDims = this.getDimsList().stream().sorted().collect(Collectors.toList());
        String dimsStr = String.join(",",thisDims);
        return dimsStr.hashCode()^this.getStatusCode().hashCode();
    }
}
