/*
 * Describes the multidimensional cube used during expression evaluation: its ordered dimensions,
 * fixed members, a member iterator and member relations. The lookup of dimensions by number is
 * built from the dimension list on first request unless a map was supplied. calcSize multiplies
 * the member counts of all dimensions to get the number of possible cell combinations.
 */
package kd.epm.eb.business.expr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.olapdao.FixMember;

public class Cube {

    private List<Dimension> dimensionList;

    private List<FixMember> fixMemberList;

    private CubeIterator iterator;
    /**
     * Keyed by dimension number; getDimensionMap fills it when it is still null.
     */
    private Map<String, Dimension> dimensionMap;

    Map<String, String> fixMemberMap;

    private Map<Object, Set<String>> relationMap;

    //笛卡尔积
    private Boolean isCartesian = false;

    public Boolean getCartesian() {
        return isCartesian;
    }

    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setIterator(CubeIterator iterator) {
        this.iterator = iterator;
    }

    public CubeIterator getIterator() {
        return iterator;
    }

    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public Map<Object, Set<String>> getRelationMap() {
        return relationMap;
    }

    public void setRelationMap(Map<Object, Set<String>> relationMap) {
        this.relationMap = relationMap;
    }

    public Map<String, String> getFixMemberMap() {
        return fixMemberMap;
    }

    public void setFixMemberMap(Map<String, String> fixMemberMap) {
        this.fixMemberMap = fixMemberMap;
    }

    public Map<String, Dimension> getDimensionMap() {
        // The map is built on first use, so dimensionList must be set by then if no map was
        // supplied. Collectors.toMap throws IllegalStateException when two dimensions share a
        // number. A later setDimensionList does not rebuild a map that already exists.
        if(dimensionMap==null){
            dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber,v->v));
        }
        return dimensionMap;
    }

    /**
     *
     * @return 立方体的可能性行数，超过最大值（包括）则返回-1，否则为真实值。
     */
    public long calcSize(){
        // Starting at 1 means an empty dimension list gives a size of 1, and any dimension with
        // zero members makes the product 0.
        long size = 1;
        for(Dimension dimension : dimensionList){
            // Multiplies the member counts, e.g. dimensions of 10, 20 and 5 members give 1000. The
            // product is checked after each step so that a long overflow is reported as -1.
            try {
                size = Math.multiplyExact(size, dimension.getMemberCount());
            } catch (ArithmeticException e) {
                return -1;
            }
            if(size<0){
                return -1;
            }
        }
        return size;
    }

    public long itrSize(){
        // Delegates to the iterator given to setIterator, so it throws NullPointerException if
        // none was set.
        return this.iterator.size();
    }

    @Override
    public String toString() {
        return "Cube{" +
                "dimensionList=" + dimensionList +
                ", fixMemberList=" + fixMemberList +
                '}';
    }
}
