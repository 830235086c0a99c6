/*
 * Turns budget-control warning records into readable message text. splitWarnMap groups records by
 * a "model!bussmodel" key and then by warning scheme id. queryMemberMap resolves each entry row of
 * those records into a map from dimension number to Member. buildMessage fills each scheme's
 * message rule with those members and the row's values. Both queryMemberMap and buildMessage walk
 * the same grouped collections in the same order, so the n-th member map of a scheme group belongs
 * to the n-th entry row of that group.
 */
package kd.epm.eb.control.warning;

import static kd.epm.eb.control.warning.ControlWarningConstant.EB_WARNINGREPORT;
import static kd.epm.eb.control.warning.ControlWarningConstant.ENTRY;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

public class ControlWarningMessageCompilerHelper {

    private static final Log log = LogFactory.getLog(ControlWarningMessageCompilerHelper.class);

    /**
     * Wraps one warning record in a new collection so it goes through the same grouping, member
     * lookup and formatting as a merged batch.
     */
    public String getSingleMessage(DynamicObject warnObj) {
        DynamicObjectCollection warnCol = new DynamicObjectCollection();
        warnCol.add(warnObj);
        return getMergeMessage(warnCol);
    }

    /**
     * Groups the records, resolves members per entry row, loads the schemes for the scheme ids
     * found, then builds the text. The scheme ids come from the member map, whose keys mirror
     * those of warnMap.
     */
    public String getMergeMessage(DynamicObjectCollection warnCol) {
        Map<String, Map<Long, DynamicObjectCollection>> warnMap = splitWarnMap(warnCol);
        Map<String, Map<Long, List<Map<String, Member>>>> warnMemberMap = queryMemberMap(warnMap);
        Set<Long> ids = Sets.newHashSet();
        warnMemberMap.values().forEach(f -> ids.addAll(f.keySet()));
        Map<Long, ControlWarningScheme> schemeMap = ControlWarningHelper.queryWarningScheme(ids);
        return buildMessage(warnMap, warnMemberMap, schemeMap);
    }

