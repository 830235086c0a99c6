/*
 * Reads, writes and deletes budget-control records, which are rows logging each business bill's
 * budget amount against one member per control dimension, and adds those amounts to the budget
 * cube. Records for models where isEBByModel is true live in the shared table
 * t_eb_bgcontrolrecord; records for other models live in a per-model table named by
 * BgControlUtils. The index table t_eb_bgcontrolindex maps a bill id to the tables that hold its
 * rows. Queries first resolve models and tables, then load rows holding only member ids, then swap
 * those ids for full Member objects in one lookup per model. Saving writes the rows plus an index
 * entry, batchSaveOlap pushes the amounts to MOLAP or ROLAP storage, and checkIdempotent reads
 * stored rows to decide whether a repeated operation may pass unchanged.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * Every member is static. The only shared state is the three maps filled once in the static block.
 * They are returned by reference, so a caller that modifies one changes it for every later call in
 * the process.
 */
public class BgControlRecordUtils {

	private static final Log log = LogFactory.getLog(BgControlRecordUtils.class);

	/**
	 * Maps a system dimension number to its member-id column in the shared table. getSql and the
	 * query loop use it to read member ids for EB models.
	 */
	private static final Map<String, String> EB_RECORD_FIELDS;

	/**
	 * The same mapping for per-model record tables. These tables have no Year, Period, Scenario or
	 * Process column, and they name the audit-trail and data-type columns fatid and fdtid rather
	 * than faudittrailid and fdatatypeid.
	 */
	private static final Map<String, String> BgMd_RECORD_FIELDS;
    public static Map<String, String> getRecordFields() {
        return EB_RECORD_FIELDS;
    }
    public static Map<String, String> getBgMdRecordFields() {
        return BgMd_RECORD_FIELDS;
    }
	/**
	 * Chooses the column map matching where the model's records are stored: the shared-table map
	 * when isEBByModel is true, otherwise the per-model map.
	 */
	public static Map<String, String> getCommFields(BizModel model) {
		return model.isEBByModel() ? getRecordFields() : getBgMdRecordFields();
	}

	/**
	 * Same choice for a cached Model, decided by isModelByEB.
	 */
	public static Map<String, String> getCommFields(Model model) {
		return model.isModelByEB() ? getRecordFields() : getBgMdRecordFields();
	}

	/**
	 * Maps a system dimension number to a property name, mostly the column name without its f
	 * prefix and id suffix, so forgunitid becomes orgunit. Nothing in this class reads it.
	 */
	private static final Map<String, String> RECORD_PROPS = new HashMap<>();

	static {
        EB_RECORD_FIELDS = new HashMap<>();
		EB_RECORD_FIELDS.put(SysDimensionEnum.Entity.getNumber(),"forgunitid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Account.getNumber(),"faccountid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.BudgetPeriod.getNumber(),"fbgperiodid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Year.getNumber(),"fyearid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Period.getNumber(),"fperiodid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Currency.getNumber(),"fcurrencyid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Scenario.getNumber(),"fscenarioid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Version.getNumber(),"fversionid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.AuditTrail.getNumber(),"faudittrailid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.InternalCompany.getNumber(),"ficid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.ChangeType.getNumber(),"fctid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.DataType.getNumber(),"fdatatypeid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Process.getNumber(),"fprocessid");
		EB_RECORD_FIELDS.put(SysDimensionEnum.Metric.getNumber(),"fmetricid");

		BgMd_RECORD_FIELDS = new HashMap<>();
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.Entity.getNumber(),"forgunitid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.Account.getNumber(),"faccountid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.BudgetPeriod.getNumber(),"fbgperiodid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.Currency.getNumber(),"fcurrencyid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.Version.getNumber(),"fversionid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.AuditTrail.getNumber(),"fatid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.ChangeType.getNumber(),"fctid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.DataType.getNumber(),"fdtid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.InternalCompany.getNumber(),"ficid");
		BgMd_RECORD_FIELDS.put(SysDimensionEnum.Metric.getNumber(),"fmetricid");



