/*
 * Writes a Dimension as a JSON object holding its number, optional name and optional unique code.
 * An "m" array follows with one object per member, carrying the id, number, and optional name and
 * simple name. Null optional values are left out rather than written as null, and the reader
 * treats missing keys as null.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * 维度的序列化
 *
 */
public class DimensionSerializer extends JsonSerializer<Dimension> {

    /*** 维度 ***/
    protected static final String ID = "id";
    /**
     * The same keys serve both the dimension object and each member object.
     */
    protected static final String NUMBER = "nu";
    protected static final String NAME = "na";
    protected static final String SIMPLE_NAME = "sn";
    protected static final String UQCODE = "uc";

    /*** 维度成员 ***/
    protected static final String DIMMEMBERS = "m";

    public DimensionSerializer() {
        super();
    }

    @Override
    public void serialize(Dimension dim, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        jgen.writeStringField(NUMBER, dim.getNumber());
        if (dim.getName() != null) {
            jgen.writeStringField(NAME, dim.getName());
        }
        if (dim.getUqCode() != null) {
            jgen.writeStringField(UQCODE, dim.getUqCode());
        }
        List<IDimMember> members = dim.getMembers();
        if (!members.isEmpty()) {
            jgen.writeArrayFieldStart(DIMMEMBERS);

            for (IDimMember dm : members) {
                // Every member must be a DimMember; any other IDimMember implementation makes this
                // cast throw.
                writeDimMember((DimMember) dm, jgen);
            }

            jgen.writeEndArray();
        }
        jgen.writeEndObject();
    }

    private void writeDimMember(DimMember dm, JsonGenerator jgen) throws IOException {
        jgen.writeStartObject();
        // The id is written even when it is 0, unlike the cell format, which writes id-less
        // members by number.
        jgen.writeNumberField(ID, dm.getId());
        jgen.writeStringField(NUMBER, dm.getNumber());
        if (dm.getName() != null) {
            jgen.writeStringField(NAME, dm.getName());
        }
        if (dm.getSimpleName() != null) {
            jgen.writeStringField(SIMPLE_NAME, dm.getSimpleName());
        }
        jgen.writeEndObject();
    }
}
