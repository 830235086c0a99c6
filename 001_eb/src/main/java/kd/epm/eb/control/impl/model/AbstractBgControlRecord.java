/*
 * Holds one preoccupation or occupation record as an insertion-ordered map from string keys to
 * values, with typed accessors over that map. Plain fields sit under the FIELD_ constants.
 * Member-valued fields are flattened into three keys, "<prefix>.id", "<prefix>.number" and
 * "<prefix>.name", where the prefix is a field name such as reqorgunit or a dimension number. The
 * getters build a new Member from those keys on each call. Getters cast the stored value, so ids
 * must be stored as Long, the amount as BigDecimal and texts as String. Several getters give
 * defaults when a key is absent: 0 for the entry id, false for isDel, and "" for occType and
 * member json.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 业务模型和预算模型的预占、占用结果表，对应的实体
 *
 */
public class AbstractBgControlRecord extends LinkedHashMap<String, Object> {

    /**
     * 序列号
     */
    private static final long serialVersionUID = 6009665773823475181L;

    /**
     * These constants are the map keys. FIELD_REF_BIZID and FIELD_BGMEMBERJSON carry an f prefix,
     * unlike the rest, matching the frefbizid and fbgmemberjson columns selected from the control
     * record tables.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_MODELID = "modelid";
    public static final String FIELD_CREATOR = "creator";
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_ENTITYNUMBER = "entitynumber";
    public static final String FIELD_BIZID = "bizid";
    public static final String FIELD_BIZNUMBER = "biznumber";
    public static final String FIELD_OPERATION = "operation";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_SETRULE = "settingid";
    public static final String FIELD_REF_BIZID = "frefbizid";
    public static final String FIELD_REQORGUNIT = "reqorgunit";
    public static final String FIELD_REQACCOUNT = "reqaccount";
    public static final String FIELD_ENTRY = "entryid";
    public static final String FIELD_OCCPERIOD = "occperiod";
    public static final String FIELD_OCCTYPE = "occtype";
    public static final String FIELD_BGMEMBERJSON = "fbgmemberjson";
    public static final String FIELD_ISDEL = "isdel";

    public static final String FIELD_REQUESTID = "requestId";
    public static final String FIELD_STATUS = "status";

    /**
     * Kept as a field, not a map entry, so map iteration, equals and hashCode never see it.
     */
    private BizModel bizModel = null;

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    public BizModel getBizModel() {
        return this.bizModel;
    }

    public AbstractBgControlRecord() {
    }

    public void setId(Long id) {
        this.put(FIELD_ID, id);
    }

    public Long getId() {
        return (Long) this.get(FIELD_ID);
    }

    public void setModelId(Long id) {
        this.put(FIELD_MODELID, id);
    }

    /**
     * An attached BizModel takes priority; the stored modelid is read only when none is attached.
     */
    public Long getModelId() {
        if (getBizModel() != null) {
            return getBizModel().getId();
        }
        return (Long) this.get(FIELD_MODELID);
    }

    public void setCreator(Long creator) {
        this.put(FIELD_CREATOR, creator);
    }

    public Long getCreator() {
        return (Long) this.get(FIELD_CREATOR);
    }

    public void setCreateTime(Date date) {
        this.put(FIELD_CREATETIME, date);
    }

    public Date getCreateTime() {
        return (Date) this.get(FIELD_CREATETIME);
    }

    public void setEntityNumber(String entityNumber) {
        this.put(FIELD_ENTITYNUMBER, entityNumber);
    }

    public String getEntityNumber() {
        return (String) this.get(FIELD_ENTITYNUMBER);
    }

    public void setBizId(String bizId) {
        this.put(FIELD_BIZID, bizId);
    }

    public String getBizId() {
        return (String) this.get(FIELD_BIZID);
    }

    public void setRefBizId(String refBizId) {
        this.put(FIELD_REF_BIZID, refBizId);
    }

    public String getRefBizId() {
        return (String) this.get(FIELD_REF_BIZID);
    }

    public void setBizNumber(String bizNumber) {
        this.put(FIELD_BIZNUMBER, bizNumber);
    }

