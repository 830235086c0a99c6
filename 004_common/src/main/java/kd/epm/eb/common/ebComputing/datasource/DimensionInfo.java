/*
 * Immutable holder pairing a dimension number and an entity number with the Outline they refer to;
 * all three are set once in the constructor and only read afterward.
 */
package kd.epm.eb.common.ebComputing.datasource;

public class DimensionInfo {
    private  String dimensionNumber;
    private  String entityNumber;
    private  Outline outline;

    public  DimensionInfo(String dimensionNumber,String entityNumber,Outline outline){
        this.dimensionNumber = dimensionNumber;
        this.entityNumber = entityNumber;
        this.outline = outline;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Outline getOutline() {
        return outline;
    }
}
