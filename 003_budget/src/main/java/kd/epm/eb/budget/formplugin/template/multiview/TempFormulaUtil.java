/*
 * Strips formulas from cells on the first sheet of a spreadsheet, both in the spreadsheet JSON and
 * in the in-memory SpreadManager. Each remove method first walks sheet 0 of the SpreadManager to
 * collect the matching formula cells and marks each one with setChangeVal(FALSE). It then finds
 * the sheet's dataTable in the JSON by sheet name and deletes the "value" and "formula" keys at
 * each collected row and column. The removeAccFormula variants wrap this in Base64 and GZIP so
 * that they accept and return the compressed "base64"-prefixed form.
 */
package kd.epm.eb.budget.formplugin.template.multiview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.json.JSONObjectUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.ebSpread.util.GZIPUtils;

public class TempFormulaUtil {


    /**
     * Works on a JSON string and returns new JSON only when some cell matched; otherwise the input
     * string comes back unchanged. A cell matches when checkFormulaExits passes or its formula
     * contains "abs(" in any case, so "=ABS(A1)" matches. Every matched cell must have a row entry
     * and a column entry in the dataTable, keyed by the row and column numbers as strings.
     */
    public static String removeFormula(SpreadManager sm, String json) {
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula() && (checkFormulaExits(cell.getFormula()) || cell.getFormula().toLowerCase().contains("abs("))) {
                cells.add(cell);
                cell.setChangeVal(Boolean.FALSE);
            }
        });
        if (cells.size() > 0) {
            String sheetname = sm.getBook().getSheet(0).getSheetName();
            JSONObject object = JSONObjectUtil.parseObjectOrder(json);
            JSONObject dataTable = getDataTable(object, sheetname);
            for (Cell c : cells) {
                JSONObject cell = (JSONObject) ((JSONObject) dataTable.get(c.getRow() + "")).get(c.getCol() + "");
                cell.remove("value");
                cell.remove("formula");
            }
            return object.toJSONString();
        } else {
            return json;
        }

    }

    private static JSONObject getDataTable(JSONObject object, String sheetname) {
        return DataAndJsonTranslator.getDataTable(object, sheetname);
    }

    /**
     * Unlike removeFormula, removes every non-empty formula except those beginning with "unit",
     * "date" or "currency". The prefix check is case-sensitive and applies to the raw formula
     * text, so "date(x)" is kept but "SUM(A1)" is removed.
     */
    public static String removeAllFormula(SpreadManager sm, String json) {
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula()){
                if(!cell.getFormula().startsWith("unit")&&!cell.getFormula().startsWith("date")&&!cell.getFormula().startsWith("currency")){
                    if(!cell.getFormula().isEmpty()) {
                        cells.add(cell);
                        cell.setChangeVal(Boolean.FALSE);
                    }
                }
            }
        });
        if (cells.size() > 0) {
            String sheetname = sm.getBook().getSheet(0).getSheetName();
            JSONObject object = JSONObjectUtil.parseObjectOrder(json);
            JSONObject dataTable = getDataTable(object, sheetname);
            for (Cell c : cells) {
                JSONObject cell = (JSONObject) ((JSONObject) dataTable.get(c.getRow() + "")).get(c.getCol() + "");
                cell.remove("value");
                cell.remove("formula");
            }
            return object.toJSONString();
        } else {
            return json;
        }

    }


    /**
     * This overload edits the given JSONObject in place and always returns its serialized form,
     * even when nothing matched. It walks sheets, then the sheet name, then data, then dataTable,
     * with a null check at each level. It skips cells whose row entry is absent, but a row that is
     * present must still hold the column entry.
     */
    public static String removeFormula(SpreadManager sm, JSONObject object) {
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula() && (checkFormulaExits(cell.getFormula()) || cell.getFormula().toLowerCase().contains("abs("))) {
                cells.add(cell);
                cell.setChangeVal(Boolean.FALSE);
            }
        });
        if (cells.size() > 0) {
            String sheetname = sm.getBook().getSheet(0).getSheetName();
            Object sheetsObj = object.get("sheets");
            if (sheetsObj != null) {
                JSONObject sheets = (JSONObject) sheetsObj;
                Object sheetObj = sheets.get(sheetname);
                if (sheetObj != null) {
                    JSONObject sheet = (JSONObject) sheetObj;
                    Object dataObj = sheet.get("data");
                    if (dataObj != null) {
                        JSONObject data = (JSONObject) dataObj;
                        Object dataTableObj = data.get("dataTable");
                        if (dataTableObj != null) {
                            JSONObject dataTable = (JSONObject) dataTableObj;
                            for (Cell c : cells) {
                                Object row = dataTable.get(c.getRow() + "");
                                if (row != null) {
                                    JSONObject cell = (JSONObject) ((JSONObject) row).get(c.getCol() + "");
                                    cell.remove("value");
                                    cell.remove("formula");
                                }
                            }
                            return object.toJSONString();
                        }
                    }
                }
            }
            return object.toJSONString();
        } else {
            return object.toJSONString();
        }
    }

    /**
     * Clears the cells listed in cellValues, each map giving its row and column under the R and C
     * keys. Each cell is cleared in three places: the JSON dataTable, sheet 0 of spread and sheet
     * 0 of sm. The sheet name used for the JSON lookup comes from sm. The object is mutated and
     * serialized whether or not the list is empty.
     */
    public static String removeUnUsedFormula(SpreadManager spread, SpreadManager sm, JSONObject object, List<Map<String,Object>> cellValues) {
        if(!cellValues.isEmpty()){
            String sheetname = sm.getBook().getSheet(0).getSheetName();
            JSONObject dataTable = getDataTable(object, sheetname);
            for (Map<String,Object> c : cellValues) {
                JSONObject cell = (JSONObject) ((JSONObject) dataTable.get(c.get(SpreadProperties.SetFormulaMethod.R.k())+"")).get(c.get(SpreadProperties.SetFormulaMethod.C.k())+"");
                cell.remove("value");
                cell.remove("formula");
                // The R and C values may be of any type, so each is turned into a string before
                // being parsed as an int.
                int cRow = Integer.parseInt(c.get(SpreadProperties.SetFormulaMethod.R.k()).toString()+"");
                int cCell = Integer.parseInt(c.get(SpreadProperties.SetFormulaMethod.C.k()).toString()+"");
                spread.getBook().getSheet(0).getCell(cRow,cCell).setValue(null);
                spread.getBook().getSheet(0).getCell(cRow,cCell).setFormula(null);
                sm.getBook().getSheet(0).getCell(cRow,cCell).setValue(null);
                sm.getBook().getSheet(0).getCell(cRow,cCell).setFormula(null);
            }
            return object.toJSONString();
        }else{
            return object.toJSONString();
        }
    }

    /**
     * Returns null for null input. Otherwise it normalizes the string through dealBase64Str,
     * decodes the Base64, decompresses the GZIP and reads the result as UTF-8 JSON. It then strips
     * formulas, recompresses and re-encodes the result, and adds the "base64" prefix.
     */
    public static String removeAccFormula(SpreadManager sm, String spreadJson) {
        if(spreadJson==null){
            return null;
        }
        spreadJson = dealBase64Str(spreadJson);
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
        String sb = removeFormula(sm,  ssjson);
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(sb));
        String bbs = new String(bb);
        return "base64"+bbs;
    }

    public static String dealBase64Str(String spreadJson) {
        return DataAndJsonTranslator.dealBase64Str(spreadJson);
    }

    /**
     * Same output format as the string overload, but it skips the decoding step and mutates the
     * passed object through removeFormula.
     */
    public static String removeAccFormula(SpreadManager sm, JSONObject object) {
        if(object==null){
            return null;
        }
        String sb = removeFormula(sm,  object);
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(sb));
        String bbs = new String(bb);
        return "base64"+bbs;
    }


    /**
     * Delegates the whole decision to PraseModel and returns its isPass result for the formula
     * text.
     */
    public static boolean checkFormulaExits(String formula){
        return new PraseModel(formula).isPass();
    }


}
