/*
 * Finds which of the requested dimension members, period variables or dimensions are still
 * referenced by stored budget data, by running each reference registration for the request's
 * member type against its database table. The registrations are the shared register plus the
 * EB-specific or non-EB list chosen by the model type. Each one is handled either by a custom
 * checker class or by a SQL query built from the registration's fields. checkQuote returns only
 * the referenced ids, while checkQuoteResult also resolves the referencing resources and builds a
 * message from them. Both public methods clear the model cache context in a finally block when
 * they finish.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 预算数据成员引用关系
 */
public class QuoteRegDataCheck extends AbstractQuoteCheck {

    /**
     * Returns a new instance on every call, so the cached control-record table list in
     * bgControlRecordTable lasts only as long as the caller keeps this instance.
     */
    public static QuoteRegDataCheck get() {
        return new QuoteRegDataCheck();
    }

    /**
     * 对需要返回的成员进行引用关系检查并返回
     * @param checkQuote 成员检查集合
     * @return 被引用的成员
     */
    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        // The stats object gathers step notes during the check, and the finally block writes them
        // as one log line even when the check throws.
        final LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        try {
            return _checkQuote(checkQuote, stats);
        } finally {
            ModelCacheContext.remove();
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }

    }

    private Set<Long> _checkQuote(@NotNull CheckQuote checkQuote, final LogStats stats) {
        // An empty id set returns at once, before any registration lookup or database query runs.
        if (checkQuote.getMemberIds().isEmpty()) {
            return Collections.emptySet();
        }
        final List<Object[]> checkParams = this.getCheckParams(checkQuote);

        if (checkParams.isEmpty()) {
            stats.addInfo("checkParams is null.");
            return Collections.emptySet();
        }

        // getChildren is invoked on the request before any registration is queried.
        this.getChildren(checkQuote);
        // A linked set keeps ids in the order the registrations found them, and an id referenced
        // by several registrations appears only once.
        final Set<Long> quoteIds = Sets.newLinkedHashSet();

        final Map<Long, Dimension> dimensionMap = this.getModelCache(checkQuote.getModelId()).getDimensionMapById();
        for (final Object[] checkParam : checkParams) {
            // Each registration is an Object[] used by position: 0 is the resource type, 1 the
            // entity number, 2 the table, 3 the main table, 4 a custom checker class, 5 the field
            // spec, 6 the primary-key column and 7 the check type.
            final String _cusClass = (String) checkParam[4];
            final Map<Long, Set<Long>> _memberMap;
            if (StringUtils.isNotEmpty(_cusClass)) {
                try {
                    // The custom checker is created by reflection, and any failure to load,
                    // instantiate or run it is logged and rethrown as a KDBizException with the
                    // cause's message.
                    final ICustomQuoteCheck cutCheckFace = (ICustomQuoteCheck) Class.forName(_cusClass).newInstance();
                    _memberMap = cutCheckFace.getResourceMap(checkQuote, checkParam);
                } catch (Exception ex) {
                    log.error("cusQuoteCheck-init-error:" + _cusClass);
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            } else {

                // The dimension comes from the model cache by the request's dimension id, so it is
                // null for ids that are not in this model.
                _memberMap = this._checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
            }
            if (_memberMap != null && !_memberMap.isEmpty()) {
                quoteIds.addAll(_memberMap.keySet());
            }
        }
        return quoteIds;
    }


    /**
     * 加载待检查的注册信息, 按照模型类型(BAL/EB)进行筛选
     * @param checkQuote member
     * @return list
     */
    private List<Object[]> getCheckParams(CheckQuote checkQuote) {
        final IModelCacheHelper modelCache = this.getModelCache(checkQuote.getModelId());

        final List<Object[]> checkParams = Lists.newLinkedList();

        // The shared registrations for the member type are added first, and then the list picked
        // by the model type. A null list from either map adds nothing.
        List<Object[]> _checkParams = this.getRegister().get(checkQuote.getMemberType());
        if (_checkParams != null) {
            checkParams.addAll(_checkParams);
        }

        _checkParams = modelCache.getModelobj().isModelByEB() ? this.getRegEb().get(checkQuote.getMemberType()) : this.getRegMbg().get(checkQuote.getMemberType());
        if (_checkParams != null) {
            checkParams.addAll(_checkParams);
        }
        return checkParams;
    }

    /**
     * 查询检查待检查的成员在指定的资源维度总被引用的成员.
     *
     * @param checkQuote 待检查的成员
     * @param dimension  维度
     * @param checkParam 检查的资源类型
     * @return 被引用的成员及其引用资源
     */
    private Map<Long, Set<Long>> _checkQuote(CheckQuote checkQuote, final Dimension dimension, final Object[] checkParam,
                                             final LogStats stats) {
        Set<MemberQuoteResourceEnum> excludes = checkQuote.getExcludes();

        // For new-EB models the caller's exclusions are dropped and replaced by a set holding only
        // BusinessModel.
        if (NewEbAppUtil.isNewEbModel(checkQuote.getModelId())) {
            excludes = new HashSet<>(1);
            excludes.add(MemberQuoteResourceEnum.BusinessModel);
        }

        // A registration is skipped when its resource type is in the exclusion set.
        if (excludes != null && excludes.contains(checkParam[0])) {
            return Collections.emptyMap();
        }

        final String _entityNumber = (String) checkParam[1];
        String[] _tables = {(String) checkParam[2]};
        // Budget control records may span several tables, so the single registered table is
        // replaced by the list resolved for the model.
        if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
            _tables = this.getBgControlRecordTable(checkQuote);
        }

        if (StringUtils.isEmptyArray(_tables)) {
            return Collections.emptyMap();
        }

        String _field = (String) checkParam[5];
        String _pkField = (String) checkParam[6];
        // Check type 0 filters the registered field by member id, and check type 1 filters it by
        // member number. Any other value runs no query and returns an empty map.
        final int _checkType = (Integer) checkParam[7];

        if (StringUtils.isEmpty(_pkField)) {
            _pkField = "fid";
        }

        String _dimField = null;

        // A field spec such as "fmemberid,fdimid" becomes the member column fmemberid and the
        // dimension column fdimid. A spec with more than three parts is rejected.
        if (_field.indexOf(',') >= 0) {
            final String[] _tmpStr = _field.split(",");
            if (_tmpStr.length >= 1) {
                _field = _tmpStr[0];
            }
            if (_tmpStr.length >= 2) {
                _dimField = _tmpStr[1];
            }
            if (_tmpStr.length > 3) {
                throw new KDBizException(ResManager.loadResFormat("维度成员检查注册的字段数据不正确，请检查(%1)", "QuoteDataCheck_0", "epm-eb-business", _field));
            }
        }

        // A missing dimension is an error only for the member type. If a registration names an
        // entity that differs from the dimension's member model, it does not apply to that
        // dimension and is skipped.
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
            if (dimension == null) {
                throw new KDBizException("error-dimensionId." + checkQuote.getDimensionId());
            }
            if (StringUtils.isNotEmpty(_entityNumber) && !_entityNumber.equals(dimension.getMemberModel())) {
                return Collections.emptyMap();
            }
        }
        final Map<Long, Set<Long>> quoteIds = Maps.newLinkedHashMap();

        final IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());

        for (final String _table : _tables) {
            if (StringUtils.isEmpty(_table)) continue;

            // 按照引用成员查询被引用资源
            if (_checkType == 0) {
                final SqlBuilder sql = new SqlBuilder();
                // Control-record queries select only the member column, and they filter by model
                // only when the model is an EB model.
                if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
                    sql.append("select distinct ").append(_field)
                            .append(" from ").append(_table)
                            .append(" where ");
                    //仅EB模型按模型过滤
                    if(modelCacheHelper.getModelobj().isModelByEB()){
                        sql.append("fmodelid = ? and ", checkQuote.getModelId());
                    }
                } else {
                    sql.append("select distinct ").append(_pkField).append(",").append(_field)
                            .append(" from ").append(_table)
                            .append(" where ");
                }

                if (StringUtils.isNotEmpty(_dimField)) {
                    // When a dimension column was given, it is bound to the request's dimension
                    // id, and the trailing "and" joins it to the IN clause that follows.
                    sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
                }
                sql.appendIn(_field, checkQuote.getMemberIds().toArray());

                // Both helpers append clauses that start with " and", so they must come after the
                // IN clause.
                processResourceCondition(checkQuote, checkParam, sql, modelCacheHelper);
                processFilterView(checkQuote, checkParam, sql, _table);

                try (DataSet ds = this.queryQuote(sql)) {
                    if (ds != null) {
                        if (checkParam[0] == MemberQuoteResourceEnum.BGCONTROLRECORD) {
                            for (final Row row : ds) {
                                // Control records carry no resource id, so each referenced member
                                // is stored with a null resource set.
                                quoteIds.put(row.getLong(0), null);
                            }
                        } else {
                            for (final Row row : ds) {
                                // Column 1 is the member id and column 0 is the resource key. For
                                // example, rows (5, 10) and (6, 10) give {10: {5, 6}}.
                                final Set<Long> resourceIds = quoteIds.computeIfAbsent(row.getLong(1), f -> Sets.newLinkedHashSet());
                                resourceIds.add(row.getLong(0));
                            }
                        }
                    }
                }
            } else if (_checkType == 1) { // 按照资源查询被引用的成员.
                // The check is by number, so the requested ids are first turned into a
                // number-to-id map. When none resolve, no query runs and the table adds nothing.
                final Map<String, Long> memberMap = this.loadMemberMap(checkQuote, dimension);
                if (memberMap.isEmpty()) {
                    stats.addInfo("load-member is null.");
                } else {
                    final SqlBuilder sql = new SqlBuilder();
                    sql.append("select distinct ").append(_pkField).append(",").append(_field)
                            .append(" from ").append(_table)
                            .append(" where ");
                    if (StringUtils.isNotEmpty(_dimField)) {
                        sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
                    }
                    sql.appendIn(_field, memberMap.keySet().toArray());
                    processResourceCondition(checkQuote, checkParam, sql, modelCacheHelper);
                    processFilterView(checkQuote, checkParam, sql, _table);

                    try (DataSet ds = this.queryQuote(sql);) {
                        if (ds != null) {
                            for (final Row row : ds) {
                                // The number in column 1 is mapped back to its id. For example,
                                // with {"M01": 10} a row (7, "M01") adds resource 7 under member
                                // 10.
                                final Set<Long> resourceIds = quoteIds.computeIfAbsent(memberMap.get(row.getString(1)),
                                        f -> Sets.newLinkedHashSet());
                                resourceIds.add(row.getLong(0));
                            }
                        }
                    }
                }
            }
        }
        return quoteIds;
    }

    /**
     * 数据查询
     * @param sql sql
     * @return dataSet
     */
    private DataSet queryQuote(final SqlBuilder sql) {
        return DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);
    }

    /**
     * Filled on the first control-record lookup and reused for later registrations and calls on
     * the same instance.
     */
    private String[] bgControlRecordTable = null;

    private String[] getBgControlRecordTable(CheckQuote checkQuote) {
        if (bgControlRecordTable == null) {
            final IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());
            if (modelCacheHelper.getModelobj().isModelByEB()) {
                bgControlRecordTable = new String[]{"t_eb_bgcontrolrecord"};
            } else {    //按控制维度的业务模型取控制记录表
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", checkQuote.getModelId());
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryControlDims",
                        "eb_bgmcontroldimension", "id,businessmodel", builder.toArrays(), null);) {
                    if (ds != null) {
                        final List<String> tables = new ArrayList<>();
                        for (Row row : ds) {
                            String _bgControlRecordTable = BgControlUtils.getBgControlRecordTable(checkQuote.getModelId(), row.getLong("businessmodel"));
                            if (SqlBatchUtils.hasTable(_bgControlRecordTable)) {
                                tables.add(_bgControlRecordTable);
                            }
                        }
                        bgControlRecordTable = tables.toArray(new String[tables.size()]);
                    }
                }
            }
        }
        return bgControlRecordTable;
    }

    /**
     * 追加资源相关的过滤条件.
     * @param checkQuote 成员引用成员集合
     * @param checkParam 当前注册的数据信息
     * @param sql sql
     * @param modelCacheHelper model
     */
    private void processResourceCondition(CheckQuote checkQuote, Object[] checkParam, final SqlBuilder sql,
                                          final IModelCacheHelper modelCacheHelper) {

        // Dimension-view references are limited to rows with fsource '0' when dimensions are
        // checked. Report-process rows are limited to the current model.
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() && MemberQuoteResourceEnum.DimView == checkParam[0]) {
            sql.append(" and fsource = '0'");
        } else if (checkParam[0] == MemberQuoteResourceEnum.Report && "t_eb_reportprocess".equals(checkParam[2])) {
            sql.append(" and fmodel = ?", modelCacheHelper.getModelobj().getId());
        }
    }

    /**
     * 按视图过滤引用数据.
     * @param checkQuote 成员引用成员集合
     * @param checkParam 当前注册的数据信息
     * @param sql sql
     * @param tableName 需要处理的表名
     */
    private void processFilterView(CheckQuote checkQuote, Object[] checkParam, final SqlBuilder sql, String tableName) {
        // With no view id in the request, nothing is appended. Tables without a view column in
        // TABLE_VIEW are also left unfiltered.
        if (IDUtils.isNull(checkQuote.getViewId())) {
            return;
        }

        String viewField = TABLE_VIEW.get(tableName);

        if (StringUtils.isNotEmpty(viewField)) {
            sql.append(" and " + viewField + " = ?", checkQuote.getViewId());
        }
    }

    /**
     * 查询维度成员的MAP.
     *
     * @param checkQuote checkQuote
     * @param dimension  dimension
     * @return map
     */
    private Map<String, Long> loadMemberMap(CheckQuote checkQuote, Dimension dimension) {
        // Keys are numbers and values are ids. Member types other than the three handled here give
        // an empty map, so check type 1 then skips the table.
        final Map<String, Long> memberMap = Maps.newLinkedHashMap();

        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {

            // Members are read from the dimension cache, so this relies on the caller having
            // checked that the dimension is not null.
            final List<Member> members = dimension.getMemberByIds(checkQuote.getMemberIds());
            for (final Member member : members) {
                memberMap.put(member.getNumber(), member.getId());
            }
        } else if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType()) {
            final DynamicObjectCollection objects = this.loadMap("eb_periodvariable", "id, number", checkQuote.getMemberIds());
            for (final DynamicObject obj : objects) {
                memberMap.put(obj.getString("number"), obj.getLong("id"));
            }
        } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
            final DynamicObjectCollection objects = this.loadMap("epm_dimension", "id, name, number", checkQuote.getMemberIds());
            for (final DynamicObject obj : objects) {
                memberMap.put(obj.getString("number"), obj.getLong("id"));
            }
        }
        return memberMap;
    }

    /**
     * Same flow as checkQuote, but it builds a readable result from the referencing resources
     * instead of returning only the referenced ids.
     */
    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        final LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        try {
            return _checkQuoteResult(checkQuote, stats);
        } finally {
            ModelCacheContext.remove();
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }

    }

    private QuoteCheckResult _checkQuoteResult(@NotNull CheckQuote checkQuote, final LogStats stats) {
        // An empty request or a member type with no registrations passes without querying.
        if (checkQuote.getMemberIds().isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }

        final List<Object[]> checkParams = this.getCheckParams(checkQuote);

        if (checkParams.isEmpty()) {
            stats.addInfo("checkParams is null.");
            return QuoteCheckResult.PASS_RESULT;
        }

        this.getChildren(checkQuote);

        final Map<Long, Dimension> dimensionMap = this.getModelCache(checkQuote.getModelId()).getDimensionMapById();
        final StringBuilder resultBuilder = new StringBuilder();
        for (Object[] checkParam : checkParams) {
            final String _cusClass = (String) checkParam[4];
            final Map<Long, Set<Long>> _memberMap;
            if (StringUtils.isNotEmpty(_cusClass)) {
                try {
                    final ICustomQuoteCheck cutCheckFace = (ICustomQuoteCheck) Class.forName(_cusClass).newInstance();
                    _memberMap = cutCheckFace.getResourceMap(checkQuote, checkParam);
                } catch (Exception ex) {
                    log.error("cusQuoteCheck-init-error:" + _cusClass);
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            } else {
                _memberMap = this._checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
            }
            if (_memberMap != null && !_memberMap.isEmpty()) {
                // If no owning resource is found for the referenced members, this registration
                // adds no message.
                final Map<Long, Map<Integer, Set<Long>>> _resourceMap = this.getResourceMap(checkQuote, checkParam, _memberMap);
                if (_resourceMap.isEmpty()) {
                    continue;
                }

                // Each referenced member id is mapped to itself before the message is built.
                final Map<Long, Long> memberIds = Maps.newHashMapWithExpectedSize(_memberMap.size());
                for (final Long _memberId : _memberMap.keySet()) {
                    memberIds.put(_memberId, _memberId);
                }
                this.buildMsgInfo(checkQuote, checkParam, resultBuilder, checkQuote.getMemberType(), memberIds, _resourceMap);

                // The message is cut to 5000 characters and then "......" is added. Because the
                // loop stops there, the remaining registrations are not checked.
                if (resultBuilder.length() > 5000) {
                    resultBuilder.setLength(5000);
                    resultBuilder.append("......");
                    break;
                }
            }
        }
        final QuoteCheckResult result;
        // An empty message means nothing was found, so the shared pass result is returned.
        // Otherwise the result carries the built text.
        if (resultBuilder.length() == 0) {
            result = QuoteCheckResult.PASS_RESULT;
        } else {
            result = new QuoteCheckResult(true, resultBuilder.toString());
        }
        return result;
    }

    /**
     * 查询其中的关系依赖关联的资源id.
     *
     * @param checkQuote checkQuote
     * @param checkParam checkParam
     * @param memberMap  member-resource
     * @return member-resource
     */
    private Map<Long, Map<Integer, Set<Long>>> getResourceMap(CheckQuote checkQuote, Object[] checkParam, Map<Long, Set<Long>> memberMap) {
        // The map is keyed by member id, then by resource type code, and holds a set of resource
        // ids.
        MemberQuoteResourceEnum _resourceType = (MemberQuoteResourceEnum) checkParam[0];
        final String _mainTable = (String) checkParam[3];
        final String _cusClass = (String) checkParam[4];
        final Map<Long, Map<Integer, Set<Long>>> resourceMap = Maps.newLinkedHashMap();
        // When a main table is registered, the collected ids are entry ids and are resolved to
        // their parent fid. For example, member 10 with entries {100, 101} and rows (fid 7,
        // fentryid 100) and (fid 7, fentryid 101) gives {10: {type: {7}}}.
        if (StringUtils.isNotEmpty(_mainTable)) {
            final Set<Long> resourceIds = Sets.newLinkedHashSet();
            for (final Set<Long> _resIds : memberMap.values()) {
                resourceIds.addAll(_resIds);
            }
            final SqlBuilder sql = new SqlBuilder();
            sql.append("select distinct fid, fentryid from ").append(_mainTable).append(" where ")
                    .appendIn("fentryid", resourceIds.toArray());

            try (DataSet ds = DB.queryDataSet("queryResource", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (final Row row : ds) {
                        // An entry id shared by several members records its fid under each of
                        // them.
                        for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
                            if (entry.getValue().contains(row.getLong("fentryid"))) {
                                final Map<Integer, Set<Long>> map = resourceMap.computeIfAbsent(entry.getKey(), f -> new HashMap<>(32));
                                final Set<Long> ids = map.computeIfAbsent(_resourceType.getType(), l -> new HashSet<>(16));
                                ids.add(row.getLong("fid"));
                            }
                        }
                    }
                }
            }
        } else {
            // Without a main table, each member's ids are used as resource ids as they are, under
            // the registration's type code.
            for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
                final Map<Integer, Set<Long>> resource = new HashMap<>();
                resource.put(_resourceType.getType(), entry.getValue());
                resourceMap.put(entry.getKey(), resource);
            }
        }

        return resourceMap;
    }

}
