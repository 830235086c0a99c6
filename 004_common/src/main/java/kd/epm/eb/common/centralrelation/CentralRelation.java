/*
 * Links a scheme and an entity dimension to one member condition per central dimension, keyed by
 * dimension number, plus a sort number. Conditions are added from Member objects, turned into JSON
 * text, and read back from such text. equals and hashCode compare that JSON text instead of the
 * map, so a null map and an empty map count as equal.
 */
package kd.epm.eb.common.centralrelation;

import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.RangeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 集中关联关系
 */
public class CentralRelation implements Serializable {
    /**
     * 所属方案
     */
    private Long schemeId;
    /**
     * 关联实体维度
     */
    private Long entityId;
    /**
     * 集中维度各维度关联成员信息
     * String:维度编号
     * MemberCondition：其他维度成员信息
     */
    private Map<String, MemberCondition> centralDimMemberInfo;
    /**
     * 排序字段
     */
    private int seq;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    public void setCentralDimMemberInfo(final Map<String, MemberCondition> centralDimMemberInfo) {
        this.centralDimMemberInfo = centralDimMemberInfo;
    }
    /**
     * Creates the map on first use as a LinkedHashMap, which keeps insertion order. It then stores
     * a condition built from the view id, the member's id, number and name, and the range index as
     * a string; for example, index 2 becomes "2". The key is the member's dimension number, so a
     * second member of the same dimension replaces the first. member, its dimension and range must
     * be non-null.
     */
    public void addCentralDimMemberInfo(final Long viewId,Member member, final RangeEnum range) {
        if (centralDimMemberInfo==null){
            centralDimMemberInfo=new LinkedHashMap<>(16);
        }
        MemberCondition memberCondition=new MemberCondition(viewId,member.getId(),member.getNumber(),member.getName(),
                String.valueOf(range.getIndex()));
        centralDimMemberInfo.put(member.getDimension().getNumber(),memberCondition);
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Returns this so the call can be chained.
     */
    public CentralRelation setSeq(int seq) {
        this.seq = seq;
        return this;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CentralRelation)) {
            return false;
        }
        final CentralRelation that = (CentralRelation) o;
        return this.getSeq() == that.getSeq() && Objects.equals(this.getSchemeId(), that.getSchemeId())
                && Objects.equals(this.getEntityId(), that.getEntityId())
                && Objects.equals(this.getCentralDimMemberInfoJson(), that.getCentralDimMemberInfoJson());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSchemeId(), getEntityId(), getCentralDimMemberInfoJson(), getSeq());
    }

    /**
     * Empty or null text yields a new empty HashMap; other text is parsed by ObjectSerialUtil into
     * a LinkedHashMap.
     */
    public static Map<String, MemberCondition> parseDimMemberInfoJson(final String dimMemberInfoJson) {
        if (StringUtils.isEmpty(dimMemberInfoJson)) {
            return new HashMap<>(0);
        }
        return ObjectSerialUtil.parseObject(dimMemberInfoJson, new TypeReference<LinkedHashMap<String, MemberCondition>>() {
        });
    }

    public String getCentralDimMemberInfoJson() {
        // A null map and an empty map both give "", which equals and hashCode rely on.
        if (this.centralDimMemberInfo == null || this.centralDimMemberInfo.size() == 0) {
            return "";
        }
        return SerializationUtils.toJsonString(this.centralDimMemberInfo);
    }
}
