/*
 * Loads the members of one dimension that have at least one of the ten dynamic property fields
 * set, and keeps each member's property values by member id. getPropVal joins two lookups:
 * DimPropList turns a custom property number into a field name, and the member's MemberPropValList
 * gives the value number stored in that field. Instances come from GlobalCacheServiceHelper under
 * a key built only from the dimension id. dimNumber and modelNumber serve only to choose the
 * member entity when an instance is built.
 */
package kd.epm.eb.common.ebcommon.common.cache.prop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

public class MemberPropMamanger implements Serializable {

    private static final long serialVersionUID = 1L;
    private long dimensionId;
    private Map<Long, MemberPropValList> memberPropMap = new HashMap<>(16);

    public MemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        this.dimensionId = dimensionId;
        load(dimNumber, modelNumber);
    }
    public static MemberPropMamanger getMemberPropMamanger(long dimensionId, String dimNumber, String modelNumber) {
        return GlobalCacheServiceHelper.getOrLoadNode("MemberPropMamanger:"+dimensionId, () -> new MemberPropMamanger(dimensionId, dimNumber, modelNumber));
    }

    private void load(String dimNumber, String modelNumber) {
        QFBuilder qf = new QFBuilder();

        // The finished filter is dimension.id = dimensionId AND (dpropertyid1 != 0 OR ... OR
        // dpropertyid10 != 0), so members with no property are not loaded.
        qf.add("dimension.id", "=", dimensionId);
        QFBuilder orqf = new QFBuilder();
        PropFieldIterator.getFieldMapList().forEach(f -> {
            orqf.or(f, "!=", 0L);
        });
        qf.and(orqf);


        BusinessDataServiceHelper.loadFromCache(MemberReader.getEntityNumberByDim(modelNumber, dimNumber), getSelector(), qf.toArray()).values().forEach(m -> {
            memberPropMap.put(m.getLong("id"), new MemberPropValList(m));
        });

    }

    private String getSelector() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("id,");
        // Gives "id,dpropertyid1,...,dpropertyid10", the same fields that MemberPropValList reads.
        sb.append(String.join(",", PropFieldIterator.getFieldMapList() ));
        return sb.toString();
    }

    //先按自定义属性编码找到对应的动态属性字段,再取成员在该字段上的属性值编码
    public String getPropVal(long memberId, String dimProp) {
        // Returns null when the member was not loaded or the property number has no mapped field;
        // the DimPropList lookup still runs when the member is absent.
        MemberPropValList vlist = memberPropMap.get(memberId);
        DimPropList plist = DimPropList.getDimPropList(dimensionId);

        String fieldName = plist.getFieldMapped(dimProp);
        if (vlist != null && fieldName != null) {
            return vlist.getPropVal(fieldName);
        } else {
            return null;
        }
    }

}
