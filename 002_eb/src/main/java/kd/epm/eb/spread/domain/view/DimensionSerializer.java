/*
 * Writes a Dimension as a compact JSON object keyed by the short names below, the same keys
 * DimensionDeserializer reads. The number is always written, and the name and unique code only
 * when non-null. Members go into an array of objects carrying id, number and the optional name and
 * simple name.
 */
package kd.epm.eb.spread.domain.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import kd.epm.eb.spread.model.DimMember;
import kd.epm.eb.spread.model.Dimension;
import kd.epm.eb.spread.model.IDimMember;

public class DimensionSerializer extends JsonSerializer<Dimension> {

	/**
	 * Both classes share these keys, so changing one changes what DimensionDeserializer expects
	 * and makes earlier output unreadable.
	 */
	protected static final String ID = "id";
	protected static final String NUMBER = "nu";
	protected static final String NAME = "na";
	protected static final String SIMPLE_NAME = "sn";
	protected static final String UQCODE = "uc";
	protected static final String DIMMEMBERS = "m";

	@Override
	public void serialize(Dimension domain, JsonGenerator jgen, SerializerProvider provider) throws IOException {

		jgen.writeStartObject();

		jgen.writeStringField(NUMBER, domain.getNumber());

		if (domain.getName() != null) {
			jgen.writeStringField(NAME, domain.getName());
		}
		if (domain.getUqCode() != null) {
			jgen.writeStringField(UQCODE, domain.getUqCode());
		}

		// members
		List<IDimMember> members = domain.getMembers();
		// An empty member list writes no m key at all; getMembers must not return null.
		if (!members.isEmpty()) {
			jgen.writeArrayFieldStart(DIMMEMBERS);

			for (IDimMember dm : members) {
				// Each member is cast to DimMember, so any other IDimMember implementation throws
				// ClassCastException.
				writeDimMember((DimMember) dm, jgen);
			}

			jgen.writeEndArray();
		}

		jgen.writeEndObject();
	}

	private void writeDimMember(DimMember dm, JsonGenerator jgen) throws IOException {

		jgen.writeStartObject();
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
