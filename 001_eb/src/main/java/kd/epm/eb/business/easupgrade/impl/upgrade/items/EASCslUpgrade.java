/*
 * Upgrades each EAS consolidation scope into an analysis view of the organization (Entity)
 * dimension. For each scope row found in the synced org tree table, it builds the view, a root
 * view member that mirrors the Entity root, and one view member per structure row, then saves them
 * all in one transaction. transMember converts the rows and records shared state: unit/structure
 * id pairs, parent links, and the ids of non-leaf consolidation nodes. buildVirtualMember later
 * reads that state to add base Entity members and hidden "._inv" children. The fields orgView,
 * currUnionId and mergeOrgIds describe the scope being processed, and afterResult tags each result
 * with that view.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunData;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EASCslUpgrade extends AbstractEASUpgrade {
	/**
	 * Factory that returns a new engine on every call.
	 */
	public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context){
		return new EASCslUpgrade(param, context);
	}

	/**
	 * 合并范围升级引擎
	 * @param param 升级参数
	 * @param context 升级上下文
	 */
	protected EASCslUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
		super(param, context);
	}

	/**
	 * Tag used as the info of every result this engine reports; it is also passed to existTables.
	 */
	@Override
	protected String getUpgradeInfo() { return "upgrade-consolidation"; }

	/** 要检查的表 */
	private final static String[] checkTables = {"T_ORG_TREE", "T_ORG_STRUCTURE", "T_ORG_BASEUNIT"};

	/**
	 * Returns without doing anything unless all three sync tables exist. A rebuilt model cache is
	 * fetched before each scope, while baseViewId is read once from the cache taken before the
	 * loop. A failing scope is logged and recorded as an error, and the next scope still runs. The
	 * finally block bumps the Entity dimension version after every scope, whether it succeeded or
	 * failed.
	 */
	@Override
	protected void $upgrade() {
		// check sys table
		if (!existTables(getParam(), getResult(), "BG_Consolidation",
				SysDimensionEnum.Entity.getNumber(), getUpgradeInfo(), checkTables)) {
			return;
		}

		// 获取EAS维度模型
		IEASSchema easSchema = getContext().getEASSchema();
		IModelCacheHelper modelCacheHelper = getContext().getRunData().getModelCache();

		// 根据EAS维度模型获取对应的合并范围成员
		List<EASMember> easMembers = EASDimUpgradeUtils.getDimRefMember(getParam(), easSchema.getSchemaId(),
				"BG_Organization", new Object[]{3});
		if (!easMembers.isEmpty()) {
			Long baseViewId = modelCacheHelper.getBaseViewIdOnDim(SysDimensionEnum.Entity.getNumber());
			for (EASMember cslView : easMembers) {
				try {
					modelCacheHelper = getContext().getRunData().getModelCacheByReBuilder();
					dealCslView(cslView, modelCacheHelper, baseViewId);
				} catch (Exception ex) {
					this.log.error("upgrade-custom-dim-error:", ex);
					getResult().add(EASUpgradeResult.error(getUpgradeInfo(), ex, null,
							"BG_Consolidation", null, SysDimensionEnum.Entity.getNumber()));
				} finally {
					// 更新维度版本
					CubeUtils.updateDimensionVersion(modelCacheHelper.getModelobj().getId(),
							modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber()).getId());
				}
			}
		}
	}

	/** 生成的分析视图 */
	private DynamicObject orgView = null;
	/**
	 * Set to the scope's tree fid once its row is found; afterResult copies it into each result
	 * alongside the orgView data.
	 */
	private String currUnionId = null; // 当前合并范围统一编码
	/**
	 * 设置合并范围统一ID
	 * @param currUnionId 统一ID
	 */
	protected void setCurrUnionId(String currUnionId) {
		this.currUnionId = currUnionId;
	}
	/**
	 * 获得合并范围统一ID
	 * @return 统一ID
	 */
	protected String getCurrUnionId() {
		return currUnionId;
	}

	/**
	 * 处理当前的合并范围EAS对象项
	 * @param cslView EAS合并范围对象
	 * @param modelCacheHelper	缓存调用接口
	 * @param baseViewId	预算主视图ID
	 */
	protected void dealCslView(EASMember cslView, IModelCacheHelper modelCacheHelper, Long baseViewId) {
		// idsMap keys view members by structure fid (the root by its generated id), keeps
		// insertion order, and holds the view members saved at the end. Only the first tree row
		// for the scope's fid is used. A missing row is reported and the scope is skipped before
		// any view is created, so that error goes out without afterResult.
		Map<String, DynamicObject> idsMap = Maps.newLinkedHashMap();
		Dimension orgDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
		Member rootMember = orgDim.getMember(SysDimensionEnum.Entity.getNumber());

		String syncTreeTable = getParam().getSyncTableName("T_ORG_TREE");
		String syncCslTable = getParam().getSyncTableName("T_ORG_STRUCTURE");
		String syncCslUnitTable = getParam().getSyncTableName("T_ORG_BASEUNIT");
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fnumber, fname_l1, fname_l2, fname_l3, fstartdate from " + syncTreeTable + " where fid = ?", new Object[]{cslView.memberId});
		try(DataSet viewDs = DB.queryDataSet("queryEASCsl", BgBaseConstant.epm, sql)){
			if (viewDs == null || !viewDs.hasNext()) {
				String msg = ResManager.loadResFormat("没有找到指定的合并范围(%1)，请检查。",  "EASCslUpgrade_0", "epm-eb-business", cslView.memberId);
				this.getResult().add(EASUpgradeResult.error(getUpgradeInfo(), msg, null,
						"BG_Consolidation", orgDim.getId(), orgDim.getNumber()));
				return;
			}
			if (viewDs.hasNext()) {
				Row row = viewDs.next();
				setCurrUnionId(cslView.memberId);
				cslView.setNumber(row.getString("fnumber"));
				// The formatted start date, wrapped in parentheses, is passed to getLocaleStr as a
				// suffix key for the view name.
				String viewNameKey = "(" + ConvertUtils.toDateString(row.getDate("fstartdate")) + ")";
				cslView.setName(EASUpgradeUtils.getLocaleStr(row,"fname",viewNameKey));
				cslView.setStartDate(row.getDate("fstartdate"));
			}
		}

		sql = new SqlBuilder();
		// Structure rows of this scope joined to their base units: fid is the node id, fparentid
		// its parent node, and funitid the base unit that transMember checks against the run's
		// base org units.
		sql.append("select t.fid, u.fnumber, t.fparentid, t.fisleaf, u.fname_l1, u.fname_l2, u.fname_l3, t.funitid from " + syncCslTable + " t ", new Object[0]);
		sql.append(" join " + syncCslUnitTable + " u on t.funitid = u.fid ", new Object[0]);
		sql.append(" where t.ftreeid = ?", new Object[]{cslView.memberId});

		// 1. 生成合并下的组织维度视图
		orgView = createAnalyseView(orgDim, cslView, baseViewId);

		// 2. 生成合并下的组织维度根节点（和顶层合并单元对应）
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
		// The root view member points at the Entity root member and sits at level 1. transMember
		// uses its id as the parent of rows that have no parent id.
		entity = createDefaultMember(entity, orgDim, orgView);
		entity.set("id", DBServiceHelper.genGlobalLongId());
		entity.set("number", rootMember.getNumber());
		entity.set("longnumber", rootMember.getLongNumber());
		entity.set("level", 1);
		entity.set("memberid", rootMember.getId());
		entity.set("membersource", '0');
		idsMap.put(entity.getString("id"), entity);

		try (DataSet memberDs = DB.queryDataSet("queryEASCsl", BgBaseConstant.epm, sql)) {
			if (memberDs != null) {
				// Rows that pass transMember's checks are added to idsMap; rows it skips only add
				// a warning.
				for (Row row : memberDs) {
					transMember("eb_viewmember", row, orgDim, orgView, entity, idsMap);
				}
			}
		}

		// 3. 数据入库、生成预算组织及虚拟成员
		EASDim cslDim = new EASDim();
		cslDim.setNumber("BG_Consolidation");
		dealMembers(cslDim, orgDim, idsMap, false);

		// idsMap always holds at least the root entry here, so the null return for an empty map
		// cannot occur. The call also appends the hidden "._inv" view members to idsMap before it
		// is saved.
		DynamicObject[] virtualMembers = buildVirtualMember(orgDim, rootMember, idsMap);
		// 生成的分析视图和虚拟成员需要判断保存是否成功
		try (TXHandle tx = TX.required()) {
			try {
			SaveServiceHelper.save(new DynamicObject[]{orgView});
			saveMembers(virtualMembers);
			saveMembers(idsMap.values().toArray(new DynamicObject[0]));
	
				String msg = ResManager.loadResFormat("合并范围(%1)升级组织维度视图(%2)成功。",  "EASCslUpgrade_1", "epm-eb-business", cslView.getNumber(), orgView.getString("number"));
				getResult().add(afterResult(EASUpgradeResult.run(getUpgradeInfo(), msg, null,
						"BG_Consolidation", orgDim.getId(), orgDim.getNumber())));
			} catch (Throwable ex) {
				String msg = ResManager.loadResFormat("合并范围(%1)升级组织维度视图(%2)失败。",  "EASCslUpgrade_2", "epm-eb-business", cslView.getNumber(),  orgView.getString("number"));
				getResult().add(afterResult(EASUpgradeResult.error(getUpgradeInfo(), msg, null,
						"BG_Consolidation", orgDim.getId(), orgDim.getNumber())));
				tx.markRollback(); // 标识回滚
				throw new KDBizException(ex.getMessage());
			}
		}
	}

	/**
	 * 转换构造子节点
	 * @param entityNumber 实体编码
	 * @param row 行数据
	 * @param dimension 维度缓存对象
	 * @param view 分析视图
	 * @param rootMember 根节点
	 * @param idsMap 成员ID映射
	 * @return 实体对象
	 */
	protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension,
										@NotNull DynamicObject view, @NotNull DynamicObject rootMember,
										@NotNull Map<String, DynamicObject> idsMap) {
		// Leaf rows whose unit is a known base org unit take their number and memberid from the
		// Entity member found through the number mapping. If that member is missing, an error is
		// reported but the row is still kept. Leaf rows with an unknown unit get a warning and are
		// left out of idsMap and the parent map. Non-leaf rows are always kept, and their ids go
		// into mergeOrgIds.
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		defaultObjectValue(member, row, dimension, view);

		IRunData runData = getContext().getRunData();
		// Whether the row's base unit exists among the run's base org units.
		boolean checker = runData.getBaseOrgUnits().containsKey(row.getString("funitid"));
		if (member.getBoolean("isleaf")) {
			if (checker) { // 组织单元存在
				// 调整编码，编码和基础维度保持一致
				String newMemberNumber = runData.getNumberByMapping(SysDimensionEnum.Entity.getNumber(),
						row.getString("fnumber"));
				Member baseMember = dimension.getMember(newMemberNumber);
				if (baseMember != null) {
					if (!baseMember.getNumber().equals(member.getString("number"))) {
						member.set("number", baseMember.getNumber());
					}
					member.set("memberid", baseMember.getId());
				}else{
					String msg =  ResManager.loadResFormat("组织单元编码(%1)在组织维度成员中不存在，请检查。", "EASCslUpgrade_4", "epm-eb-business", row.getString("fnumber"));
					getResult().add(afterResult(EASUpgradeResult.error(getUpgradeInfo(), msg, null, "BG_Consolidation", dimension.getId(), dimension.getNumber())));
				}
			}
		} else {
			getMergeOrgIds().add(row.getString(getDefaultIdField()));
		}

		// Recorded for every row, kept or not: fid to funitid, which buildNewMember reads, and the
		// reverse pairing in baseUnionIds.
		runData.getUnionIds().put(row.getString("fid"),row.getString("funitid"));
		runData.getBaseUnionIds().put(row.getString("funitid"),row.getString("fid"));

		if(!checker && member.getBoolean("isleaf") ){
			String msg = ResManager.loadResFormat("组织单元在预算组织树中不存在（%1 - %2 - %3）", "EASCslUpgrade_3", "epm-eb-business", row.getString("fnumber"), member.getString("name") ,row.getString("funitid"));
			getResult().add(afterResult(EASUpgradeResult.warring(getUpgradeInfo(),msg , null, "BG_Consolidation", dimension.getId(), dimension.getNumber())));
		}else{
			idsMap.put(row.getString(getDefaultIdField()), member);

			if (hasParent()) {
				String id = row.getString(getDefaultIdField());
				String parentId = row.getString(getDefaultParentIdField());
				// Top-level structure rows hang under the generated root view member.
				if (StringUtils.isEmpty(parentId)){
					parentId = rootMember.getString("id");
				}
				getMemberParentMap().put(id, parentId);
			}
		}

		return member;
	}

	/** 合并范围中的组织ID集合 */
	private Set<String> mergeOrgIds = new LinkedHashSet<>();
	/**
	 * 获得合并范围中的组织ID集合
	 * @return 组织ID集合
	 */
	protected Set<String> getMergeOrgIds() {
		// Ids of non-leaf structure rows, in insertion order; filled by transMember and read by
		// buildVirtualMember.
		return mergeOrgIds;
	}

	/**
	 * 成员未关联基础成员时需要校验编码
	 * @param member 成员对象
	 * @return 是否需要校验编码
	 */
	@Override
	protected boolean isVerifyNumber(@NotNull DynamicObject member) {
		// Only members with no linked base member (null memberid) need their number checked.
		return IDUtils.isNull(member.getLong("memberid"));
	}

	@Override
	protected IEASUpgradeResult afterResult(IEASUpgradeResult result) {
		// Results reported before any view has been created carry no view data.
		IEASUpgradeResult upgradeResult = super.afterResult(result);
		if (orgView != null) {
			upgradeResult.setUnionId(getCurrUnionId());
			upgradeResult.setViewId(orgView.getLong("id"));
			upgradeResult.setViewNumber(orgView.getString("number"));
			upgradeResult.setViewName(orgView.getString("name"));
		}
		return upgradeResult;
	}

	/**
	 * 添加合并范围下的成员映射关系
	 * @param dimension 维度缓存对象
	 * @param memberIdMap 合并范围下按成员ID生成的新旧成员关系
	 * @param memberNumMap 合并范围下按成员编码生成的新旧成员关系
	 */
	@Override
	protected void addMemberMapping(Dimension dimension, Map<String, NewMember> memberIdMap, Map<String, NewMember> memberNumMap) {
		// Mappings are stored under the current view's number, so orgView must already be set.
		getContext().getRunData().addMemberMapping(orgView.getString("number"), memberIdMap, memberNumMap);
	}

	@Override
	protected NewMember buildNewMember(Long newId, String newNumber, String newName, String oldId, String oldNumber) {
		// Old ids that are structure fids are replaced by their base unit id. For example, fid "A"
		// recorded with funitid "U" yields a NewMember whose old id is "U". Ids with no recorded
		// unit pass through unchanged.
		String unionId = getContext().getRunData().getUnionIds().get(oldId);
		NewMember member = null;
		if (StringUtils.isNotEmpty(unionId)) {
			member = super.buildNewMember(newId, newNumber, newName, unionId, oldNumber);
		} else {
			member = super.buildNewMember(newId, newNumber, newName, oldId, oldNumber);
		}
		return member;
	}

	/**
	 * 构建虚拟成员
	 * @param orgDim 组织维度缓存对象
	 * @param rootMember 组织维度根节点
	 * @param idsMap 合并范围下的成员Map
	 * @return 虚拟成员集合
	 */
	protected DynamicObject[] buildVirtualMember(@NotNull Dimension orgDim, @NotNull Member rootMember,
												 @NotNull Map<String, DynamicObject> idsMap) {
		// One loop over idsMap does two things. Consolidation nodes with no base member get a new
		// base Entity member under the root. Every consolidation node not numbered "Entity" also
		// gets a hidden child view member plus a disabled base member. New view members are
		// gathered in tmpMap and added only after the loop, because adding to a LinkedHashMap
		// while iterating it throws ConcurrentModificationException.
		if (idsMap.isEmpty()) {
			return null;
		}
		IRunData runData = getContext().getRunData();
		List<DynamicObject> virtualMembers = Lists.newLinkedList();
		Map<String, DynamicObject> tmpMap = Maps.newLinkedHashMap(); // 注意：遍历idsMap时不能直接向其新增
		List<Member> allMembers = orgDim.getAllMembers();
		// Upper-cased copy used so that a number differing from an existing one only in case
		// counts as taken.
		Set<String> existNumbers = allMembers.stream().filter(Objects::nonNull).
				map(BaseCache::getNumber).collect(Collectors.toSet());
		Set<String> upExistNumbers = allMembers.stream().filter(Objects::nonNull).
				map(m -> m.getNumber().toUpperCase()).collect(Collectors.toSet());
		// New base members are sequenced after the root's existing children: with 5 children, the
		// first new one gets dseq 6 and the next gets 7.
		int seqIndex = rootMember.getChildren().size() + 1;

		for (Map.Entry<String, DynamicObject> entry : idsMap.entrySet()) {
			String viewId = entry.getKey();
			DynamicObject viewMember = entry.getValue();
			Long memberId = viewMember.getLong("memberid");
			if (IDUtils.isNull(memberId) && getMergeOrgIds().contains(viewId)) {
				// 合并节点没有对应的基础成员，生成虚拟成员
				DynamicObject virtualMember = defaultVirtualValue(orgDim, rootMember, viewMember);
				String oldNumber = virtualMember.getString("number");
				String replaceNumber = oldNumber;
				// The original number is kept if it is free and valid; otherwise random "EAS-"
				// numbers are tried until one passes verifyNumber.
				while (verifyNumber(virtualMember, existNumbers, upExistNumbers)) {
					// 编码冲突，再次生成一个新的随机编码
					replaceNumber = "EAS-" + runData.getRandomVal();
					virtualMember.set("number", replaceNumber);
				}
				// Registered at once so later members in this loop cannot take the same number.
				existNumbers.add(replaceNumber);
				upExistNumbers.add(replaceNumber.toUpperCase());
				virtualMember.set("dseq", seqIndex++);
				virtualMembers.add(virtualMember);
				// The view member now points at the new base member and takes its possibly
				// replaced number.
				viewMember.set("number", virtualMember.getString("number"));
				viewMember.set("memberid", virtualMember.getLong("id"));
			}
			if (getMergeOrgIds().contains(viewId)  && !"Entity".equals(viewMember.getString("number"))) {
				// 在组织维度下增加同名的内部组织
				DynamicObject cosmic = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
				cosmic.set("id", DBServiceHelper.genGlobalLongId());

				DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
				view.set("id",viewMember.getLong("view"));
				defaultObjectValue(cosmic, null, orgDim, view);

				String oldNumber = viewMember.getString("number");
				// The "._inv" suffix adds 5 characters. Numbers over 50 characters are cut to 43
				// first, so a 60-character number becomes 48, while a 50-character number becomes
				// 55.
				if (oldNumber.length() > 50) {
					oldNumber = oldNumber.substring(0, 43) + "._inv";
				} else {
					oldNumber = oldNumber + "._inv";
				}
				cosmic.set("name", viewMember.getString("name"));
				cosmic.set("number", oldNumber);
				cosmic.set("longnumber", viewMember.getString("longnumber") + '!' + oldNumber);
				// The hidden view member sits one level below the consolidation node, which is
				// then marked non-leaf.
				cosmic.set("parent", viewMember.getLong("id"));
				cosmic.set("level", viewMember.getInt("level") + 1);
				viewMember.set("isleaf", '0');

				tmpMap.put(cosmic.getString("id"), cosmic);

				// The matching base member is level 2 under the Entity root, disabled, and has the
				// invisible member source. The hidden view member links to it through memberid.
				DynamicObject cosmicMember = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Entity.getMemberTreemodel());
				cosmicMember.set("id", DBServiceHelper.genGlobalLongId());
				cosmicMember.set("masterid", cosmicMember.getLong("id"));
				cosmicMember.set("number", oldNumber);
				cosmicMember.set("name", cosmic.getString("name"));
				cosmicMember.set("longnumber", "Entity!" + oldNumber);
				cosmicMember.set("parent", rootMember.getId());
				cosmicMember.set("level", 2);
				cosmicMember.set("isleaf", '1');
				cosmicMember.set("currency", runData.getDefaultCurrency());
				cosmicMember.set("status", 'C');
				cosmicMember.set("creator", runData.getUserId());
				cosmicMember.set("modifier", runData.getUserId());
				cosmicMember.set("createtime", runData.getTime());
				cosmicMember.set("modifytime", runData.getTime());
				cosmicMember.set("dseq", seqIndex++);
				cosmicMember.set("aggoprt", AggOprtEnum.ADD.getSign());
				cosmicMember.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
				cosmicMember.set("model", orgDim.getModel().getId());
				cosmicMember.set("dimension", orgDim.getId());
				cosmicMember.set("isleaf", '1');
				cosmicMember.set("enable","0");
				cosmicMember.set("disable","1");
				cosmicMember.set("membersource",MemberSourceEnum.COSMIC_INVISIBLE.getIndex());

				cosmicMember.set("mergernode", '0');
				cosmicMember.set("isinnerorg", '0');
				cosmicMember.set("isouterorg", '0');
				cosmicMember.set("isexchangerate", '0');

				virtualMembers.add(cosmicMember);
				cosmic.set("memberid", cosmicMember.getLong("id"));
			}
		}
		if (!tmpMap.isEmpty()) {
			idsMap.putAll(tmpMap);
		}
		return virtualMembers.toArray(new DynamicObject[virtualMembers.size()]);
	}

	/**
	 * 校验成员编码是否重复或不合法
	 * @param member 成员对象
	 * @param existNumbers 已存的编码
	 * @param upExistNumbers 已存的编码（大写）
	 * @return 编码重复或不合法时为true
	 */
	protected boolean verifyNumber(DynamicObject member, Set<String> existNumbers, Set<String> upExistNumbers) {
		// True when the number is taken, exactly or ignoring case, or fails
		// NumberCheckUtils.checkNumber. For example, "org1" conflicts with an existing "ORG1".
		String memberNumber = member.getString("number");
		boolean verify = (existNumbers.contains(memberNumber) || upExistNumbers.contains(memberNumber.toUpperCase()));
		if (!verify) {
			verify = !NumberCheckUtils.checkNumber(memberNumber);
		}
		return verify;
	}
	/**
	 * 创建默认的成员
	 * @param member 成员实体对象
	 * @param dimension 维度缓存对象
	 * @param view 预算视图
	 * @return 成员对象
	 */
	protected DynamicObject createDefaultMember(@NotNull DynamicObject member, @NotNull Dimension dimension, @NotNull DynamicObject view) {
		// Shared defaults for every view member: status 'C', enabled, additive aggregation, and
		// links to the dimension, its model and the given view's id.
		member.set("status", 'C');
		member.set("modifier", getContext().getRunData().getUserId());
		member.set("modifydate", getContext().getRunData().getTime());

		member.set("aggoprt", AggOprtEnum.ADD.getSign());
		member.set("model", dimension.getModel().getId());
		member.set("dimension", dimension.getId());
		member.set("view", view.getLong("id"));

		member.set("isinnerorg", '0');
		member.set("isouterorg", '0');
		member.set("enable", '1');
		member.set("disable", '0');
		return member;
	}

	/**
	 * 做默认的成员值填充
	 * @param member 成员实体对象
	 * @param row row对象
	 * @param dimension 维度缓存项
	 * @param view 维度视图
	 */
	protected void defaultObjectValue(DynamicObject member, Row row, Dimension dimension, DynamicObject view) {
		// A null member is ignored. With a row, the number and name come from it. A non-leaf row
		// becomes a consolidation node with membersource '1'; a leaf row, or a null row as used
		// for the hidden "._inv" members, gives a leaf with membersource '0'.
		if (member == null) { return; }
		member = createDefaultMember(member, dimension, view);

		if (row != null) {
			member.set("number", row.getString("fnumber"));
			member.set("name", EASUpgradeUtils.getLocaleStr(row,"fname"));
		}
		if(row != null && !row.getBoolean("fisleaf")) { // 将成员项转化成 1：视图成员
			member.set("membersource", '1');
			member.set("isleaf", '0');
			member.set("mergernode", '1');
		}else {
			member.set("membersource", '0');
			member.set("isleaf", '1');
			member.set("mergernode", '0');
		}
	}

	/**
	 * 获得一个虚拟成员
	 * @param dimension 维度
	 * @param rootMember 成员树的根
	 * @param viewMember 合并范围下的成员
	 * @return 虚拟成员
	 */
	protected DynamicObject defaultVirtualValue(@NotNull Dimension dimension, @NotNull Member rootMember,
												@NotNull DynamicObject viewMember) {
		// Builds a base Entity member, not a view member: level 2 under the root, non-leaf,
		// sourced from the analysis view, with masterid equal to its own new id.
		// buildVirtualMember may later replace its number.
		DynamicObject virtual = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
		virtual.set("id", DBServiceHelper.genGlobalLongId());

		virtual.set("number", viewMember.getString("number"));
		virtual.set("name", viewMember.getString("name"));
		virtual.set("longnumber", rootMember.getLongNumber() + '!' + virtual.getString("number"));
		virtual.set("parent", rootMember.getId());
		virtual.set("masterid", virtual.getLong("id"));
		virtual.set("creator", getContext().getRunData().getUserId());
		virtual.set("createtime", getContext().getRunData().getTime());
		virtual.set("modifier", getContext().getRunData().getUserId());
		virtual.set("modifytime", getContext().getRunData().getTime());

		virtual.set("status", 'C');
		virtual.set("aggoprt", AggOprtEnum.ADD.getSign());
		virtual.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
		virtual.set("model", dimension.getModel().getId());
		virtual.set("dimension", dimension.getId());
		virtual.set("isleaf", '0');
		virtual.set("level", 2);
		virtual.set("enable", '1');
		virtual.set("disable", '0');

		virtual.set("membersource",  MemberSourceEnum.ANALYZE_VIEW.getIndex());
		virtual.set("currency", getContext().getRunData().getDefaultCurrency());

		virtual.set("mergernode", '0');
		virtual.set("isinnerorg", '0');
		virtual.set("isouterorg", '0');
		virtual.set("isexchangerate", '0');

		virtual.set("executor", 0L);
		virtual.set("owner", 0L);
		return virtual;
	}
}
