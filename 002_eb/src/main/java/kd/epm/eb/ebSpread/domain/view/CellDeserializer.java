/*
 * Rebuilds a spreadsheet Cell from the JSON tree written under CellSerializer's keys. deserialize
 * reads the tree once, then fills the cell in a fixed sequence: typed cell data, formula, two
 * integer flags, user-object entries and finally dimension members. Member ids are resolved
 * through a member map held in ThreadCache, and members given as objects are grouped under
 * dimensions kept in a second ThreadCache map. The member map, and the dimension map whenever
 * members arrive as objects, must therefore be put in the current thread's cache before
 * deserialization starts.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;

public class CellDeserializer extends JsonDeserializer<Cell> {

    public CellDeserializer() {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Cell deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        // The whole cell object is read into a tree first, so its fields can be visited in any
        // order rather than the order they were written.
        JsonNode node = jp.getCodec().readTree(jp);
        Cell cell = new Cell();
        deserializeCellData(node, cell, ctx);
        TextNode formula = (TextNode) node.get(CellSerializer.FORMULA);
        if (formula != null) {
            cell.setFormula(formula.textValue());
        }
        IntNode isChangeVal = (IntNode) node.get(CellSerializer.ISCHANGEVAL);
        // The change flag is set only when the field is present and equals 1; a missing field or
        // any other number gives false.
        cell.setChangeVal(isChangeVal != null && isChangeVal.intValue() == 1);
        IntNode isMdDataDomain = (IntNode) node.get(CellSerializer.ISMDDATADOMAIN);
        // The data-domain flag works the other way round: it is true when the field is missing or
        // differs from 1, and false only for 1.
        cell.setMdDataDomain(isMdDataDomain == null || isMdDataDomain.intValue() != 1);

        // Thread-wide lookup from member id to member; ids in both the user object and the member
        // list are resolved against it, and an id not in the map resolves to null.
        Map<Long, IDimMember> mems = (Map<Long, IDimMember>) ThreadCache.get(JsonSerializerUtil.DIM_MEMBER);

        deserializeUserObject(node, cell, mems);

        deserializeDimMember(node, cell, mems);

        return cell;
    }

    @SuppressWarnings("unchecked")
    private void deserializeDimMember(JsonNode node, Cell cell, Map<Long, IDimMember> mems) {
        final ArrayNode dms = (ArrayNode) node.get(CellSerializer.DIMMEMBERS);
        if (dms == null) {
            return;
        }
        // Each element is either a bare numeric id, resolved through mems, or an object carrying
        // dimension and member numbers with optional names; elements of any other kind are
        // skipped.
        Iterator<JsonNode> dmIt = dms.elements();
        while (dmIt.hasNext()) {
            final JsonNode dm = dmIt.next();
            if (dm.isInt() || dm.isLong()) {
                long dmId = dm.longValue();
                cell.addDim2UserObject(mems.get(dmId));
            } else if (dm.isObject()) {
                String dimNum = dm.get(CellSerializer.DIMENSION_NUMBER).asText();
                Map<String, Dimension> dimMap = (Map<String, Dimension>) ThreadCache.get(JsonSerializerUtil.DIMENSION);
                // Dimensions are shared per thread by number: the first object naming a dimension
                // creates it with its name, if given, and later objects with the same number, in
                // this or other cells, reuse that instance and ignore their own name.
                Dimension dim = dimMap.computeIfAbsent(dimNum, key -> {
                    String dimNam = null;
                    if (dm.get(CellSerializer.DIMENSION_NAME) != null) {
                        dimNam = dm.get(CellSerializer.DIMENSION_NAME).asText();
                    }
                    return new Dimension(dimNam, key, null);
                });
                String dmNum = dm.get(CellSerializer.DIMMEMBSER_NUMBER).asText();
                String dmNam = null;
                if (dm.get(CellSerializer.DIMMEMBSER_NAME) != null) {
                    dmNam = dm.get(CellSerializer.DIMMEMBSER_NAME).asText();
                }
                // A new member is built for every object element, even when the dimension already
                // holds one with the same number, and is attached to both the dimension and the
                // cell.
                DimMember mem = new DimMember(dmNam, dmNum, null, dim);
                dim.addMember(mem);
                cell.addDim2UserObject(mem);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deserializeUserObject(JsonNode node, Cell cell, Map<Long, IDimMember> mems) {
        JsonNode userObject = node.get(CellSerializer.USEROBJECT);
        if (userObject == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> objIt = userObject.fields();
        while (objIt.hasNext()) {
            Map.Entry<String, JsonNode> entry = objIt.next();
            // The seqobject entry holds a member id and is stored as the member looked up in mems,
            // not as the number.
            if (entry.getKey().equals("seqobject")) {
                long dmId = entry.getValue().longValue();
                cell.setUserObject(entry.getKey(), mems.get(dmId));
            } else if (entry.getValue().isInt()) {
                cell.setUserObject(entry.getKey(), entry.getValue().asInt());
            } else if (entry.getValue().isBoolean()) {
                cell.setUserObject(entry.getKey(), entry.getValue().asBoolean());
            } else if (entry.getValue().isLong()) {
                cell.setUserObject(entry.getKey(), entry.getValue().asLong());
            } else {
                cell.setUserObject(entry.getKey(), entry.getValue().asText());
            }
        }
    }

    private void deserializeCellData(JsonNode node, Cell cell, DeserializationContext ctx) {
        // The cell data is an array of a type code followed by the value, e.g. [10, "12.50"] gives
        // a BigDecimal variant of 12.50; only those first two elements are read.
        final ArrayNode val = (ArrayNode) node.get(CellSerializer.CELLDATA);
        if (val == null) {
            return;
        }
        CellData cellData = null;
        Iterator<JsonNode> vals = val.elements();
        // An empty array leaves the cell without CellData, the same as a missing field.
        if (vals.hasNext()) {
            cellData = new CellData();
            Variant v = null;
            int vt = vals.next().intValue();
            final JsonNode valNode = vals.next();
            switch (vt) {
                case 3:
                    v = new Variant(Integer.valueOf(valNode.asInt()), vt);
                    break;
                case 7:
                    v = new Variant(valNode.textValue(), vt);
                    break;
                case 8:
                    v = new Variant(Boolean.valueOf(valNode.asBoolean()), vt);
                    break;
                case 9:
                    v = new Variant(Long.valueOf(valNode.asLong()), vt);
                    break;
                case 10:
                    v = new Variant(new BigDecimal(valNode.textValue()), vt);
                    break;
                // Codes 12 and 13 both carry epoch milliseconds; 13 wraps them in a Calendar built
                // by the deserialization context.
                case 12:
                    v = new Variant(new Date(valNode.asLong()), vt);
                    break;
                case 13:
                    v = new Variant(ctx.constructCalendar(new Date(valNode.asLong())), vt);
                    break;
                // Any other code keeps the value's text, with the code passed through unchanged.
                default:
                    v = new Variant(valNode.textValue(), vt);
            }
            cellData.setData(v);
            cell.setCellData(cellData);
        }
    }

}
