/*
 * Works out which dimension members a user may read, write, manage or grant, and builds permission
 * checkers. Most member lookups funnel into getAllPermMemberIds. It returns null to mean "no
 * restriction", when the dimension needs no data check or the user holds root permission on the
 * model. Otherwise it returns member ids, either those with permission or those without, as
 * needHasPerm selects. Read and write come from a cached per-dimension BitSet indexed by member
 * global sequence, and manager comes from permission row records expanded over member subtrees or
 * property values. Give goes through readMemberPerm, which streams PermCheckResult items to a
 * consumer, and the batch reader merges group-level records into batches of users before
 * delegating to it.
 */
package kd.epm.eb.common.cache;

import com.google.common.collect.Sets;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMembPermFilterReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.DimMemberPermLogChecker;
import kd.epm.eb.common.permission.membPerm.DimMemberPermQChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限 工具类
 */
public class DimMembPermHelper {
	/**维度成员管理权限判定：免校验维度*/
	public static final Set<String> noCheckDimsOnManPerm = Sets.newHashSet(
			SysDimensionEnum.Period.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
			SysDimensionEnum.Version.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
			SysDimensionEnum.Currency.getNumber(),SysDimensionEnum.DataType.getNumber(),
			SysDimensionEnum.Metric.getNumber(),SysDimensionEnum.ChangeType.getNumber());

	private static final Log log = LogFactory.getLog(DimMembPermHelper.class);
	/**
	 * Timing log template with eight placeholders, filled in order: model id, dimension, business
	 * model, user, permission type name, elapsed milliseconds, resulting ids and extra reference
	 * info.
	 */
	private static final String logStr =
			"model:%s,dimension:%s,bizModel:%s,user:%s,permType:%s,timeCost:%s,memberIds:%s,refInfo:%s";

