/*
 * Writes a Sheet's cell values back into spread JSON that is kept as gzip-compressed base64 text.
 * updateToJson strips the "base64" prefix via dealBase64Str, then unzips and parses the JSON. It
 * sets "value" on each cell the predicate accepts, in the table found by getDataTable, and then
 * re-zips, encodes and prefixes the result.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Base64;
import java.util.function.Function;

import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;

public class DataAndJsonTranslator {
    public static String updateToJson(Sheet sheet, String spreadJson, Function<Cell, Boolean> function) {
        spreadJson = dealBase64Str(spreadJson);
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
        // Ordered parsing keeps the key order of the source JSON when it is written out again.
        JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
        JSONObject dataTable = getDataTable(object, sheet.getSheetName());
        sheet.iteratorCells(c -> {
            if (function.apply(c)) {
                // The table is keyed by row, then by column, both as strings: row 3, column 1 is
                // dataTable["3"]["1"].
                JSONObject cell = (JSONObject)((JSONObject)dataTable.get(c.getRow() + "")).get(c.getCol() + "");
                cell.put("value", c.getValue());
            }
        });
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String bbs = new String(bb);
        return "base64" + bbs;
    }

    public static String dealBase64Str(String spreadJson) {
        return spreadJson.startsWith("base64") ? spreadJson.substring(6) : spreadJson;
    }

    public static JSONObject getDataTable(JSONObject object, String sheetname) {
        JSONObject sheets = (JSONObject)object.get("sheets");
        // Falls back to the first sheet when no sheet has the given name.
        JSONObject sheet = (JSONObject)sheets.values().iterator().next();
        if (sheets.containsKey(sheetname)) {
            sheet = (JSONObject)sheets.get(sheetname);
        }

        JSONObject data = (JSONObject)sheet.get("data");
        JSONObject dataTable = (JSONObject)data.get("dataTable");
        return dataTable;
    }
}
