/*
 * Static helpers that carry budgeting data and metadata operations to an OLAP cube chosen by its
 * catalog number. They save cell sets, query cells into maps or result sets, create and drop
 * dimension members, maintain aggregation factors, storage types and aggregation shield rules, run
 * computing scripts and probe connectivity. Most operations get their own connection from
 * getOlapConnection, run the command inside trace, memory-span and audit scopes, and close the
 * connection in a finally block. Member and dimension commands go through executeCommand, which
 * then clears caches and, for new parent_child entity members, adds dynamic calc and a factor.
 * Other metadata changes go through executeUpdateMetadata, which is skipped when switch CM006 is
 * off; member creation and dropping first ask the cube which names already exist.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebComputing.ComputingEngine;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.Outline;
import kd.epm.eb.common.ebComputing.util.RuleExecuteServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.ebBusiness.mq.MQMessagePublisherServiceHelper;
import kd.epm.eb.ebBusiness.olap.shield.ShieldRuleBulider;
import kd.epm.eb.ebBusiness.scale.CurrencyScaleHandler;
import kd.epm.eb.ebBusiness.sql.CellSetResultSet;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.ebBusiness.sql.exception.MDQueryException;
import kd.epm.eb.ebBusiness.util.OlapUtils;

public final class OlapServiceHelper {

	/**
	 * Shared logger; save, query and metadata failures are logged here before being rethrown or
	 * wrapped.
	 */
	private static WatchLogger log =BcmLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);

	/**
	 * Publishes a message instead of clearing locally, so each application node clears its own
	 * in-memory member cache; entity dimension changes also publish template dispense invalidation
	 * for the catalog.
	 */
	public static void clearDimMemberCache(String cubecatalog, String dimNumber){
		//集群环境下,清除缓存比较特殊,通过消息中间件方式,每个应用在这里都会执行,内存缓存也会被清除
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubecatalog,dimNumber);
		//实体维度变化时,通知失效模板分配信息
		if(PresetConstant.ENTITY_DIM.equals(dimNumber)){
			MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(cubecatalog);
		}
	}

	/**
	 * Invalidates only the common-cache entry keyed "dim-number-short-" plus the catalog;
	 * executeCommand calls this after any dimension-level command.
	 */
	public static void clearDimensionCache(String cubcatalog){
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey("dim-number-short-"+cubcatalog);
	}

	/**
	 * Preconditions throws IllegalArgumentException with the localized message when the catalog is
	 * null or empty; member creation and forced drop call this before touching the cube.
	 */
	private static void checkCubeCatalogIsNotNull(String cubecatalog){
		Preconditions.checkArgument(StringUtils.isNotEmpty(cubecatalog),ResManager.loadKDString("创建cube方案时,提供的体系编码不能为空!", "OlapServiceHelper_0", "epm-eb-spread"));
	}


	/**
	 * Defaults to no status monitoring and full currency handling, so this form always goes
	 * through CurrencyScaleHandler.handle.
	 */
	public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubecatalog) {
		saveData(info, cellSets, cubecatalog, false);
	}

	/**
	 * @param isNeedMonitorDataStatus 是否需要监控数据状态
	 */
	public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubecatalog,boolean isNeedMonitorDataStatus){
		saveData(info, cellSets, cubecatalog, isNeedMonitorDataStatus, true);
	}

	/**
	 * @param isNeedHandleCurrency 是否需要处理币种
	 */
	public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubecatalog,boolean isNeedMonitorDataStatus,boolean isNeedHandleCurrency) {
		if (isNeedHandleCurrency) {
			CurrencyScaleHandler.handle(info, cellSets, cubecatalog);
		} else {
			CurrencyScaleHandler.handleToOlapScale(info, cellSets);//对倍率进行转换
		}


		try {
			saveCore(info, cellSets, cubecatalog);
		}catch(Exception e){
			throw new KDBizException(ResManager.loadResFormat("olap保存失败 %1", "OlapServiceHelper_01", "epm-eb-spread", e.getMessage()));
		}
	}

	/**
	 * Opens a fresh connection, creates a writer from the save command and writes the cell set
	 * inside trace and audit scopes. The SQL tag is added only when olap tracing is enabled, while
	 * route and cell count are always tagged; the connection is closed in finally even when the
	 * save fails.
	 */
	private static void saveCore(SaveCommandInfo info, CellSet cellSets, String cubecatalog) {
		OlapDataWriter writer = null;
		OlapConnection conn = getOlapConnection(cubecatalog);
		try {
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, info);
			writer = cmd.CreateWriter();
			try (MemSpanTrace span = MemSpanTrace.create("olap", "save");
					 TraceSpan ts = Tracer.create("olap", "save");
					 Auditable audit = Audit.audit("olap_cost", "save", info)) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", info.toString());
				}
				ts.addTag("route", cubecatalog);
				ts.addTag("count", String.valueOf(cellSets.getCount()));
				cellSets.Save(writer);
			}catch (Exception ex) {
				// Logged under "eb-data-save" and rethrown so saveData can wrap it.
				log.error("eb-data-save", ex);
				throw ex;
			}
		}finally {
			ShrekOlapUtils.close(conn);
		}
	}

	/**
	 * Tracing wrapper around queryDataCoreByApp; the count tag is the number of distinct keys in
	 * the returned map, not rows read, because rows with the same key overwrite each other.
	 */
	public static Map<String, Object> queryData(SelectCommandInfo queryinfo, String cubecatalog) {

		try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
				 TraceSpan ts = Tracer.create("olap", "query");
				 Auditable audit = Audit.audit("olap_cost", "query", queryinfo)) {

			if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
				ts.addTag("sql", queryinfo.toString());
			}
			ts.addTag("route", cubecatalog);
			Map<String, Object> cellSets = queryDataCoreByApp(queryinfo, cubecatalog);
			ts.addTag("count", String.valueOf(cellSets.size()));
			return cellSets;
		}
	}

	private static Map<String,Object> queryDataCoreByApp(SelectCommandInfo queryinfo, String cubecatalog) {
		Map<String,Object> rst = new HashMap<>();
		// A null catalog yields an empty map without opening any connection.
		if(cubecatalog == null) return rst;
		rst = queryDataCore(queryinfo, cubecatalog);
		return rst;
	}

	//以维度成员拼接的字符串为键,首个度量值为值;带父级的实体成员只取自身编码
	private static Map<String,Object> queryDataCore(SelectCommandInfo queryinfo, String cubecatalog) {
		OlapConnection conn = null;
		OlapDataReader cs = null;
		// Position of the entity dimension among the queried dimensions; if it appears twice the
		// last match wins, and -1 means there is none.
		int entityindex=-1;
		for(int i =0;i<queryinfo.getDimensions().size();i++){
			if(DimTypesEnum.ENTITY.getNumber().equals(queryinfo.getDimensions().get(i))){
				entityindex=i;
			}
		}
		try{
			conn = OlapServiceHelper.getOlapConnection(cubecatalog);
			conn.Open();

			// Sets null exclusion on the caller's command object itself, so only non-null cells
			// come back and the passed SelectCommandInfo stays changed afterwards.
			queryinfo.setExcludeNull(true);
			OlapCommand cmd = new OlapCommand(conn,queryinfo);
			cs = cmd.ExecuteReader();

			Map<String,Object> cellSets = new HashMap<>(cs.getFieldCount());

			List<String> list = queryinfo.getMeasures();
			// Each row is read with measures first, then dimensions in query order; this is why
			// the array has that size and entityindex is shifted by the measure count.
			Object[] values = new Object[queryinfo.getDimensions().size() +list.size()];
			StringBuilder sb = new StringBuilder();
			entityindex = (entityindex!=-1)?entityindex+list.size():entityindex;
			while (cs.next()) {
				cs.getValues(values);
				// Keys are dimension values joined with no separator. Example: measures [Amount],
				// dims [Account, Entity], row [100, "A1", "P_E1"] gives entityindex 2, key "A1E1"
				// (text between the first and second underscore) and value 100. Only the first
				// measure becomes the value even when several are queried.
				for (int i = list.size(), size = values.length; i < size; i++) {
					if(i==entityindex){
						String keyv = values[i].toString();
						sb.append(keyv.contains("_")? keyv.split("_")[1] : keyv);
					}else{
						sb.append(values[i]);
					}
				}
				cellSets.put(sb.toString(), values[0]);
				// Reset so the next row's key starts empty.
				sb.setLength(0);
			}
			return cellSets;
		}catch (Exception e) {
			log.error(e);
			throw new MDQueryException(ResManager.loadResFormat("olap查询失败 %1", "OlapServiceHelper_02", "epm-eb-spread", e.getMessage()), e);
		}finally {
			ShrekOlapUtils.close(cs, conn);
		}
	}

	/**
	 * Returns null when the builder is cancelled. Otherwise it validates the builder with
	 * checkSelf, copies its fields, measures, filters and any positive top limit into a
	 * SelectCommandInfo, and reads the cells into an MDResultSet.
	 */
	public static MDResultSet queryData(SQLBuilder sql) {

		if (sql.isCancel()) {
			return null;
		}
		sql.checkSelf();

		final SelectCommandInfo queryinfo = new SelectCommandInfo();
		queryinfo.addDims(sql.getSelectField());
		queryinfo.addMeasures(sql.getMeasures());
		sql.getFilters().forEach(p -> {
			queryinfo.addFilter(p.p1, p.p2);
		});
		if (sql.getTop() > 0) {
			queryinfo.setTop(sql.getTop());
		}
		OlapConnection conn = null;
		OlapDataReader cs = null;
		try {
			conn = OlapServiceHelper.getOlapConnection(sql.getCubecatalog());
			conn.Open();
			queryinfo.setExcludeNull(true);
			OlapCommand cmd = new OlapCommand(conn, queryinfo);
			cs = cmd.ExecuteReader();
			MDResultSet rs = new MDResultSet();
			CellSetResultSet set = new CellSetResultSet(cs, queryinfo);
			// Nulls are excluded at the cube, but the result set is told to include nulls when a
			// top limit is set or the builder asks for them.
			set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
			try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
					 TraceSpan ts = Tracer.create("olap", "query");
					 Auditable audit = Audit.audit("olap_cost", "query", queryinfo)) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", queryinfo.toString());
				}
				ts.addTag("route", sql.getCubecatalog());
				// populate drains the reader inside the trace scope, so the count tag reflects the
				// filled result set.
				rs.populate(set);
				ts.addTag("count", String.valueOf(rs.getCount()));
			}
			return rs;
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("olap查询失败 %1", "OlapServiceHelper_02", "epm-eb-spread", e.getMessage()));
		} finally {
			ShrekOlapUtils.close(cs, conn);
		}
	}

	/**
	 * Single-member convenience; like batchDropDimensionMembers it always takes the forced drop
	 * path.
	 */
	public static void dropDimensionMember(String cubecatalog, String dimNum, String memNum) {
		Collection<String> members = Lists.newArrayList(memNum);
		batchDropDimensionMembersForce(cubecatalog, dimNum, members);
	}

	public static void batchDropDimensionMembers(String cubecatalog, String dimNum, Collection< String >  memNums){
		batchDropDimensionMembersForce(cubecatalog, dimNum, memNums);
	}

	/**
	 * Drops members of dimNum even when data rows reference them, via
	 * allowDropMemberWhenRowReferenced. Names the cube does not know are silently skipped, and no
	 * command is sent when none remain.
	 */
	public static void batchDropDimensionMembersForce(String cubecatalog, String dimNum, Collection< String >  memNums){
		checkCubeCatalogIsNotNull(cubecatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.drop);

		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubecatalog + "." + dimNum);

		cmd.getProperties().set("allowDropMemberWhenRowReferenced","true");
		//先校验所有成员是否存在,若部分不存在,则忽略
		Object[] member = batCheckMemberIsExistOlap(dimNum,memNums.toArray(new String[0]),cubecatalog);
		Set<String> notExistMemberSet = new HashSet<>(10);
		for (Object m : member){
			notExistMemberSet.add(m.toString());
		}

		if(!memNums.isEmpty()){
			for(String name : memNums){
				if(!notExistMemberSet.contains(name)){
					MemberMetadataItem memeber = new MemberMetadataItem();
					memeber.setName(name);
					cmd.getItems().add(memeber);
				}
			}
			if(!cmd.getItems().isEmpty()) {
				executeCommand(cmd, cubecatalog);
			}
		}
	}

	/**
	 * Runs a non-query metadata command and then refreshes caches. For member commands whose owner
	 * starts with the catalog, the dimension is the text after "catalog." (owner "C1.Entity" gives
	 * "Entity"), its member cache is cleared, and a create also runs appendFactor2EntityWithParent
	 * on the command's name. Dimension commands clear the dimension cache, and failures are
	 * wrapped in KDBizException.
	 */
	private static void executeCommand(MetadataCommandInfo cmd, String cubecatalog) {
		OlapConnection conn = null;
		try {
			conn = getOlapConnection(cubecatalog);
			ShrekIdCodeUtils.setTraceInfo(cmd,null);
			OlapCommand olapCommand = new OlapCommand(conn,cmd);

			try (MemSpanTrace span = MemSpanTrace.create("olap", "executeNonQuery");
					 TraceSpan ts = Tracer.create("olap", "executeNonQuery");
					 Auditable audit = Audit.audit("olap_cost", "executeNonQuery", cmd)) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", cmd.toString());
				}
				ts.addTag("route", cubecatalog);
				olapCommand.executeNonQuery();
				String ownerUniqueName = cmd.getOwnerUniqueName();
				if (StringUtils.isNotEmpty(ownerUniqueName) && ownerUniqueName.startsWith(cubecatalog)
						&& cmd.getMetadataType() == MetadataTypes.Member) {
					String dimNum = ownerUniqueName.substring(cubecatalog.length() + 1);
					OlapServiceHelper.clearDimMemberCache(cubecatalog, dimNum);
					if (CommandTypes.create == cmd.getAction()) {
						appendFactor2EntityWithParent(cubecatalog, dimNum, cmd.getName());
					}
				}
				if (cmd.getMetadataType() == MetadataTypes.Dimension) {
					OlapServiceHelper.clearDimensionCache(cubecatalog);
				}
			}
		}catch(Exception e){
			 log.error(e);
			 throw new KDBizException(ResManager.loadResFormat("olap操作失败 %1", "OlapServiceHelper_04", "epm-eb-spread", e.getMessage()));
		 }finally {
        	ShrekOlapUtils.close(conn);
        }
	}


	//带父级的实体成员(父_子)创建后,设为动态计算并为其建立聚合因子
	private static void appendFactor2EntityWithParent(String cubeName,String dimNumber,String member) {
		// Example: creating "P1_E1" in the entity dimension marks it dynamic calc, then adds a
		// factor for "E1" with operator 1 under owner "cube.Entity@P1_E1"; members without an
		// underscore are left alone.
		if(PresetConstant.ENTITY_DIM.equals(dimNumber) && member != null && member.contains("_")){
			alterMemberStorageType(cubeName, dimNumber, member, MemberStorageTypes.DynamicCalc);
			createAggFactor(cubeName, dimNumber, member.split("_")[1], 1, member);
		}
	}

	/**
	 * Walks each non-leaf, non-shared entity node other than the root and, for every child whose
	 * number is in numbers, rebuilds "Parent_Child": it tries a factor repair, and if that throws
	 * it creates the member and repairs again, then sets dynamic calc. The one-element factorList
	 * is cleared and reused per child; isAll only decides whether process shield rules are reset
	 * afterwards.
	 */
	public static void repairEntityWithParentFactor(String cubeName, List<String > numbers, boolean isAll){
		List<AggFactorMetadataItem> factorList = Lists.newArrayListWithExpectedSize(1);
		MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM,cubeName).forEach(e->{
			if(e.isLeaf() || e.isShare()){
				return;
			}
			if(PresetConstant.ENTITY_DIM.equals(e.getNumber())){
				return;
			}
			e.getChildren().forEach(c->{
				if(numbers.contains(c.getNumber())) {
					factorList.clear();
					AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(c.getNumber(), 1);
					factorList.add(aggFactorMetadataItem);
					String withParentEntity = e.getNumber() + "_" + c.getNumber();
					try {
						//直接修复
						repairAggFactor(cubeName, PresetConstant.ENTITY_DIM,withParentEntity,factorList);
					}catch (Exception ex){
						//先创建再修复
						createMember(cubeName, PresetConstant.ENTITY_DIM,withParentEntity);
						// If the create or the second repair throws, the exception leaves the
						// forEach and the remaining children are not processed.
						repairAggFactor(cubeName, PresetConstant.ENTITY_DIM,withParentEntity,factorList);
					}
					//设为动态计算
					OlapServiceHelper.alterMemberStorageType(cubeName, PresetConstant.ENTITY_DIM,withParentEntity, MemberStorageTypes.DynamicCalc);
				}
			});
		});
		if(isAll) {
			//确实修改过后,要将所有流程单元的禁止录入项修复掉
			setProcessShieldRule(cubeName);
		}
	}

	/**
	 * Gathers process members ADJ, EJE (its children instead when EJE has any), and CCADJ and CADJ
	 * when found, then for each builds the model's shield rule against the entity short number and
	 * saves it for that member.
	 */
	private static void setProcessShieldRule(String cubeName){
		List<IDNumberTreeNode> processes = new ArrayList<>(8);
		long modelId = MemberReader.findModelIdByNum(cubeName);
		// ADJ and EJE are added without the NotFoundTreeNode check that guards CCADJ and CADJ.
		IDNumberTreeNode adj = MemberReader.findMemberByNumber(cubeName,PresetConstant.PROCESS_DIM,"ADJ");
		processes.add(adj);
		IDNumberTreeNode eje = MemberReader.findMemberByNumber(cubeName,PresetConstant.PROCESS_DIM,"EJE");
		if(eje.isLeaf()) {
			processes.add(eje);
		}else{
			eje.getChildren().forEach(e->{
				processes.add(e);
			});
		}
		IDNumberTreeNode ccadj = MemberReader.findMemberByNumber(cubeName,PresetConstant.PROCESS_DIM,"CCADJ");
		if(IDNumberTreeNode.NotFoundTreeNode != ccadj) {
			processes.add(ccadj);
		}
		IDNumberTreeNode cadj = MemberReader.findMemberByNumber(cubeName,PresetConstant.PROCESS_DIM,"CADJ");
		if(IDNumberTreeNode.NotFoundTreeNode != cadj) {
			processes.add(cadj);
		}
		processes.forEach(p->{
			ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
			long srid = srb.getShieldRule(p.getDimId(), DimTypesEnum.ENTITY.getShortNumber());
			srb.save(p.getDimId(), p.getId(),srid);
		});
	}

	/**
	 * Returns false with no change when the member already exists, compared ignoring case.
	 * Otherwise it clears the template dispense cache for the entity dimension, creates the member
	 * through executeCommand (which also handles parent_child entity follow-up), and returns true.
	 */
	public static boolean createMember(String cubeName, String dimNumber, String member){
		checkCubeCatalogIsNotNull(cubeName);
		Object[] result1 = batCheckMemberIsExistOlap(dimNumber, new String[] { member }, cubeName);
		if (result1.length == 0) {
			return false;
		}

		if(PresetConstant.ENTITY_DIM.equals(dimNumber)){
			AppCacheServiceHelper.removeTemplateDispenseCache(cubeName);
		}

		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeName + "." + dimNumber);
		cmd.setName(member);
		executeCommand(cmd, cubeName);
		return true;
	}

	/**
	 * Keeps the member's factor under parentNumber in step with creation. A new member gets a
	 * factor create, falling back to alter on KDBizException; an existing member gets an alter,
	 * falling back to create. An exception from the fallback propagates.
	 */
	public static void createMember(String cubeName, String dimNumber, String member, int aggOprt, String parentNumber) {
		if (createMember(cubeName, dimNumber, member)) {
			try {
				createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
			} catch (KDBizException e) {
				handleAggFactor(cubeName,dimNumber,parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)), CommandTypes.alter);
			}
		}else{
			//edit memebrer
			try {
				handleAggFactor(cubeName,dimNumber,parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)), CommandTypes.alter);
			}catch (KDBizException e){
				createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
			}
		}
	}

	/**
	 * Sends one create command for only the members missing from the cube, reassigning members to
	 * the filtered array; nothing is sent when all exist, and no aggregation factors are made
	 * here.
	 */
	public static void batchCreateDimensionMembers(String cubeName, String dimension, Object[] members) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);
		//提交前,预处理

		members = batCheckMemberIsExistOlap(dimension,members,cubeName);

		if(members.length>0){
			for (int i = 0; i < members.length; i++) {
				MemberMetadataItem memeber = new MemberMetadataItem();
				memeber.setName(members[i].toString());
				cmd.getItems().add(memeber);
			}
			//执行创建
			executeCommand(cmd,cubeName);
		}
	}

	/**
	 * Each tuple is (member, aggregation operator, parent). Only missing members are created, but
	 * factors are created for every tuple, grouped so each parent gets one command:
	 * [(A,1,P),(B,1,P),(C,1,Q)] yields P with A and B, and Q with C.
	 */
	public static void batchCreateDimensionMembers(String cubeName, String dimension, List<Tuple<String, Integer, String>> tupleList) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);
		//提交前,预处理
		Object[] members = new String[tupleList.size()];
		for (int i = 0; i < tupleList.size(); i++) {
			members[i]= tupleList.get(i).p1;
		}
		members = batCheckMemberIsExistOlap(dimension,members,cubeName);

		if(members.length>0){
			for (int i = 0; i < members.length; i++) {
				MemberMetadataItem memeber = new MemberMetadataItem();
				memeber.setName(members[i].toString());
				cmd.getItems().add(memeber);
			}
			//执行创建
			executeCommand(cmd,cubeName);
		}

		Map<String, List<AggFactorMetadataItem>> map = new HashMap<>();
		tupleList.forEach(t->{
			List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>());
			l.add(OlapUtils.createAggFactorMetadataItem(t.p1,t.p2));
			map.put(t.p3,l);
		});

		for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()){
			createAggFactor(cubeName,dimension,entry.getKey(),entry.getValue());
		}

	}

	/**
	 * Central path for factor commands with owner "cube.dim@member", e.g. "C1.Account@Total"; the
	 * entity root "Entity" is skipped entirely. Drop failures are only logged so batch drops
	 * continue, other actions propagate, and only alter clears the member cache afterwards.
	 */
	private static void handleAggFactor(String cubeNum, String dimNum, String memNum,List<AggFactorMetadataItem> factorList,CommandTypes commandType) {
		if(isEntityRoot(dimNum, memNum)){
			return;
		}

		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(commandType);
		cmd.setMetadataType(MetadataTypes.AggFactor);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum + "@" + memNum);
		cmd.getItems().addAll(factorList);

		if(CommandTypes.drop == commandType){
			try {
				executeUpdateMetadata(cmd, cubeNum);
			}catch (Exception e){
				log.error(e);
			}
		}else {
			executeUpdateMetadata(cmd, cubeNum);
		}

		if(CommandTypes.alter == commandType){
			OlapServiceHelper.clearDimMemberCache(cubeNum, dimNum);
		}

	}

	private static boolean isEntityRoot(String dimNum,String memNum){
		return "Entity".equals(memNum) && PresetConstant.ENTITY_DIM.equals(dimNum);
	}

	public static void createAggFactor(String cubeNum, String dimNum, String memNum,List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum,factorList,CommandTypes.create);
	}

	/**
	 * memNum becomes the item inside the factor and parentNumber the owning member, so the factor
	 * is attached to the parent rather than to memNum.
	 */
	public static void createAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
		handleAggFactor(cubeNum,dimNum,parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum,aggOprt)),CommandTypes.create);
	}

	/**
	 * One drop command per parent key, each listing its (member, operator) pairs; a failing parent
	 * does not stop the others because handleAggFactor only logs drop errors.
	 */
	public static void batchDropAggFactor(String cubeNum, String dimNum, Multimap<String, Pair<String,Integer>> multimap) {
		for (String key:multimap.keySet()){
			List<AggFactorMetadataItem> list = Lists.newArrayListWithExpectedSize(multimap.get(key).size());
			for (Pair<String,Integer> pair : multimap.get(key)){
				list.add(OlapUtils.createAggFactorMetadataItem(pair.p1,pair.p2));
			}
			handleAggFactor(cubeNum,dimNum,key,list,CommandTypes.drop);
		}
	}

	public static void repairAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum,factorList,CommandTypes.repair);
	}


	/**
	 * Does nothing unless model parameter CM006 is true, so factor, storage type and aggregation
	 * shield rule changes silently become no-ops when it is off. Otherwise it sends the command
	 * through updateMetadata and wraps any failure in KDBizException; cache clearing is left to
	 * callers.
	 */
	private static void executeUpdateMetadata(MetadataCommandInfo cmd, String cubeNum) {
		// 开关控制
		if(!ConfigServiceHelper.getBoolParam(cubeNum, "CM006")){return;}
		OlapConnection conn = null;
		try{
			ShrekIdCodeUtils.setTraceInfo(cmd,null);
			conn = getOlapConnection(cubeNum);
			OlapCommand olapCommand = new OlapCommand(conn,cmd);
			try (MemSpanTrace span = MemSpanTrace.create("olap", "executeUpdateMetadata");
					 TraceSpan ts = Tracer.create("olap", "executeUpdateMetadata");
					 Auditable audit = Audit.audit("olap_cost", "executeUpdateMetadata", cmd)) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", cmd.toString());
				}
				ts.addTag("route", cubeNum);
				olapCommand.updateMetadata();
			}
		}catch(Exception e){
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("olap 更新元数据失败 %1", "OlapServiceHelper_5", "epm-eb-spread", e.getMessage()));
		}finally {
			ShrekOlapUtils.close(conn);
		}
	}


	/**
	 * Stored is sent as an empty storage type value and every other type as its code; the change
	 * depends on the CM006 switch through executeUpdateMetadata.
	 */
	public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum,MemberStorageTypes type) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		//metadataItem赋值
		cmd.setAction(CommandTypes.alter);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum);

		cmd.setName(memNum);

		if(type == MemberStorageTypes.Stored){
			cmd.getProperties().set(MemberMetadataItem.Companion.getStorageTypeKey(),"");
		} else {
			cmd.getProperties().set(MemberMetadataItem.Companion.getStorageTypeKey(),type.getCode());
		}
		executeUpdateMetadata(cmd,cubeNum);
	}

	/**
	 * params must be non-null and writable, because the new outline is put under "outline" before
	 * the script runs on the opened connection; errors are logged and wrapped.
	 */
	public static void excuteScript(String cube, String script, Map<String, Object> params) {
		OlapConnection conn = null;
		try {
			conn = OlapServiceHelper.getOlapConnection(cube);
			conn.Open();
			IOutline ot = new Outline(conn);
			ComputingEngine computingEngine = new ComputingEngine(conn, ot);
			params.put("outline", ot);
			computingEngine.execute(script, params);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new KDBizException(ResManager.loadResFormat("olap操作失败 %1", "OlapServiceHelper_04", "epm-eb-spread", e.getMessage()));
		} finally {
			ShrekOlapUtils.close(conn);
		}
	}

	public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
		return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app);
	}

	/**
	 * 通过模型检查体系是否连接成功
	 */
	public static boolean checkIsOnlineByCube(Long modelId){
		// Returns false when the model is not found and true for non-EB report types without
		// contacting any cube. Otherwise it returns the result of probing the model's data source
		// connection.
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "reporttype,datasource.dataconnect,datasource.username,datasource.password", new QFilter[]{ new QFilter("id", "=", modelId) });
		boolean result = false;
		if(modelObj != null){
			String reportType = modelObj.getString("reporttype");
			if(kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(reportType)){
				String olapConnetct = modelObj.getString("datasource.dataconnect");
				String userName = modelObj.getString("datasource.username");
				String password = modelObj.getString("datasource.password");
				result = checkIsOnline(olapConnetct,userName,password);
			}
			else{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns false when the data source record is missing.
	 */
	public static boolean checkIsOnline(Long dataSourceId){
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epm_datasource", "dataconnect,username,password", new QFilter[]{ new QFilter("id", "=", dataSourceId) });
		if(dataSource != null){
			String olapConnetct = dataSource.getString("dataconnect");
			String userName = dataSource.getString("username");
			String password = dataSource.getString("password");
			return checkIsOnline(olapConnetct,userName,password);
		}
		return false;
	}

	/**
	 * Probes by connecting for "olapTestCube" and issuing a create-cube command; any exception is
	 * logged as a warning and reported as false rather than thrown.
	 */
	public static boolean checkIsOnline(String olapconnect ,String username,String password){
		boolean flag = true;
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName("olapTestCube");
		OlapConnection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection(olapconnect, username, password,"olapTestCube");
			conn.Open();
			new OlapCommand(conn, cmd).executeNonQuery();
		} catch (Exception e) {
			log.warn(CommonServiceHelper.getStackTraceStr(e));
			flag = false;
		} finally {
			ShrekOlapUtils.close(conn);
		}
		return flag;
	}

	/**
	 * The cube number serves as both arguments to the connection manager; callers in this class
	 * release it with ShrekOlapUtils.close.
	 */
	public static OlapConnection getOlapConnection(String cube) {
		return ConnectionManager.getInstance().getConnection(cube, cube);
	}


	/**
	 * Rounds to six decimals half-up: 1.2345675 becomes 1.234568 and 2.5 becomes 2.500000; a null
	 * value throws NullPointerException.
	 */
	public static BigDecimal getLegalDecimalForOlap(BigDecimal value) {
		return value.setScale(6, RoundingMode.HALF_UP);
	}

	//根据维度编码,从olap查找对应元数据成员
	public static List<String> getMembersOfDimFromOlap(String dimensionNum, String cube){
		// The connection is closed before the bag is read; the bag carries "exist" and
		// newline-separated "children". A dimension the cube lacks gives an empty list.
		OlapConnection connect = getOlapConnection(cube);
		PropertyBag propertyBag;
		try {
			propertyBag = isExistMetadataNames(connect, dimensionNum, true);
		} finally {
			ShrekOlapUtils.close(connect);
		}
		String[] childs = null;
		List<String> olapMembers = new ArrayList<>();
		if(propertyBag.get("exist").equals("true")){
			childs = propertyBag.get("children").split("\n");
			olapMembers = new ArrayList<>(Arrays.asList(childs));
		}

		 return  olapMembers;

	}


	//传入成员编码，返回其中不存在于olap该维度下的成员(忽略大小写)
	public static Object[] batCheckMemberIsExistOlap(String dimensionNum, Object[] memberNums, String cube){
		// Returns, in input order, the given objects whose text matches no cube member ignoring
		// case. Cube members [Acc1, Acc2] and input ["ACC1", "X"] give ["X"]; an empty result
		// means all exist, and each input is searched through the whole list.
		List<String> olapMembers = getMembersOfDimFromOlap(dimensionNum, cube);
		List<String> olapMembersLowCase = new ArrayList<>();
		List<Object> notExistMember = new ArrayList<>();
		olapMembers.forEach(member-> olapMembersLowCase.add(member.toLowerCase()));
		olapMembers = null; //回收内存
		for(int i=0;i<memberNums.length;i++){
			if (!olapMembersLowCase.contains(String.valueOf(memberNums[i]).toLowerCase())){
				notExistMember.add(memberNums[i]);  //不存在，则添加到列表
			}
		}
		return notExistMember.toArray();
	}


	/**
	 * Calls the cube function getMetadataNames with the path and the children flag as text, and
	 * returns its property bag unchanged.
	 */
	public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children){
		PropertyBag propertyBag = new PropertyBag();
		propertyBag.set("path", path);
		propertyBag.set("children", String.valueOf(children));

		FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
		OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
		PropertyBag tempPb = cmd.executeFunction();
		return tempPb;
	}


	/**
	 * 设置成员的聚合屏蔽规则
	 */
	public static void setMemberAggShieldRule(String cubeNum, String dimNum, String memNum, String ruleNumber) {
		// Alters one member so the named aggregation shield rule applies to it; subject to the
		// CM006 switch.
		MetadataCommandInfo memberCreateCmd = new MetadataCommandInfo();
		memberCreateCmd.setMetadataType(MetadataTypes.Member);
		memberCreateCmd.setAction(CommandTypes.alter);
		memberCreateCmd.setOwnerUniqueName(cubeNum + '.' + dimNum);
		memberCreateCmd.setName(memNum);
		memberCreateCmd.setMemberAggShieldRule(ruleNumber);
		executeUpdateMetadata(memberCreateCmd, cubeNum);
	}

	/**
	 * Creates a black-list aggregation shield rule named number over the given dimensions, owned
	 * by the cube itself.
	 */
	public static void createAggShieldRule(String cubeNum, String number, List<String> dims) {
		MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
		createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
		createAggShieldRuleCmd.setAction(CommandTypes.create);
		createAggShieldRuleCmd.setOwnerUniqueName(cubeNum);
		List<MetadataItem> items = createAggShieldRuleCmd.getItems();
		AggShieldRuleBlackListMetadataItem item1 = new AggShieldRuleBlackListMetadataItem(number);
		item1.setDimensionList(dims);
		items.add(item1);
		executeUpdateMetadata(createAggShieldRuleCmd, cubeNum);
	}

	/**
	 * 检查方案是否开启动态聚合
	 */
	public static boolean checkCubeIsEnableDynamic(String cube){
		// The connection is closed in finally whatever the check returns or throws.
		OlapConnection conn = OlapServiceHelper.getOlapConnection(cube);
		try {
			return checkIsEnableDynamic(conn);
		} finally {
			ShrekOlapUtils.close(conn);
		}
	}

	/**
	 * True only when the result's "isEnable" is exactly "true"; any failure is logged and rethrown
	 * as KDBizException with the original message.
	 */
	private static boolean checkIsEnableDynamic(OlapConnection conn){
		try {
			FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("isEnableDynamic");
			OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
			PropertyBag result = cmd.executeFunction();
			String isEnable = result.get("isEnable");
			if ("true".equals(isEnable)) {
				return true;
			}
			return false;
		}catch (Exception e){
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}


}