    public String getBizNumber() {
        return (String) this.get(FIELD_BIZNUMBER);
    }

    public void setOperation(String operation) {
        this.put(FIELD_OPERATION, operation);
    }

    public String getOperation() {
        return (String) this.get(FIELD_OPERATION);
    }

    /**
     * 数据分录
     *
     * @param entryId
     */
    public void setEntryId(Long entryId) {
        // When IDUtils.isNull reports the id, no key is written and getEntryId later returns 0.
        if (IDUtils.isNull(entryId)) {
            return;
        }
        this.put(FIELD_ENTRY, entryId);
    }

    /**
     * 数据分录
     */
    public Long getEntryId() {
        // An absent key reads as 0 rather than null, so callers can compare without a null check.
        Long entryId =  (Long) this.get(FIELD_ENTRY);
        return entryId != null ? entryId : 0L;
    }

    /**
     * 占用期间-id
     *
     * @return
     */
    public Long getOccPeriodId() {
        // Reads one of the three flattened occperiod keys written by setOccPeriod; the number and
        // name getters below read the other two.
        return (Long) this.get(FIELD_OCCPERIOD + ".id");
    }

    /**
     * 占用期间-code
     *
     * @return
     */
    public String getOccPeriodNumber() {
        return (String) this.get(FIELD_OCCPERIOD + ".number");
    }

    /**
     * 占用期间-name
     *
     * @return
     */
    public String getOccPeriodName() {
        return (String) this.get(FIELD_OCCPERIOD + ".name");
    }

    /**
     * 设置占用期间
     */
    public void setOccPeriod(Member occPeriod) {
        // A null argument leaves any previously stored period keys in place rather than clearing
        // them.
        if (occPeriod == null) {
            return;
        }
        put(FIELD_OCCPERIOD + ".id", occPeriod.getId());
        put(FIELD_OCCPERIOD + ".number", occPeriod.getNumber());
        put(FIELD_OCCPERIOD + ".name", occPeriod.getName());
    }

    public Member getOccPeriod() {
        Long occPeriodId = this.getOccPeriodId();
        // A period needs a positive id, so a stored 0 reads as no period. The organisation and
        // account getters below only require a non-null id.
        if (occPeriodId != null && occPeriodId > 0) {
            Member occPeriod = new Member(occPeriodId);
            occPeriod.setNumber(this.getOccPeriodNumber());
            occPeriod.setName(this.getOccPeriodName());
            return occPeriod;
        }
        return null;
    }

    /**
     * 设置占用组织
     */
    public void setReqOrgUnit(Member reqOrgUnit) {
        if (reqOrgUnit == null) {
            return;
        }
        put(FIELD_REQORGUNIT + ".id", reqOrgUnit.getId());
        put(FIELD_REQORGUNIT + ".number", reqOrgUnit.getNumber());
        put(FIELD_REQORGUNIT + ".name", reqOrgUnit.getName());
    }

    /**
     * 设置占用组织
     */
    public void setReqOrgUnit(Map<String, Object> reqOrgUnit) {
        // Copies the map's id, number and name values as they are, so the id must already be a
        // Long for getReqOrgUnitId's cast to succeed.
        if (reqOrgUnit == null) {
            return;
        }
        put(FIELD_REQORGUNIT + ".id", reqOrgUnit.get("id"));
        put(FIELD_REQORGUNIT + ".number", reqOrgUnit.get("number"));
        put(FIELD_REQORGUNIT + ".name", reqOrgUnit.get("name"));
    }

    public Member getReqOrgUnit() {
        Long reqOrgUnitId = this.getReqOrgUnitId();
        if (reqOrgUnitId != null) {
            Member reqOrgUnit = new Member(reqOrgUnitId);
            reqOrgUnit.setNumber(this.getReqOrgUnitNumber());
            reqOrgUnit.setName(this.getReqOrgUnitName());
            return reqOrgUnit;
        }
        return null;
    }

    /**
     * 预算组织ID
     *
     * @return
     */
    public Long getReqOrgUnitId() {
        return (Long) this.get(FIELD_REQORGUNIT + ".id");
    }

