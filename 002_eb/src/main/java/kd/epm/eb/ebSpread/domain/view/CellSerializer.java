/*
 * Writes a Cell as a compact JSON object whose short keys, held in the constants here, are also
 * read by CellDeserializer. Fields go out in a fixed order: value, formula, flags, dimension
 * members, user object. Each field is skipped when it holds its default, so an empty cell becomes
 * {}. Dimension members are written either as bare ids or, for members without an id, as dimension
 * and member numbers with optional names.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;

public class CellSerializer extends JsonSerializer<Cell> {

    /* 属性常量 */
    protected static final String CELLDATA = "v";
    protected static final String FORMULA = "f";
    protected static final String ISCHANGEVAL = "c";
    protected static final String ISMDDATADOMAIN = "m";
    protected static final String DIMMEMBERS = "d";
    /**
     * The keys "di" through "dmn" appear only inside object-form entries of the "d" array.
     */
    protected static final String DIMENSION_NUMBER = "di";
    protected static final String DIMENSION_NAME = "din";
    protected static final String DIMMEMBSER_NUMBER = "dm";
    protected static final String DIMMEMBSER_NAME = "dmn";
    protected static final String USEROBJECT = "o";


    public CellSerializer() {
        super();
    }

    @Override
    public void serialize(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        serializeCellData(cell, jgen, provider);
        if (cell.getFormula() != null) {
            jgen.writeStringField(FORMULA, cell.getFormula());
        }
        if (cell.isChangeVal()) {
            jgen.writeNumberField(ISCHANGEVAL, 1);
        }
        // Written only for the false case, since the reader treats an absent key as true.
        if (!cell.isMdDataDomain()) {
            jgen.writeNumberField(ISMDDATADOMAIN, 1);
        }

        serializeDimMember(cell, jgen);
        serializeUserObject(cell, jgen, provider);

        jgen.writeEndObject();
    }

    /**
     * 序列化CellData
     *
     * @param cell     单元格
     */
    private void serializeCellData(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (cell.getValue() != null) {
            jgen.writeArrayFieldStart(CELLDATA);
            // The value goes out as a two-element array, with the type code first and then the
            // value; for a decimal that is, for example, [10, "12.50"].
            jgen.writeNumber(cell.getVariant().getVt());
            defaultSerialize(cell.getVariant().getVt(), cell.getValue(), provider, jgen);
            jgen.writeEndArray();
        }
    }

    private void serializeDimMember(Cell cell, JsonGenerator jgen) throws IOException {
        List<IDimMember> dmList = cell.getMemberFromUserObject();
        if (dmList == null || dmList.isEmpty()) {
            return;
        }
        jgen.writeArrayFieldStart(DIMMEMBERS);
        for (IDimMember dm : dmList) {
            // Null entries are dropped, and every other entry must be a DimMember or the cast
            // below throws.
            if (dm == null) {
                continue;
            }
            // An id of 0 marks a member with no stored id, so it is written by dimension number
            // and member number, and the reader rebuilds it without an id.
            if (((DimMember) dm).getId() == 0L) {
                //无id的成员按维度及成员编码写出
                jgen.writeStartObject();
                jgen.writeStringField(DIMENSION_NUMBER, dm.getDimension().getNumber());
                if (dm.getDimension().getName() != null) {
                    jgen.writeStringField(DIMENSION_NAME, dm.getDimension().getName());
                }
                jgen.writeStringField(DIMMEMBSER_NUMBER, dm.getNumber());
                if (dm.getName() != null) {
                    jgen.writeStringField(DIMMEMBSER_NAME, dm.getName());
                }
                jgen.writeEndObject();
            } else {
                jgen.writeNumber(((DimMember) dm).getId());
            }
        }
        jgen.writeEndArray();
    }

    private void serializeUserObject(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (cell.getUserObject().isEmpty()) {
            return;
        }
        // The keys are copied so that dropping "KEY_DIM_FLAG" leaves the cell's own map untouched.
        // That entry never appears in the output, and if it was the only key, no "o" field is
        // written at all.
        Set<String> keys = new HashSet<>(cell.getUserObject().keySet());
        keys.remove("KEY_DIM_FLAG");
        if (keys.isEmpty()) {
            return;
        }
        jgen.writeObjectFieldStart(USEROBJECT);
        for (String key : keys) {
            Object obj = cell.getUserObject().get(key);
            if (obj == null) {
                continue;
            }
            if (obj instanceof DimMember) {
                // A DimMember value is reduced to its id; the reader turns the id back into a
                // member only for the "seqobject" key.
                jgen.writeNumberField(key, ((DimMember) obj).getId());
            } else {
                provider.defaultSerializeField(key, cell.getUserObject().get(key), jgen);
            }
        }
        jgen.writeEndObject();
    }

    private void defaultSerialize(int vt, Object val, SerializerProvider provider, JsonGenerator jgen) throws IOException {
        switch (vt) {
            case 10:
                // Every value is written as its toString text: type 10 writes the string directly,
                // and all other types go through the provider.
                jgen.writeString(val.toString());
                break;
            default:
                provider.defaultSerializeValue(val.toString(), jgen);
        }
    }

}