    private String buildMessage(Map<String, Map<Long, DynamicObjectCollection>> warnMap,
                                Map<String, Map<Long, List<Map<String, Member>>>> warnMemberMap,
                                Map<Long, ControlWarningScheme> schemeMap) {
        // Insertion-ordered set, so a message produced by several rows with the same text appears
        // once, in first-seen order.
        LinkedHashSet<String> message = new LinkedHashSet<>(16);
        // All three maps are needed to produce any line, so an empty or null one yields no
        // messages.
        if (warnMap == null || warnMap.isEmpty() || warnMemberMap == null || warnMemberMap.isEmpty() || schemeMap == null || schemeMap.isEmpty()) {
            return message.toString();
        }
		Long modelid = null;
        Long bussmodelid = null;
        IModelCacheHelper cachehelper = null;
        Map<Long, List<Map<String, Member>>> subWarnMemberMap = null;
        List<Map<String, Member>> subWarnMemberList = null;
        ControlWarningScheme warnScheme = null;
        Map<String, Member> members = null;
        // Reused buffer for each row: user-defined root members overlaid with the row's own
        // members.
        Map<String, Member> backMembers = Maps.newHashMap();
        Map<String, BigDecimal> values = null;
        Format format = BgControlUtils.getDecimalFormatByInternetSet();
        // Rate values are printed as percentages, for example 0.1234 becomes "12.34%" and 1234.5
        // becomes "123,450.00%".
        DecimalFormat formatRate= new DecimalFormat("#,##0.00%");
        StringBuilder memberLog = new StringBuilder();
        // Per model key, holds the root member of each user-defined dimension so placeholders for
        // dimensions a row does not carry still get a value.
        Map<String, Member> userDefRoot = Maps.newHashMap();
        for (Entry<String, Map<Long, DynamicObjectCollection>> entry : warnMap.entrySet()) {
            // The group key splits back into model and business model ids, for example "10!3"
            // gives 10 and 3.
            modelid = getModelId(entry.getKey());
            bussmodelid = getBussModelId(entry.getKey());
            subWarnMemberMap = warnMemberMap.get(entry.getKey());
            if (subWarnMemberMap == null || subWarnMemberMap.isEmpty()) {
                log.info("budget-control-warning-log : subWarnMemberMap-empty " + entry.getKey());
                continue;
            }
            //用户自定义维度成员默认值
            userDefRoot.clear();
            cachehelper = ModelCacheContext.getOrCreate(modelid);
            // A null business model id means the whole model's dimension list is used; otherwise
            // only the dimensions of that business model are used.
            List<Dimension> dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList()
                    : cachehelper.getDimensionListByBusModel(bussmodelid);
            if (dimensions != null) {
                for (Dimension dimension : dimensions) {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        // The root member is the member whose number equals the dimension's own
                        // number.
                        userDefRoot.put(dimension.getNumber(), dimension.getMember(dimension.getNumber()));
                    }
                }
            }
            for (Entry<Long, DynamicObjectCollection> entryScheme : entry.getValue().entrySet()) {
                warnScheme = schemeMap.get(entryScheme.getKey());
                if (warnScheme == null) {
                    log.info("budget-control-warning-log : warnScheme-empty " + entryScheme.getKey());
                    continue;
                }
                subWarnMemberList = subWarnMemberMap.get(entryScheme.getKey());
                if (subWarnMemberList == null || subWarnMemberList.isEmpty()) {
                    log.info("budget-control-warning-log : subWarnMemberMap1-empty " + entryScheme.getKey());
                    continue;
                }
                // Runs across every entry row of every record in this scheme group, matching the
                // flat member list built by queryMemberMap. It is not reset per record.
                int index = 0;
                for (DynamicObject warnObj : entryScheme.getValue()) {
                    DynamicObjectCollection warnEntry = warnObj
                            .getDynamicObjectCollection(ControlWarningConstant.ENTRY);
                    for (int i = 0; i < warnEntry.size(); i++) {
                        // Stops the current record's rows once the member list is used up. The
                        // outer loop still moves on to later records, which then also stop at
                        // once.
                        if (index > subWarnMemberList.size() - 1) {
                            log.info("budget-control-warning-log : subWarnMemberList-empty " + i);
                            break;
                        }
                        members = subWarnMemberList.get(index);
                        // BudgetPeriod takes precedence and Period is the fallback, since a row
                        // carries one or the other.
                        Member period = members.get(SysDimensionEnum.BudgetPeriod.getNumber());
                        if (period == null) {
                            period = members.get(SysDimensionEnum.Period.getNumber());
                        }
                        index++;
                        // Lines whose period is missing or not a leaf are skipped; index has
                        // already moved past their members.
                        if (period == null || !period.isLeaf()) {// 预警取消非末级， 按月，末级参与预警
                            continue;
                        }
                        // Values keyed by calculation type for this entry row.
                        values = ControlWarningHelper.getValues(warnEntry.get(i));
                        String _message = warnScheme.getMessageRule();
                        // A scheme with an empty message rule produces no text for any of its
                        // rows.
                        if (StringUtils.isNotEmpty(_message)) {
                            memberLog.setLength(0);
                            backMembers.clear();
                            // Order matters: the row's own members are added second, so they
                            // override the user-defined roots for the same dimension.
                            backMembers.putAll(userDefRoot);
                            backMembers.putAll(members);
                            for (Entry<String, Member> entryMember : backMembers.entrySet()) {
                                // Only members that actually came from the row are logged;
                                // filled-in root defaults are left out.
                                if (members.containsKey(entryMember.getKey())) {
                                    if (memberLog.length() > 0) {
                                        memberLog.append(",");
                                    }
                                    memberLog.append(entryMember.getKey()).append("=")
                                            .append(entryMember.getValue().getNumber());
                                }
                                // Placeholders take the form {Dimension.number} and
                                // {Dimension.name}. For example, {Entity.name} becomes the entity
                                // member's name.
                                _message = replaceMessage(_message, entryMember.getKey() + ".number",
                                        entryMember.getValue().getNumber());
                                _message = replaceMessage(_message, entryMember.getKey() + ".name",
                                        entryMember.getValue().getName());
                            }
                            log.info("budget-control-warning-log : entryMember " + memberLog);
                            // Each calculation type of the scheme rule is a placeholder such as
                            // {type}. A type without a value for this row prints as zero rather
                            // than leaving the placeholder in place.
                            for (String type : warnScheme.getRule().getCalcTypes()) {
                                BigDecimal value = values.get(type);
                                if (value == null) {
                                    value = BigDecimal.ZERO;
                                }
                                String stringValue = CalculatorTypeEnum.RATE.getNumber().equals(type)?formatRate.format(value):format.format(value);
                                _message = replaceMessage(_message, type, stringValue);
                            }
                            message.add(_message);
                        }
                    }
                }
            }
        }
        // Distinct messages are joined with CRLF, one per line.
        return StringUtils.join(message, "\r\n");
    }

    /**
     * Wraps the keyword in braces and replaces every occurrence. The keyword itself is used as a
     * regex pattern.
     */
    private String replaceMessage(String _message, String keyword, String value) {
        keyword = "\\{" + keyword + "\\}";
        // quoteReplacement makes any $ or \ in the value literal instead of a group reference.
        return _message.replaceAll(keyword, Matcher.quoteReplacement(value));
    }

    /**
     * Builds a structure parallel to warnMap: same model keys and scheme ids, with one member map
     * per entry row, in record order and then row order.
     */
    public Map<String, Map<Long, List<Map<String, Member>>>> queryMemberMap(Map<String, Map<Long, DynamicObjectCollection>> warnMap) {
        Map<String, Map<Long, List<Map<String, Member>>>> memberMap = new HashMap<>(16);
        Map<Long, List<Map<String, Member>>> wMemberMap = null;
        List<Map<String, Member>> wMemberList = null;
        if (warnMap == null || warnMap.isEmpty()) {
            return memberMap;
        }
        IModelCacheHelper cachehelper = null;
        Long modelId = null;
        Long bussmodelid = null;
        // The set of entry-row field names is computed once and reused for every row.
        Set<String> fields = queryWarnFields();
        for (Entry<String, Map<Long, DynamicObjectCollection>> entry : warnMap.entrySet()) {
            modelId = getModelId(entry.getKey());
            bussmodelid = getBussModelId(entry.getKey());
            cachehelper = ModelCacheContext.getOrCreate(modelId);
            wMemberMap = new HashMap<>(16);
            memberMap.put(entry.getKey(), wMemberMap);
            for (Entry<Long, DynamicObjectCollection> warnEntry : entry.getValue().entrySet()) {
                wMemberList = new ArrayList<>(warnEntry.getValue().size());
                wMemberMap.put(warnEntry.getKey(), wMemberList);
                for (DynamicObject warnR : warnEntry.getValue()) {
                    for (DynamicObject warnObj : warnR.getDynamicObjectCollection(ENTRY)) {
                        // The list order must match buildMessage's iteration over the same
                        // collections, since it is read there by position.
                        wMemberList.add(queryMember(warnObj, cachehelper, bussmodelid, fields));
                    }
                }
            }
        }
        return memberMap;
    }

    /**
     * Creates a blank warning report with one new entry line, only to read the property names of
     * the entry type. Those names are the fields a row can hold dimension ids in.
     */
    private Set<String> queryWarnFields() {
        Set<String> fields = Sets.newHashSet();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(EB_WARNINGREPORT);
        DynamicObject newLine = report.getDynamicObjectCollection(ENTRY).addNew();
        for (IDataEntityProperty prop : newLine.getDataEntityType().getProperties()) {
            fields.add(prop.getName());
        }
        return fields;
    }

    /**
     * Resolves one entry row into dimension number to Member. Dimensions with no matching field,
     * no id, or no member found are left out, so callers can rely on non-null values.
     */
    private Map<String, Member> queryMember(DynamicObject warnObj, IModelCacheHelper cachehelper, Long bussmodelid, Set<String> fields) {
        cachehelper.getModelobj().isModelByEB();
        Map<String, Member> memberMap = Maps.newHashMap();
        if (fields == null || fields.isEmpty()) {
            return memberMap;
        }
        List<Dimension> dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList()
                : cachehelper.getDimensionListByBusModel(bussmodelid);
        String field = null;
        Long id = null;
        for (Dimension dimension : dimensions) {
            // The entry field is normally the lower-cased dimension number. BudgetPeriod instead
            // reads the period field, and Entity reads "orgunit".
            field = dimension.getNumber().toLowerCase();
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                field = SysDimensionEnum.Period.getNumber().toLowerCase();
            }
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                field = "orgunit";
            }
            // Dimensions the entry type has no field for are skipped.
            if (!fields.contains(field)) {
                continue;
            }
            id = warnObj.getLong(field);
            if (IDUtils.isNull(id)) {
                log.info("budget-control-warning-log : member-empty " + dimension.getNumber());
                continue;
            }
            // For Year, the stored id is passed through BgPeriodUtils.getPeriodYear, and the
            // member is looked up by that result.
            if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) {
            	memberMap.put(dimension.getNumber(), dimension.getMember(BgPeriodUtils.getPeriodYear(id.intValue())));
            	continue;
            }
            memberMap.put(dimension.getNumber(), dimension.getMember(id));
        }
        // User-defined dimension values sit in a child collection of dimension id and member id
        // pairs. They are added after the fixed fields, so they replace an earlier entry with the
        // same dimension number.
        DynamicObjectCollection userDefs = warnObj
                .getDynamicObjectCollection(ControlWarningConstant.ENTRY_USERDEFINED);
        if (userDefs != null) {
            for (DynamicObject ud : userDefs) {
                id = ud.getLong("dimension");
                // A dimension id not known to the model cache is skipped instead of failing.
                if (cachehelper.getDimension(id) == null) {
                    log.info("budget-control-warning-log : userDef-dimension-empty " + id);
                    continue;
                }
                memberMap.put(cachehelper.getDimension(id).getNumber(), cachehelper.getDimension(id).getMember(Long.valueOf(ud.getLong("member"))));
            }
        }
        // Removes lookups that found no member, so later getNumber and getName calls in
        // buildMessage never see null.
        Iterator<Entry<String, Member>> it = memberMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Member> entry = it.next();
            if (entry.getValue() == null) {
                log.info("budget-control-warning-log : dimension-empty " + entry.getKey());
                it.remove();
            }
        }
        return memberMap;
    }

    /**
     * Groups records first by model and business model, then by warning scheme id, keeping the
     * order of records within each scheme group.
     */
    public Map<String, Map<Long, DynamicObjectCollection>> splitWarnMap(DynamicObjectCollection warnCol) {
        Map<String, Map<Long, DynamicObjectCollection>> warnMap = Maps.newHashMap();
        Long modelId = null;
        Long bussModelId = null;
        Long warnschemeid = null;
        for (DynamicObject warn: warnCol) {
            modelId = warn.getLong("model");
            bussModelId = warn.getLong("bussmodel");
            warnschemeid = warn.getLong("warnscheme");
            // The key is both ids joined with "!", for example model 10 and business model 3 give
            // "10!3".
            warnMap.computeIfAbsent(getModelKey(modelId, bussModelId), f -> Maps.newHashMap())
                    .computeIfAbsent(warnschemeid, f -> new DynamicObjectCollection()).add(warn);
        }
        return warnMap;
    }

	/**
	 * Format is modelId + "!" + bussModelId; getModelId and getBussModelId parse it back by
	 * splitting on "!".
	 */
	private String getModelKey(Long modelId, Long bussModelId) {
		return modelId+"!"+bussModelId;
	}
	
	/**
	 * Returns the part before "!"; the key must come from getModelKey or parsing fails.
	 */
	public Long getModelId(String key) {
		return Long.parseLong(key.split("!")[0]);
	}
	/**
	 * Returns the part after "!", which is the business model id.
	 */
	public Long getBussModelId(String key) {
		return Long.parseLong(key.split("!")[1]);
	}
}