    /**
     * 预算组织number
     *
     * @return
     */
    public String getReqOrgUnitNumber() {
        return (String) this.get(FIELD_REQORGUNIT + ".number");
    }

    /**
     * 预算组织name
     *
     * @return
     */
    public String getReqOrgUnitName() {
        return (String) this.get(FIELD_REQORGUNIT + ".name");
    }

    /**
     * 设置占用科目
     */
    public void setReqAccount(Member reqAccount) {
        if (reqAccount == null) {
            return;
        }
        put(FIELD_REQACCOUNT + ".id", reqAccount.getId());
        put(FIELD_REQACCOUNT + ".number", reqAccount.getNumber());
        put(FIELD_REQACCOUNT + ".name", reqAccount.getName());
    }

    public void setReqAccount(Map<String, Object> reqAccount) {
        if (reqAccount == null) {
            return;
        }
        // Same as the organisation variant: the id value is stored uncast and must be a Long when
        // it is read back.
        put(FIELD_REQACCOUNT + ".id", reqAccount.get("id"));
        put(FIELD_REQACCOUNT + ".number", reqAccount.get("number"));
        put(FIELD_REQACCOUNT + ".name", reqAccount.get("name"));
    }

    public Member getReqAccount() {
        Long reqAccountId = this.getReqAccountId();
        if (reqAccountId != null) {
            Member reqAccount = new Member(reqAccountId);
            reqAccount.setNumber(this.getReqAccountNumber());
            reqAccount.setName(this.getReqAccountName());
            return reqAccount;
        }
        return null;
    }

    /**
     * 预算科目ID
     *
     * @return
     */
    public Long getReqAccountId() {
        return (Long) this.get(FIELD_REQACCOUNT + ".id");
    }

    /**
     * 预算科目number
     *
     * @return
     */
    public String getReqAccountNumber() {
        return (String) this.get(FIELD_REQACCOUNT + ".number");
    }

    /**
     * 预算科目name
     *
     * @return
     */
    public String getReqAccountName() {
        return (String) this.get(FIELD_REQACCOUNT + ".name");
    }

    public void setMember(Member member) {
        // Keys are built from the member's dimension number. The return after the error call is
        // reached only if that call does not throw, and nothing is written in that case.
        if (member == null || member.getDimension() == null || StringUtils.isEmpty(member.getDimension().getNumber())) {
            ControlException.errorNoExistRecordMember();
            return;
        }
        this.put(member.getDimension().getNumber() + ".id", member.getId());
        this.put(member.getDimension().getNumber() + ".number", member.getNumber());
        this.put(member.getDimension().getNumber() + ".name", member.getName());
    }

    /**
     * 设置维度对应的成员id
     *
     * @param dimNumber
     * @param memberId
     */
    public void setMemberId(String dimNumber, Long memberId) {
        // Writes only the id key, so getMember(String) then returns a member whose number and name
        // are null.
        this.put(dimNumber + ".id", memberId);
    }

