/*
 * Builds per-user, per-model caches that sort each dimension's members into write, read-only and
 * no-access number sets. The build factories create a MemberPermCache, which first resolves root
 * permission for the model and then loads the listed dimensions. Any other dimension is loaded the
 * first time a getter or check asks for it. Loading reads permission bit sets from
 * DimMembPermCacheContext and walks the dimension's member tree by global sequence. It then stores
 * the three sets in maps keyed by dimension number.
 */
package kd.epm.eb.common.permission;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class MemberPermCacheServiceHelper {

	private static final Log log = LogFactory.getLog(MemberPermCacheServiceHelper.class);


	/**
	 * 当前用户缓存
	 * @param modelId
	 * @param dimNums 
	 * @return
	 */
	@Deprecated
	public static IMemberPermCache build(Long modelId,String[] dimNums,boolean verifyHasPerm){
	    // verifyHasPerm is not used. A null user makes the cache act for the current user, and 0
	    // is passed as the business control range id.
	    return new MemberPermCache(null, modelId, 0L, dimNums);
	}
	/**
	 * 当前用户缓存
	 * @param modelId
	 * @param dimNums 
	 * @return
	 */
	@Deprecated
	public static IMemberPermCache build(Long modelId,String[] dimNums){
		return new MemberPermCache(null, modelId, 0L, dimNums);
	}
	/**
	 * A userId of null or 0 means the current user.
	 */
	public static IMemberPermCache build(Long userId, Long modelId, Long bizModelId, String[] dimNums) {
	    return new MemberPermCache(userId, modelId, bizModelId, dimNums);
    }
	/**
	 * 指定用户缓存
	 * @param userId
	 * @param modelId
	 * @param dimNums 
	 * @return
	 */
	@Deprecated
	public static IMemberPermCache build(Long userId,Long modelId,String[] dimNums){
	    return new MemberPermCache(userId,modelId,0L,dimNums);
	}

	/**
	 * 成员权限缓存表实现
	 *
	 */	
	static class MemberPermCache implements IMemberPermCache{

		private static final long serialVersionUID = 1L;
		private Long userId;
		private Long modelId;
		/** 业务控制范围ID */
		private Long bizModelId;

		/** 各维度id对应的编码映射*/
		private Map<Long, String> dimIdNumberMapping = new HashMap<>();
		/** 已初始化的维度 */
		private Set<String> initDimNumber = new HashSet<>();

		/**
		 * Filled per dimension by initMembPermInfo. A missing key means the dimension was never
		 * loaded, or root permission skipped loading it.
		 */
		private Map<String, Set<String>> noPerm_members = new HashMap<>();
		private Map<String, Set<String>> readPerm_members = new HashMap<>();
		private Map<String, Set<String>> writePerm_members = new HashMap<>();
		/**
		 * Computed once in the constructor. When true, no dimension sets are stored and the checks
		 * return at once.
		 */
		private boolean isHasRootPerm;

		public boolean isHasRootPerm() {
			return isHasRootPerm;
		}

		private MemberPermCache(Long userId,Long modelId,Long bizModelId) {
			this.userId = userId;
			this.modelId = modelId;
			this.bizModelId = bizModelId;
			// Root permission must be known before any dimension loads, because initMembPermInfo
			// returns early when it is set.
			isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId);
		}


		/**
		 * 
		 * @param userId
		 * @param modelId
		 * @param bizModelId
		 * @param dimnums 只缓存指定的维度权限信息. 后面有单独方法支持根据维度id获取相关权限信息
		 */
		private MemberPermCache(Long userId, Long modelId, Long bizModelId, String[] dimnums) {
		    // Runs the base constructor first, so isHasRootPerm is set before the dimensions load.
		    this(userId, modelId, bizModelId);
			// A null or empty list loads nothing here, and every dimension then loads on first
			// use.
			if (dimnums != null && dimnums.length > 0) {
				// 倒序初始化
				for (int i = dimnums.length-1; i >= 0; i--) {
					String dimnum = dimnums[i];
					initMembPermInfo(dimnum);
				}
			}
		}

		private Long getUserId() {
		    // A user id of null or 0 falls back to the logged-in user.
		    return userId != null && userId != 0L ? userId : UserUtils.getUserId();
		}

		private String getdimNumber(Long dimid) {
			String dimnumber;
			// Id-to-number lookups are kept per cache instance, and only a miss queries the
			// database.
			if ((dimnumber = dimIdNumberMapping.get(dimid)) != null) {
				return dimnumber;
			}
			// Queries epm_dimension by both id and model, so an id that belongs to another model
			// is not found.
			try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension",
					"number", new QFilter[] { new QFilter("id", "=", dimid), new QFilter("model", "=", modelId)}, null)){
				if(ds.hasNext()){
					dimnumber = ds.next().getString("number");
					dimIdNumberMapping.put(dimid, dimnumber);
					return dimnumber;
				}
			}
			// No row means the dimension is gone from this model, which is reported as a business
			// exception.
			throw new KDBizException(ResManager.loadResFormat("id为：%1的维度已经被删除。","MemberPermCacheServiceHelper_0",
					"epm-eb-business",dimid));
		}

		/**
		 * 初始化指定维度的成员权限
		 * @param dimNum 维度编码
		 */
		private void initMembPermInfo(String dimNum) {

			// With root permission nothing is stored and the dimension is not marked loaded, so
			// the set getters return null for it.
			if (isHasRootPerm) {
				return;
			}
			// Marked before loading, so later getters reuse the stored sets instead of loading
			// again.
			initDimNumber.add(dimNum);

			Set<String> readPermNumbers = new LinkedHashSet<>();//可读权限成员集合
			Set<String> noPermNumbers = new LinkedHashSet<>(); //无权限成员集合
			Set<String> writeNumbers = new LinkedHashSet<>(); //写权限成员集合

			//需要校验数据权限
			if (DimMembPermUtil.needCheckDataPerm(dimNum, modelId)) {

				Long userId = getUserId();
				// Loads the write and read bit sets for this user and the user's group ids, scoped
				// to the business control range.
				MemberPermCacheItem cacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId, bizModelId,
						dimNum, userId, UserUtils.getAllRefUserGroupIds(userId),true);

				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				// The tree comes from the dimension view for the business control range. Members
				// missing from it land in no set, so isNoperm reports them as accessible.
				Map<String, ?> dimViewMemberTrees = DimMembPermUtil.getDimViewMap(
						Collections.singletonList(dimNum), modelCacheHelper, bizModelId);
				MemberTree memberTree = (MemberTree) dimViewMemberTrees.get(dimNum);
				// Without a tree, the three sets stay empty.
				if(memberTree != null){
					Member rootMember = memberTree.getMember(dimNum);
					BitSet singleDimWritePermInfo = cacheItem.getSingleDimWritePermInfo();
					BitSet singleDimReadPermInfo = cacheItem.getSingleDimReadPermInfo();
					if (rootMember != null) {
						// Each member that iterate visits from the root is put into exactly one
						// set.
						rootMember.iterate(member->{
							setMemberPerm(member, singleDimWritePermInfo, singleDimReadPermInfo, readPermNumbers, noPermNumbers, writeNumbers);
						});
					}
					// vrMembers are classified too, using the same bit sets.
					List<Member> vrMembers = memberTree.getVrMembers();
					if (vrMembers != null) {
						vrMembers.forEach(member -> setMemberPerm(member, singleDimWritePermInfo, singleDimReadPermInfo,
								readPermNumbers, noPermNumbers, writeNumbers));
					}
				}
			}

			// Sets are stored even when empty, so a dimension exempt from data-permission checks
			// reports no restricted members.
			readPerm_members.put(dimNum, readPermNumbers);
			noPerm_members.put(dimNum, noPermNumbers);
			writePerm_members.put(dimNum, writeNumbers);
			// The JSON payload is supplied as a lambda, so it is built only if handleLogBySign
			// calls it.
			CommonServiceHelper.handleLogBySign(log, "initMembPermInfo", ()->{
				Map<String, Object> permInfo = new HashMap<>(16);
				permInfo.put("dimNum", dimNum);
				permInfo.put("model", modelId);
				permInfo.put("bizModelId", bizModelId);
				permInfo.put("readPerm", readPermNumbers);
				permInfo.put("noPerm", noPermNumbers);
				permInfo.put("writePerm", writeNumbers);
				return SerializationUtils.toJsonString(permInfo);
			}, MemberPermCacheServiceHelper.class.getSimpleName(), "initMembPermInfo");
		}


		private void setMemberPerm(Member member, BitSet singleDimWritePermInfo, BitSet singleDimReadPermInfo,
				Set<String> readPermNumbers, Set<String> noPermNumbers, Set<String> writeNumbers) {
			// Write outranks read. E.g. for seq 12, a write bit goes to writeNumbers, a read bit
			// alone goes to readPermNumbers, and neither goes to noPermNumbers; a null bit set
			// counts as all clear.
			if (singleDimWritePermInfo != null && singleDimWritePermInfo.get(member.getGlobalSeq())) {
				writeNumbers.add(member.getNumber());
			} else if (singleDimReadPermInfo != null && singleDimReadPermInfo.get(member.getGlobalSeq())) {
				readPermNumbers.add(member.getNumber());
			} else {
				noPermNumbers.add(member.getNumber());
			}
		}

		/**
		 *  成员是否不可访问
		 */
		@Override
		public boolean isNoperm(String dimnumber,String membernumber) {
			// Root permission answers false without loading anything.
			if(isHasRootPerm){
				return false;
			}
			Set<String> noperm = getNopermMems(dimnumber);
			if(noperm != null && noperm.contains(membernumber)){
				return true;
			}
			return false;
		}
		
		/**
		 *  成员是否仅可读
		 */
		@Override
		public boolean isOnlyReadperm(String dimnumber,String membernumber) {
			// There is no root shortcut here. With root permission the read set is never stored,
			// so the lookup gets null and the result is false.
			Set<String> readperm = getOnlyReadpermMems(dimnumber);
			if(readperm != null && readperm.contains(membernumber)){
				return true;
			}
			return false;
		}

		@Override
		public boolean isNoperm(Long dimid,String membernumber) {
			if(isHasRootPerm){
				return false;
			}
			
			// Resolves the id to a number first, querying on a miss; a deleted dimension throws.
			String dimnumber = dimIdNumberMapping.get(dimid);
			if(dimnumber == null){
				dimnumber  = getdimNumber(dimid);
			}
			Set<String> noperm = getNopermMems(dimnumber);
			if(noperm != null && noperm.contains(membernumber)){
				return true;
			}
			return false;
		}

		@Override
		public boolean isOnlyReadperm(Long dimid,String membernumber) {
			String dimnumber = dimIdNumberMapping.get(dimid);
			if(dimnumber == null){
				dimnumber = getdimNumber(dimid);
			}
			Set<String> readperm = getOnlyReadpermMems(dimnumber);
			if(readperm != null && readperm.contains(membernumber)){
				return true;
			}
			return false;
		}

		/**
		 * 获取无权限成员集
		 */
		@Override
		public Set<String> getNopermMems(String dimnumber) {			
			// The first request for a dimension loads it. The result is null when root permission
			// skipped loading.
			if (!initDimNumber.contains(dimnumber)) {
				initMembPermInfo(dimnumber);
			}
			Set<String> noperm = noPerm_members.get(dimnumber);
			return noperm;
		}

		/**
		 * 获取只读权限成员集
		 */
		@Override
		public Set<String> getOnlyReadpermMems(String dimnumber) {
			if (!initDimNumber.contains(dimnumber)){
				initMembPermInfo(dimnumber);
			}
			Set<String> readperm = readPerm_members.get(dimnumber);
			return readperm;
		}

		/**
		 * 是否有写权限
		 */
		@Override
		public boolean hasWritePerm(String dimnumber, String memberNumber) {
			// Root permission grants write access without loading anything.
			if(isHasRootPerm){
				return true;
			}
			//需要校验数据权限
			if(DimMembPermUtil.needCheckDataPerm(dimnumber,modelId)){
				if (!initDimNumber.contains(dimnumber)) {
					initMembPermInfo(dimnumber);
				}
				// Only members with the write bit count; read-only and untreed members return
				// false.
				Set<String> writePerm = writePerm_members.get(dimnumber);
				if(writePerm != null && writePerm.contains(memberNumber)){
					return true;
				}
				return false;
			}
			// A dimension exempt from data-permission checks allows writing every member, without
			// loading the dimension.
			return true;
		}
	}
}
