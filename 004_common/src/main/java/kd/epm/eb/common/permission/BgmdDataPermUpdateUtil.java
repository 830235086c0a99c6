/*
 * Moves dimension-level data permissions of management-report models (t_eb_model rows with
 * freporttype '7') into per-business-model rows of t_eb_dataperm. update() first loads into
 * instance fields the model → business model → dimension → view map, the dimension numbers, each
 * business model's datasets and those datasets' level-2 accounts. For each model and each
 * dimension it references, it reads every user's member permissions and spreads them over a full
 * member tree. It then writes them onto each business model's tree and buffers only root grants
 * and child nodes that negate a parent's number. Buffered rows are batch-inserted, and then the
 * old rows with fbusinessmodel 0 for those models are deleted.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.enums.DataPermDataTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.tree.model.DataPermTreeNode;
import kd.epm.eb.common.tree.model.PermDataNodeTreeBuilder;

/**
 * 用于将管理报表中的维度级的数据权限移动到业务模型下
 *
 */
public class BgmdDataPermUpdateUtil {

	private BgmdDataPermUpdateUtil() {
	}

	/**
	 * 获取当前工具类实例
	 */
	public static BgmdDataPermUpdateUtil getInstance() {
		// A new object per call, so the maps and the insert buffer below never hold data from an
		// earlier run.
		return new BgmdDataPermUpdateUtil();
	}

	/**
	 * Filled by initDimNumberInfo. A dimension id missing here makes getMembTreeOfBusModel return
	 * null, so that dimension's permissions are skipped.
	 */
	private Map<Long, String> dimIdMapNumber = new HashMap<>();
	/**
	 * Each array matches the column order of the insert in checkAndSavePermRecord; the list is
	 * cleared after every flush.
	 */
	private List<Object[]> toSavePermRecordObjs = new ArrayList<>();
	private DBRoute dbRoute = new DBRoute("EPM");
	/**
	 * Read only by checkNeedUpdate; the other statements name the table directly.
	 */
	private String permTable = "t_eb_dataperm";
	/** 暂存目前已经生成过的树 */
	private Map<String, DataPermTreeNode> busModelTreeeByView = new HashMap<>();

	/**
	 * KEY-业务模型id <BR>
	 * VALUE-数据集id list
	 */
	private Map<Long, List<Long>> allDataSetIds = new HashMap<>();
	/**
	 * KEY-数据集id <BR>
	 * VALUE-科目id list
	 */
	private Map<Long, List<Long>> allLevel2AccountMembIds = new HashMap<>();

