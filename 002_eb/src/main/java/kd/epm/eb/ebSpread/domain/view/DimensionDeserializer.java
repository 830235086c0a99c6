/*
 * Rebuilds a Dimension and its members from the JSON tree written under DimensionSerializer's
 * keys. The dimension's name and unique code are optional while its number is required. Each
 * element of the member list becomes a DimMember, gets its id and is added to the dimension in
 * list order.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;

import java.io.IOException;
import java.util.Iterator;

import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;

/**
 * 维度的反序列化
 *
 */
public class DimensionDeserializer extends JsonDeserializer<Dimension> {

    public DimensionDeserializer() {
        super();
    }


    @Override
    public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        String name = null;
        if(node.get(DimensionSerializer.NAME) != null){
            name = node.get(DimensionSerializer.NAME).textValue();
        }
        String uqCode = null;
        if(node.get(DimensionSerializer.UQCODE) != null){
            uqCode = node.get(DimensionSerializer.UQCODE).textValue();
        }
        // The number is read without a null check, so this field must be present.
        String number = node.get(DimensionSerializer.NUMBER).textValue();
        Dimension dim = new Dimension(name,number,uqCode);

        // A missing member list yields a dimension with no members.
        JsonNode mn = node.get(DimensionSerializer.DIMMEMBERS);
        if(mn != null){
            Iterator<JsonNode> mIt = mn.elements();
            while(mIt.hasNext()){
                readDimMember(mIt.next(),dim);
            }
        }


        return dim;
    }

    private void readDimMember(JsonNode mem, Dimension dim) {
        // Each member needs a number and an id; name and simple name stay null when their fields
        // are missing.
        String number = mem.get(DimensionSerializer.NUMBER).textValue();
        String name = null;
        JsonNode nameNode = mem.get(DimensionSerializer.NAME);
        if(nameNode != null){
            name = nameNode.textValue();
        }
        String simpleName = null;
        JsonNode simpleNameNode = mem.get(DimensionSerializer.SIMPLE_NAME);
        if(simpleNameNode != null){
            simpleName = simpleNameNode.textValue();
        }
        DimMember dm = new DimMember(name, number, simpleName, dim);
        // longValue gives 0 for a node that is not numeric, so such an id becomes 0.
        Long id = mem.get(DimensionSerializer.ID).longValue();
        dm.setId(id);
        dim.addMember(dm);
    }

}
