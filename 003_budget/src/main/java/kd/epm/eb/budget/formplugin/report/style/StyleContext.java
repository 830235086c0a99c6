package kd.epm.eb.budget.formplugin.report.style;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.style.sceneAndChangetype.SceneAndChangetypeModel;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.ChangewayEnum;
import kd.epm.eb.common.ebcommon.common.enums.DChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.TemplateDimEnum;
import kd.epm.eb.common.ebcommon.common.enums.TemplateUsageEnum;
import kd.epm.eb.common.ebcommon.common.enums.report.ReportType;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.allinone.model.McStatus;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.IDimMember;

/**
 * 底层报表分析查询样式上下文
 */
public class StyleContext implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so after serialization it is null until resume sets it again; almost every query
	 * here reads template.getModelId(), so resume must run before any lookup.
	 */
	private transient TemplateModel template;
	private transient SpreadManager sm;
	/**
	 * Carries the continue flag; a new Command starts as continue, and readyEnv flips it to stop
	 * for read-only or query templates.
	 */
	private transient Command command;
	private String spreadKey;

	/**
	 * Filled in full from epm_dimension by queryDim2MembRelation and topped up on demand by
	 * ifGetOrSetDict; the value is the entity name that member queries for that dimension run
	 * against.
	 */
	private Map<String, String> dict; // 维度与维度成员数据模型entitynumber对应关系
	// 页面维度成员属性是否叶子节点，不是叶子节点，则有锁
	private Map<String, PageViewMemberProps> pageViewMemberPropsMap; // 页面维度、成员及其属性

	public static final String lock_all = "lock_all";

	// 是否叶子节点或者标签 在禁用范围内
	private Map<String, RowColMemberProps> nonLeafOrLabelMemberPropsMap; // 根据行列维度、成员范围

	/**
	 * Dimension numbers already handled by queryNonLeafOrLabelMemberInfoOfRowCol; it is never
	 * cleared, so a later resume queries only dimensions not seen before.
	 */
	private Set<String> haveQueryDimCache = new HashSet<String>(); // 已经查询的维度，避免重复查询
	/**
	 * Keyed by dimension number; created lazily by getEbDimPermMng and holds the permission sets
	 * left after the largest class is dropped.
	 */
	private Map<String, Map<String, Set<String>>> ebPermMng;

	/**
	 * Organization number to (sequence to currency number); filled by callers through
	 * getSeqToConvertCYs and read by checkConvertCY, which treats the currency at sequence 1 as
	 * not a convert currency.
	 */
	private Map<String, Map<Integer, String>> orgToSeqToConvertCYs = new HashMap<String, Map<Integer, String>>();
	private Map<String, Boolean> orgToIsautoconvert = new HashMap<String, Boolean>();
	private Map<String, String> orgToCurrency = new HashMap<String, String>();

	private Map<DimTypesEnum, Object> commonNumFilter = new HashMap<>();
	private Map<DimTypesEnum, Object> commonIdFilter = new HashMap<>();

	/**
	 * Built lazily on the first getChangeTypeCollect call and then reused, so a later change of
	 * modelId does not refresh it.
	 */
	private Map<String, Set<String>> changeTypeCollect;
	/**
	 * Set only through setModelId; getChangeTypeCollect, getEbDimPermMng and checkBboy read this
	 * value, whereas the member lookups use template.getModelId().
	 */
	private Long modelId;

	// 共享成员所有父Id信息
	private Map<String, Set<Long>> parentIdsOfShareMemb = new HashMap<>();
	// 是否页面方案时予以锁定（版本方案）
	private SceneAndChangetypeModel sceneandchangetype;
	/**
	 * Filled by the scans of the viewpoint and page domains; when both carry an audit-trail member
	 * the page one is written last and wins.
	 */
	private String auditTrailMemberNumber = null;
	/**
	 * Filled through setProcessMemberNumber by queryProcessAndAuditTrailOfPageView; stays null
	 * when neither domain has a process member, which makes isCWP false and makes checkBboy read
	 * the cell.
	 */
	private String ProcessMemberNumber = null;

	// 处理币种与组织本位币是否一致
	private boolean currencyOrgEC = false;

	/**
	 * Change-type member number from the viewpoint or page domain, page winning; null when neither
	 * domain has one.
	 */
	private String changetypeMemberNumber = null;

	/**
	 * Cells to lock, each stored as "row,col", so row 3 column 5 is "3,5".
	 */
	private Set<String> lockStatus = new HashSet<>();

	/**
	 * Cells to unlock, same "row,col" form; lockCell removes a cell from here.
	 */
	private Set<String> unlockStatus = new HashSet<>();

	/**
	 * Consolidation flag set by callers; checkBboy and isRpt read it.
	 */
	private boolean isCsl = false;
	private boolean isView = false;// 看下是否在视图里使用的

	private boolean isAdjust = false;//是否是调整报表
	private boolean isCSTE = false;
	private boolean isQuery = false;//是否是查询方案数据

	private AbstractFormPlugin formPlugin; //父表单，不一定是report

	private Long reportId;

	private Long taskProcessId;

	private boolean isCommitted;

	/**
	 * The order matters in getEbDimPermMng: when two classes have the same largest size, the one
	 * earlier in this array is the one dropped.
	 */
	private static String[] PERM_KEY_ARRAY = new String[] { "read", "write", "noperm" };

	private Long orgId;

	/**
	 * readyEnv must come first because it fills dict and the page member map; the scene and
	 * process scans then run even if readyEnv has set the stop command.
	 */
	public StyleContext(TemplateModel template, SpreadManager sm, String spreadKey) {
		this.template = template;
		this.sm = sm;
		this.spreadKey = spreadKey;
		this.command = new Command();
		this.dict = new HashMap<>();
		this.pageViewMemberPropsMap = new HashMap<>();
		this.nonLeafOrLabelMemberPropsMap = new HashMap<>();
		readyEnv();
		querySceneAndChangetypeOfPageView();
		queryProcessAndAuditTrailOfPageView();
	}

	public Long getTaskProcessId() {
		return taskProcessId;
	}

	public void setTaskProcessId(Long taskProcessId) {
		this.taskProcessId = taskProcessId;
	}

	public boolean getIsCommitted() {
		return isCommitted;
	}

	public void setIsCommitted(boolean isCommitted) {
		this.isCommitted = isCommitted;
	}

	public void setCsl(boolean csl) {
		isCsl = csl;
	}

	public boolean isCsl() {
		return isCsl;
	}

	/**
	 * Both member numbers come from the page/view scans, so when either dimension is absent there
	 * the value is null and the result is false.
	 */
	public boolean isCWP() {
		return ("IRpt".equals(ProcessMemberNumber) || "CS".equals(ProcessMemberNumber))
				&& "CWP".equals(auditTrailMemberNumber);
	}

	public void setView(boolean view) {
		isView = view;
	}

	public boolean isView() {
		return isView;
	}
	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}
	public void setCSTE(boolean CSTE) {
		isCSTE = CSTE;
	}

	public boolean isCSTE() {
		return isCSTE;
	}


	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public AbstractFormPlugin getFormPlugin() {
		return formPlugin;
	}

	public void setFormPlugin(AbstractFormPlugin formPlugin) {
		this.formPlugin = formPlugin;
	}

	/**
	 * Unlike the constructor, this does not re-read the dimension dictionary (it survives
	 * serialization) and does not check for read-only or query templates before the member
	 * lookups.
	 */
	public void resume(TemplateModel template, SpreadManager sm) {
		this.template = template;
		this.sm = sm;
		this.command = new Command();
		// Share-member parents must be loaded before the member queries, because isLeaf reads
		// them.
		initShareMembInfo();
		queryMemberInfoOfPageView();
		queryNonLeafOrLabelMemberInfoOfRowCol();
		querySceneAndChangetypeOfPageView();
		queryProcessAndAuditTrailOfPageView();
		cacheOrgEC();
	}

	/**
	 * Builds the dictionary first, since every later member query picks its entity through
	 * ifGetOrSetDict.
	 */
	private void readyEnv() {
		queryDim2MembRelation();

		// 只读模板或查询用途模板不再准备成员信息，并停止后续处理
		if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
			// Callers see this through isContinueCommand and can skip further styling; no member
			// information is loaded in this case.
			setStopCommand();
		} else {
			initShareMembInfo();
			queryMemberInfoOfPageView();
			queryNonLeafOrLabelMemberInfoOfRowCol();
			cacheOrgEC();
		}
	}

	/**
	 * Takes the organization's currency from the entity member and the currency member from the
	 * viewpoint domain, then from the page domain, so a page member overwrites a viewpoint member
	 * of the same dimension.
	 */
	private void cacheOrgEC() {
		String ecCurrency = "";
		String currency = "";
		List<IDimMember> list1 = sm.getFilter().getViewPointDomain().getAllMembers();
		for (IDimMember e : list1) {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.ENTITY.getNumber().equals(dimenNum)) {
				ecCurrency = getCurrencyDynaObjByOrgNumber(e.getNumber());
			} else if (DimTypesEnum.CURRENCY.getNumber().equals(dimenNum)) {
				currency = e.getNumber();
			}
		}
		List<IDimMember> list2 = sm.getFilter().getPageDomain().getAllMembers();
		for (IDimMember e : list2) {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.ENTITY.getNumber().equals(dimenNum)) {
				ecCurrency = getCurrencyDynaObjByOrgNumber(e.getNumber());
			} else if (DimTypesEnum.CURRENCY.getNumber().equals(dimenNum)) {
				currency = e.getNumber();
			}
		}
		// For example, an entity whose currency member is USD with a currency member USD gives
		// true; currency member EC gives true whatever the entity; an entity with no currency
		// found gives "" and so false unless the currency is EC.
		if ((!StringUtils.isEmpty(ecCurrency) && !StringUtils.isEmpty(currency) && ecCurrency.equals(currency)) || "EC".equals(currency)) {
			currencyOrgEC = true;
		} else {
			currencyOrgEC = false;
		}
	}

	/**
	 * Groups the model's change types whose changeway is year-start adjustment or year-start
	 * carry-over into changeway (as a string) to member numbers; depends on setModelId having been
	 * called first.
	 */
	public Map<String, Set<String>> getChangeTypeCollect() {
	    if (changeTypeCollect == null) {
            // 只取变动方式为年初调整、年初结转的变动类型
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.modelId);
            qf.add("changeway", "in", Arrays.asList(ChangewayEnum.EARLYYEARADJUST.index, ChangewayEnum.EARLYYEARTURN.index));
            Collection<DynamicObject> changeType = BusinessDataServiceHelper
                    .loadFromCache(DimEntityNumEnum.CHANGETYPE.getEntityNum(), "id, number, changeway", qf.toArray())
                    .values();
            changeTypeCollect = changeType.stream()
                    .collect(Collectors.groupingBy(v -> v.getString("changeway"),
                            Collectors.mapping(v -> v.getString("number"), Collectors.toSet())));
        }

        return changeTypeCollect;
	}

	/**
	 * Two cached lookups, entity member then its currency member in the same model; returns ""
	 * when either is missing, which cacheOrgEC treats as no base currency.
	 */
	private String getCurrencyDynaObjByOrgNumber(String orgNumber) {
		QFilter numberFilter = new QFilter("number", "=", orgNumber);
		QFilter modelFilter = new QFilter("model", "=", template.getModelId());
		DynamicObject org =  BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, currency, model",
				new QFilter[]{numberFilter, modelFilter});
		if(org == null) {
			return "";
		}
		QFilter numberFilter1 = new QFilter("number", "=", org.getString("currency.number"));
		DynamicObject dynaCurrency = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree", "id, name, number",
				new QFilter[]{numberFilter1, modelFilter});
		if (dynaCurrency == null) {
			return "";
		}
		return dynaCurrency.getString("number");
	}

	public boolean getCurrencyOrgEC() {
		return currencyOrgEC;
	}

	/**
	 * 判断页面层的非叶子和标签成员
	 */
	public boolean hasNoneLeafOrLableMemberOnPageViewDim() {

		// An empty map gives false.
		return pageViewMemberPropsMap.values().stream().anyMatch(p -> !p.isLeaf || p.isLabel);
	}

	/**
	 * Only the numbers Occupation and Execute count; null gives false.
	 */
	public boolean isActual(String changetypeMemberNumber) {
		if (changetypeMemberNumber != null) {
			if ("Occupation".equals(changetypeMemberNumber) || "Execute".equals(changetypeMemberNumber))
				return true;
			else
				return false;
		}
		return false;
	}
	/**
	 * Only the number DataIntegration counts; null gives false.
	 */
	public boolean isDataIntegration(String changetypeMemberNumber) {
		if (changetypeMemberNumber != null) {
			if ("DataIntegration".equals(changetypeMemberNumber))
				return true;
			else
				return false;
		}
		return false;
	}
	/**
	 * 页面维上的非叶子/标签成员，维度编码对应成员编码
	 */
	public Map<String, String> getNoneLeafOrLableMemberOnPageViewDim() {
		// Returns a new map of dimension number to member number, so changing it does not touch
		// the cached members.
		Map<String, String> result = new HashMap<>();
		pageViewMemberPropsMap.keySet().stream().forEach(e -> {
			PageViewMemberProps member = pageViewMemberPropsMap.get(e);
			if (!member.isLeaf || member.isLabel) {
				result.put(e, member.number);
			}
		});
		return result;
	}

	/**
	 * The key has the form "dimension|member", as written by
	 * queryNonLeafOrLabelMemberInfoOfRowCol.
	 */
	public boolean contrainsNoneLeafOrLableMemberOnRowColDim(String key) {
		return nonLeafOrLabelMemberPropsMap.containsKey(key);
	}

	/**
	 * 行列面板上的非叶子/标签成员
	 * 
	 * @param key
	 * @param set
	 */
	public void getNoneLeafOrLableMemberOnRowColDim(String key, Set<String> set) {
		// Adds the key itself (in "dimension|member" form), not the bare member number, and only
		// when it is present.
		if (nonLeafOrLabelMemberPropsMap.containsKey(key)) {
			set.add(key);
		}
	}

	/**
	 * For each of process and currency, a page/view member takes priority over the passed members.
	 * With an empty list the loop never runs, both stay "" and the result is false. Example:
	 * process IRpt, currency USD, masterCY USD and the org's recorded currency CNY gives true; if
	 * the org's recorded currency were USD the early exit gives false.
	 */
	public boolean checLockLProcessAndCurrency(List<IDimMember> dimMembers, String masterCY, String orgNum) {

		String process = "";
		String currency = "";

		for (IDimMember dimMember : dimMembers) {
			if (pageViewMemberPropsMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
				process = pageViewMemberPropsMap.get(DimTypesEnum.PROCESS.getNumber()).number;
			} else if (dimMember.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				process = dimMember.getNumber();
			}
			if (pageViewMemberPropsMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
				currency = pageViewMemberPropsMap.get(DimTypesEnum.CURRENCY.getNumber()).number;
			} else if (dimMember.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				currency = dimMember.getNumber();
			}
		}

		// A currency equal to the organization's own recorded currency is never locked here.
		if (null != getOrgToCurrency().get(orgNum) && getOrgToCurrency().get(orgNum).equals(currency)) {
			return false;
		}

		if ("IRpt".equals(process)
				&& (currency.equals(masterCY) || this.checkConvertCY(currency, orgNum))) {
			return true;
		}

		return false;
	}

	/**
	 * Example: with {"ORG1": {1: "USD", 2: "HKD"}}, HKD gives true, USD gives false because it
	 * sits at sequence 1, and EC or the org's own currency gives false before the map is read.
	 */
	public boolean checkConvertCY(String cyNum, String orgNum) {
		if ("EC".equals(cyNum)
				|| (null != getOrgToCurrency().get(orgNum) && getOrgToCurrency().get(orgNum).equals(cyNum))) {
			return false;
		}
		if (null == getSeqToConvertCYs().get(orgNum) || getSeqToConvertCYs().get(orgNum).size() == 0
				|| getSeqToConvertCYs().get(orgNum).get(1).equals(cyNum)) {
			return false;
		}
		if (getSeqToConvertCYs().get(orgNum).values().contains(cyNum)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Locks when the given process, or any process member in the list, is one of DADJ, DEJE, CS,
	 * EJE, CT or CSTE; a null process and null list give false.
	 */
	public boolean checkLockProcess(List<IDimMember> dimMembers, String process) {
		if (process != null && (
				"DADJ".equals(process) || "DEJE".equals(process) ||
				"CS".equals(process) || "EJE".equals(process)
						|| "CT".equals(process) || "CSTE".equals(process))) {
			return true;
		}
		if (dimMembers != null) {
			for (IDimMember dimMember : dimMembers) {
				if (dimMember.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())
						&& ("DADJ".equals(dimMember.getNumber())
						|| "DEJE".equals(dimMember.getNumber()) || "CS".equals(dimMember.getNumber())
						|| "EJE".equals(dimMember.getNumber()) || "CT".equals(dimMember.getNumber())
						|| "CSTE".equals(dimMember.getNumber()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the dimension numbers used on rows and columns of every area (MSN templates list
	 * their column dimensions through the extended entries), then loads, once per dimension, the
	 * members that are non-leaf, labels or parents of share members into
	 * nonLeafOrLabelMemberPropsMap.
	 */
	private void queryNonLeafOrLabelMemberInfoOfRowCol() {
		Set<String> dimNumberSet = new HashSet<String>();
		template.getAreaRangeEntries().forEach(e -> {
			e.getRowDimEntries().forEach(r -> dimNumberSet.add(r.getDimension().getNumber()));
			if (template.getTemplateType().equals(TemplateTypeEnum.MSN.getType())) {
			    e.getColDimEntriesExt().forEach(c -> c.getDimMembers().forEach(dim -> dimNumberSet.add(dim.p1.getNumber())));
            } else {
			    e.getColDimEntries().forEach(c -> dimNumberSet.add(c.getDimension().getNumber()));
            }
		});
		dimNumberSet.forEach(e -> {
			// This return only leaves the lambda for this dimension; the loop goes on with the
			// next one.
			if (haveQueryDimCache.contains(e))
				return;
			// 不是叶子或者是标签
			QFilter filtNum = new QFilter("dimension.number", "=", e);
			QFilter filtModel = new QFilter("model.id", "=", template.getModelId());
			QFilter filtNonLeaf = new QFilter("isleaf", "=", false);
			QFilter filtLabel = new QFilter("storagetype", "=", StorageTypeEnum.LABEL.getOIndex());

			// 共享成员的父级成员
			Set<Long> noLeafBaseMembIds = parentIdsOfShareMemb.get(e);
			// A dimension with no share members has no entry, so an empty id set stands in to keep
			// the id clause buildable.
			if (noLeafBaseMembIds == null) {
				noLeafBaseMembIds = new HashSet<>();
			}

			QFilter filtShare = new QFilter("id", "in", noLeafBaseMembIds);

			// Keeps share-storage copies out of the result for entities that carry the
			// storage-type field.
			if (DataEntityUtils.isIncludeShareField(ifGetOrSetDict(e))) {
				filtNum.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));

			}
			DynamicObjectCollection coll = QueryServiceHelper.query(ifGetOrSetDict(e), "isleaf,storagetype,number,id",
					new QFilter[] { filtNum.and(filtModel).and(filtNonLeaf.or(filtLabel).or(filtShare)) });
			if (coll != null) {
				// Stored under "dimension|member"; isLeaf here can still report true for a
				// non-leaf member that is not a share parent.
				coll.forEach(dyna -> nonLeafOrLabelMemberPropsMap.put(e + "|" + dyna.getString("number"),
						new RowColMemberProps(dyna.getString("number"), isLeaf(dyna, e), isLabel(dyna.getString("storagetype")))));
			}
			// Marked as done even when nothing matched, so the dimension is not queried again.
			haveQueryDimCache.add(e);
		});
	}

	/**
	 * Replaces the whole map from the model's share members; isLeaf and the row/column query both
	 * depend on it.
	 */
	private void initShareMembInfo() {
		parentIdsOfShareMemb = MemberServiceHelper.getShareMembInfo(getTemplate().getModelId());
	}

	/**
	 * Refreshes every viewpoint and page member, then drops cached dimensions that no longer
	 * appear in either domain, so the map mirrors the current page and view.
	 */
	private void queryMemberInfoOfPageView() {
		LinkedList<String> dimnumbers = new LinkedList<>(getPageViewMemberPropsMap().keySet());
		sm.getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			refleshMember(e.getDimension().getNumber(), e.getNumber());
			dimnumbers.remove(e.getDimension().getNumber());
		});
		sm.getFilter().getPageDomain().getAllMembers().forEach(e -> {
			refleshMember(e.getDimension().getNumber(), e.getNumber());
			dimnumbers.remove(e.getDimension().getNumber());
		});
		dimnumbers.forEach(dimnumber -> {
			PageViewMemberProps props = getPageViewMemberPropsMap().remove(dimnumber);
		});
	}

	/**
	 * 如果场景维度存在全年累计的 且交易类型维度存在本期的话 或者是场景存在本期的且交易类型存在全年累计
	 * 那么就需要锁住页面上的整行
	 * 其他情况，看不同场景维度设置了不同的交易类型 根据交易类型判断哪个单元格可以编辑哪些不可编辑
	 */
	private void querySceneAndChangetypeOfPageView() {
		// A fresh model is built on every call, so nothing carries over from a previous layout.
		sceneandchangetype = new SceneAndChangetypeModel();
		sm.getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.SCENARIO.getNumber().equals(dimenNum)) {
				sceneandchangetype.setSceneInWhere(TemplateDimEnum.View);
				sceneandchangetype.setSceneMemNum(e.getNumber());
				QFilter numberqf = new QFilter("number", "=", e.getNumber());
				QFilter modelqf = new QFilter("model", "=", template.getModelId());
				DynamicObject dot1 = QueryServiceHelper.queryOne("epm_scenemembertree", "dchangetype",
						new QFilter[] { numberqf, modelqf });
				if (dot1 != null) {
					String dchangetype = dot1.getString("dchangetype");
					// dchangetype "0" maps to YTD, "1" to CurrentPeriods, and any other value to
					// All.
					sceneandchangetype.setSceneMemenum(dchangetype.equals("0") ? DChangeTypeEnum.YTD
							: dchangetype.equals("1") ? DChangeTypeEnum.CurrentPeriods : DChangeTypeEnum.All);
				}
				if (sceneandchangetype.getSceneMemenum() == DChangeTypeEnum.All) {
					sceneandchangetype.setNeedLock(false);
					// The return ends only this lambda call for the current member; the other
					// viewpoint members are still scanned.
					return;
				}

			} else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)) {
				sceneandchangetype.setChangetypeInWhere(TemplateDimEnum.View);
				sceneandchangetype.setChangeTypeMemNum(e.getNumber());
				// On the viewpoint the members CurrentPeriod, YTD and BFLY keep locking active;
				// any other change type turns it off.
				if (!sceneandchangetype.getChangeTypeMemNum().equals("CurrentPeriod")
						&& !sceneandchangetype.getChangeTypeMemNum().equals("YTD")
						&& !sceneandchangetype.getChangeTypeMemNum().equals("BFLY")) {
					sceneandchangetype.setNeedLock(false);
					return;
				}
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimenNum)) {
				auditTrailMemberNumber = e.getNumber();
			}
		});
		sm.getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.SCENARIO.getNumber().equals(dimenNum)) {
				sceneandchangetype.setSceneInWhere(TemplateDimEnum.Page);
				sceneandchangetype.setSceneMemNum(e.getNumber());
				QFilter numberqf = new QFilter("number", "=", e.getNumber());
				QFilter modelqf = new QFilter("model", "=", template.getModelId());
				DynamicObject dot1 = QueryServiceHelper.queryOne("epm_scenemembertree", "dchangetype",
						new QFilter[] { numberqf, modelqf });
				if (dot1 != null) {
					String dchangetype = dot1.getString("dchangetype");
					sceneandchangetype.setSceneMemenum(dchangetype.equals("0") ? DChangeTypeEnum.YTD
							: dchangetype.equals("1") ? DChangeTypeEnum.CurrentPeriods : DChangeTypeEnum.All);
				}
				if (sceneandchangetype.getSceneMemenum() == DChangeTypeEnum.All) {
					sceneandchangetype.setNeedLock(false);
					return;
				}
			} else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)) {
				sceneandchangetype.setChangetypeInWhere(TemplateDimEnum.Page);
				sceneandchangetype.setChangeTypeMemNum(e.getNumber());
				// On the page only CurrentPeriod and YTD keep locking active.
				if (!sceneandchangetype.getChangeTypeMemNum().equals("CurrentPeriod")
						&& !sceneandchangetype.getChangeTypeMemNum().equals("YTD")) {
					sceneandchangetype.setNeedLock(false);
					return;
				}
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimenNum)) {
				this.auditTrailMemberNumber = e.getNumber();
			}
		});
		// A year-to-date scenario viewed with CurrentPeriod, or a current-period scenario with
		// YTD, locks everything.
		if ((DChangeTypeEnum.YTD == sceneandchangetype.getSceneMemenum()
				&& "CurrentPeriod".equals(sceneandchangetype.getChangeTypeMemNum()))
				|| (DChangeTypeEnum.CurrentPeriods == sceneandchangetype.getSceneMemenum()
						&& "YTD".equals(sceneandchangetype.getChangeTypeMemNum()))) {
			sceneandchangetype.setLockAll(true);
		}
		// Otherwise the dchangetype of every non-root scenario (level not 1) is loaded so each
		// cell's scenario can be judged on its own.
		if (sceneandchangetype.isNeedLock() && !sceneandchangetype.isLockAll()) {
			QFilter qfmodel = new QFilter("model", "=", template.getModelId());
			QFilter qfroot = new QFilter("level", "!=", 1);
			DynamicObjectCollection dot = QueryServiceHelper.query("epm_scenemembertree", "number,dchangetype",
					new QFilter[] { qfmodel, qfroot });
			if (dot != null) {
				Map<String, String> sceneMember = new HashMap<>();
				for (DynamicObject scene : dot) {
					sceneMember.put(scene.getString("number"), scene.getString("dchangetype"));
				}
				sceneandchangetype.setSceneMem(sceneMember);
			}
		}
	}

	/**
	 * The page domain is scanned after the viewpoint domain, so its process, change-type and
	 * audit-trail members overwrite the viewpoint ones.
	 */
	private void queryProcessAndAuditTrailOfPageView() {

		sm.getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.PROCESS.getNumber().equals(dimenNum)) {
				setProcessMemberNumber(e.getNumber());
			} else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)) {
				changetypeMemberNumber = e.getNumber();
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimenNum)) {
				auditTrailMemberNumber = e.getNumber();
			}
		});
		sm.getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimenNum = e.getDimension().getNumber();
			if (DimTypesEnum.PROCESS.getNumber().equals(dimenNum)) {
				setProcessMemberNumber(e.getNumber());
			} else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)) {
				changetypeMemberNumber = e.getNumber();
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimenNum)) {
				auditTrailMemberNumber = e.getNumber();
			}
		});

	}

	/**
	 * Skips the query when the cached member for this dimension already has the same number;
	 * otherwise looks the member up in the dimension's entity and caches its leaf, label and id
	 * values.
	 */
	public void refleshMember(String dimNumber, String membNumber) {
		String key = dimNumber;
		// 当前缓存相同
		PageViewMemberProps pageViewMemberProps = getPageViewMemberPropsMap().get(key);
		if (pageViewMemberProps != null && pageViewMemberProps.number.equals(membNumber)) {
			return;
		}

		String entityNum = ifGetOrSetDict(dimNumber);
		QFilter filter = new QFilter("model.id", "=", template.getModelId());
		filter.and(new QFilter("number", "=", membNumber));
		// The long number must start with the dimension number, which keeps the match to members
		// of this dimension's tree.
		filter.and(new QFilter("longNumber", "like", dimNumber + "%"));

		if (DataEntityUtils.isIncludeShareField(entityNum)) {
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		}

		DynamicObject dyna = QueryServiceHelper.queryOne(entityNum,
				"isleaf,storagetype,number,id", new QFilter[] { filter });

		// 极端情况下,可能取不到成员
		Preconditions.checkArgument(dyna != null, ResManager.loadResFormat("成员编码【%1】找不到!", "StyleContext_0", "epm-eb-budget", membNumber));
		pageViewMemberPropsMap.put(key, new PageViewMemberProps(membNumber, isLeaf(dyna, dimNumber), isLabel(dyna.getString("storagetype")), dyna.getLong("id")));
	}

	private boolean isLabel(String val) {
		return StorageTypeEnum.LABEL.getOIndex().equals(val);
	}

	/**
	 * A member flagged non-leaf is still reported as leaf when its dimension needs the share check
	 * and it is not a recorded share parent. Example: member id 10 with share parents {20} gives
	 * true; with {10} gives false; a dimension without share entries keeps the stored flag.
	 */
	public boolean isLeaf(DynamicObject membObj, String dimNum) {
		boolean baseResult = membObj.getBoolean("isleaf");

		if (!baseResult) {
			if (MemberServiceHelper.needCheckShareMemb(dimNum)) {
				Set<Long> baseMembIds = parentIdsOfShareMemb.get(dimNum);
				if (baseMembIds != null) {
					baseResult = !parentIdsOfShareMemb.get(dimNum).contains(membObj.getLong("id"));
				}
			}
		}

		return baseResult;
	}

	/**
	 * Loads every dimension of the model in one query, so later ifGetOrSetDict calls seldom query
	 * again.
	 */
	private void queryDim2MembRelation() {
		DynamicObjectCollection dynaColl = QueryServiceHelper.query("epm_dimension", "number,membermodel",
				new QFilter[] {
						new QFilter("model.id", "=", template.getModelId()) });
		dynaColl.forEach(e -> dict.put(e.getString("number"), e.getString("membermodel")));
	}

	/**
	 * Queries only for dimension numbers not cached yet, then caches the result.
	 */
	private String ifGetOrSetDict(String dimNumber) {
		if (!dict.containsKey(dimNumber)) {
			DynamicObject dynaDim = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
					new QFBuilder().add("model.id", "=", template.getModelId()).add("number", "=", dimNumber).toArray());
			dict.put(dimNumber, dynaDim.getString("membermodel"));
		}
		return dict.get(dimNumber);
	}

	public boolean isContinueCommand() {
		return command.isContinue;
	}

	public void setStopCommand() {
		this.command.isContinue = false;
	}

	public void setStartCommand() {
		this.command.isContinue = true;
	}

	/** get/set method **/

	public TemplateModel getTemplate() {
		return this.template;
	}

	public SpreadManager getSpreadManager() {
		return this.sm;
	}

	public String getSpreadKey() {
		return this.spreadKey;
	}

	public void setSpreadKey(String spreadKey) {
		this.spreadKey = spreadKey;
	}

	/**
	 * Returns {submitted, stop}. Both are false unless scenario, year, period, entity and currency
	 * are all on the page or view. A non-base currency gives stop only when the org has a recorded
	 * currency. A base currency (EC or the org's currency for that year and period) with all ids
	 * non-zero gives stop true and the submit flag from the status service.
	 */
	public boolean[] checkPageViewCurrencyStatus(StyleContext ctx, long modelId) {
		boolean issubmit0 = false;
		boolean isstop = false;

		if (!ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.SCENARIO.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.YEAR.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PERIOD.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			return new boolean[] { issubmit0, isstop };
		}
		String orgNum = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).number;

		long orgId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).getId();
		long scenarioId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.SCENARIO.getNumber()).getId();
		long yearId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.YEAR.getNumber()).getId();
		long periodId = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PERIOD.getNumber()).getId();
		String currencyNum = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number;
		if (StringUtils.isEmpty(currencyNum)) {
			isstop = false;
			issubmit0 = false;
			return new boolean[] { issubmit0, isstop };
		}

		String orgCurrencyNum = null;
		// With no organization id the org currency stays null, so only EC counts as base currency
		// below.
		if (orgId != 0) {
			DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
			orgCurrencyNum = orgCurrency.getString("number");
		}

		if (!"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) { // 非本位币
			// Reads this instance's org-to-currency map, not the one on ctx.
			if (getOrgToCurrency().get(orgNum) == null) {
				isstop = false;
				issubmit0 = false;
			} else {
				isstop = true;
				issubmit0 = false;
			}
			return new boolean[] { issubmit0, isstop };
		}

		// 本币
		if (modelId == 0 || orgId == 0 || scenarioId == 0 || yearId == 0 || periodId == 0) {
			isstop = false;
			issubmit0 = false;
		} else {// 币种状态
			isstop = true;
			issubmit0 = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId).getFlow().isSubmit();

		}
		return new boolean[] { issubmit0, isstop };
	}

	/**
	 * Only cells in the multi-dimensional data area are checked; the page ids are the starting
	 * point and any scenario, year, period, entity or currency member on the cell overrides them
	 * before the submit status is read.
	 */
	public boolean checkRowColCurrencyStatus(Cell e, StyleContext ctx, Long modelId) {
		QFilter modelqfilter = new QFilter("model", "=", modelId);
		boolean issubmit = false;
		// 判断页面层次信息是否具备,非法数据,如页面维合并了,默认返回false
		if (!ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.SCENARIO.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.YEAR.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PERIOD.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber())
				|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			return issubmit;
		}
		if (e.isMdDataDomain()) {
			long orgId0 = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).getId();
			long scenarioId0 = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.SCENARIO.getNumber()).getId();
			long yearId0 = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.YEAR.getNumber()).getId();
			long periodId0 = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PERIOD.getNumber()).getId();
			String currencyNum0 = ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).number;

			String orgNum0 = null;
			String scenarioNum0 = null;
			String yearNum0 = null;
			String periodNum0 = null;
			// 页面层信息不存在,看下行列上有没有对应的维度,如币种/组织/年/期间
			List<IDimMember> dimMembers = e.getMemberFromUserObject();
			for (IDimMember dimMember : dimMembers) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(dimMember.getDimension().getNumber())) {
					currencyNum0 = dimMember.getNumber();
				} else if (DimTypesEnum.ENTITY.getNumber().equals(dimMember.getDimension().getNumber())) {
					orgNum0 = dimMember.getNumber();
				} else if (DimTypesEnum.SCENARIO.getNumber().equals(dimMember.getDimension().getNumber())) {
					scenarioNum0 = dimMember.getNumber();
				} else if (DimTypesEnum.YEAR.getNumber().equals(dimMember.getDimension().getNumber())) {
					yearNum0 = dimMember.getNumber();
				} else if (DimTypesEnum.PERIOD.getNumber().equals(dimMember.getDimension().getNumber())) {
					periodNum0 = dimMember.getNumber();
				}
			}

			String orgCurrencyNum = null;
			// The base-currency test uses the page-level organization, year and period, before any
			// row or column organization replaces orgId0.
			if (orgId0 != 0) {
				DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId0, yearId0,
						periodId0);
				orgCurrencyNum = orgCurrency.getString("number");
			}

			// Any currency that is empty or not base returns false without reading the status.
			if (!(StringUtils.isNotEmpty(currencyNum0)
					&& ("EC".equals(currencyNum0) || currencyNum0.equals(orgCurrencyNum)))) {
				return issubmit;
			}

			// 看一下行列上有没有对应的成员维
			if (StringUtils.isNotEmpty(orgNum0)) {
				DynamicObject org0 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree",
						new QFilter[] { new QFilter("number", "=", orgNum0), modelqfilter });
				orgId0 = org0.getLong("id");
			}
			if (StringUtils.isNotEmpty(scenarioNum0)) {
				DynamicObject scenario0 = BusinessDataServiceHelper.loadSingleFromCache(ifGetOrSetDict(DimTypesEnum.SCENARIO.getNumber()),
						new QFilter[] { new QFilter("number", "=", scenarioNum0), modelqfilter });
				scenarioId0 = scenario0.getLong("id");
			}
			if (StringUtils.isNotEmpty(yearNum0)) {
				DynamicObject year0 = BusinessDataServiceHelper.loadSingleFromCache(ifGetOrSetDict(DimTypesEnum.YEAR.getNumber()),
						new QFilter[] { new QFilter("number", "=", yearNum0), modelqfilter });
				yearId0 = year0.getLong("id");
			}
			if (StringUtils.isNotEmpty(periodNum0)) {
				DynamicObject period0 = BusinessDataServiceHelper.loadSingleFromCache(ifGetOrSetDict(DimTypesEnum.PERIOD.getNumber()),
						new QFilter[] { new QFilter("number", "=", periodNum0), modelqfilter });
				periodId0 = period0.getLong("id");
			}
			issubmit = McStatus.getMcStatus(modelId, orgId0, scenarioId0, yearId0, periodId0).getFlow().isSubmit(); // 提交状态
		}
		return issubmit;
	}

	/**
	 * 校验是否处于页面中
	 */
	public boolean checkInPageView(StyleContext ctx, DimTypesEnum[] dims) {

		for (DimTypesEnum e : dims) {
			if (!ctx.getPageViewMemberPropsMap().containsKey(e.getNumber())) {
				return false;
			}
		}

		return true;
	}

	public boolean isOnlyReadTemplate() {
		return template.getIsOnlyRead();
	}

	public boolean isUsageQueryTemplate() {
		return TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage());
	}

	/**
	 * 获取维度权限信息，版本维，组织维等
	 */
	public Map<String, Set<String>> getEbDimPermMng(String dimNum) {
		Map<String, Set<String>> dimPerm = null;

		if (this.ebPermMng == null) {
			this.ebPermMng = new HashMap<>();
		}

		dimPerm = this.ebPermMng.get(dimNum);

		if (dimPerm == null || dimPerm.isEmpty()) {
			dimPerm = new HashMap<>(16);
			Long userId = UserUtils.getUserId();
			Map<String, Set<String>> newPermInfo = DimMembPermHelper.getAllDataPermInfoOfEB(this.modelId, dimNum,
					userId);

			// 去掉成员最多的一类权限，其余保留
			int maxSize = -1;
			int size = -1;
			String key = null;
			for (String permKey : PERM_KEY_ARRAY) {
				size = newPermInfo.get(permKey).size();
				if (size > maxSize) {
					maxSize = size;
					key = permKey;
				}

				dimPerm.put(permKey, newPermInfo.get(permKey));
			}

			dimPerm.remove(key);

			this.ebPermMng.put(dimNum, dimPerm);
		}

		return dimPerm;
	}

	/**
	 * 是否是查询方案数据
	 */
	public boolean isQuery() {
		return isQuery;
	}

	public void setQuery(boolean query) {
		isQuery = query;
	}

	/**
	 * Starts as continue; setStopCommand and setStartCommand flip it, and it is replaced by a
	 * fresh one on resume.
	 */
	private static class Command {
		private boolean isContinue;

		private Command() {
			this.isContinue = true;
		}
	}

	/**
	 * Base holder for a member's number and its leaf and label flags; the flags are read directly
	 * by the enclosing class.
	 */
	public static class MemberProps implements Serializable {

		private static final long serialVersionUID = 1L;
		protected String number;
		protected boolean isLeaf;
		protected boolean isLabel;

		public MemberProps(String number, boolean isLeaf, boolean isLabel) {
			this.number = number;
			this.isLeaf = isLeaf;
			this.isLabel = isLabel;
		}

		@Override
		public String toString() {
			return ToStringHelper.deepToString(this);
		}

		public String getNumber() {
			return number;
		}

	}

	/**
	 * 叶子类型+标签类型
	 */
	public static class PageViewMemberProps extends MemberProps {

		private static final long serialVersionUID = 1L;
		/**
		 * Zero is the value when no id was given; the currency status checks treat zero as a
		 * missing member.
		 */
		private long id = 0;

		public PageViewMemberProps(String number, boolean isLeaf, boolean isLabel) {
			super(number, isLeaf, isLabel);
		}

		/**
		 * Package-private; used by refleshMember to cache the database id alongside the flags.
		 */
		PageViewMemberProps(String number, boolean isLeaf, boolean isLabel, long id) {
			super(number, isLeaf, isLabel);
			this.id = id;
		}

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * 行列上的非叶子+标签类型
	 */
	protected static class RowColMemberProps extends MemberProps {

		private static final long serialVersionUID = 1L;

		RowColMemberProps(String number, boolean isLeaf, boolean isLabel) {
			super(number, isLeaf, isLabel);
		}
	}

	/**
	 * Copies the given numbers into a set, so duplicates collapse and later changes to the passed
	 * collection have no effect.
	 */
	abstract static class AbstractPermController implements Serializable {

		private static final long serialVersionUID = 1L;
		private Set<String> permMembSet = new HashSet<>();

		AbstractPermController(Collection<String> list) {
			this.permMembSet.addAll(list);
		}

		boolean containMemb(String membNum) {
			return this.permMembSet.contains(membNum);
		}

		/**
		 * 取决于控制策略
		 * 
		 * @param membNum
		 * @return
		 */
		abstract boolean hasPermission(String membNum);
	}

	/**
	 * 拥有权限的成员
	 */
	public static class OwnerPermController extends AbstractPermController {

		private static final long serialVersionUID = 1L;

		public OwnerPermController(Collection<String> list) {
			super(list);
		}

		/**
		 * Permission means the member is in the list.
		 */
		@Override
		public boolean hasPermission(String membNumber) {
			return containMemb(membNumber);
		}

	}

	/**
	 * 无权限的成员
	 */
	public static class NoPermController extends AbstractPermController {

		private static final long serialVersionUID = 1L;

		public NoPermController(Collection<String> list) {

			super(list);
		}

		/**
		 * Permission means the member is not in the list.
		 */
		@Override
		public boolean hasPermission(String membNumber) {
			return !containMemb(membNumber);
		}

	}

	// 转换币种
	public Map<String, Map<Integer, String>> getSeqToConvertCYs() {
		return orgToSeqToConvertCYs;
	}

	public Map<String, PageViewMemberProps> getPageViewMemberPropsMap() {
		return pageViewMemberPropsMap;
	}

	public SceneAndChangetypeModel getSceneandchangetype() {
		return sceneandchangetype;
	}

	public Set<String> getLockStatus() {
		return lockStatus;
	}

	/**
	 * 需要锁的单元格 统一维护，便于自由控制锁
	 * 
	 * @param cell
	 */
	public void lockCell(Cell cell) {
		// Uses the same "row,col" key as unlockCell, so one cell always maps to one string in each
		// set.
		lockStatus.add("" + cell.getRow() + "," + cell.getCol());
		this.removeUnLockStatus(cell);// 防止单元格“既锁，又反锁”
	}

	/**
	 * 需要锁的单元格 统一维护，便于自由控制锁
	 * 
	 * @param r
	 * @param c
	 */
	public void lockCell(int r, int c) {
		lockStatus.add("" + r + "," + c);
		this.removeUnLockStatus(r, c);// 防止单元格“既锁，又反锁”
	}

	/**
	 * Checks only lockStatus; a cell also present in unlockStatus still counts as locked here.
	 */
	public boolean hasLockCell(Cell cell) {
		return lockStatus.contains("" + cell.getRow() + "," + cell.getCol());
	}

	public Set<String> getUnLockStatus() {
		return unlockStatus;
	}

	public boolean removeUnLockStatus(Cell cell) {
		return unlockStatus.remove("" + cell.getRow() + "," + cell.getCol());
	}

	public boolean removeUnLockStatus(int r, int c) {
		return unlockStatus.remove("" + r + "," + c);
	}

	/**
	 * 需要反锁（激活/解锁）的单元格
	 * 
	 * @param cell
	 */
	public void unlockCell(Cell cell) {
		// Does not remove the cell from lockStatus, so a cell locked earlier stays in both sets.
		unlockStatus.add("" + cell.getRow() + "," + cell.getCol());
	}

	/**
	 * Replaces the set itself, so later lockCell calls write into the caller's set.
	 */
	public void setLockStatus(Set<String> lockStatus) {
		this.lockStatus = lockStatus;
	}

	// 处理币种与组织本位币是否一致
	public Map<String, String> getOrgToCurrency() {
		return orgToCurrency;
	}

	/**
	 * 页面上的审计线索成员编码
	 */
	public String getAuditTrailMemberNumber() {
		return this.auditTrailMemberNumber;
	}

	public Map<String, Boolean> getOrgToIsautoconvert() {
		return orgToIsautoconvert;
	}

	public void setOrgToIsautoconvert(Map<String, Boolean> orgToIsautoconvert) {
		this.orgToIsautoconvert = orgToIsautoconvert;
	}

	// 页面上的过程维成员编码
	public String getProcessMemberNumber() {
		return ProcessMemberNumber;
	}

	public String getChangetypeMemberNumber() {
		return changetypeMemberNumber;
	}

	public void setProcessMemberNumber(String processMemberNumber) {
		this.ProcessMemberNumber = processMemberNumber;
	}

	public static class QueryStatusParam {
		/**
		 * All ids default to 0L, the same value the status checks read as missing.
		 */
		private Long modelid = 0L;
		private Long orgid = 0L;
		private Long scenarioid = 0L;
		private Long yearid = 0L;
		private Long periodid = 0L;
		private String currencyMemNumber;

		public String getCurrencyMemNumber() {
			return currencyMemNumber;
		}

		public void setCurrencyMemNumber(String currencyMemNumber) {
			this.currencyMemNumber = currencyMemNumber;
		}

		public Long getModelid() {
			return modelid;
		}

		public void setModelid(Long modelid) {
			this.modelid = modelid;
		}

		public Long getOrgid() {
			return orgid;
		}

		public void setOrgid(Long orgid) {
			this.orgid = orgid;
		}

		public Long getScenarioid() {
			return scenarioid;
		}

		public void setScenarioid(Long scenarioid) {
			this.scenarioid = scenarioid;
		}

		public Long getYearid() {
			return yearid;
		}

		public void setYearid(Long yearid) {
			this.yearid = yearid;
		}

		public Long getPeriodid() {
			return periodid;
		}

		public void setPeriodid(Long periodid) {
			this.periodid = periodid;
		}
	}

	public Map<DimTypesEnum, Object> getCommonNumFilter() {
		return commonNumFilter;
	}

	public void setCommonNumFilter(Map<DimTypesEnum, Object> commonFilter) {
		this.commonNumFilter = commonFilter;
	}

	public Map<DimTypesEnum, Object> getCommonIdFilter() {
		return commonIdFilter;
	}

	public void setCommonIdFilter(Map<DimTypesEnum, Object> commonIdFilter) {
		this.commonIdFilter = commonIdFilter;
	}

	/**
	 * 判断CSTE是否可编辑
	 */
	public boolean checkCSTECanEdit(StyleContext ctx) {
		if (ctx.isCSTE()) {
			// 判断页面层次信息是否具备
			if (!ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.SCENARIO.getNumber())
					|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.YEAR.getNumber())
					|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.PERIOD.getNumber())
					|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.ENTITY.getNumber())
					|| !ctx.getPageViewMemberPropsMap().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
				return true;
			}
			// 查询对应报表的状态
			QFilter model = new QFilter("model", "=", this.getTemplate().getModelId());
			QFilter org = new QFilter("entity", "=", ctx.getPageViewMemberPropsMap().get(DimTypesEnum.ENTITY.getNumber()).getId());
			QFilter scenario = new QFilter("scene", "=", ctx.getPageViewMemberPropsMap().get(DimTypesEnum.SCENARIO.getNumber()).getId());
			QFilter year = new QFilter("fyear", "=", ctx.getPageViewMemberPropsMap().get(DimTypesEnum.YEAR.getNumber()).getId());
			QFilter period = new QFilter("period", "=", ctx.getPageViewMemberPropsMap().get(DimTypesEnum.PERIOD.getNumber()).getId());
			QFilter currency = new QFilter("currency", "=", ctx.getPageViewMemberPropsMap().get(DimTypesEnum.CURRENCY.getNumber()).getId());
			QFilter temfilter = new QFilter("template", "=", ctx.getTemplate().getId());
			QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
			DynamicObject dot = QueryServiceHelper.queryOne("eb_reportentity", "reportstatus",
					new QFilter[] { org, scenario, year, period, currency, model, temfilter, type });
			if (dot != null) {
				if (dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
					return false;
				} else {
					return true;
				}
			}
		}
		return true;
	}
	/**
	 * Audit trail and process come from the page first; if either is null and the cell is in the
	 * data area, both are read from the cell's members, which override the page values.
	 * Consolidation with process CS, or CSTE with process CSTE, and audit trail EntityInput or
	 * ATTotal, gives true for a BBOY cell, or for a BFLY cell when model parameter CM001 is on.
	 */
	public boolean checkBboy(Cell cell) {
		String audittrail = this.getAuditTrailMemberNumber();
		String process = this.getProcessMemberNumber();
		if (audittrail == null || process == null) {
			ListIterator<IDimMember> idimmember = cell.getMemberFromUserObject().listIterator();
			if (cell.isMdDataDomain()) {
				while (idimmember.hasNext()) {
					IDimMember idim = idimmember.next();
					String dimnum = idim.getDimension().getNumber();
					if (DimTypesEnum.PROCESS.getNumber().equals(dimnum)) {
						process = idim.getNumber();
					} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum)) {
						audittrail = idim.getNumber();
					}
				}
			}
		}
		if (this.isCsl() && ("EntityInput".equals(audittrail) || "ATTotal".equals(audittrail)) && "CS".equals(process)) {
			if (this.isBBOYCell(this, cell)) {
				return true;
			}
			if (this.isBFlyCell(this, cell)) {
				if(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM001")) {
					return true;
				}
			}
		} else if (this.isCSTE() && ("EntityInput".equals(audittrail) || "ATTotal".equals(audittrail)) && "CSTE".equals(process)) {
			if (this.isBBOYCell(this, cell)) {
				return true;
			}
			if (this.isBFlyCell(this, cell)) {
				if(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM001")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A change-type member on the page or view takes priority over the one on the cell.
	 */
	protected boolean isBFlyCell(StyleContext ctx, Cell cell) {
		String member = null;
		if (ctx.getPageViewMemberPropsMap().containsKey(PresetConstant.CHANGETYPE_DIM)) {
			member = ctx.getPageViewMemberPropsMap().get(PresetConstant.CHANGETYPE_DIM).getNumber();
		} else {
			member = cell.getMemberFromUserObjectDimNumbers().get(PresetConstant.CHANGETYPE_DIM);
		}
		return "BFLY".equals(member);
	}
	/**
	 * Same lookup order as isBFlyCell; BBOY and BBOY01 to BBOY04 all match.
	 */
	protected boolean isBBOYCell(StyleContext ctx, Cell cell) {
		String member = null;
		if (ctx.getPageViewMemberPropsMap().containsKey(PresetConstant.CHANGETYPE_DIM)) {
			member = ctx.getPageViewMemberPropsMap().get(PresetConstant.CHANGETYPE_DIM).getNumber();
		} else {
			member = cell.getMemberFromUserObjectDimNumbers().get(PresetConstant.CHANGETYPE_DIM);
		}
		return "BBOY".equals(member)
			|| "BBOY01".equals(member)
			|| "BBOY02".equals(member)
			|| "BBOY03".equals(member)
			|| "BBOY04".equals(member);
	}
	public boolean isAdjust() {
		return isAdjust;
	}

	public void setAdjust(boolean adjust) {
		isAdjust = adjust;
	}

	/**
	 * 是否是普通报表
	 * @return
	 */
	public boolean isRpt(){
		return !isAdjust && !isCsl && !isView && !isCWP();
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