    /**
     * Every entry is copied under the dimension number prefix. For dimension "Entity" and
     * {"id":5,"number":"E1"}, this stores "Entity.id"=5 and "Entity.number"="E1". Keys other than
     * id, number and name are stored too.
     */
    public void setMember(Dimension dimension, Map<String, Object> member) {
        if (dimension == null || member == null) {
            ControlException.errorNoExistRecordMember();
            return;
        }
        Map.Entry<String, Object> entry = null;
        Iterator<Map.Entry<String, Object>> iter = member.entrySet().iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            // 设置值
            this.put(dimension.getNumber() + "." + entry.getKey(), entry.getValue());
        }
    }

    public void setAmount(BigDecimal amount) {
        this.put(FIELD_AMOUNT, amount);
    }

    public BigDecimal getAmount() {
        return (BigDecimal) this.get(FIELD_AMOUNT);
    }

    public void setSetting(Long ruleId) {
        this.put(FIELD_SETRULE, ruleId);
    }

    public Long getSetting() {
        return (Long) this.get(FIELD_SETRULE);
    }

    public void setIsDel(Boolean del) {
        this.put(FIELD_ISDEL, del);
    }

    public Boolean isDel() {
        if (this.get(FIELD_ISDEL) == null) {
            return Boolean.FALSE;
        }
        return (Boolean) this.get(FIELD_ISDEL);
    }

    public void setRequestId(String requestId) {
        if (requestId == null) {
            this.put(FIELD_REQUESTID, "");
        }
        this.put(FIELD_REQUESTID, requestId);
    }

    public String getRequestId() {
        return (String) this.get(FIELD_REQUESTID);

    }

    public void setStatus(String statusValue) {
        this.put(FIELD_STATUS, statusValue);
    }

    public String getStatus() {
        return (String) this.get(FIELD_STATUS);

    }

    /**
     * 取得维度值
     *
     * @param dimension
     * @return
     */
    public Member getMember(Dimension dimension) {
        // Looks up the stored keys first. Only for user-defined dimensions does a missing member
        // fall back to the dimension's none member. The dimension is set on whichever member is
        // returned.
        if (dimension == null || StringUtils.isEmpty(dimension.getNumber())) {
            ControlException.errorGetRecordMemberDimensionNull();
            return null;
        }
        Member member = getMember(dimension.getNumber());
        if(member == null && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            member = BgDimensionServiceHelper.getNoneMember(dimension);
        }
        if (member == null) {
            ControlException.errorGetRecordMemberNull(dimension.getNumber());
            return null;
        }
        member.setDimension(dimension);
        return member;
    }

    /**
     * 取得维度值
     *
     * @param dimensionNumber
     * @return
     */
    public Member getMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        // Presence is decided by the id key alone, so a record holding only number and name for a
        // dimension reads as having no member.
        Long memberId = (Long) this.get(dimensionNumber + ".id");
        if (memberId != null) {
            Member member = new Member(memberId);
            member.setNumber((String) this.get(dimensionNumber + ".number"));
            member.setName((String) this.get(dimensionNumber + ".name"));
            return member;
        }
        return null;
    }

    /**
     * 取得维度值代码
     *
     * @param dimensionNumber
     * @return
     */
    public String getMemberNumber(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (String) this.get(dimensionNumber + ".number");
    }

    /**
     * 取得维度值id
     *
     * @param dimensionNumber
     * @return
     */
    public Long getMemberId(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (Long) this.get(dimensionNumber + ".id");
    }

    public Map<String, String> getMembers(Collection<Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, String> members = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            // Each value is the number of the member found by getMember(Dimension), including the
            // none member fallback for user-defined dimensions.
            members.put(dimension.getNumber(), getMember(dimension).getNumber());
        }
        return members;
    }

    /**
     * 移出维度对应的成员数据
     *
     * @param dimensionNumber
     */
    public void removeMember(String dimensionNumber) {
        // Only the id, name and number keys are removed. Other suffixed keys written through
        // setMember(Dimension, Map) stay in the map.
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorRemoveRecordMember();
        }
        // 移出值
        this.remove(dimensionNumber + ".id");
        this.remove(dimensionNumber + ".name");
        this.remove(dimensionNumber + ".number");
    }


    /**
     * 设置占用or预占
     */
    public void setOccType(String occType) {
        this.put(FIELD_OCCTYPE, occType);
    }

    /**
     * 取出占用or预占
     *
     * @return
     */
    public String getOccType() {
        // An absent occtype reads as "", so callers can compare strings without a null check.
        if (this.get(FIELD_OCCTYPE) != null) {
            return (String) this.get(FIELD_OCCTYPE);
        } else {
            return "";
        }
    }


    /**
     * 设置预占/占用，成员关联的自定义组织维度
     */
    public void setBgMemberJson(String bgMemberJson) {
        this.put(FIELD_BGMEMBERJSON, bgMemberJson);
    }


    /**
     * 预占/占用，成员关联的自定义组织维度
     *
     * @return
     */
    public String getBgMemberJson() {
        // An absent key reads as "". ReturnCalc drops records whose member json is empty, and this
        // includes records that never had the key.
        if (this.get(FIELD_BGMEMBERJSON) != null) {
            return (String) this.get(FIELD_BGMEMBERJSON);
        } else {
            return "";
        }
    }

}
