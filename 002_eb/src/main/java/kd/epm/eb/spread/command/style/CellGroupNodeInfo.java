/*
 * Describes one group node at position r, c and flattens it into a map through toValueMap.
 * Constructors with fewer arguments keep the field defaults, drill 0 and radix 15, while
 * ofSmallRadix builds a node with radix 3.
 */
package kd.epm.eb.spread.command.style;

import java.util.HashMap;
import java.util.Map;

public class CellGroupNodeInfo {
    private int r;
    private int c;
    private int groupNodeType;
    private int drill = 0;
    private int vAlign;
    /**
     * Has no getter or setter, so it is fixed at construction and read back only through
     * toValueMap.
     */
    private int radix = 15;

    public CellGroupNodeInfo(int r, int c, int groupNodeType, int drill, int vAlign, int radix) {
        this.r = r;
        this.c = c;
        this.groupNodeType = groupNodeType;
        this.drill = drill;
        this.vAlign = vAlign;
        this.radix = radix;
    }

    public CellGroupNodeInfo(int r, int c, int groupNodeType, int drill, int vAlign) {
        this.r = r;
        this.c = c;
        this.groupNodeType = groupNodeType;
        this.drill = drill;
        this.vAlign = vAlign;
    }

    /**
     * Leaves drill at 0 and radix at 15.
     */
    public CellGroupNodeInfo(int r, int c, int groupNodeType, int vAlign) {
        this.r = r;
        this.c = c;
        this.groupNodeType = groupNodeType;
        this.vAlign = vAlign;
    }

    /**
     * For example, ofSmallRadix(2, 5, 1, 1) gives r 2, c 5, groupNodeType 1, drill 0, vAlign 1 and
     * radix 3.
     */
    public static CellGroupNodeInfo ofSmallRadix(int r, int c, int groupNodeType, int vAlign) {
        return new CellGroupNodeInfo(r, c, groupNodeType, 0, vAlign, 3);
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getGroupNodeType() {
        return groupNodeType;
    }

    public void setGroupNodeType(int groupNodeType) {
        this.groupNodeType = groupNodeType;
    }

    public int getDrill() {
        return drill;
    }

    public void setDrill(int drill) {
        this.drill = drill;
    }

    public int getvAlign() {
        return vAlign;
    }

    public void setvAlign(int vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * Builds a fresh map on each call, with boxed int values under the keys r, c, groupNodeType,
     * drill, vAlign and radix. Later changes to the node do not alter a map that was already
     * returned.
     */
    public Map<String, Object> toValueMap() {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put("r", r);
        valMap.put("c", c);
        valMap.put("groupNodeType", groupNodeType);
        valMap.put("drill", drill);
        valMap.put("vAlign", vAlign);
        valMap.put("radix", radix);
        return valMap;
    }
}