		RECORD_PROPS.put(SysDimensionEnum.Entity.getNumber(),"orgunit");
		RECORD_PROPS.put(SysDimensionEnum.Account.getNumber(),"account");
		RECORD_PROPS.put(SysDimensionEnum.BudgetPeriod.getNumber(),"bgperiod");
		RECORD_PROPS.put(SysDimensionEnum.Year.getNumber(),"year");
		RECORD_PROPS.put(SysDimensionEnum.Period.getNumber(),"period");
		RECORD_PROPS.put(SysDimensionEnum.Scenario.getNumber(),"scenario");
		RECORD_PROPS.put(SysDimensionEnum.Version.getNumber(),"version");
		RECORD_PROPS.put(SysDimensionEnum.Currency.getNumber(),"currency");
		RECORD_PROPS.put(SysDimensionEnum.AuditTrail.getNumber(),"audittrail");
		RECORD_PROPS.put(SysDimensionEnum.InternalCompany.getNumber(),"ic");
		RECORD_PROPS.put(SysDimensionEnum.ChangeType.getNumber(),"changetype");
		RECORD_PROPS.put(SysDimensionEnum.DataType.getNumber(),"datatype");
		RECORD_PROPS.put(SysDimensionEnum.Process.getNumber(),"process");
		RECORD_PROPS.put(SysDimensionEnum.Metric.getNumber(),"metric");

	}

	public static Map<String, String> getRecordProps() {
		return RECORD_PROPS;
	}


	/**
	 * Removes every record of one bill. It deletes from each table in crTables when any are given,
	 * otherwise from the shared table, and then always deletes the bill's index rows for the given
	 * entity number. A null entityNumber or bizId returns before anything is deleted.
	 */
	public static void delete(String entityNumber, String bizId, Set<String> crTables) {
        if (entityNumber == null || bizId == null) {
            return;
        }
        if (crTables != null && !crTables.isEmpty()) {
            for (String crTable : crTables) {
                execute(BgBaseConstant.epm, "delete from " + crTable + " where fbizid = ?",
                        new Object[]{bizId});
            }
        } else {
            DB.execute(BgBaseConstant.epm,
                    "delete from t_eb_bgcontrolrecord where fbizid = ?",
                    new Object[]{bizId});
        }

        DB.execute(BgBaseConstant.epm,
                "delete from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?",
                new Object[] {entityNumber, bizId});
    }

	/**
	 * Deletes records one row at a time by fid, choosing each record's table from its own model.
	 * EB models use the shared table; others use the table for their model id and control business
	 * model id. A null table name skips that record.
	 */
	public static void delete(Set<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        String crTable = null;
        for (BgControlRecord record : records) {
            if (record.getBizModel().isEBByModel()) {
                crTable = "t_eb_bgcontrolrecord";
            } else {
                crTable = BgControlUtils.getBgControlRecordTable(record.getModelId(), record.getBizModel().getControlBusModelId());
            }
            if (crTable != null) {
                execute(BgBaseConstant.epm, "delete from " + crTable + " where fid = ?"
                        , new Object[]{record.getId()} );
            }
        }
    }

    private static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

	/**
	 * Builds the select list and from-clause for a model's record table, without a where-clause,
	 * which callers append. EB models get a fixed list including ten fuserdefinedid columns. Other
	 * models get the common columns plus one column per model dimension that is user-defined or
	 * internal company, matching the columns saveBgMd inserts. The column checks run here so
	 * fentryid, foccperiodid, focctype and fbgmemberjson exist before the returned text is
	 * executed.
	 */
	public static StringBuilder getSql(BizModel model){
        StringBuilder sql = new StringBuilder();
        if (model.isEBByModel()) {
            sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ")
                    .append("freqorgunitid, forgunitid, freqaccountid, faccountid, ")
                    .append("fbgperiodid, fyearid, fperiodid, foccperiodid,focctype,fbgmemberjson, ")
                    .append("fcurrencyid, fscenarioid, fversionid, faudittrailid, ficid, fctid, fdatatypeid, fprocessid, fmetricid, ")
                    .append("fuserdefinedid1, fuserdefinedid2, fuserdefinedid3, fuserdefinedid4, fuserdefinedid5, fuserdefinedid6, fuserdefinedid7, fuserdefinedid8, fuserdefinedid9, fuserdefinedid10, ")
                    .append("famount,fentryid,fruleid,fcreatetime,frequestId,fstatus");
        } else {
            // fentryid is in the select list below, so the column is added first when an older
            // per-model table lacks it.
            checkExistEntryByRecord(model.getBgControlRecordTable());
            sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ")
                    .append("freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid,focctype,fbgmemberjson, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, ")
                    .append("fentryid,fruleid,fcreatorid,fcreatetime,frequestId,fstatus,");
            // The model's dimensions must already be set; the full query method loads them when
            // empty before calling here. Each appended field ends in a comma, and famount then
            // closes the list.
            for (Dimension dimension : model.getDimensions()) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    sql.append(BgControlUtils.getUserDefinedIdField(dimension))
                            .append(',');
                } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    sql.append(getBgMdRecordFields().get(dimension.getNumber()))
                            .append(',');
                }
            }
            sql.append("famount");
        }
        sql.append(" from ")
                .append(model.getBgControlRecordTable());

        checkExistOccPeriodByRecord(model.getBgControlRecordTable());
        checkExistOccTypeByRecord(model.getBgControlRecordTable());

        return sql;
    }

	/**
	 * Loads every record of the given bills without the caller knowing their models. The index
	 * table gives the per-model tables, the shared table is always added, each table yields the
	 * model ids it holds, and the full query then runs on those models. Null or empty input
	 * returns an empty list.
	 */
	public static List<BgControlRecord> query(Set<String> bizIds) {
        List<BgControlRecord> records = new ArrayList<>();
        if (bizIds == null || bizIds.isEmpty()) {
            return records;
        }

        // 查询bizId对应的控制记录表
        Set<String> crTables = Sets.newHashSet();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select ftable from ").append("t_eb_bgcontrolindex")
                .append(" where ");
        sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
        DataSet ds = DB.queryDataSet("queryIndex", BgBaseConstant.epm, sql);
        try {
            for (Row row : ds) {
                crTables.add(row.getString("ftable"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // 控制记录表
        crTables.add("t_eb_bgcontrolrecord");

        // A linked map keeps models in discovery order, which sets the order of their queries. A
        // model found again under the same getKey overwrites the earlier entry.
        Map<Long, BizModel> models = Maps.newLinkedHashMap();
        for (String crTable : crTables) {
            queryModels(bizIds, crTable, models);
        }


        return query(bizIds, models);

    }

	/**
	 * Adds one BizModel to models for each distinct fmodelid stored for the bills in crTable,
	 * writing into the map shared across the calls for each table. For a non-EB model, the control
	 * business model id is parsed from the table name, so t_eb_cr123 gives 123. A suffix that is
	 * not a number makes Long.valueOf throw NumberFormatException.
	 */
	private static void queryModels(Set<String> bizIds, String crTable, Map<Long, BizModel> models) {

		SqlBuilder sql = new SqlBuilder();
		// 查询bizId对应的单据控制模型ID
		sql.append("select fmodelid from ").append(crTable)
				.append(" where ");
		sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
		sql.append(" group by fmodelid");

        // Caches the loaded model object per model id within this call. Each row still gets its
        // own BizModel, because the business model id taken from the table name is set on it.
        Map<Long, DynamicObject> modelObjs = new HashMap<Long, DynamicObject>(10);
        DynamicObject bizObj = null;
        BizModel model = null;
        DataSet ds = DB.queryDataSet("queryModelId", BgBaseConstant.epm, sql);
        try {
            for (Row row : ds) {
                bizObj = modelObjs.computeIfAbsent(row.getLong("fmodelid") ,
						f -> ModelUtils.getModel(row.getLong("fmodelid")));
				model = new BizModel(bizObj);

                // 非EB模型从控制记录表名中取业务模型ID
                if (!model.isEBByModel()) {
                    if (crTable != null && crTable.startsWith("t_eb_cr")) {
                        model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
                    }
                }
                models.put(model.getKey(), model);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

	/**
	 * Single-bill form: wraps bizId in a set and runs the full query with the given models. A null
	 * bizId gives an empty list.
	 */
	public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models) {
        List<BgControlRecord> records = new LinkedList<>();
        if (bizId == null) {
            return records;
        }
        Set<String> bizIds = new HashSet<>();
        bizIds.add(bizId);
		return query(bizIds, models);
    }

	/**
	 * Builds the model map from bizModelMap, whose keys are model ids and values are control
	 * business model ids, then queries one bill. An EB model adds one BizModel. Any other model
	 * adds one BizModel per business model id, each with that id set, so each per-model table is
	 * read. bizModels is filled in place and doubles as output; a null bizId or empty bizModelMap
	 * returns an empty list before any model is loaded.
	 */
	public static List<BgControlRecord> query(String bizId, Map<Long, Set<Long>> bizModelMap, Map<Long, BizModel> bizModels) {
        List<BgControlRecord> records = new LinkedList<>();
        if (bizId == null || bizModelMap.isEmpty()) {
            return records;
        }
        Set<String> bizIds = new HashSet<>();
        bizIds.add(bizId);

        BizModel bizModel = null;
        DynamicObject bizModelObj = null;
        for (Map.Entry<Long, Set<Long>> entry : bizModelMap.entrySet()) {
            bizModelObj = ModelUtils.getModel(entry.getKey());
            bizModel = new BizModel(bizModelObj);

            if (bizModel.isEBByModel()) {
                bizModels.put(bizModel.getKey(), bizModel);
            } else {
                for (Long busModelId : entry.getValue()) {
                    bizModel = new BizModel(bizModelObj);
                    bizModel.setControlBusModelId(busModelId);
                    bizModels.put(bizModel.getKey(), bizModel);
                }
            }
        }

        return query(bizIds, bizModels);
	}

    /**
     * Queries only the bills' own rows, leaving out rows of other bills that reference them
     * through frefbizid.
     */
    public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models) {
        return query(bizIds, models, false);
    }

    /**
     * Runs one query per model against that model's table and turns each row into a
     * BgControlRecord holding id-only members, collecting the ids per model key and dimension as
     * it goes. With hasRefBill, rows whose frefbizid is one of the bills are added through a
     * union. Null entries in models are replaced in place with a loaded BizModel, and models
     * without dimensions get their control dimensions loaded and stored on them. queryMember then
     * swaps the ids for full members.
     */
    public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models, boolean hasRefBill) {
		List<BgControlRecord> records = new LinkedList<>();

		if (bizIds == null || bizIds.isEmpty()) {
			return records;
		}

        StringBuilder sql = null;
        StringBuilder basesql = null;
		BizModel model = null;
		Long modelId = null;
		Map<String, String> fields = null;
		Map<Long, Map<String, Set<Long>>> bizModelIdsMap = new LinkedHashMap<>();

		for (Map.Entry<Long, BizModel> entry : models.entrySet()) {
			modelId = entry.getKey();
			model = entry.getValue();
			if (model == null) {
                model = new BizModel(ModelUtils.getModel(modelId));
				entry.setValue(model);
			}

			modelId = model.getId();
			// Dimensions are loaded at most once per BizModel and kept on it; both getSql and the
			// row loop below need them.
			if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
				BgControlUtils.queryControlDimension(model);
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
				dimensions = model.filterControlDims(dimensions);
				model.setDimension(dimensions);
			}

            basesql = getSql(model);
            // The parameter list starts with the bill ids in set order, matching the placeholders
            // of the in-list; the union branch appends the same ids again. For example, three bill
            // ids with hasRefBill give six placeholders and six parameters.
            List<Object> sqlParams = new ArrayList<Object>(bizIds);
            sql = new StringBuilder(basesql);
            sql.append(" where fbizid in (")
                    .append(SqlBatchUtils.getBatchParamsSql(bizIds.size()))
                    .append(")");

            // 是否带上原始单据
            if (hasRefBill) {
                // union rather than union all, so a row matching both conditions comes back once.
                sql.append(" union ").append(basesql)
                        .append(" where frefbizid in (")
                        .append(SqlBatchUtils.getBatchParamsSql(bizIds.size()))
                        .append(")");

                sqlParams.addAll(bizIds);
            }
            DataSet ds = queryDataSet("queryControlRecord", BgBaseConstant.epm, sql.toString(), sqlParams.toArray());
            try {
                if (ds != null) {
                    String field = null;
                    Row row = null;
                    BgControlRecord record = null;
                    while (ds.hasNext()) {
                        row = ds.next();
                        record = new BgControlRecord();
                        record.setId(row.getLong("fid"));
                        record.setModelId(row.getLong("fmodelid"));
                        record.setEntityNumber(row.getString("fentitynumber"));
                        record.setBizId(row.getString("fbizid"));
                        record.setBizNumber(row.getString("fbiznumber"));
                        record.setOperation(row.getString("foperation"));
                        record.setAmount(row.getBigDecimal("famount"));
                        record.setBizModel(model);
                        record.setRefBizId(row.getString("frefbizid"));
                        // Member ids are wrapped in id-only Member objects here; queryMember later
                        // replaces the dimension members and, where found, these requesting and
                        // occurrence members.
                        record.setOccPeriod(new Member(row.getLong("foccperiodid")));
                        record.setOccType(row.getString("focctype"));
                        record.setBgMemberJson(row.getString("fbgmemberjson"));
                        record.setRequestId(row.getString("frequestId"));
                        record.setStatus(row.getString("fstatus"));
                        record.setReqOrgUnit(new Member(row.getLong("freqorgunitid")));
                        record.setReqAccount(new Member(row.getLong("freqaccountid")));

                        // Each control dimension's id is read from its user-defined id column or,
                        // for a system dimension, from the column given by the model's field map,
                        // so every system control dimension needs an entry in that map.
                        fields = getCommFields(model);
                        for (Dimension dimension : model.getDimensions()) {
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                field = BgControlUtils.getUserDefinedIdField(dimension);
                            } else {
                                field = fields.get(dimension.getNumber());
                            }
                            record.setMemberId(dimension.getNumber(), row.getLong(field));
                        }

						record.setEntryId(row.getLong("fentryid"));
						// 操作时间
						record.setCreateTime(row.getDate("fcreatetime"));
						record.setSetting(row.getLong("fruleid"));
						records.add(record);

						// Records this row's member ids per model key and dimension, so
						// queryMember can load all of them with one call per model.
						buildQueryMap(bizModelIdsMap, record);
                    }
				}
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        queryMember(records, bizModelIdsMap);
        return records;
    }

    private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }

	/**
	 * Replaces the id-only members on each record with members loaded from the dimension member
	 * data. Loading happens once per model key and the converted members are cached. One Member
	 * object is shared by every record of that model that points at the same id, and setDimension
	 * is called on that shared object. When a dimension has no loaded members, or a record's id
	 * has no member, it calls ControlException.errorQueryRecordMember and returns, leaving later
	 * records unchanged.
	 */
	private static void queryMember(List<BgControlRecord> bgRecords, Map<Long, Map<String, Set<Long>>> bizModelIdsMap) {
        if (bgRecords == null || bgRecords.isEmpty()) {
            return;
        }

		BizModel bizModel = null;
		Map<String, Set<Long>> memberIdsMap = null;
		// A null id map is rebuilt from the records themselves, so callers may pass null.
		if (bizModelIdsMap == null) {
			bizModelIdsMap = new LinkedHashMap<>(16);
			for (BgControlRecord record : bgRecords) {
				buildQueryMap(bizModelIdsMap, record);
			}
		}

		// 查询维度成员
		Map<Long, Map<String, Map<Object, Member>>> bizModelMap = new LinkedHashMap<>();
		Map<String, Map<Object, Member>> membersMap = null;
		Map<Object, Member> members = null;
		Member member = null;

		Long memberId = null;
		for (BgControlRecord record : bgRecords) {
			bizModel = record.getBizModel();
			memberIdsMap = bizModelIdsMap.get(bizModel.getKey());
			membersMap = bizModelMap.get(bizModel.getKey());
			if (membersMap == null) {
				// Loads the model's members the first time its key is seen. The result maps
				// dimension number to member id to DynamicObject, and each entry is converted to a
				// Member here once.
				Map<String, Map<Object, DynamicObject>> _membersMap = MemberServiceHelper
						.queryByIds(bizModel.getDimensionMap(), memberIdsMap);
				membersMap = new HashMap<>(_membersMap == null ? 10 : _membersMap.size());
                if (_membersMap != null) {
                    for (Map.Entry<String, Map<Object, DynamicObject>> entry : _membersMap.entrySet()) {
                        members = new HashMap<Object, Member>(entry.getValue() == null ? 10 : entry.getValue().size());
                        membersMap.put(entry.getKey(), members);
                        for (Map.Entry<Object, DynamicObject> entry1 : entry.getValue().entrySet()) {
                            members.put(entry1.getKey(), Member.loadFromDynamicObject(entry1.getValue()));
                        }
                    }
                }
                bizModelMap.put(bizModel.getKey(), membersMap);
            }

            for (Dimension dimension : bizModel.getDimensions()) {
                members = membersMap.get(dimension.getNumber());
                if (members == null) {
                    ControlException.errorQueryRecordMember(dimension.getNumber());
                    return;
                }
                member = members.get(record.getMemberId(dimension.getNumber()));
                if (member == null) {
                    ControlException.errorQueryRecordMember(dimension.getNumber());
                    return;
                }
                member.setDimension(dimension);
                record.setMember(member);

                // The requesting org unit and requesting account belong to the Entity and Account
                // dimensions. buildQueryMap added their ids to the same id sets, so they are found
                // here. An id of null or 0 keeps the id-only member.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
                    memberId = record.getReqOrgUnitId();
                    if (memberId != null && memberId != 0){
                        member = members.get(memberId);
                        if (member != null){
                            member.setDimension(dimension);
                            record.setReqOrgUnit(member);
                        }
                    }
                }else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    memberId = record.getReqAccountId();
                    if (memberId != null && memberId != 0){
                        member = members.get(memberId);
                        if (member != null){
                            member.setDimension(dimension);
                            record.setReqAccount(member);
                        }
                    }
                }

                // Because && binds tighter than ||, this matches the Period dimension only when
                // the occurrence period id is nonzero, and matches the BudgetPeriod dimension
                // every time. A missing member leaves the id-only occurrence period in place.
                // buildQueryMap uses the same test, so each id looked up here was requested.
                if (record.getOccPeriodId() != null && record.getOccPeriodId() != 0 && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getOccPeriodId();
                    member = members.get(memberId);
                    if (member != null){
                        member.setDimension(dimension);
                        record.setOccPeriod(member);
                    }
                }


            }
        }
    }

	/**
	 * Adds the record's member ids to the set for its model key and dimension, creating the maps
	 * on first use. Requesting org unit, requesting account and occurrence period ids go into the
	 * Entity, Account and period sets, so one lookup per dimension covers them. The sets drop ids
	 * repeated across records.
	 */
	private static void buildQueryMap(Map<Long, Map<String, Set<Long>>> bizModelIdsMap, BgControlRecord record) {
		BizModel bizModel = record.getBizModel();
		Map<String, Set<Long>> memberIdsMap = bizModelIdsMap.computeIfAbsent(bizModel.getKey(), k -> Maps.newLinkedHashMap());
		for (Dimension dimension : bizModel.getDimensions()) {
			Set<Long> memberIds = memberIdsMap.get(dimension.getNumber());
			if (memberIds == null) {
				memberIds = new HashSet<>();
				memberIdsMap.put(dimension.getNumber(), memberIds);
			}
			memberIds.add(record.getMemberId(dimension.getNumber()));

			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
                Long memberId = record.getReqOrgUnitId();
                if (memberId != null && memberId != 0){
                    memberIds.add(memberId);
                }
            }else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                Long memberId = record.getReqAccountId();
                if (memberId != null && memberId != 0){
                    memberIds.add(memberId);
                }
            }

            if (record.getOccPeriodId()!=null && record.getOccPeriodId()!=0 && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                memberIds.add(record.getOccPeriodId());
            }


        }
    }

    /**
     * Adds the records' amounts to the cube, grouped by model key, and skips check-only records.
     * Only models present in models are saved, so a record whose model key has no matching
     * BizModel there is not written. EB models go to saveMolap and the others to saveRolap. Null
     * models or records, or empty records, return at once.
     */
    public static void batchSaveOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        if (models == null || records == null || records.isEmpty()) {
            return;
        }

		Long modelId = null;
		Map<Long, Collection<BgControlRecord>> batchMap = new HashMap<>();
		Collection<BgControlRecord> batchs = null;
		for (BgControlRecord record : records) {
			if (record.isOnlyCheck()) {
				continue;
			}
			modelId = record.getBizModel().getKey();
			batchs = batchMap.get(modelId);
			if (batchs == null) {
				batchs = new ArrayList<BgControlRecord>();
				batchMap.put(modelId, batchs);
			}
			batchs.add(record);
		}

		// Sets the budget-control audit event on OlapContext before any save, so the saves below
		// carry it. It is not reset in this method.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BudgetControl));
		// 更新立方
        for (BizModel model : models) {
			batchs = batchMap.get(model.getKey());
			if (batchs == null || batchs.isEmpty()) {
				continue;
			}
			if (model.isEBByModel()) {
				saveMolap(model, batchs);
			} else {
				saveRolap(model, batchs);
			}
		}

	}
	/**
	 * Sums the amounts of records sharing a member key into one OlapData, then saves the sums by
	 * increment. For example, two records with the same key and amounts 100 and 50 yield one cell
	 * of 150. Member numbers follow the order of the model cache's dimension numbers, the same
	 * array passed to saveDataByIncrement, so each cell's numbers line up with the dimensions.
	 */
	private static void saveMolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }

		String[] dimensionNums = null;
		String[] memberNums = null;
		dimensionNums = model.getModelCache().getDimensionNums();
		Map<String, Dimension> dimensionMap = model.getDimensionMap();
		String dataKey = null;
		Map<String,OlapData> olapDataMap = Maps.newHashMapWithExpectedSize(records.size());

		OlapData olapData = null;
		for (BgControlRecord record : records) {
			if (record.isOnlyCheck()) {
				continue;
			}
			dataKey = record.getMemberKey();
			memberNums = new String[dimensionNums.length];
			for (int i = 0; i < dimensionNums.length; i++) {
				memberNums[i] = record.getMember(dimensionMap.get(dimensionNums[i])).getNumber();
				// A null member number is reported through ControlException.erorrOther, naming the
				// dimension.
				if (memberNums[i] == null) {
					ControlException.erorrOther("member number is null. dimension number is " + dimensionNums[i]);
				}
			}

			olapData = olapDataMap.get(dataKey);
			if (olapData == null) {
				// A new cell starts at zero, so the first record's amount is added the same way as
				// the rest.
				olapData = new OlapData(dataKey, memberNums, BigDecimal.ZERO);
			}
			olapData.setValue(olapData.getValue().add(record.getAmount()));
			olapDataMap.put(dataKey, olapData);
		}

		if(!olapDataMap.isEmpty()) {
			LogStats stats = new LogStats("budget-shrek-log : ");
			stats.addInfo("begin-save-controlRecord.");

			// metaKeys stops a cell from being added twice to one save when two data keys give the
			// same meta key; the second is logged and dropped.
			Set<String> metaKeys = Sets.newHashSetWithExpectedSize(olapDataMap.size());
			// try-with-resources closes the save handle when the loop ends or throws, and the
			// finally block logs the stats in both cases.
			try (IShrekSave save = ShrekOlapServiceHelper.saveDataByIncrement(model.getModelCache().getModelobj(), dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))){
				for (OlapData _olapData : olapDataMap.values()) {
					if(metaKeys.add(_olapData.calcMetaKey())) {
						save.add(_olapData.getMemberNums(), _olapData.getValue());
					}else{
						log.error("olap-data is save repetition." + _olapData.calcMetaKey());
					}

				}
			} finally {
				stats.addInfo("end-save-controlRecord.");
				log.info(stats.toString());
			}
		}
	}

	/**
	 * The same aggregation as saveMolap, for non-EB models. Amounts with the same member key are
	 * summed into one KDCell, and member numbers follow the order of model.getDimensions(). The
	 * cells are sent with saveByAdd against the model and its control business model. Nothing is
	 * sent when every record is check-only.
	 */
	private static void saveRolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }

        String dataKey = null;
        String[] memberNums = null;
        List<IKDCell> cells = new LinkedList<IKDCell>();
        Map<String, IKDCell> olapDataMap = new HashMap<String, IKDCell>();
        IKDCell cell = null;
		List<Dimension> dimensions = model.getDimensions();
		Dimension dimension = null;
        for(BgControlRecord record : records){
            if (record.isOnlyCheck()) {
                continue;
            }
			dataKey = record.getMemberKey();

			memberNums = new String[dimensions.size()];
            int in = dimensions.size();
            for (int i = 0; i < in; i++) {
				dimension = dimensions.get(i);
				memberNums[i] = record.getMember(dimension).getNumber();
                if (memberNums[i] == null) {
					ControlException.erorrOther("member number is null. dimension number is " + dimension.getNumber());
                }
            }

            if (olapDataMap.containsKey(dataKey)) {
                cell = olapDataMap.get(dataKey);
                // Adds to the existing cell's value in place, so the map entry does not need
                // replacing.
                cell.getValue().setDecimal(cell.getValue().getDecimal().add(record.getAmount()));
            } else {
                olapDataMap.put(dataKey, KDCell.of(memberNums, record.getAmount()));
            }
        }

        cells.addAll(olapDataMap.values());

        if (!cells.isEmpty()) {
            // The dimension arrays and dimension map set next tell the OLAP service which
            // dimensions the member numbers in each cell refer to.
            IKDOlapRequest request = KDOlapRequestUtils.of(model.getId(), model.getControlBusModelId(), null, cells);
            request.getOlapData().setUseDimension(model.getDimensionArrays());
            request.getOlapData().setDimensionMap(model.getDimensionMap(model.getModelCache()));

            request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT",KDValue.valueOf(BgConstant.TRUE_STR));//忽略保存文字
            request.getProperties().setPropertyValue("IGNORE_PERM_SAVE",KDValue.valueOf(BgConstant.TRUE_STR));//忽略保存权限
            request.getProperties().setPropertyValue("IGNORE_DATA_LOCK",KDValue.valueOf(BgConstant.TRUE_STR)); //忽略数据锁定
            request.getProperties().setPropertyValue("IGNORE_SAVE_TRANSACTION",KDValue.valueOf(BgConstant.TRUE_STR)); //不使用事务

            IOlapServiceCaller caller = new OlapServiceCaller();
            caller.saveByAdd(request);
        }
    }

    public static void backOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        if (models == null || records == null || records.isEmpty()) {
            return;
        }
	}

	/**
	 * Persists records split by storage. EB-model records are saved through the ORM as
	 * eb_bgcontrolrecord objects. The rest are grouped by model key and batch-inserted by saveBgMd
	 * into their per-model table. Check-only records are kept once per member key plus member
	 * json, so two check-only records with key K and json J save one row; other records are never
	 * de-duplicated.
	 */
	public static void save(Collection<BgControlRecord> bgControlRecords) {
		if (bgControlRecords == null || bgControlRecords.isEmpty()) {
			return;
		}

		List<DynamicObject> ebs = Lists.newArrayListWithCapacity(bgControlRecords.size());
		Map<Long, List<BgControlRecord>> bgMdsMap = Maps.newHashMapWithExpectedSize(bgControlRecords.size());
		List<BgControlRecord> _records = null;
		Set<String> onlyChecks = new HashSet<String>(16);
		for (BgControlRecord record : bgControlRecords) {
			if (record.isOnlyCheck()) {
				String key = record.getMemberKey()+ "!" + record.getBgMemberJson();
				if (onlyChecks.contains(key)) {
					continue;
				} else {
					onlyChecks.add(key);
				}
			}
			if (record.getBizModel().isEBByModel()) {
				ebs.add(record.getObject());
			} else {
				_records = bgMdsMap.computeIfAbsent(record.getBizModel().getKey(), f -> new ArrayList<>());
				_records.add(record);
			}
		}

		if (!ebs.isEmpty()) {
			// The column checks run before the ORM save so the columns the entity writes exist in
			// the shared table.
			checkExistEntryByRecord("t_eb_bgcontrolrecord");
			checkExistOccPeriodByRecord("t_eb_bgcontrolrecord");
			checkExistOccTypeByRecord("t_eb_bgcontrolrecord");

			DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrecord");
			SaveServiceHelper.save(rec.getDataEntityType(), ebs.toArray(new DynamicObject[ebs.size()]));
			DynamicObject record = ebs.get(0);
			// The index entry uses only the first record's entity number and bill id, so all EB
			// records in one call are taken as belonging to that bill.
			BgControlUtils.createCRRecord(record.getString("entitynumber"), record.getString("bizid"), "t_eb_bgcontrolrecord");
		}

		if (!bgMdsMap.isEmpty()) {
			for (List<BgControlRecord> bgMds : bgMdsMap.values()) {
				if (!bgMds.isEmpty()) {
					saveBgMd(bgMds.get(0).getBizModel(), bgMds);
				}
			}
		}
	}

    /**
     * Inserts the records into the model's per-model table with one batch statement. The column
     * list has 28 fixed columns, then one column for each control dimension of the business model
     * that is user-defined or internal company. fieldSize counts them to size the placeholder
     * list, so two such dimensions give 30 placeholders. Each row's values are added in exactly
     * this order, so any change to the columns must be mirrored in the value list below.
     */
    private static void saveBgMd(BizModel model, List<BgControlRecord> bgControlRecords) {
        if (model == null || bgControlRecords == null || bgControlRecords.isEmpty()) {
            return;
        }
		String controlTable = BgControlUtils.getBgControlRecordTable(model.getId(), model.getControlBusModelId());

		checkExistEntryByRecord(controlTable);
		checkExistOccPeriodByRecord(controlTable);
		checkExistOccTypeByRecord(controlTable);

		// 预算表维度控制组合
		List<kd.epm.eb.common.cache.impl.Dimension> dimensions = model.getModelCache().getDimensionListByBusModel(model.getControlBusModelId());
		// Count of the fixed columns named in the two appends below.
		int fieldSize = 28;
        StringBuilder sql = new StringBuilder();

        sql.append("insert into ").append(controlTable)
                .append(" (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, ");
        sql.append("fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, famount, fcreatetime, fcreatorid, fruleid, frefbizid, fentryid, foccperiodid, focctype,fbgmemberjson,frequestId,fstatus");
        Set<String> userDims = Sets.newHashSet();
		for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
			if (model.getControlDims() != null && model.getControlDims().contains(dimension.getId())) {
				// 判断是否为自定义维度
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					sql.append(", ").append(BgControlUtils.getUserDefinedIdField(dimension));
					fieldSize++;
					userDims.add(dimension.getNumber());
				} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
					sql.append(", ").append(getBgMdRecordFields().get(dimension.getNumber()));
					fieldSize++;
				}
			}
		}
		sql.append(") values (").append(SqlBatchUtils.getBatchParamsSql(fieldSize)).append(")");

		log.info("budget-control-log : userDims" + JSONUtils.toString(userDims));

        // One timestamp and one user id are shared by every row of the batch.
        Timestamp time = new Timestamp(System.currentTimeMillis());
        Long userId = UserUtils.getUserId();
        List<Object[]> sqlParams = Lists.newArrayListWithCapacity(bgControlRecords.size());
        List<Object> sqlParam = null;



        for (BgControlRecord record : bgControlRecords) {
            sqlParam = Lists.newArrayListWithExpectedSize(fieldSize);
            // Each row gets a fresh global id for fid.
            sqlParam.add(DBServiceHelper.genGlobalLongId());
            sqlParam.add(model.getId());
            sqlParam.add(record.getEntityNumber());
            sqlParam.add(record.getBizId());
            sqlParam.add(record.getBizNumber());
            sqlParam.add(record.getOperation());

            sqlParam.add(record.getReqOrgUnitId());
            // These ids come from the record's loaded members, so each listed system dimension
            // needs a member on the record.
            sqlParam.add(record.getMember(SysDimensionEnum.Entity.getNumber()).getId());
            sqlParam.add(record.getReqAccountId());
            sqlParam.add(record.getMember(SysDimensionEnum.Account.getNumber()).getId());

            sqlParam.add(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Currency.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Version.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.AuditTrail.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.ChangeType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.DataType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Metric.getNumber()).getId());

            sqlParam.add(record.getAmount());
            sqlParam.add(time);
            sqlParam.add(userId);
            // A missing rule id is written as 0 and an empty reference bill id as a single space,
            // so neither value is written as null.
            sqlParam.add(record.getSetting() != null ? record.getSetting() : Long.valueOf(0));
            sqlParam.add(StringUtils.isNotEmpty(record.getRefBizId()) ? record.getRefBizId() :  " ");

			sqlParam.add(record.getEntryId());
			sqlParam.add(record.getOccPeriod() != null ? record.getOccPeriodId() : 0L);
			sqlParam.add(record.getOccType());
			sqlParam.add(record.getBgMemberJson());
			sqlParam.add(record.getRequestId());
			sqlParam.add(record.getStatus());

            // Uses the same dimension order and filter as the column list, so the extra values
            // line up with the extra columns.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
				if (!model.getControlDims().contains(dimension.getId())) {
                    continue;
                }
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
                        || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    sqlParam.add(record.getMember(dimension.getNumber()).getId());
					if (IDUtils.isNull(record.getMember(dimension.getNumber()).getId())) {
						log.info("budget-control-log : member-id-isepmpt" + dimension.getNumber());
					}
				}
            }
            sqlParams.add(sqlParam.toArray(new Object[sqlParam.size()]));
        }

        if (!sqlParams.isEmpty()) {
            // The index entry is written after the insert and uses the first record's entity
            // number and bill id.
            DB.executeBatch(BgBaseConstant.epm, sql.toString(), sqlParams);
            BgControlRecord record = bgControlRecords.get(0);
			BgControlUtils.createCRRecord(record.getEntityNumber(), record.getBizId(), controlTable);

        }
    }

    /**
     * Adds a non-null bigint fentryid column with default 0 when the table lacks it. The alter
     * runs in its own new transaction. A failure marks that transaction for rollback and is
     * swallowed, so the caller carries on and the caller's transaction is untouched. A null table
     * name does nothing.
     */
    public static void checkExistEntryByRecord(String controlTable) {
        if(controlTable == null){
            return;
        }
        if (SqlBatchUtils.hasColumn(controlTable, "fentryid")) {
            return;
        }

        String sql = "alter table "+controlTable+" add (fentryid bigint default 0 not null)";
        try(TXHandle tx = TX.requiresNew("checkExistEntry")){
            try {
                DB.execute(BgBaseConstant.epm, sql);
            } catch (Exception e) {
                tx.markRollback();
            }
        }
    }

    /**
     * Same check for foccperiodid, the column that occurrence-period ids are read from and written
     * to.
     */
    public static void checkExistOccPeriodByRecord(String controlTable) {
        if(controlTable == null){
            return;
        }
        if (SqlBatchUtils.hasColumn(controlTable, "foccperiodid")) {
            return;
        }

        String sql = "alter table "+controlTable+" add (foccperiodid bigint default 0 not null)";
        try(TXHandle tx = TX.requiresNew("checkExistOccPeriod")){
            try {
                DB.execute(BgBaseConstant.epm, sql);
            } catch (Exception e) {
                tx.markRollback();
            }
        }
    }

    /**
     * Checks and adds two text columns, focctype and fbgmemberjson, each defaulting to a single
     * space. Each runs separately in its own new transaction, so a failure on the first does not
     * stop the second.
     */
    public static void checkExistOccTypeByRecord(String controlTable) {
        if(controlTable == null){
            return;
        }
        if (!SqlBatchUtils.hasColumn(controlTable, "focctype")) {
            String sql = "alter table "+controlTable+" add (focctype nvarchar(80) not null default ' ')";
            try(TXHandle tx = TX.requiresNew("checkExistOccType")){
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception e) {
                    tx.markRollback();
                }
            }
        }
		if (!SqlBatchUtils.hasColumn(controlTable, "fbgmemberjson")) {
            String sql = "alter table "+controlTable+" add (fbgmemberjson nvarchar(1000) not null default ' ')";
            try(TXHandle tx = TX.requiresNew("checkExistfbgmemberjson")){
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception e) {
                    tx.markRollback();
                }
            }
        }
    }

	/**
	 * 检查幂等
	 */
	public static boolean checkIdempotent(IControlParameter parameter, LogStats stats) {
		// Returns true when this operation on this bill was already applied and the parameter's
		// result has been set to PASS, so the caller can stop. False means control runs normally.
		// Nothing is checked when parameter is null or idempotency checking is off.
		if (parameter == null || !parameter.isCheckIdempotent()) {
            return false;
        }

        boolean re = false;
        // 判断是否存在一样的记录
        RecordInfo record = hasRecord(parameter.getEntityNumber(), parameter.getBizId(), parameter.getOperation());
        // When earlier rows were executions rather than occupations, any repeated operation
        // passes. When they were occupations, a non-standard control manager never passes here;
        // for an occupation that deletes entries and has no write-off, it also asks for the budget
        // to be returned. A standard occupation passes if the same operation is already recorded;
        // otherwise it asks for the occupied budget to be returned.
        if (record.isHasRecord()) {
			if (stats != null) {
				stats.addInfo("has Identical record.");
			}
			BgControlLogUtils.info(stats, true,
					"checkIdempotent = " + parameter.getEntityNumber() + ":" + parameter.getBizId() + ":"
							+ parameter.getOperation() + " has Identical record.");
			if (record.isHasOccupation()) {
				// 之前是占用的
				if (!parameter.getControlManager().isStandard()) {
					// 取消占用回退
					if (parameter.getControlManager().isOccupation() && parameter.getControlManager().isDelentry()
							&& record.hasRecord && !record.hasWriteOff) {
						parameter.getControlManager().setReturnBudget(true);
					}
					return false;
				}
				// 重复的占用操作直接通过
				if (parameter.getControlManager().isOccupation()
						&& record.getOperations().contains(parameter.getOperation())) {
					if (stats != null) {
						stats.addInfo("has repetition occupation operation - " + parameter.getOperation());
					}
					parameter.getResult().setCode("success-check-idempotent");
					parameter.getResult().setResult(ControlResultEnum.PASS);
					return true;
				} else if (parameter.getControlManager().isOccupation()) {
					// 占用回退
					parameter.getControlManager().setReturnBudget(true);
					return false;
				}
			} else {
				if (stats != null) {
					stats.addInfo("has execute operation - " + parameter.getOperation());
				}
				parameter.getResult().setCode("success-check-idempotent");
				parameter.getResult().setResult(ControlResultEnum.PASS);
				re = true;
			}
		}
		return re;
	}

    /**
     * Summary of a bill's stored rows for the idempotency check: whether counted rows exist,
     * whether they were occupations rather than executions, whether other rows wrote off against
     * the bill, and which operations were recorded.
     */
    public static class RecordInfo {
        private boolean hasRecord;
        private boolean hasOccupation;
		private boolean hasWriteOff;

        public boolean isHasRecord() {
            return hasRecord;
        }

        public boolean isHasOccupation() {
            return hasOccupation;
        }

		public boolean isHasWriteOff() {
			return hasWriteOff;
		}

        private Set<String> operations = null;

        /**
         * Creates an empty set on first call when the info was built with null operations, so
         * callers can call contains without a null check.
         */
        public Set<String> getOperations() {
            if (operations == null) {
                operations = new HashSet<String>();
            }
            return operations;
        }

		RecordInfo(boolean hasRecord, boolean hasOccupation, Set<String> operations, boolean hasWriteOff) {
            this.hasRecord = hasRecord;
            this.hasOccupation = hasOccupation;
            this.operations = operations;
			this.hasWriteOff = hasWriteOff;
        }
    }

	/**
	 * Reads the bill's rows from every table listed for it, or from the shared table when none are
	 * listed, and classifies them. Write-off is true when any row references this bill or has
	 * focctype clsocc. The bill counts as having a record only when its own rows carry change
	 * types found in the change-type members. If any of those members has number Execute, the rows
	 * count as execution; otherwise they count as occupation.
	 */
	private static RecordInfo hasRecord(String entityNumber, String bizId, String operation) {
        // Each missing argument is reported through ControlException; if that call returns, an
        // all-false info is returned.
        if (entityNumber == null) {
            ControlException.errorBizEntityNumber();
			return new RecordInfo(false, false, null, false);
        }
        if (bizId == null) {
            ControlException.errorBizId();
			return new RecordInfo(false, false, null, false);

        }
        if (operation == null) {
            ControlException.errorOperation();
			return new RecordInfo(false, false, null, false);
        }
        Set<String> crTables = BgControlUtils.getCRTable(entityNumber, bizId);
        if (crTables.isEmpty()) {
            crTables.add("t_eb_bgcontrolrecord");
        }

        String sql = null;
        Set<String> operations = Sets.newLinkedHashSet();
        Set<Long> changeTypes = new LinkedHashSet<Long>();
        Set<String> bizids = new HashSet<String>(16);
		for (String crTable : crTables) {
			// The where-clause also returns rows of other bills that reference this one, which
			// qryBgRd counts as write-offs. For tables without focctype, that column is removed
			// from the select list.
			sql = "select fid,fbizid, foperation, fctid, frefbizid,focctype from " + crTable + " where fbizid = ? or frefbizid = ?";
			if (!SqlBatchUtils.hasColumn(crTable, "focctype")) {
				sql = sql.replaceFirst(",focctype", "");
			}
			qryBgRd(sql, bizId, changeTypes, operations, bizids);
		}

		// A bill whose only rows are referencing or clsocc rows gets write-off true but no record.
		Boolean hasWriteOff = !bizids.isEmpty();
		if (!changeTypes.isEmpty()) {

            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", changeTypes));

			Map<Object, DynamicObject> cts = BusinessDataServiceHelper.loadFromCache(
					SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
            // When the lookup returns null, the method falls through to the result with hasRecord
            // false, even though rows were read.
            if (cts != null) {
                for (DynamicObject ct : cts.values()) {
                    if ("Execute".equals(ct.getString("number"))) {
						return new RecordInfo(true, false, operations, hasWriteOff);
                    }
                }
				return new RecordInfo(true, true, operations, hasWriteOff);
            }
        }
		return new RecordInfo(false, false, operations, hasWriteOff);
    }

	/**
	 * Runs the select with bizId bound to both placeholders and sorts each row. Rows whose
	 * frefbizid is set to some other bill are skipped. Rows referencing this bill, or with
	 * focctype clsocc, add their fbizid to bizIds; the rest add their change-type id and
	 * operation. When focctype was left out of the select, reading it throws and the row goes to
	 * the change-type branch instead.
	 */
	private static void qryBgRd(String sql, String bizId, Set<Long> changeTypes, Set<String> operations,
			Set<String> bizIds) {
        DataSet ds = DB.queryDataSet("exist BgControlRecord", BgBaseConstant.epm, sql, new Object[]{bizId, bizId});
        try {
            for (Row row : ds) {
                String refbizid = row.getString("frefbizid");
                if (!StringUtils.isNotEmpty(refbizid) || bizId.equals(refbizid)) {
					try {
						if (StringUtils.isNotEmpty(refbizid)
								|| (StringUtils.isNotEmpty(row.getString("focctype"))
										&& "clsocc".equals(row.getString("focctype")))) {
							bizIds.add(row.getString("fbizid"));
						} else {
							changeTypes.add(row.getLong("fctid"));
							operations.add(row.getString("foperation"));
						}
					} catch (Exception e) {
						changeTypes.add(row.getLong("fctid"));
						operations.add(row.getString("foperation"));
					}
				}
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
