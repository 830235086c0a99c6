/*
 * Reads a Dimension back from the short-keyed JSON that DimensionSerializer writes. deserialize
 * loads the object as a tree and builds the Dimension from its number, name and unique code. It
 * then hands each element of the member array to readDimMember, which creates a DimMember tied to
 * that dimension, sets its id and adds it.
 */
package kd.epm.eb.spread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;

import kd.epm.eb.spread.model.DimMember;
import kd.epm.eb.spread.model.Dimension;

public class DimensionDeserializer extends JsonDeserializer<Dimension> {

	@Override
	public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

		JsonNode node = jp.getCodec().readTree(jp);
		String name = null;

		JsonNode jn = node.get(DimensionSerializer.NAME);
		if (jn != null) {
			name = jn.textValue();
		}
		String uqCode = null;
		jn = node.get(DimensionSerializer.UQCODE);
		if (jn != null) {
			uqCode = jn.textValue();
		}
		// The number key is required: when it is missing node.get returns null and this call
		// throws NullPointerException, while name and unique code may be absent and stay null.
		String number = node.get(DimensionSerializer.NUMBER).textValue();
		Dimension dim = new Dimension(name, number, uqCode);

		// 成员
		JsonNode mn = node.get(DimensionSerializer.DIMMEMBERS);
		// An absent member array leaves the dimension with no members, matching the serializer,
		// which omits the array when it is empty.
		if (mn != null) {
			Iterator<JsonNode> mIt = mn.elements();
			while (mIt.hasNext()) {
				readDimMember(mIt.next(), dim);
			}
		}

		return dim;
	}

	private void readDimMember(JsonNode mem, Dimension dim) {

		String number = mem.get(DimensionSerializer.NUMBER).textValue();

		String name = null;
		JsonNode nameNode = mem.get(DimensionSerializer.NAME);
		if (nameNode != null) {
			name = nameNode.textValue();
		}

		String simpleName = null;
		JsonNode simpleNameNode = mem.get(DimensionSerializer.SIMPLE_NAME);
		if (simpleNameNode != null) {
			simpleName = simpleNameNode.textValue();
		}

		DimMember dm = new DimMember(name, number, simpleName, dim);

		// The id key is required too; a non-numeric id node yields 0 from longValue.
		Long id = mem.get(DimensionSerializer.ID).longValue();
		dm.setId(id);

		dim.addMember(dm);

	}

}
