/*
 * A Jackson deserializer that rebuilds a SpreadManager from a JSON object by reading its "ma" and
 * "book" fields. The "ma" text is decoded by ObjectSerialUtil into a SpreadManager that carries
 * the filter and the area manager. The dimension members of the area manager's row and column
 * domains are then indexed by id. Next the "book" array is read sheet by sheet, row by row and
 * cell by cell, and cells resolve member ids against that index. The rebuilt book replaces the
 * decoded manager's book. Cells use short keys: v value, f formula, c changed flag, m data-domain
 * flag, o user objects, d dimension members.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class SpreadManagerDeserializer extends JsonDeserializer<SpreadManager>{
    @Override
    public SpreadManager deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        //先读取PositionsManager，因为Cell中userObject可能需要维度对象
        String smStr = node.get("ma").asText();
        SpreadManager sm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(smStr);
        MultiAreaPositionsManager pm = sm.getAreaManager();
        // An id that is missing from this index becomes a null member on the cell.
        Map<Long, IDimMember> dmMap = toDimMemberMap(pm);
        Book book = readBook(ctx,node, dmMap);
        sm.setBook(book);
        return sm;
    }

    private Book readBook(DeserializationContext ctx, JsonNode node, Map<Long, IDimMember> dmMap) {
        //多个sheet
        Book book = new Book();
        // Each element of "book" is one sheet, added to the book in array order.
        Iterator<JsonNode> bookNodeIt = node.get("book").elements();
        while(bookNodeIt.hasNext()) {
            JsonNode sheetNode = bookNodeIt.next();
            Sheet sheet = readSheet(ctx, dmMap, sheetNode);
            book.addSheet(sheet);
        }
        return book;
    }

    private Sheet readSheet(DeserializationContext ctx, Map<Long, IDimMember> dmMap, JsonNode sheetNode) {
        //1个sheet
        Sheet sheet = new Sheet(sheetNode.get("name").asText());
        Iterator<JsonNode> tableNodeIt = sheetNode.get("table").elements();
        List<List<Cell>> rows = sheet.getTable();
        while(tableNodeIt.hasNext()) {
            // A fresh dimension map is made for each row. Inline entries with the same dimension
            // number share one Dimension within a row, but each row builds its own Dimension
            // objects.
            Map<String, Dimension> dimMap = new HashMap<>();
            //1行
            Iterator<JsonNode> rowNodeIt = tableNodeIt.next().elements();
            List<Cell> row = new ArrayList<>();
            rows.add(row);

            while(rowNodeIt.hasNext()) {
                JsonNode cellNode = rowNodeIt.next();
                Cell cell = readCell(cellNode, dmMap, dimMap, ctx);
                row.add(cell);
            }
        }
        //user obj
        JsonNode userObjNode = sheetNode.get("o");
        // Sheet-level user objects are optional, and each field becomes a plain int, boolean, long
        // or string.
        if(userObjNode != null) {
            Iterator<Map.Entry<String, JsonNode>> objIt = userObjNode.fields();
            while(objIt.hasNext()) {
                Map.Entry<String, JsonNode> entry = objIt.next();
                sheet.putUserObject(entry.getKey(), readDefaultObject(entry.getValue()));
            }
        }
        return sheet;
    }

    private Cell readCell(JsonNode node, Map<Long, IDimMember> dmMap, Map<String, Dimension> dimMap,
            DeserializationContext ctx) {
        Cell cell = new Cell();
        // A null cell node still yields an empty Cell, so the row keeps one entry per element.
        if ( node != null ) {
            readCellData(node, cell, ctx);
            TextNode formula = (TextNode) node.get("f");
            if (formula != null) {
                cell.setFormula(formula.textValue());
            }
            IntNode isChangeVal = (IntNode) node.get("c");
            // Only an int 1 under "c" marks the value as changed; an absent key or any other
            // number gives false.
            cell.setChangeVal(isChangeVal != null && isChangeVal.intValue() == 1);
            IntNode isMdDataDomain = (IntNode) node.get("m");
            // Example: {"m":1} sets the flag to false, {"v":5} sets it to true, and an empty
            // object {} leaves the Cell's default untouched.
            if (node.size() > 0)// 有其他配置时代表未隐藏数据
                cell.setMdDataDomain(isMdDataDomain == null || isMdDataDomain.intValue() != 1);

            // User objects are read before the dimension members are added to the cell.
            readCellUserObject(node, cell, dmMap);
            readCellDimMember(node, cell, dmMap, dimMap);
        }
        return cell;
    }

    private void readCellDimMember(JsonNode node, Cell cell, Map<Long, IDimMember> mems, Map<String, Dimension> dimMap) {
        // "d" holds a mixed list. Int entries are member ids resolved through the id index, and
        // object entries describe a member inline.
        ArrayNode dms = (ArrayNode) node.get("d");
        if(dms == null) {
            return;
        }
        Iterator<JsonNode> dmIt = dms.elements();
        while(dmIt.hasNext()) {
            JsonNode dm = dmIt.next();
            // An entry that is neither an int node nor an object, such as a number too large for
            // int, is skipped.
            if(dm.isInt()) {
                long dmId = dm.longValue();
                cell.addDim2UserObject(mems.get(dmId));
            } else if(dm.isObject()) {
                String dimNum = dm.get("di").asText();
                // The dimension is created on the first use of its number in this row, with a name
                // only when "din" is present.
                Dimension dim = dimMap.computeIfAbsent(dimNum, (key) -> {
                    // 某些维度没有名称
                    String dimNam = null;
                    if (dm.get("din") != null) {
                        dimNam = dm.get("din").asText();
                    }
                    return new Dimension(dimNam, key, null);
                });
                String dmNum = dm.get("dm").asText();
                String dmNam = null;
                if (dm.get("dmn") != null) {
                    dmNam = dm.get("dmn").asText();
                }

                // Inline members get no id, and each one is added both to its dimension and to the
                // cell.
                DimMember mem = new DimMember(dmNam, dmNum, null, dim);
                dim.addMember(mem);
                cell.addDim2UserObject(mem);
            }
        }
    }

    private void readCellData(JsonNode node, Cell cell, DeserializationContext ctx) {
        JsonNode jsonVal = node.get("v");
        if(jsonVal == null) {
            return;
        }
        // An empty "v" array leaves cellData null, and that null is still set on the cell.
        Variant v = null;
        CellData cellData = null;
        if (jsonVal.isArray()) {
            ArrayNode val = (ArrayNode)jsonVal;
            Iterator<JsonNode> vals = val.elements();
            if (vals.hasNext()) {
                cellData = new CellData();
                // The array form is [typeCode, value], and the code picks the Java type. 8 gives
                // Boolean, 9 Long, and 10 a BigDecimal built from the value's text, keeping every
                // digit. 12 gives a Date and 13 a Calendar, both from epoch milliseconds. 3 gives
                // Integer; 7 and any other code give text.
                int vt = vals.next().intValue();
                JsonNode valNode = vals.next();
                switch(vt) {
                    case 8:
                        v = new Variant(Boolean.valueOf(valNode.asBoolean()), vt);
                        break;
                    case 9:
                        v = new Variant(Long.valueOf(valNode.asLong()), vt);
                        break;
                    case 10:
                        v = new Variant(new BigDecimal(valNode.textValue()), vt);
                        break;
                    case 12:
                        v = new Variant(new Date(valNode.asLong()), vt);
                        break;
                    case 13:
                        v = new Variant(ctx.constructCalendar(new Date(valNode.asLong())), vt);
                        break;
                    case 7:
                        v = new Variant(valNode.textValue(), vt);
                        break;
                    case 3:
                        v = new Variant(Integer.valueOf(valNode.asInt()), vt);
                        break;
                    default:
                        v = new Variant(valNode.textValue(), vt);
                        break;
                }
                cellData.setData(v);
            }
        } else {
            // A value that is not an array is taken as a decimal with type code 10; for example,
            // 12.5 becomes BigDecimal 12.5.
            cellData = new CellData();
            cellData.setData(new Variant(jsonVal.decimalValue(), 10));
        }
        cell.setCellData(cellData);
    }

    private void readCellUserObject(JsonNode node, Cell cell, Map<Long, IDimMember> mems) {
        JsonNode userObject = node.get("o");
        if(userObject == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> objIt = userObject.fields();
        while(objIt.hasNext()) {
            Map.Entry<String, JsonNode> entry = objIt.next();
            // "seqobject" holds a member id and is replaced by the indexed member, or by null if
            // the id is unknown. Its value must be an int node.
            if(entry.getKey().equals("seqobject")) {
                long dmId = ((IntNode)entry.getValue()).longValue();
                cell.setUserObject(entry.getKey(), mems.get(dmId));
            } else {
                cell.setUserObject(entry.getKey(), readDefaultObject(entry.getValue()));
            }
        }
    }

    private Object readDefaultObject(JsonNode jsonNode) {
        // isInt is tested before isLong, so numbers in int range stay Integer and only larger ones
        // become Long. Decimals and other nodes fall back to their text.
        if(jsonNode.isInt()) {
            return jsonNode.asInt();
        } else if(jsonNode.isBoolean()) {
            return jsonNode.asBoolean();
        } else if(jsonNode.isLong()) {
            return jsonNode.asLong();
        } else {
            return jsonNode.asText();
        }
    }

    /**
     * Walks every row/column domain pair in the area manager and skips a pair entirely when its
     * row domain is null. A member id seen twice keeps the later member. Members are cast to
     * DimMember to read their id.
     */
    private Map<Long, IDimMember> toDimMemberMap(MultiAreaPositionsManager pm) {
        Map<Long, IDimMember> dms = new HashMap<>();
        Iterator<Tuple<RowDimDomain, ColumnDimDomain>> it = pm.iteratorValues();
        while(it.hasNext()) {
            Tuple<RowDimDomain, ColumnDimDomain> val = it.next();
            if (val.k == null )
                continue;
            for (IDimension dim : val.k.getDimensions()) {
                for (IDimMember dm : dim.getMembers()) {
                    dms.put(((DimMember)dm).getId(), dm);
                }
            }
            for (IDimension dim : val.v.getDimensions()) {
                for (IDimMember dm : dim.getMembers()) {
                    dms.put(((DimMember)dm).getId(), dm);
                }
            }
        }
        return dms;
    }
}
