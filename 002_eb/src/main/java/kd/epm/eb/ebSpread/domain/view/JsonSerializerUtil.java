/*
 * Converts a SpreadManager to and from its stored string, and reshapes compressed spread JSON into
 * a spread object plus a shared style table. There are two stored forms: Jackson JSON and a
 * byte-serialized string from ObjectSerialUtil. toJson picks the byte form when the area manager
 * has no position info, and toSpreadManager tries JSON first and falls back to the byte form.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

public class JsonSerializerUtil {

    private JsonSerializerUtil() {
        throw new IllegalStateException("Utility class");
    }

    private static final Log log = LogFactory
            .getLog("JsonSerializerUtil");


    /**
     * Data Serialized and Deserialized relevant const
     */
    public static final String DIM_MEMBER = "dim_member_map";
    /**
     * DIM_MEMBER and this key name the ThreadCache entries that CellDeserializer reads: the
     * member-by-id map and the dimension-by-number map.
     */
    public static final String DIMENSION = "dimension_data";
    public static final String SHEETS = "sheets";
    public static final String DATA = "data";
    public static final String DATA_TABLE = "dataTable";
    public static final String STYLE = "style";
    public static final String VALUE = "value";
    public static final String CELL_TYPE = "cellType";

    public static final String S = "s";
    public static final String V = "v";

    public static final String ACTIVE_ROW = "activeRow";
    public static final String ACTIVE_COL = "activeCol";
    public static final String SELECTIONS = "selections";

    public static SpreadManager toSpreadManager(String spreadSerial) {
        SpreadManager sm = null;
        ObjectMapper om = new ObjectMapper();
        try {
            sm = om.readValue(spreadSerial, SpreadManager.class);
        } catch (Exception e) {
            // Any Jackson failure, not only a format mismatch, sends the input to the byte
            // deserializer.
            sm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(spreadSerial);
        }
        return sm;
    }

    public static String toJson(SpreadManager sm) {
        if (sm.getAreaManager().getPostionInfoSet().size() == 0) {
            return ObjectSerialUtil.toByteSerialized(sm);
        }
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writeValueAsString(sm);
        } catch (Exception e) {
            // Jackson write failures are wrapped as a system-error KDException.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 多页签压缩
     */
    @SuppressWarnings("unchecked")
    public static String getSpreadStyleJson(String compressedStr) {
        // The first six characters are dropped before uncompressing, so the input must carry a
        // six-character prefix; a shorter string throws here, outside the try block.
        String json = uncompress(compressedStr.substring(6));
        try {
            Map<String, Object> spread = JSONUtils.cast(json, Map.class);
            Map<String, Object> sheets = (Map<String, Object>) spread.get(SHEETS);
            Map<Object, Integer> styles = new HashMap<>();
            Map<Integer, Object> styleData = new HashMap<>();
            Map<Integer, Integer> styleCount = new HashMap<>();
            int index = 1;
            // Style ids come from one counter shared by all sheets, so each id is unique across
            // the whole book and a single table serves every sheet.
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                //去除无数据
                sheet.remove(ACTIVE_ROW);
                sheet.remove(ACTIVE_COL);
                sheet.remove(SELECTIONS);

                Map<String, Object> data = (Map<String, Object>) sheet.get(DATA);
                Map<String, Object> dataTable = (Map<String, Object>) data.get(DATA_TABLE);
                for (Map.Entry<String, Object> rowEnry : dataTable.entrySet()) {
                    Map<String, Object> row = (Map<String, Object>) rowEnry.getValue();
                    for (Map.Entry<String, Object> cellEntry : row.entrySet()) {
                        Map<String, Object> cell = (Map<String, Object>) cellEntry.getValue();
                        //单元格值
                        Object remove = cell.remove(VALUE);
                        if (remove != null) {
                            cell.put(V, remove);
                        }
                        //单元格样式
                        Map<String, Object> style = (Map<String, Object>) cell.get(STYLE);
                        if (style != null) {
                            int id = 0;
                            // Styles are matched by map equality, so equal contents share an id.
                            // For example, three cells with styles A, B, A get s = 1, 2, 1, and
                            // the style table is {1: A, 2: B}.
                            if (!styles.containsKey(style)) {
                                id = index++;
                                styles.put(style, id);
                                styleData.put(id, style);
                                styleCount.put(id, 1);
                            } else {
                                id = styles.get(style);
                                styleCount.put(id, styleCount.get(id) + 1);
                            }
                            cell.remove(STYLE);
                            cell.put(S, id);
                        }
                    }
                }
            }


            String spreadJson = JSONUtils.toString(spread);
            String styleJson = JSONUtils.toString(styleData);

            // The result is one object, with the reshaped spread under "spread" and the
            // id-to-style table under "styles".
            return "{\"spread\":" + spreadJson + ",\"styles\":" + styleJson + "}";
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }


    }

    public static String uncompress(String compressedStr) {
        return ObjectSerialUtil.uncompress(compressedStr);
    }

}