	/**
	 * 实际的权限转移操作方法
	 */
	public void update() {
		// Returns early once any row has a non-zero business model, and the rows this method
		// inserts count too, so a finished migration is not repeated.
		if (!checkNeedUpdate()) {
			return;
		}
		Map<Long, Map<Long, Map<Long, Long>>> allBusModelInfoOfModel = getAllBusModelInfo();
		if (allBusModelInfoOfModel.isEmpty()) {
			return;
		}
		// These loads must come before the loop, because getMembTreeOfBusModel reads
		// dimIdMapNumber, allDataSetIds and allLevel2AccountMembIds.
		initDimNumberInfo(allBusModelInfoOfModel.values());
		initDataSetIds(allBusModelInfoOfModel.values());
		initLevel2Account();
		Set<Long> busModelRefDimIds = new HashSet<>();
		// 遍历每个业务模型,组织对应的维度权限信息(维度树)
		for (Map.Entry<Long, Map<Long, Map<Long, Long>>> busModelInfoEntry : allBusModelInfoOfModel.entrySet()) {
			Long modelId = busModelInfoEntry.getKey();
			// 代表该模板下的所有业务模型信息
			Map<Long, Map<Long, Long>> busModelInfo = busModelInfoEntry.getValue();
			if (busModelInfo.isEmpty()) {
				continue;
			}
			for (Map.Entry<Long, Map<Long, Long>> busModelDimEntry : busModelInfo.entrySet()) {
				// 遍历业务模型下的每个维度
				busModelRefDimIds.addAll(busModelDimEntry.getValue().keySet());
			}
			// Each dimension is handled once per model even when several business models use it,
			// so each user's permissions are read once and reused for all of them.
			for (Long dimId : busModelRefDimIds) {
				// 遍历每个用户,获取其指定维度下的权限信息(基于非视图的成员树)
				DynamicInfoCollection dimPermInfo = getPermRecordOfDim(modelId, dimId);
				if (dimPermInfo.isEmpty()) {
					continue;
				}
				// 该树作为基础树，用于创建每个权限树对象的基础,尽量节省开销
				DataPermTreeNode treeBase = getMembTreeOfBusModel(modelId, dimId, null, null);
				// Null when the dimension id has no number in dimIdMapNumber, or when the builder
				// returns none.
				if (treeBase == null) {
					continue;
				}
				for (DynamicInfoCollection.InfoObject userPermInfo : dimPermInfo.getValues()) {
					Long userId = (Long) userPermInfo.getValueByPropName("userId");
					String userType = (String) userPermInfo.getValueByPropName("userType");
					// 此map-key：成员id；value权限num列表
					Map<Long, List<Integer>> permRecordOfMembers = (Map<Long, List<Integer>>) userPermInfo
							.getValueByPropName("membPermRecord");
					// 这里要遍历当前该维度下的所有业务模型的权限信息
					Map<Long, List<Integer>> allMembPerm = fillPermRecordToMembTree(permRecordOfMembers, treeBase);
					// allMembPerm is shared by the business models below;
					// fillAndSelectPermRecordToSave adds default entries to it that later business
					// models of the same user then reuse.
					for (Map.Entry<Long, Map<Long, Long>> busModelDimEntry : busModelInfo.entrySet()) {
						// Every view id stored by getAllBusModelInfo is 0, so a null here only
						// means this business model does not use the dimension.
						Long viewId = busModelDimEntry.getValue().get(dimId);
						if (viewId == null) {
							// 该业务模型下不存在该维度
							continue;
						}
						Long busModelId = busModelDimEntry.getKey();
						DataPermTreeNode treeBus = getMembTreeOfBusModel(modelId, dimId, viewId, busModelId);
						if (treeBus == null) {
							continue;
						}
						// 首先要将基础的权限信息全部填入到权限树,成为等待保存的权限对象
						// 填入过程中,已经将有权限的选中了,为下一步的压缩填充做准备
						fillAndSelectPermRecordToSave(allMembPerm, treeBus, dimId, modelId, userId, userType,
								busModelId);
					}
				}
				// Writes only when more than 10000 rows are buffered; smaller remainders carry
				// over to the next dimension or model.
				checkAndSavePermRecord(false);
			}
			// The tree cache key holds only the dimension number and view id, not the model id, so
			// the cache is emptied before the next model to keep its trees from being reused.
			busModelRefDimIds.clear();
			// 每个多维模型有自己一套视图信息,这里清除，等待下次使用
			busModelTreeeByView.clear();
		}
		// 将剩下的存入数据库
		checkAndSavePermRecord(true);
		// Reached only after the final insert has run, so if an insert throws, the old
		// dimension-level rows stay in place.
		deleteOldPerm(allBusModelInfoOfModel);
	}

	/**
	 * 删除原有的业务模型为0（维度级权限）的权限记录
	 */
	public void deleteOldPerm(Map<Long, Map<Long, Map<Long, Long>>> allBusModelInfoOfModel) {
		StringBuilder sb = new StringBuilder();
		sb.append("delete from t_eb_dataperm where fmodel in (");
		allBusModelInfoOfModel.keySet().forEach(modelId -> sb.append(modelId).append(','));
		// Replaces the trailing comma. The key set is never empty here because update returns on
		// an empty map; models 5 and 8 give "fmodel in (5,8)".
		sb.setCharAt(sb.length() - 1, ')');
		sb.append(" and fbusinessmodel = 0");
		sb.append(" and fpermission in (7,-7,11,-11,13,-13)");
		DB.execute(dbRoute, sb.toString());
	}