    /**
     * Uses the current user; the legacy enum is translated by the userId overload that takes a
     * DataPermTypeEnum.
     */
    public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, DataPermTypeEnum permTypeEnum, boolean needHasPerm) {
        return getPermMembIds(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, permTypeEnum, needHasPerm);
    }

	/**
	 * Current user, READ permission; a null result means the dimension is unrestricted for this
	 * user.
	 */
	public static Set<Long> getReadPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, boolean needHasPerm) {
		return getPermMembIds(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, DimMembPermType.READ, needHasPerm);
	}

	public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permType, boolean needHasPerm) {
		return getPermMembIds(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, permType, needHasPerm);
	}

	public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizCtrlRangeId, DataPermTypeEnum permTypeEnum, boolean needHasPerm) {
		DimMembPermType permType = switchOldPermType(permTypeEnum);
		return getPermMembNumbers(dimensionNumber, modelId, bizCtrlRangeId, permType, needHasPerm);
	}

	public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permTypeEnum, boolean needHasPerm) {
		return getPermMembNumbers(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, permTypeEnum, needHasPerm);
	}

	/**
	 * Converts the id result into member numbers. A null id set stays null, so "unrestricted" is
	 * not turned into an empty set.
	 */
	public static Set<String> getPermMembNumbers(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permTypeEnum, boolean needHasPerm) {
		Set<Long> membIds = getPermMembIds(userId, dimensionNumber, modelId, bizCtrlRangeId, permTypeEnum, needHasPerm);
		Set<String> membNumbers = null;
		if (membIds != null) {
			membNumbers = new HashSet<>(membIds.size());
			// Walks every member of the dimension from the model cache and keeps the numbers whose
			// ids are in the permitted set; ids not found among these members are dropped.
			List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(null, dimensionNumber, true);
			for (Member member : members) {
				if (membIds.contains(member.getId())) {
					membNumbers.add(member.getNumber());
				}
			}
		}
		return membNumbers;
	}

	public static Set<Long> getPermMembIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, DataPermTypeEnum permTypeEnum, boolean needHasPerm) {
		DimMembPermType permType = switchOldPermType(permTypeEnum);
		return getPermMembIds(userId, dimensionNumber, modelId, bizCtrlRangeId, permType, needHasPerm);
	}

	/**
	 * Collapses the legacy enum into the four newer types. Positive and negated variants map to
	 * the same type, so the negation is carried only by the caller's needHasPerm. Legacy MANAGER
	 * and NOMANAGER map to GIVE, while delete, edit and new map to MANAGER. Unlisted values fall
	 * back to READ, and a null argument throws NullPointerException from the switch.
	 */
	public static DimMembPermType switchOldPermType(DataPermTypeEnum permTypeEnum) {
		DimMembPermType result = null;
		switch (permTypeEnum) {
			case WRITE:
			case NOWRITE:
				result = DimMembPermType.WRITE;
				break;
			case READ:
			case NOREAD:
				result = DimMembPermType.READ;
				break;
			case DELETE:
			case EDIT:
			case NEW:
			case NODELETE:
			case NOEDIT:
			case NoNEW:
				result = DimMembPermType.MANAGER;
				break;
			case NOMANAGER:
			case MANAGER:
				result = DimMembPermType.GIVE;
				break;
			default:
				result = DimMembPermType.READ;
				break;
		}
		return result;
	}

    public static Set<Long> getPermMembIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permTypeEnum, boolean needHasPerm) {

      	// Single-dimension lookup: matchAllDim is always false on this path.
      	return getPermMemberIds(userId, dimensionNumber, modelId,
          		bizCtrlRangeId, permTypeEnum, false, needHasPerm);
	}

	/**
     * 从维度权限缓存Item 中找到有权限的成员id
     * 
     * @param membIds
     * @param member
     * @param membPermCacheItem
     */
    private static void selectPermMemb(Set<Long> membIds, Member member, BitSet membPermCacheItem, boolean needHasPerm) {
        // The bit index is the member's global sequence in the cached BitSet; a missing BitSet
        // counts as no permission for every member.
        boolean hasPerm = membPermCacheItem != null && membPermCacheItem.get(member.getGlobalSeq()); // 是否有权限
        // Keeps the member when its permission state equals the wanted state. With needHasPerm
        // true, a set bit adds the member; with needHasPerm false, a clear bit adds it, which
        // yields the complement set.
        if ((hasPerm && needHasPerm) || !hasPerm && !needHasPerm) { // 有权限且选择有权限成员 或无权限且选择无权限成员
            membIds.add(member.getId());
        }

    }

    /**
     * 判定成员是否有管理权限
     * 
     * @param membId
     * @param dimNum
     * @param userId
     * @param modelId
     * @return
     */
    public static boolean hasManagerPerm(Long membId, String dimNum, Long userId, Long modelId) {
    	// Resolves the dimension by number; an unknown number gives null and the private overload
    	// then returns false.
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    	Dimension dimension = modelCacheHelper.getDimension(dimNum);
        return hasManagerPerm(membId, dimension, userId, modelId);
    }

    private static boolean hasManagerPerm(Long membId, Dimension dimension, Long userId, Long modelId) {
        // Holders of root permission on the model pass every member of every dimension, before any
        // lookup of the member.
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId))
            return true;
        // Exempt dimensions return true without a check; an unknown dimension returns false.
        if (dimension != null && !noCheckDimsOnManPerm.contains(dimension.getNumber())) {
         	// A member id not found in this dimension is refused rather than checked.
         	Member member = dimension.getMember(membId);
         	if (member == null)
         		return false;
        	// Manager checks ignore the business model (0) and match on all dimensions, with only
        	// this one dimension in scope.
        	DimMemberPermChecker permChecker = getPermChecker(modelId, 0L,
        			Collections.singletonList(dimension.getNumber()), true, userId,
        			DimMembPermType.MANAGER);
        	// One-entry member group keyed by dimension number. The entry is flagged true here,
        	// whereas property-value entries elsewhere in this class pass false.
        	Map<String, MemberItem> memberGroup = new HashMap<>();
        	memberGroup.put(dimension.getNumber(), new MemberItem(true, member.getId()));
        	return permChecker.check(memberGroup);
        }
        // Reached only for a null dimension (false) or an exempt dimension (true).
        return dimension != null;
    }

    public static boolean hasManagerPerm(Long membId, Long dimId, Long userId, Long modelId) {
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    	Dimension dimension = modelCacheHelper.getDimension(dimId);
        return hasManagerPerm(membId, dimension, userId, modelId);
    }

    /**
     * 获取维度成员 普通权限信息
     * 
     * @param modelId
     * @param dimNum
     * @param userId
     * @return key:(read,write,noperm),value:成员编码
     */
    public static Map<String, Set<String>> getAllDataPermInfoOfEB(Long modelId, String dimNum, long userId) {
        // Each member lands in exactly one of the three sets, as its member number.
        Set<String> readPermNumbers = new HashSet<>();
        Set<String> noPermNumbers = new HashSet<>();
        Set<String> readwritePermNumbers = new HashSet<>();
        boolean isModelManager = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// Model root-permission holders, and dimensions that need no data check, get every member
		// as read-write with no cache lookup.
		if(!isModelManager && DimMembPermUtil.needCheckDataPerm(dimNum,modelId)){  //需要校验数据权限，按成员权限区分
            //获取用户在权限设置界面 对于已勾选的维度的成员权限情况
            MemberPermCacheItem cacheItem =
                DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId, 0L, dimNum, userId, UserUtils.getAllRefUserGroupIds(userId), true);
            // The root member is looked up with the dimension number as its member number; if it
            // is absent, all three sets stay empty.
            Member rootMember = modelCacheHelper.getMember(dimNum, dimNum);
            if (rootMember != null) {
                BitSet singleDimWritePermInfo = cacheItem.getSingleDimWritePermInfo();
                BitSet singleDimReadPermInfo = cacheItem.getSingleDimReadPermInfo();
                // Write is tested first, so a member whose read and write bits are both set is
                // listed only under write. A member with neither bit set goes to noperm.
                rootMember.iterate(member -> {
                    if (singleDimWritePermInfo != null && singleDimWritePermInfo.get(member.getGlobalSeq())) {
                        // 读写
                        readwritePermNumbers.add(member.getNumber());
                    } else if (singleDimReadPermInfo != null && singleDimReadPermInfo.get(member.getGlobalSeq())) {
                        // 只读
                        readPermNumbers.add(member.getNumber());
                    } else {
                        // 无权限
                        noPermNumbers.add(member.getNumber());
                    }
                });
            }
        }else{//否则默认读写
            List<Member> members = modelCacheHelper.getMembers(dimNum);
            members.forEach(mem->readwritePermNumbers.add(mem.getNumber()));
        }
        // Keys are the literal strings read, write and noperm; callers look them up by these
        // names.
        Map<String, Set<String>> allPermInfo = new HashMap<>();
        allPermInfo.put("read", readPermNumbers);
        allPermInfo.put("write", readwritePermNumbers);
        allPermInfo.put("noperm", noPermNumbers);
        return allPermInfo;
    }

    /**
     * 判断用户在此模型下是否拥有根节点权限
     * 
     * @param userId
     * @param modelId
     * @return
     */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId){
        //如果是星空环境
        if(System.getProperty("isGalaxySystem")!=null && System.getProperty("isGalaxySystem").equalsIgnoreCase("true")){
            return false;
        }
        Set<Long> groupIds = queryAllGroupByUserId(userId);
        // The user's own id joins the group ids, so an entry naming the user directly or any of
        // the user's groups matches.
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", "=", modelId);
        // Scans every permission entry of the model and returns true at the first entry user found
        // in the set. A null entry id never matches.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel", "epm_modelperm", "id,modelpermentry.eusers.id"
                , new QFilter[] {filter1}, null);) {

            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long curUserId = row.getLong("modelpermentry.eusers.id");
                if(groupIds.contains(curUserId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取该用户所属的 用户组id
     * 
     * @param userId
     * @return
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        // The key includes userId, so within one thread each user's groups are cached separately.
        if (ThreadCache.exists("usergroup" + userId)) {
            return (Set<Long>)ThreadCache.get("usergroup" + userId);
        }
        Set<Long> usergroupIdList = new HashSet<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        // Reads every user-group membership row for the user from bos_usergroupstaff.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DimMembPermHelper.class.getName(), "bos_usergroupstaff", "usergroup",
                new QFilter[] {userFilter}, null)) {
            for (Row row : ds) {
                usergroupIdList.add(row.getLong("usergroup"));
            }
        }
        // An empty result is cached too, so a user with no groups is queried only once per thread.
        ThreadCache.put("usergroup" + userId, usergroupIdList);
        return usergroupIdList;
    }
    
    /**
     * 获取要校验某一维度 勾选过的维度组成员 编码集合
     * @param modelId
     * @param dimNum
     * @return
     */
    public static Set<String> getRefDimGroupNums(Long modelId, String dimNum){
    	// Collects the other dimensions that share a permission-controlled group with dimNum.
    	// Example: groups {A,B}, {A,C} and {D} with dimNum A give {B,C}.
    	Set<String> refDimNums = new HashSet<>(16);
    	List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
    	for (PermDimGroup permDimGroup : permControlDimGroup) {
    		for (BasedataPojo pojo : permDimGroup.getDimGroup()) {
    			if (pojo.getNumber().equals(dimNum)) {
    				// Every dimension of a matching group is added, and the outer loop continues
    				// to other groups. The set removes duplicates across groups.
    				permDimGroup.getDimGroup().forEach(dimObj -> refDimNums.add(dimObj.getNumber()));
    			}
    		}
    	}
    	// dimNum itself was added with its groups and is removed here, so only co-grouped
    	// dimensions remain.
    	refDimNums.remove(dimNum);
    	return refDimNums;
    }
    
    public static Set<Long> getPermMembIdsByGroup(String dimensionNumber, Long modelId, Long busModelId,
    		Map<String, Set<Long>> refDimMembers, DimMembPermType permTypeEnum){
    	// No target group dimensions, so matchAllDim is false in the full overload.
    	return getPermMembIdsByGroup(dimensionNumber, null, modelId, busModelId, refDimMembers, permTypeEnum);
    }
    
    public static Set<Long> getPermMembIdsByGroup(String dimensionNumber, List<String> targetGroupDimNums, Long modelId, Long busModelId,
    		Map<String, Set<Long>> refDimMembers, DimMembPermType permTypeEnum){
    	// A null user is replaced by the current user in the full overload.
    	return getPermMembIdsByGroup(null, dimensionNumber, targetGroupDimNums, modelId, busModelId, refDimMembers, permTypeEnum);
    }

	public static Set<Long> getPermMembIdsByGroup(Long userId, String dimensionNumber, List<String> targetGroupDimNums, Long modelId, Long busModelId,
												  Map<String, Set<Long>> refDimMembers, DimMembPermType permTypeEnum) {
		if(userId == null ) {
			userId = UserUtils.getUserId();
		}
		Set<Long> memberIds = null;
		// Supplying any target group list, even an empty one, switches to matching across all
		// those dimensions.
		boolean matchAllDim = targetGroupDimNums != null;
		long beginTime = System.currentTimeMillis();
		// With no targets and no reference-member filter, this falls back to the plain
		// single-dimension lookup, returning members that have permission.
		if(!matchAllDim && (refDimMembers == null || refDimMembers.isEmpty())) {
			memberIds = getPermMemberIds(userId, dimensionNumber, modelId, busModelId, permTypeEnum, false, true);
		} else {
			// Filtered path: the reader resolves permission for dimensionNumber under the given
			// reference-dimension members.
			DimMembPermFilterReader permReader = new DimMembPermFilterReader(targetGroupDimNums, dimensionNumber);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			permReader.setMatchAllDim(matchAllDim);
			// Permission scope is the target dimensions when matching all of them, otherwise just
			// this dimension.
			permReader.init(modelCacheHelper, busModelId, userId, Collections.singletonList(permTypeEnum),
					matchAllDim ? targetGroupDimNums : Collections.singletonList(dimensionNumber));
			// When the reader reports full permission, memberIds stays null, which callers treat
			// as unrestricted.
			if(!permReader.hasAllPerm()) {
				memberIds = permReader.readPerm(refDimMembers);
			}
		}
		long endTime = System.currentTimeMillis();
		// Logging is gated by a per-method flag; the formatted string includes the full id set and
		// reference map.
		if (LogSignHelper.needLog("DimMembPermHelper", "getPermMembIdsByGroup")) {
			CommonServiceHelper.handleLog(log, "PermMembIdsByGroup",
					String.format(logStr, modelId, dimensionNumber, busModelId, userId, permTypeEnum.name(), endTime - beginTime,
							memberIds == null ? "null" : memberIds.toString(), refDimMembers == null ? "null" : refDimMembers.toString()));
		}
		return memberIds;
	}

	/**
	 * Timing and logging wrapper; the result, including null, is passed through unchanged.
	 */
	public static Set<Long> getPermMemberIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permTypeEnum, boolean matchAllDim, boolean needHasPerm) {
		long beginTime = System.currentTimeMillis();
		Set<Long> memberIds = getAllPermMemberIds(userId, dimensionNumber, modelId, bizCtrlRangeId, permTypeEnum, matchAllDim, needHasPerm);
		long endTime = System.currentTimeMillis();
		if (LogSignHelper.needLog("DimMembPermHelper", "getPermMemberIds")) {
			CommonServiceHelper.handleLog(log, "PermMemberIds",
					String.format(logStr, modelId, dimensionNumber, bizCtrlRangeId, userId, permTypeEnum.name(), endTime - beginTime,
							memberIds == null ? "null" : memberIds.toString(), ""));
		}
		return memberIds;
	}

	/**
	 * 获取用户的成员权限信息
	 *
	 * @param dimensionNumber
	 *            维度编码
	 * @param modelId
	 *            模型id
	 * @param bizCtrlRangeId
	 *            操作视图id
	 * @param permTypeEnum
	 *            权限类型
	 * @param needHasPerm
	 *            true : 返回有权限的成员 false:返回无权限的成员
	 * @return
	 */
	private static Set<Long> getAllPermMemberIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, DimMembPermType permTypeEnum, boolean matchAllDim, boolean needHasPerm) {
		// 免校验维度，默认有权限
		if (permTypeEnum == DimMembPermType.READ || permTypeEnum == DimMembPermType.WRITE) {
			// Null means every member is permitted, because this dimension needs no
			// data-permission check in this model.
			if (!DimMembPermUtil.needCheckDataPerm(dimensionNumber, modelId)) {
				return null;
			}
			// 模型管理员 默认有读写权限的权限
			boolean isModelManager = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
			// Root-permission holders on the model are unrestricted for read and write as well.
			if (isModelManager) { // 平台管理员 默认有读写权限的权限
				return null;
			}
			// 读写权限 通过单维度权限缓存读取
			bizCtrlRangeId = DimMembPermUtil.switchBizModelId(bizCtrlRangeId, dimensionNumber, modelId);
			List<Long> allRefUserGroupIds = UserUtils.getAllRefUserGroupIds(userId);
			// Cached per model, business model, dimension, user and user groups; the item holds
			// separate read and write BitSets.
			MemberPermCacheItem memberPermCacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId,
					bizCtrlRangeId, dimensionNumber, userId, allRefUserGroupIds, true);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizCtrlRangeId, dimensionNumber);
			// Sized to the dimension's member count, which bounds how many ids can be collected.
			Set<Long> membIds = new HashSet<>(dimension.getMemberSize());
			BitSet permInfo = permTypeEnum == DimMembPermType.READ ? memberPermCacheItem.getSingleDimReadPermInfo()
					: memberPermCacheItem.getSingleDimWritePermInfo();
			// The root member is taken from the view tied to this business model, so only members
			// in that view are considered.
			Member rootMember = dimension.getMember(viewId, dimensionNumber);
			// Account dimension: only top-level subtrees whose dataset belongs to the business
			// model are scanned. A null or zero business model means no dataset filter.
			if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
				// 科目维度 只取业务模型关联数据集下的成员
				List<Member> children = rootMember.getChildren();
				if (children != null && children.size() > 0) {
					List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
					Set<Long> refDatasetIds = bizCtrlRangeId != null && !bizCtrlRangeId.equals(0L)
							? new HashSet<>(dataSetIds) : null;
					children.forEach(childMemb -> {
						if (refDatasetIds == null || refDatasetIds.contains(childMemb.getDatasetId())) {
							childMemb.iterate(memb -> selectPermMemb(membIds, memb, permInfo, needHasPerm));
						}
					});
				}
				// The root is judged separately, because only its children's subtrees were
				// iterated above.
				selectPermMemb(membIds, rootMember, permInfo, needHasPerm);
			} else {
				// The root used for iteration comes back from DimMembPermUtil.addVrMember for this
				// view and business model.
				rootMember = DimMembPermUtil.addVrMember(modelCacheHelper, bizCtrlRangeId, viewId, dimensionNumber,
						rootMember);
				rootMember.iterate(memb -> selectPermMemb(membIds, memb, permInfo, needHasPerm));
			}
			return membIds;
		} else {
			// 模型管理员 默认有管理权限的权限
			boolean isModelManager = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
			if (isModelManager) { // 平台管理员 给予权限权限
				return null;
			}
		}

		Set<Long> result = new HashSet<>(16);
		if (permTypeEnum == DimMembPermType.MANAGER) { // 管理权限
			// Manager permission ignores the business model; records are always read for id 0.
			bizCtrlRangeId = 0l;
			// Exempt dimension: with needHasPerm true every member is returned. With false the
			// result stays empty, because no member lacks permission.
			if (noCheckDimsOnManPerm.contains(dimensionNumber)) { // 免校验维度，默认有权限
				if (needHasPerm) {
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
					Member rootMemb = modelCacheHelper.getMember(dimensionNumber, dimensionNumber);
					rootMemb.iterate(memb -> result.add(memb.getId()));
				}
			} else {
				// Loads this dimension's manager-group permission rows for the user's related
				// group ids, keyed by group or user.
				Map<Long, List<RowRecord>> usersPermRecords = MembPermRecordUtil.getUserPermRowRecords(modelId, bizCtrlRangeId,
						Collections.singletonList(dimensionNumber), UserUtils.getAllRefUserGroupIds(userId), PermGroupEnum.MANAGER, false, false, true);
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
				Set<Long> permMemberIds = new HashSet<>(16);
				if (usersPermRecords != null) {
					usersPermRecords.values().forEach(userPerms -> userPerms.forEach(rowRecord -> {
						// Only the first member record of each row is read, as the rows concern a
						// single dimension.
						MemberRecord memberRecord = rowRecord.getMemberRecords().get(0);
						// The row's permission value must satisfy MANAGER, otherwise the row
						// grants nothing.
						if (permTypeEnum.hasPerm(rowRecord.getPermVal())) {
							// A member record grants that member and its whole subtree; ids no
							// longer in the dimension are skipped.
							if (memberRecord.isMember()) {
								Member member = dimension.getMember(memberRecord.getId());
								if (member != null) {
									member.iterate(child -> permMemberIds.add(child.getId()));
								}
							} else {
								// Otherwise the record id is a property value. Every member
								// carrying that value is granted, each with its subtree.
								List<Member> membersByPropValues = MemberPropCacheService.getOrCreate(modelId).getMembersByPropValues(dimension.getId(), memberRecord.getId());
								membersByPropValues.forEach(member1 -> member1.iterate(child -> permMemberIds.add(child.getId())));
							}
						}
					}));
				}

				// The false branch takes the complement over the whole dimension. Example: root R
				// with children X and Y, and rows granting only X, give {R, Y and Y's subtree}.
				if (needHasPerm) {
					result.addAll(permMemberIds);
				} else {
					Member rootMember = dimension.getMember(dimensionNumber);
					if (rootMember != null) {
						rootMember.iterate(child -> {
							if (!permMemberIds.contains(child.getId())) {
								result.add(child.getId());
							}
						});
					}
				}
			}
		} else if (permTypeEnum == DimMembPermType.GIVE) { // 授权权限 通过readMemberPerm读取
			// Grant permission is derived from readMemberPerm results rather than from the
			// single-dimension cache.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
			Set<Long> permMemberIds = new HashSet<>(16);
			readMemberPerm(modelId, bizCtrlRangeId,  Sets.newHashSet(dimensionNumber), userId,
					Collections.singletonList(permTypeEnum), false, matchAllDim, null, permCheckResult -> {
						Map<String, MemberItem> memberGroup = permCheckResult.getMemberGroup();
						MemberItem memberItem = memberGroup.get(dimensionNumber);
						// Results that carry no entry for this dimension contribute nothing.
						if (memberItem != null) {
							permMemberIds.add(memberItem.getMemberId());
						}
					});
			if (needHasPerm) {
				result.addAll(permMemberIds);
			} else {
				Member rootMember = dimension.getMember(dimensionNumber);
				if (rootMember != null) {
					rootMember.iterate(child -> {
						if (!permMemberIds.contains(child.getId())) {
							result.add(child.getId());
						}
					});
				}
			}

		}

		// READ and WRITE have returned earlier. Any type other than MANAGER or GIVE reaches here
		// with an empty set.
		return result;
	}
	/**
	 * 用户列表 批量获取此列表用户权限
	 * @param modelId
	 * @param bizModelId
	 * @param dimGroups
	 * @param userIds 。 可能是角色组id
	 * @param permTypes
	 * @param memberFilters key：维度编码简写集合
	 * @param permInfoConsumer
	 */
	public static void readMemberPermBat(Long modelId, Long bizModelId, List<List<String>> dimGroups, List<Long> userIds, List<DimMembPermType> permTypes,
		Map<String, Map<String, Set<Long>>> memberFilters, Consumer<PermCheckResult> permInfoConsumer) {
		// Needs a non-empty permTypes list; its first entry decides which permission group of
		// records is loaded.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);
		// Model managers are left out of the batches entirely, so the consumer receives nothing
		// for them.
		Set<Long> allManager = ModelServiceHelper.getManagersByModel(modelId, true, true);
		Set<Long> userIdList = new HashSet<>(16);
		Set<Long> allRefUserGroupIds = new HashSet<>(16);
		// Group-level records are loaded once per dimension group, for the union of every user's
		// related groups.
		allRefUserInfo.values().forEach(allRefUserGroupIds::addAll);
		PermGroupEnum permGroup = permTypes.get(0).getPermGroup();
		boolean hasNotDataPerm = DimMembPermUtil.hasNotDataPermType(permTypes);
		int count = 0;
		// count and endIndex detect the last user, so the final partial batch is always flushed;
		// count is reset for each dimension group.
		int endIndex = userIds.size(); //最后一轮
		//需要去数据库查询的用户
		Set<Long> toSearchUIds = new HashSet<>(16);
		Map<String, Set<Long>> memberFilterIds = null;
		for (List<String> dimNums : dimGroups) {
			// Row reference info is loaded only for single-dimension groups.
			boolean loadRowRefInfo = dimNums.size() == 1;
			memberFilterIds = memberFilters == null ?
					null : memberFilters.get(DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false));
			Map<String, Map<Long, List<RowRecord>>> allUserGroupPermRecord =
					MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNums,
							allRefUserGroupIds, permGroup, dimNums.size() == 1, loadRowRefInfo, hasNotDataPerm);
			for (Long userId : userIds) { // 遍历用户 拼接 角色+自己. 进行查询
				count++;
				if (!allManager.contains(userId)) {//管理员自己跳过.
					userIdList.add(userId);//加入集合
					// Ids that are already among the group ids have their rows in the group
					// records, so they are not queried again.
					if (!allRefUserGroupIds.contains(userId)) {
						toSearchUIds.add(userId);
					}
				}
				// A batch is flushed once it exceeds 100 users or at the last user. Example: 250
				// non-manager users flush at the 101st, at the 202nd and then at the 250th.
				if (userIdList.size() <= 100 && count != endIndex) {
					continue;
				}
				//查询本批用户自身的权限行
				Map<String, Map<Long, List<RowRecord>>> allUserPermRecord =
						MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNums, toSearchUIds,
								permGroup, dimNums.size() == 1, loadRowRefInfo, hasNotDataPerm);
				// Each user's group records are merged into the batch records under that user
				// before permissions are evaluated.
				for (Long uId : userIdList) {
					Set<Long> refGroupIds = allRefUserInfo.get(uId);
					if (refGroupIds != null) {
						for (Long groupId : refGroupIds) {
							MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, allUserPermRecord, groupId);

						}
					}
					// Ids skipped by the query get their own rows merged in from the group-level
					// records instead.
					if (!toSearchUIds.contains(uId)) {
						MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, allUserPermRecord, uId);
					}
					// Evaluates with the batch's merged records, reading all references and
					// without matching all dimensions.
					readMemberPerm(modelId, bizModelId, new HashSet<>(dimNums), uId, permTypes, true, false,
							allUserPermRecord, memberFilterIds, permInfoConsumer);
				}
				// Both sets are cleared so the next batch starts empty; the group-level records
				// are reused.
				toSearchUIds.clear();
				userIdList.clear();
			}
			count = 0;
		}
	}

	public static void readMemberPermBat(Long modelId, Long bizModelId, List<List<String>> dimGroups, List<Long> userIds, List<DimMembPermType> permTypes,
							  Consumer<PermCheckResult> permInfoConsumer) {
		readMemberPermBat(modelId, bizModelId, dimGroups, userIds, permTypes, null, permInfoConsumer);
	}
	/**
	 * 通过权限行信息，和行信息对应的维度顺序， 获取成员权限信息
	 * 
	 * @param modelId
	 * @param bizModelId
	 * @param userId
	 * @param permTypes
	 *  @param readAllRef
	 * @param allRowRecords
	 *            所有权限行信息 key:维度编码简写集合
	 * @param permInfoConsumer
	 * @return 是否默认拥有全部权限
	 */
	public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums,  Long userId, List<DimMembPermType> permTypes, boolean readAllRef,
			Map<String, Map<Long, List<RowRecord>>> allRowRecords, Consumer<PermCheckResult> permInfoConsumer) {
		// Delegates with matchALlDim false and no member filter.
		return readMemberPerm(modelId, bizModelId, dimNums, userId, permTypes, readAllRef, false, allRowRecords, permInfoConsumer);
	}

	/**
	 * 读取维度内所有成员权限信息
	 * @param modelId
	 * @param bizModelId
	 * @param dimNums
	 * @param userId
	 * @param permTypes
	 * @param readAllRef
	 * @param matchALlDim
	 * @param allRowRecords
	 * @param permInfoConsumer
	 * @return
	 */
	public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums,  Long userId, List<DimMembPermType> permTypes, boolean readAllRef,
			boolean matchALlDim, Map<String, Map<Long, List<RowRecord>>> allRowRecords,  Consumer<PermCheckResult> permInfoConsumer) {
		// Delegates with no member filter, so every member is evaluated.
		return readMemberPerm(modelId, bizModelId, dimNums, userId, permTypes, readAllRef, matchALlDim, allRowRecords, null, permInfoConsumer);
	}

		/**
         * 读取维度内的所有权限成员
         */
    public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums,  Long userId, List<DimMembPermType> permTypes, boolean readAllRef,
		boolean matchALlDim, Map<String, Map<Long, List<RowRecord>>> allRowRecords,  Map<String, Set<Long>> filterMembers, Consumer<PermCheckResult> permInfoConsumer) {
		// 平台管理员，授权权限判定下全部有权限，管理，读，写全局看是否为管理员,如果是管理员，全部有权限
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId) || dimNums.size() ==0) {
            return true;
        }
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    	MemberPropCache memberPropCache =  MemberPropCacheService.getOrCreate(modelId);
        // Keeps the requested dimensions that exist in the model, in the model's dimension order;
        // unknown numbers are dropped.
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).filter(dimNums::contains).collect(Collectors.toList());
        boolean hasGivePerm = false;
        boolean hasManagerPerm = false;
        // Data types are skipped. GIVE ends the scan, so a MANAGER entry listed after GIVE does
        // not set hasManagerPerm.
        for (DimMembPermType permType : permTypes) {
			if (permType.isDataPerm()) {
				continue;
			} else if (permType == DimMembPermType.GIVE) {
				hasGivePerm = true;
				break;
			} else if (permType == DimMembPermType.MANAGER) {
				hasManagerPerm = true;
			}
		}

        // The query checker is used only for exactly one dimension with readAllRef true; any other
        // case parses the records directly.
        boolean notUseChecker = dimNumbers.size() > 1 || !readAllRef;
        if (allRowRecords == null) {
        	// When the caller supplies no records, they are loaded here for the user plus related
        	// groups, in the first type's permission group.
        	List<Long> refUserIds = UserUtils.getAllRefUserGroupIds(userId);
			allRowRecords = MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId,
					dimNumbers, refUserIds,
					permTypes.get(0).getPermGroup(), !matchALlDim && dimNumbers.size() == 1, !notUseChecker, false);
        }
		if (notUseChecker) {
            // 获取维度作用于简写集合字符串
			String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNumbers, false);
			// 多个维度. 需要自己处理行记录
		  	if (dimNumbers.size() > 1) {
				Map<Long, List<RowRecord>> allRowRecord = allRowRecords.get(dimShortNumsStr);
				List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimNumbers, modelCacheHelper, bizModelId);
				DimMembPermUtil.parsePermRecord(dimShortNumsStr, allRowRecord, dimTrees, memberPropCache, permTypes, readAllRef, filterMembers, permInfoConsumer);
			} else if (allRowRecords.size() > 0) {
				allRowRecords.forEach((dimShortStr, userPermRecords) -> {
					List<String> dNumbers = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
					List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dNumbers, modelCacheHelper, bizModelId);
					DimMembPermUtil.parsePermRecord(dimShortStr, userPermRecords, dimTrees, memberPropCache, permTypes, readAllRef, filterMembers, permInfoConsumer);
				});
			}
        } else { // 无维度组 验证 先读取
         	// Requires at least one requested dimension to exist in the model, since the first one
         	// is read directly.
         	String dimNum = dimNumbers.get(0);
            DimMemberPermQChecker qChecker = getPermAllChecker(modelId, bizModelId,
            		dimNumbers, userId, permTypes, allRowRecords);
            // 处理有权限部分
            MemberTree dimTree = qChecker.getAllDimTree().get(dimNum);
            Member rootMember = dimTree.getMember(dimNum);
            Set<Long> filterMembersId = filterMembers == null ? null : filterMembers.get(dimNum);
            // A single map is reused; each check overwrites its one entry before running.
            Map<String, MemberItem> memberMap = new HashMap<>(1);
            if ( rootMember != null) {
            	// Each member of the view tree, optionally limited by the filter ids, is checked
            	// and any result is handed to the consumer.
            	rootMember.iterate(member -> {
            		if (filterMembersId == null || filterMembersId.contains(member.getId())) {
						memberMap.put(dimNum, new MemberItem(true, member.getId(), member.getGlobalSeq()));
						qChecker.checkGroupAll(memberMap, permInfoConsumer);
					}
            	});
            	// Members from getVrMembers are checked only when MANAGER was not among the types
            	// found before the scan stopped.
            	if (!hasManagerPerm) {
            		List<Member> vrMembers = dimTree.getVrMembers();
            		if (vrMembers != null) {
           		  	 	vrMembers.forEach(member -> {
							if (filterMembersId == null || filterMembersId.contains(member.getId())) {
								memberMap.put(dimNum, new MemberItem(true, member.getId(), member.getGlobalSeq()));
								qChecker.checkGroupAll(memberMap, permInfoConsumer);
							}
						});
					}
				}
			   // For grant permission, property values of the dimension are checked as well. They
			   // are flagged false and given sequence 0, since they are not tree members.
			   if (hasGivePerm) {
				   List<CustomPropertyValue> allPropVals = memberPropCache.getPropertyValuesByDim(rootMember.getDimension().getId());
				   if (allPropVals != null && allPropVals.size() > 0) {
					   allPropVals.forEach(propVal -> {
						   if (filterMembersId == null || filterMembersId.contains(propVal.getId())) {
							   memberMap.put(dimNum, new MemberItem(false, propVal.getId(), 0));
							   qChecker.checkGroupAll(memberMap, permInfoConsumer);
						   }
					   });
				   }
			   }

			}
		}
		// False means the records were evaluated and results were pushed to the consumer, rather
		// than blanket permission.
		return false;
    }

    
    protected static DimMemberPermQChecker getPermAllChecker(Long modelId, Long bizModelId, List<String> dimNumbers, Long userId, 
    		   List<DimMembPermType> permTypes, Map<String, Map<Long, List<RowRecord>>> allRowRecords) {
    	// The checker receives the preloaded row records before init is called.
    	DimMemberPermQChecker  instance =  new DimMemberPermQChecker();
    	instance.setAllRowRecords(allRowRecords);
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    	instance.init(modelCacheHelper, bizModelId, userId, permTypes, dimNumbers);
    	return instance;
    }
    
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
        if (userId == null) {
            userId = UserUtils.getUserId();
        }
        DimMemberPermChecker instance = getPermCheckerInstance();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// The business model and dimension list both come from the dataset, so the checker covers
		// every dimension of that dataset.
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
		List<String> dimNums = modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
		instance.init(modelCacheHelper, bizModelId, userId, Collections.singletonList(permType), dimNums);
		return instance;
    }

	private static DimMemberPermChecker getPermCheckerInstance() {
		// The logging variant is chosen when the permCheck log flag is on; otherwise the plain
		// checker is used.
		if (LogSignHelper.needLog("DimMemberPermChecker", "permCheck")) {
			return new DimMemberPermLogChecker();
		} else {
			return new DimMemberPermChecker();
		}
	}

	public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
		// Current user, write permission, on all dimensions of the dataset.
		return getPermChecker(modelId, datasetId, null, DimMembPermType.WRITE);
	}

	public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
		// Current user, read permission, on all dimensions of the dataset.
		return getPermChecker(modelId, datasetId, null, DimMembPermType.READ);
	}

	public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, Long userId, DimMembPermType permType) {
		// Same as the full overload with matchAllDim false.
		return getPermChecker(modelId, bizModelId, dimNums, false, userId, permType);
	}

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, boolean matchAllDim, Long userId, DimMembPermType permType) {
    	if (userId == null) {
            userId = UserUtils.getUserId();
        }
    	DimMemberPermChecker instance = getPermCheckerInstance();
    	// The match mode is set before init, together with the single permission type and the
    	// given dimensions.
    	instance.setMatchAllDim(matchAllDim);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		instance.init(modelCacheHelper, bizModelId, userId, Collections.singletonList(permType), dimNums);
		return instance;
	}

	/**
	 * 获取有数据权限的维度组
	 * @param modelId
	 * @param dataSetId
	 * @return
	 */
	public static List<PermDimGroup>  getPermDimGroupWithData(Long modelId, Long dataSetId) {
		// Resolves the business model from the dataset, then its permission-controlled dimension
		// groups.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
		List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId, bizModelId);
		//有效维度组
		if (permControlDimGroup.size() > 0) {
			Long userId = UserUtils.getUserId();
			// Short-number strings of the groups where the current user has data-permission
			// records.
			Set<String> dimShortNumStrWithData =
					MembPermRecordUtil.getDimShortNumStrWithData(modelId, bizModelId, null, userId, PermGroupEnum.DATA);
			// Drops the groups without such records; the list returned by DimMembPermUtil is
			// modified in place.
			permControlDimGroup.removeIf(group -> !dimShortNumStrWithData.contains(group.getDimShortNumStr()));
		}
		return permControlDimGroup;
	}

}
