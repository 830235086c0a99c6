/*
 * Builds an ordered map describing one model's dimension combination. The constructor loads the
 * model's dimensions ordered by dseq: a dimension with a field mapping is remembered in mapped,
 * and any other dimension is entered with a null value. It then adds six dim slots that default to
 * "none". putAll translates incoming keys through mapped, and getDimensionCombineStr serializes
 * the entries in insertion order, so every null slot must be filled before the string is built.
 */
package kd.epm.eb.ebBusiness.chkcheck.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DimensionCombination extends LinkedHashMap {
    private static final long serialVersionUID = 1L;

    private long modelId = 1L;
    /**
     * Maps a dimension number to its non-empty fieldmapped name; these dimensions never get a key
     * of their own in the map.
     */
    private HashMap<String, String> mapped = new HashMap();

    public DimensionCombination(long modelId) {
        this.modelId = modelId;
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("epm_dimension",
                "number,dseq,fieldmapped", new QFilter[] { filter }, "dseq");
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            String fieldmap = entry.getValue().getString("fieldmapped");
            if (StringUtils.isNotEmpty(fieldmap)) {
                this.mapped.put(entry.getValue().getString("number"),
                        entry.getValue().getString("fieldmapped"));
            } else {
                // A null value marks a required slot; getDimensionCombineStr throws until putAll
                // or put fills it.
                put(entry.getValue().getString("number"), null);
            }
        }
        put("dim1", "none");
        put("dim2", "none");
        put("dim3", "none");
        put("dim4", "none");
        put("dim5", "none");
        put("dim6", "none");
    }

    public void packageDimCombine(Map<String, String> dimMemMap) {
        putAll(dimMemMap);
    }

    /**
     * Overridden so that packageDimCombine and direct putAll calls both translate keys, while
     * plain put stores keys unchanged.
     */
    public void putAll(Map m) {
        Map<String, String> map = new HashMap();
        for (Object o : m.entrySet()) {
            Map.Entry<String, String> e = (Map.Entry) o;
            if (StringUtils.isNotEmpty(this.mapped.get(e.getKey()))) {
                // Runs one query per mapped entry to read the dimension's shortnumber, for example
                // "CT", which gives the member "CTNone".
                DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "shortnumber", new QFilter[] {
                        new QFilter("model", "=", Long.valueOf(this.modelId)),
                        new QFilter("number", "=", e.getKey()) });

                String nonemember = dim.getString("shortnumber") + "None";
                // A value equal to that member is stored as "none" under the mapped field name; a
                // null value for a mapped key throws NullPointerException here.
                if (e.getValue().equals(nonemember)) {
                    map.put(this.mapped.get(e.getKey()), "none");
                } else {
                    map.put(this.mapped.get(e.getKey()), e.getValue());
                }
            } else {
                map.put(e.getKey(), e.getValue());
            }
        }
        // Keys already present keep their LinkedHashMap position, and new keys are appended in the
        // temporary HashMap's iteration order.
        super.putAll(map);
    }

    /**
     * For example, {Account=1, dim1=none} gives "Account|1,dim1|none," with a trailing comma.
     */
    public String getDimensionCombineStr() {
        StringBuilder sb = new StringBuilder();
        for (Object o : entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() != null) {
                sb.append(e.getKey());
                sb.append('|');
                sb.append(e.getValue());
                sb.append(',');
            } else {
                throw new NullPointerException(
                        ResManager.loadKDString("维度组合不全!", "DimensionCombination_0", "epm-eb-spread", new Object[0]));
            }
        }
        return sb.toString();
    }

    /**
     * Delegates to the map's entry-based hashCode, so the value changes whenever the entries
     * change.
     */
    public int hashSerializer() {
        return super.hashCode();
    }

    public int antiHashSerializer() {
        return 0;
    }

    public static void main(String[] args) {
        DimensionCombination combine = new DimensionCombination(591695543617533952L);

        combine.put("Account", "1");
        combine.put("ChangeType", "2");
        combine.put("Entity", "3");
    }
}