	/**
	 * 预判是否有必要迁移数据
	 */
	private boolean checkNeedUpdate() {
		// 如果已经使用了业务模型的权限,就不需要迁移了(否则重复迁移会出现问题)
		String sql = "select top 1 fid from " + permTable + " where fbusinessmodel != 0";
		// One row is enough to decide, hence top 1.
		try (DataSet dataSet = DB.queryDataSet("initDimTreeModel", dbRoute, sql)) {
			if (dataSet.hasNext()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 通过传入的三个id，独立组织出成员树
	 *
	 * @param modelId
	 *            多维模型id
	 * @param dimensionId
	 *            多维模型下维度id
	 * @param viewId
	 *            维度视图id
	 * @param busModelId
	 *            业务模型id
	 */
	private DataPermTreeNode getMembTreeOfBusModel(Long modelId, Long dimensionId, Long viewId, Long busModelId) {
		String dimNum = dimIdMapNumber.get(dimensionId);
		if (dimNum == null) {
			return null;
		}
		boolean isAccount = dimNum.equals(SysDimensionEnum.Account.getNumber());
		DataPermTreeNode treeNode = null;
		if (viewId != null) {
			// 组织成视图的成员树
			treeNode = busModelTreeeByView.get(dimNum + viewId);
			if (treeNode == null) {
				treeNode = PermDataNodeTreeBuilder.buildTreeNew(modelId, dimNum, dimensionId, viewId);
				busModelTreeeByView.put(dimNum + viewId, treeNode);
			}
			// 针对科目维度，需要根据数据集过滤其第二层级科目作为树根
			if (treeNode != null && isAccount) {
				// A fresh root with the same id, name and number leaves the cached tree unchanged;
				// the kept level-2 children are the cached node objects themselves.
				DataPermTreeNode accountRootNode = new DataPermTreeNode(treeNode.getId(), treeNode.getName(),
						treeNode.getNumber());
				List<Long> dataSetIds = allDataSetIds.get(busModelId);
				List<Long> accountIds = new ArrayList<>();
				// A business model without datasets gets an account root with no children.
				if (dataSetIds != null) {
					dataSetIds.forEach(dataSetId -> {
						if (allLevel2AccountMembIds.containsKey(dataSetId)) {
							accountIds.addAll(allLevel2AccountMembIds.get(dataSetId));
						}
					});
				}
				// Example: root children 101, 102 and 103, with datasets giving [101] and [103],
				// yield a root holding 101 and 103.
				treeNode.getChildren().forEach(level2Child -> {
					if (accountIds.contains(level2Child.getId())) {
						accountRootNode.getChildren().add(level2Child);
					}
				});
				treeNode = accountRootNode;
			}
		} else {
			// 如果没有视图id，就组织全量树,不需要缓存（属于基础树）
			treeNode = PermDataNodeTreeBuilder.buildTreeNew(modelId, dimNum, dimensionId, viewId);
		}
		return treeNode;
	}

	/**
	 * 遍历树中所有成员节点，并将permRecord中的权限添加到节点中
	 *
	 * @return key-成员id；value-权限num 列表
	 */
	private Map<Long, List<Integer>> fillPermRecordToMembTree(Map<Long, List<Integer>> permRecord,
			DataPermTreeNode treeNode) {
		// May be null when no record exists for the root member.
		List<Integer> rootNodePerm = permRecord.get(treeNode.getId());
		List<DataPermTypeEnum> permTypes = new ArrayList<>(2);
		permTypes.add(DataPermTypeEnum.READ);
		permTypes.add(DataPermTypeEnum.WRITE);
		DimMembPermUtil.setRootNodePermInfo(rootNodePerm, treeNode, permTypes, null);
		DimMembPermUtil.fillMembPermInfo(permRecord, new HashMap<>(), treeNode, null);
		Map<Long, List<Integer>> allMembPerm = new HashMap<>();
		// Snapshot of each visited node's permission list by member id, taken for this user right
		// after the fill, since the same base tree is refilled for the next user.
		treeNode.iterate(20, memb -> allMembPerm.put(memb.getId(), memb.getPermNums()));
		return allMembPerm;
	}

	/**
	 * 该函数会将已有的权限信息填入缓存列表(this.toSavePermRecordObjs)中，同时对有权限的对象进行选中(进行一次压缩填充)
	 */
	private void fillAndSelectPermRecordToSave(Map<Long, List<Integer>> permInfo, DataPermTreeNode treeNode,
			Long dimensionId, Long modelId, Long userId, String userType, Long busModelId) {
		treeNode.iterate(20, memb -> {
			List<Integer> membPerm = permInfo.get(memb.getId());
			// Members of the business-model tree that have no entry in the snapshot get NOWRITE
			// then NOREAD, and the list is stored back so later business models reuse it.
			if (membPerm == null) {
				membPerm = new ArrayList<>();
				membPerm.add(DataPermTypeEnum.NOWRITE.getPermNum());
				membPerm.add(DataPermTypeEnum.NOREAD.getPermNum());
				permInfo.put(memb.getId(), membPerm);
			}
			memb.setPermNums(membPerm);
		});
		// 处理树根节点
		dealRootNodePermObj(treeNode, SysDimensionEnum.getMemberTreemodelByNumber(dimIdMapNumber.get(dimensionId)),
				modelId, userId, userType, dimensionId, busModelId);
		// 这里会对有权限的节点进行选中
		dealPermObj4Save(treeNode, SysDimensionEnum.getMemberTreemodelByNumber(dimIdMapNumber.get(dimensionId)), modelId,
				userId, userType, dimensionId, busModelId);
	}

	/**
	 * 获取要保存的权限信息对象（进行压缩填充）
	 *
	 * @param rootNode
	 * 			已经填充过权限信息的树,该方法会将有权限的选中，并且赋空权限列表
	 * @param membEntity
	 * 			维度实体
	 * @param modelId
	 * 			多维模型id
	 * @param userId
	 * 			主体id
	 * @param userType
	 * 			主体类型
	 * @param dimensionId
	 * 			维度id
	 * @param bizModel
	 * 			业务模型id
	 */
	public void dealPermObj4Save(DataPermTreeNode rootNode, String membEntity, Long modelId, Long userId,
			String userType, Long dimensionId, Long bizModel) {
		// A row is buffered for a child for every parent number whose negation the child holds,
		// that is, where the child differs from its parent. For example, parent [n] and child [-n]
		// buffer -n for the child, while a child also holding n adds nothing.
		List<Integer> pPermNums = rootNode.getPermNums();
		List<Integer> childPermNums = null;
		if (rootNode.getChildren() != null) {
			for (DataPermTreeNode childNode : rootNode.getChildren()) {
				childPermNums = childNode.getPermNums();
				for (int permNum : pPermNums) {
					if (childPermNums.contains(-permNum)) {
						// 这里不能清空childNode的权限列表,否则有权限的节点不会填充进入缓存中
						toSavePermRecordObjs.add(new Object[] { DBServiceHelper.genGlobalLongId(), -permNum, membEntity,
								DataPermDataTypeEnum.MEMBER.getDataTypeNum(), childNode.getId(), userId, modelId,
								userType, dimensionId, 1, bizModel });
					}
				}
				// Recursion comes after the comparison, so the child's list is still set while its
				// own children are compared with it.
				dealPermObj4Save(childNode, membEntity, modelId, userId, userType, dimensionId, bizModel);
			}
		}
		// Cleared only after all children are compared; the next fillAndSelectPermRecordToSave
		// call sets lists on the cached tree again before use.
		rootNode.setPermNums(null);
	}

	/**
	 * 对树根节点权限信息单独做处理
	 *
	 * @param rootNode
	 * 			已经填充过权限信息的树
	 * @param membEntity
	 * 			维度实体
	 * @param modelId
	 * 			多维模型id
	 * @param userId
	 * 			主体id
	 * @param userType
	 * 			主体类型
	 * @param dimensionId
	 * 			维度id
	 * @param bizModel
	 * 			业务模型id
	 */
	private void dealRootNodePermObj(DataPermTreeNode rootNode, String membEntity, Long modelId, Long userId,
			String userType, Long dimensionId, Long bizModel) {
		List<Integer> pPermNums = rootNode.getPermNums();
		if (pPermNums.isEmpty()) {
			return;
		}
		for (int permNum : pPermNums) {
			// Only positive root numbers produce rows; negative ones are dropped.
			if (permNum > 0) {
				// fisconfer is written as 1, and the business model id goes into fbusinessmodel.
				toSavePermRecordObjs.add(new Object[] { DBServiceHelper.genGlobalLongId(), permNum, membEntity,
						DataPermDataTypeEnum.MEMBER.getDataTypeNum(), rootNode.getId(), userId, modelId, userType,
						dimensionId, 1, bizModel });
			}
		}
	}

	/**
	 * 根据条件执行保存的权限的操作<br>
	 * 如果 toSavePermRecordObjs 长度超过10000就保存
	 *
	 * @param isLast
	 * 			true表示全部处理完了，立即保存
	 */
	private void checkAndSavePermRecord(boolean isLast) {
		// && binds tighter than ||, so the buffer is written on the final call when it holds
		// anything, or at any call once it exceeds 10000 rows. For example, 10001 rows flush,
		// while 10000 rows on a non-final call wait.
		if (isLast && toSavePermRecordObjs.size() > 0 || toSavePermRecordObjs.size() > 10000) {
			String sqlStr = "insert into t_eb_dataperm (fid,fpermission,fmembertype,fdatatype,fmember,FUSERSID,fmodel,fusertype,fdimension,fisconfer,fbusinessmodel) values (?,?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(new DBRoute("EPM"), sqlStr, toSavePermRecordObjs);
			toSavePermRecordObjs.clear();
		}
	}

	/**
	 * 获取当前维度下所有用户的权限信息
	 *
	 * @return 每个用户的userId、userType以及Map<成员ID,Perm>
	 */
	private DynamicInfoCollection getPermRecordOfDim(Long modelId, Long dimemsionId) {
		DynamicInfoCollection permInfo = new DynamicInfoCollection("allPermInfoOfOneDim", "userId", "userType",
				"membPermRecord");
		// No fbusinessmodel filter is needed: checkNeedUpdate has confirmed that every row still
		// has business model 0.
		String sql = "select fpermission,fmember,fusersid,fusertype from t_eb_dataperm where fdimension = ? and fmodel = ? and fpermission in (?,?,?,?)";
		try (DataSet dataSet = DB.queryDataSet("initDimTreeModel", dbRoute, sql,
				new Object[] { dimemsionId, modelId, DataPermTypeEnum.READ.getPermNum(),
						DataPermTypeEnum.WRITE.getPermNum(), DataPermTypeEnum.NOREAD.getPermNum(),
						DataPermTypeEnum.NOWRITE.getPermNum() })) {
			for (Row row : dataSet) {
				Long userId = row.getLong("fusersid");
				// Rows are grouped by user id; the user type is taken from that user's first row.
				DynamicInfoCollection.InfoObject permInfoOfUser = permInfo.getInfoByOneProp("userId", userId);
				if (permInfoOfUser == null) {
					permInfoOfUser = permInfo.addInfo(userId, row.getString("fuserType"), new HashMap<>());
				}
				Map<Long, List<Integer>> membPermRecord = (Map<Long, List<Integer>>) permInfoOfUser
						.getValueByPropName("membPermRecord");
				Long memberId = row.getLong("fmember");
				// A member can collect several numbers, for example both a read and a write entry.
				List<Integer> permNums = membPermRecord.get(memberId);
				if (permNums == null) {
					permNums = new ArrayList<>(2);
					membPermRecord.put(memberId, permNums);
				}
				permNums.add(row.getInteger("fpermission"));
			}
		}
		return permInfo;
	}

	/**
	 * 获取所有业务模型和维度以及对应视图id<br>
	 *
	 * @return key-多维模型id; value-此多维模型下的所有业务模型(key-业务模型id；
	 *         value-Map(key-维度的id；value 该维度的视图id，全量树则是0))
	 */
	public Map<Long, Map<Long, Map<Long, Long>>> getAllBusModelInfo() {
		Map<Long, Map<Long, Map<Long, Long>>> allBusModelInfoOfModel = new HashMap<>();
		Set<Long> bgmdModelIds = getBgmdModelIds();
		// The left joins keep business models without view entries; each row is one dimension
		// reference of a business model.
		String sql = "select A.fid,A.fmodelid,B.FDIMENSIONID,B.FVIEWID,C.fsource from t_eb_businessmodel A"
				+ " LEFT JOIN  t_eb_viewentry B" + " on A.fid = B.fid LEFT JOIN t_eb_dimensionview C"
				+ " on B.FVIEWID = C.fid";
		try (DataSet dataSet = DB.queryDataSet("initDimTreeModel", dbRoute, sql)) {
			for (Row row : dataSet) {
				Long modelId = row.getLong("fmodelid");
				if (!bgmdModelIds.contains(modelId)) {
					// 非管理报表不处理
					continue;
				}
				// The business model entry is created before any skip below, so a business model
				// can end up with an empty dimension map.
				Map<Long, Map<Long, Long>> allDimInfoOfBusModel = allBusModelInfoOfModel.get(modelId);
				if (allDimInfoOfBusModel == null) {
					allDimInfoOfBusModel = new HashMap<>();
					allBusModelInfoOfModel.put(modelId, allDimInfoOfBusModel);
				}
				Long busModelId = row.getLong("fid");
				Map<Long, Long> allRefDimAndView = allDimInfoOfBusModel.get(busModelId);
				if (allRefDimAndView == null) {
					allRefDimAndView = new HashMap<>();
					allDimInfoOfBusModel.put(busModelId, allRefDimAndView);
				}
				Long viewId = row.getLong("FVIEWID");
				Integer viewSource = row.getInteger("fsource");
				// A non-zero view with a source is stored as 0, and one without a source is
				// skipped, so every stored value is 0.
				if (!viewId.equals(0L)) {
					if (viewSource == null) {
						// 不是0(全量树)的情况下，fsource为空的视图也不处理
						continue;
					} else {
						// 这是一个标准视图,按全量树处理
						viewId = 0L;
					}
				}
				Long dimensionId = row.getLong("FDIMENSIONID");
				// A zero dimension id comes from a row without a dimension reference and is not
				// stored.
				if (dimensionId.equals(0L)) {
					continue;
				}
				allRefDimAndView.put(dimensionId, viewId);
			}
		}
		return allBusModelInfoOfModel;
	}

	/**
	 * 获取所有管理报表类型的多维模型id(去重)
	 */
	private Set<Long> getBgmdModelIds() {
		Set<Long> modelIds = new HashSet<>(16);
		String sql = "select fid from t_eb_model where freporttype = '7'";
		try (DataSet dataSet = DB.queryDataSet("initDimTreeModel", dbRoute, sql)) {
			for (Row row : dataSet) {
				modelIds.add(row.getLong("fid"));
			}
		}
		return modelIds;
	}

	/**
	 * 初步获取维度id对应的number
	 */
	private void initDimNumberInfo(Collection<Map<Long, Map<Long, Long>>> busModelInfo) {
		Set<Long> allDimIds = new HashSet<>();
		// Gathers the dimension ids of every business model of every model, with duplicates
		// removed by the set.
		busModelInfo.forEach(busmDimInfo -> busmDimInfo.values()
				.forEach(refDimInfo -> allDimIds.addAll(refDimInfo.keySet())));
		StringBuilder sql = new StringBuilder("select Fid,Fnumber from t_eb_dimension where fid in(");
		// One placeholder per dimension id. If no business model references any dimension, there
		// is nothing to query.
		if (allDimIds.isEmpty()) {
			return;
		}
		// Example: three dimension ids give "in(?,?,?)".
		for (int i = 0; i < allDimIds.size(); i++) {
			sql.append('?').append(',');
		}
		sql.setCharAt(sql.length() - 1, ')');
		try (DataSet dataSet = DB.queryDataSet("initDimTreeModel", dbRoute, sql.toString(), allDimIds.toArray())) {
			for (Row row : dataSet) {
				dimIdMapNumber.put(row.getLong("Fid"), row.getString("Fnumber"));
			}
		}
	}

	/**
	 * 获取每个业务模型下的数据集id
	 */
	private void initDataSetIds(Collection<Map<Long, Map<Long, Long>>> busModelInfo) {
		List<Long> allBusModelId = new ArrayList<>();
		// Collects the business model ids of all models so that one query loads all their
		// datasets.
		busModelInfo.forEach(busmDimInfo -> allBusModelId.addAll(busmDimInfo.keySet()));
		StringBuilder sb = new StringBuilder("select fid,fbizmodelid from t_eb_dataset where fbizmodelid in (");
		for (int i = 0; i < allBusModelId.size(); i++) {
			sb.append('?').append(',');
		}
		sb.setCharAt(sb.length() - 1, ')');
		try (DataSet ds = DB.queryDataSet("dataset", dbRoute, sb.toString(), allBusModelId.toArray())) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long busModelId = row.getLong("fbizmodelid");
				List<Long> dataSetIds = allDataSetIds.get(busModelId);
				if (dataSetIds == null) {
					dataSetIds = new ArrayList<>();
					allDataSetIds.put(busModelId, dataSetIds);
				}
				dataSetIds.add(row.getLong("fid"));
			}
		}
	}

	/**
	 * 获取每个数据集下的第二层级科目id
	 */
	private void initLevel2Account() {
		StringBuilder sb = new StringBuilder(
				"select fid,fdataset from t_eb_StructOfAccount where flevel = 2 and fdataset in (");
		List<Long> allDataSetId = new ArrayList<>();
		// Flattens the dataset ids of every business model into one parameter list.
		allDataSetIds.forEach((busModelId, datasetIds) -> allDataSetId.addAll(datasetIds));
		// 没有数据集时无需查询,否则会拼出非法的in条件
		if (allDataSetId.isEmpty()) {
			return;
		}
		for (int i = 0; i < allDataSetId.size(); i++) {
			sb.append('?').append(',');
		}
		sb.setCharAt(sb.length() - 1, ')');
		try (DataSet ds = DB.queryDataSet("getLevel2AccountIdByDataset", dbRoute, sb.toString(),
				allDataSetId.toArray())) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long dataSetId = row.getLong("fdataset");
				List<Long> accountIds = allLevel2AccountMembIds.get(dataSetId);
				if (accountIds == null) {
					accountIds = new ArrayList<>();
					allLevel2AccountMembIds.put(dataSetId, accountIds);
				}
				// Keyed by dataset, so several business models sharing a dataset read the same
				// list.
				accountIds.add(row.getLong("fid"));
			}
		}
	}

	@SuppressWarnings("unused")
	private void savePermRecordObj() {

	}

}
