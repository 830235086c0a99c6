/*
 * Rebuilds dimension-property maps and cell-hyperlink maps from a JSON node whose text holds a
 * serialized map of lists. Both map readers follow the same path. They parse the text with
 * SerializationUtils and flatten all the lists to look at the first element. Then they either
 * rebuild each raw HashMap element through getPropertyObj or getCellHyperObj, or cast elements
 * that are already typed objects. A null node, empty text, or a parsed map with no elements yields
 * a new empty HashMap.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;

import org.apache.commons.lang3.StringUtils;

public class FixSerializerCommonUtils {

    public static Map<String, List<PropertyObj>> getDimPropertys(JsonNode propertyNode) {
        Map<String, List<PropertyObj>> propertys = new HashMap<>();

        Map<String, List<Object>> desPpropertys = new HashMap<>();
        if (propertyNode != null && !StringUtils.isEmpty(propertyNode.asText())) {
            desPpropertys = (Map<String, List<Object>>) SerializationUtils.fromJsonString(propertyNode.asText(), Map.class);
        }
        // An empty parsed map returns early; a map whose lists are all empty is caught by the
        // second size check.
        if (desPpropertys.size() == 0) {
            return propertys;
        }
        List<Object> propertyObjs = desPpropertys.values()
                .stream()
                .flatMap(list -> list.stream())
                .collect(Collectors.toList());
        if (propertyObjs.size() == 0) {
            return propertys;
        }
        // The first element of the flattened lists picks the branch for every key, so all elements
        // must be of that kind. A later element of another kind fails its cast with
        // ClassCastException. A first element of any other type leaves the result empty.
        Object firstValue = propertyObjs.get(0);
        if (firstValue instanceof HashMap) {
            for (Map.Entry<String, List<Object>> desPproperty : desPpropertys.entrySet()) {
                List<PropertyObj> curPropertys = Lists.newArrayListWithCapacity(desPproperty.getValue().size());
                for (Object map : desPproperty.getValue()) {
                    PropertyObj curProerty = getPropertyObj((HashMap) map);
                    curPropertys.add(curProerty);
                }
                // Keys with empty lists still get an entry, holding an empty list.
                propertys.put(desPproperty.getKey(), curPropertys);
            }
        } else if (firstValue instanceof PropertyObj) {
            for (Map.Entry<String, List<Object>> desPproperty : desPpropertys.entrySet()) {
                List<PropertyObj> curPropertys = desPproperty.getValue()
                        .stream()
                        .map(obj -> (PropertyObj) obj)
                        .collect(Collectors.toList());
                propertys.put(desPproperty.getKey(), curPropertys);
            }
        }

        return propertys;
    }

    /**
     * The map must contain id, number, name and dseq. A missing key throws NullPointerException on
     * toString, and a non-numeric id or dseq throws NumberFormatException. Property value entries
     * are not read and start as an empty list.
     */
    public static PropertyObj getPropertyObj(HashMap map) {
        // 必要参数
        Long id = Long.parseLong(map.get("id").toString());
        String number = map.get("number").toString();
        String name = map.get("name").toString();
        int dseq = Integer.parseInt(map.get("dseq").toString());
        PropertyObj result = new PropertyObj(id, name, number);
        result.setDseq(dseq);
        result.setPropertyValueEntries(new ArrayList<>(1));
        return result;
    }

    public static Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap(JsonNode propertyNode) {
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = new HashMap<>();

        Map<String, List<Object>> deslinkInfo = new HashMap<>();
        if (propertyNode != null && !StringUtils.isEmpty(propertyNode.asText())) {
            deslinkInfo = (Map<String, List<Object>>) SerializationUtils.fromJsonString(propertyNode.asText(), Map.class);
        }
        if (deslinkInfo.size() == 0) {
            return cellHyperLinkMap;
        }
        List<Object> links = deslinkInfo.values()
                .stream()
                .flatMap(list -> list.stream())
                .collect(Collectors.toList());
        if (links.size() == 0) {
            return cellHyperLinkMap;
        }

        Object firstValue = links.get(0);
        // Branches the same way as getDimPropertys, except that each key's list becomes a set.
        if (firstValue instanceof HashMap) {
            for (Map.Entry<String, List<Object>> cellLink : deslinkInfo.entrySet()) {
                Set<CellHyperLinkPOJO> linkset = new HashSet<>(cellLink.getValue().size());
                for (Object map : cellLink.getValue()) {
                    CellHyperLinkPOJO cellHyperLinkPOJO = getCellHyperObj((HashMap) map);
                    linkset.add(cellHyperLinkPOJO);
                }
                cellHyperLinkMap.put(cellLink.getKey(), linkset);
            }
        } else if (firstValue instanceof CellHyperLinkPOJO) {
            for (Map.Entry<String, List<Object>> cellLink : deslinkInfo.entrySet()) {
                Set<CellHyperLinkPOJO> linkset = cellLink.getValue()
                        .stream()
                        .map(obj -> (CellHyperLinkPOJO) obj)
                        .collect(Collectors.toSet());
                cellHyperLinkMap.put(cellLink.getKey(), linkset);
            }
        }
        return cellHyperLinkMap;
    }


    public static CellHyperLinkPOJO getCellHyperObj(HashMap map) {
        // Reads the column first but passes the values to the constructor as (r, c), so r 3 and c
        // 5 give new CellHyperLinkPOJO(3, 5). A missing key throws NullPointerException.
        int c = Integer.parseInt(map.get("c").toString());
        int r = Integer.parseInt(map.get("r").toString());
        CellHyperLinkPOJO result = new CellHyperLinkPOJO(r, c);
        return result;
    }


}
