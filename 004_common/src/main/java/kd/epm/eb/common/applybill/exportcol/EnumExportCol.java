/*
 * A measure export column whose values come from a fixed string-to-string map, copied into a map
 * that this column owns.
 */
package kd.epm.eb.common.applybill.exportcol;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

public class EnumExportCol extends MeasureExportCol {

    private final Map<String, String> enumMap = new HashMap<>(16);

    /**
     * A null map here throws from putAll, while setEnumMap ignores null.
     */
    public EnumExportCol(FieldTypeEnum fieldType, Map<String, String> enumMap) {
        super(fieldType);
        this.enumMap.putAll(enumMap);
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    /**
     * Merges into the current map: existing keys are overwritten and the others are kept.
     */
    public void setEnumMap(Map<String, String> enumMap) {
        if (enumMap == null) {
            return;
        }
        this.enumMap.putAll(enumMap);
    }

}
