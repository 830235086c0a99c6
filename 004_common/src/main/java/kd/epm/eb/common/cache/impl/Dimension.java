/*
 * Dimension caches per-view projections of its members and a lazily loaded account-metric rate
 * table, and routes member lookups to a view when one applies. Each view-aware lookup calls
 * getView, which creates a View per id on first use and keeps it in a Hashtable. When getView
 * returns null, the lookup falls back to the dimension's own members from the superclass. That
 * happens for a null id, for id 0, for the ChangeType dimension, or for a view whose
 * checkHasSysView is true. Rates are read from t_eb_accountmetric on first use and are dropped by
 * clear, clearScheme and clone.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

public final class Dimension extends AbstractDimension {

	private static final long serialVersionUID = -3290820211595208979L;

	/**
	 * Filled once at class load with six preset dimension numbers.
	 */
	public static final Set<String> DISABLE_DIMS = new HashSet<>(16);

	static {
		DISABLE_DIMS.add("Account");
		DISABLE_DIMS.add("DataType");
		DISABLE_DIMS.add("Version");
		DISABLE_DIMS.add("Metric");
		DISABLE_DIMS.add("Entity");
		DISABLE_DIMS.add("InternalCompany");
	}

	/**
	 * Defaults to 0, which getView treats like null and answers with no view.
	 */
	private Long baseViewId = 0l;

	/**
	 * Keyed by view id. Hashtable rejects null keys, which getView filters out before its
	 * synchronized computeIfAbsent.
	 */
	private Map<Long, View> views;
	
	public Dimension() {
		this.views = new Hashtable<Long, View>();
	}

	public Map<Long, View> getViews() {
		return views;
	}

	public View getView(Long viewId) {
		if(viewId == null || viewId == 0l){
			return null;
		}
		if(SysDimensionEnum.ChangeType.getNumber().equals(getNumber())){
			return null;
		}
		
		// Creates the View once per id and binds it to this dimension's model and to this
		// dimension; later calls reuse the cached instance.
		View view = getViews().computeIfAbsent(viewId, k -> {
			View v = new View(viewId);
			v.setModel(getModel());
			v.setDimension(this);
			
			return v;
		});
		
		// A view that reports a system view yields null, so the member lookups below use the
		// dimension's full member set instead.
		if(view.checkHasSysView()){
			return null;
		}else{
			return view;
		}
	}

	
	public Member getMember(Long viewId, String member) {
		View view = getView(viewId);
		return view != null ? view.getMember(member) : getMember(member);
	}

	public Member getMember(Long viewId, Long memberId) {
		View view = getView(viewId);
		return view != null ? view.getMember(memberId) : getMember(memberId);
	}

	public List<Member> getMember(Long viewId, Collection<Long> memberIds) {
		View view = getView(viewId);
		return view != null ? view.getMemberByIds(memberIds) : getMemberByIds(memberIds);
	}
	
	public Set<String> getLeaf(Long viewId, Set<String> numbers) {
		View view = getView(viewId);
		return view != null ? view.getLeaf(numbers) : getLeaf(numbers);
	}
	
	@Override
	protected void clear() {
		super.clear();
		// Views and rates are dropped along with the superclass state, so both are rebuilt lazily
		// on next use.
		views.clear();
		if(rates != null) {
			rates.clear();
		}
	}

	@Override
	public List<Long> getMemberId(Collection<String> memberNumbers) {
		return super.getMemberId(memberNumbers);
	}

	public List<Long> getMemberId(Long viewId, Collection<String> memberNumbers) {
		View view = getView(viewId);
		if(view != null) {
			return view.getMemberId(memberNumbers);
		}
		return super.getMemberId(memberNumbers);
	}

	@Override
	public void clearScheme() {
		if(rates != null) {
			rates.clear();
		}
	}

	@Override
	public void reBuilder() {
		super.reBuilder();
	}

	/**
	 * Maps account member id to metric id to the fchange text. It is volatile so that a map
	 * assigned in initRate is seen whole by readers of getMemberRate.
	 */
	private volatile Map<Long, Map<Long, String>> rates = null;

	public Map<Long, String> getMemberRate(Long memberId) {
		if (rates == null || rates.isEmpty()) {
			initRate();
		}

		// Null for an account that has no rows in t_eb_accountmetric.
		return rates.get(memberId);
	}

	private synchronized void initRate() {
		// Checked again under the lock so threads queued behind the first loader don't run the
		// query a second time.
		if (rates == null || rates.isEmpty()) {
			init();
			// Rows fill a local map that is published in one assignment at the end, so readers
			// never observe a half-filled table.
			Map<Long, Map<Long, String>> loaded = new HashMap<>();
			
        	SqlBuilder sql = new SqlBuilder();
			sql.append("select fid,fmetric,fchange from t_eb_accountmetric where ");
			// Only ids in getRefMember's key set are queried.
			sql.appendIn("fid", getRefMember().keySet().toArray());
			
			DB.query(BgBaseConstant.epm, sql, rs -> {
				while(rs.next()){
					Long accountId = rs.getLong("fid");
					Long metricId = rs.getLong("fmetric");
					String rate = rs.getString("fchange");
					loaded.computeIfAbsent(accountId, v -> new HashMap<>()).put(metricId, rate);
				}
				return null;
			});
			rates = loaded;
		}
	}

	@Override
	protected Member createMember() {
		return new Member(this);
	}
	
	/**
	 * 自定义无编码成员编码
	 * */
	public String getNoneNumber(){
		return getShortNumber() + "None";
	}
	
	@Override
	public Object clone() {
		Dimension dimension = (Dimension) super.clone();
		// The copy gets its own empty view cache and no rates, so it shares neither cache with the
		// original.
		dimension.views = new Hashtable<Long, View>();
		dimension.rates = null;
		dimension.setShortNumber(getShortNumber());
		dimension.setFieldMapped(getFieldMapped());
		dimension.setMemberModel(getMemberModel());
		dimension.setPreset(isPreset());
		Date createTime = getCreateTime();
		dimension.setVersion(getVersion());
		dimension.setCreateTime(createTime);
		Member _memClone = null;
		// Each member is cloned and re-added, so the copy's member map holds new Member objects.
		for (Member member : getMembers().values()) {
			_memClone = (Member) member.clone();
			dimension.addMember(_memClone);
		}
		
		return dimension;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A dimension lacking an id or a number equals nothing but itself.
		if (getId() == null || getNumber() == null)
			return false;
		
		if (!(obj instanceof Dimension)) {
			return false;
		}
		
		Dimension _dimension = (Dimension) obj;
		if (_dimension.getId() == null || _dimension.getNumber() == null)
			return false;

		// Both id and number must match. hashCode uses the id alone, so equal dimensions hash
		// alike.
		if (getId().compareTo(_dimension.getId()) == 0
				&& getNumber().equals(_dimension.getNumber())) {
			return true;
		}

		return false;
	}

	/**
	 * Walks breadth-first from the member whose number equals the dimension's number and gathers
	 * the members at the requested level. A member one level above the target adds its children
	 * straight to the output without checking their levels; shallower members queue their
	 * children. Example: asking for level 2 with the root at level 0 and its children at 1 queues
	 * those children, and each of them adds its own children to the result.
	 */
	public List<Member> getAllMembersOnSameLevel(int level) {
		// Temp root member to begin with;
		Member rootMemb = getMember(getNumber());
		// Used as working list for iteration
		LinkedList<Member> membList = new LinkedList<Member>();
		// Used as output;
		List<Member> levelMemb = new LinkedList<Member>();

		// Put root member in the list;
		membList.add(rootMemb);
		// Keeping recursively iterate the list until all dims are of same level;
		while (!membList.isEmpty()) {
			Member member = membList.removeFirst();
			int currentLevel = member.getLevel();

			// The scan stops at the first queued member deeper than the target. When level equals
			// the root's level, the root itself is returned.
			if (currentLevel > level) {
				break;
			} else if (currentLevel == level) {
				levelMemb.add(member);
			} else { // Levels less than requested one;
				if (currentLevel == level - 1) { // When near the lowest(level
													// specified) level;
					levelMemb.addAll(member.getChildren(true));
				} else
					membList.addAll(member.getChildren(true));
			}
		}

		return levelMemb;
	}
	
	public List<Member> getAllMembers(Long viewId) {
		View view = getView(viewId);
		
		if(view != null) {
			return view.getAllMembers();
		} else {
			return this.getAllMembers();
		}
	}
	
	public int hashCode() {
		// 0 for a dimension without an id.
		if (getId() != null) {
			return getId().hashCode();
		} else {
			return 0;
		}
	}

	public boolean isKeepTree() {
		return true;
	}
	
	public boolean hasWeight() {
		// True for the Account, ChangeType, Entity and AuditTrail dimensions, and for any
		// dimension whose member model is epm_userdefinedmembertree.
		return SysDimensionEnum.Account.getNumber().equals(getNumber()) || SysDimensionEnum.ChangeType.getNumber().equals(getNumber()) ||
				SysDimensionEnum.Entity.getNumber().equals(getNumber()) || SysDimensionEnum.AuditTrail.getNumber().equals(getNumber()) ||
				"epm_userdefinedmembertree".equals(getMemberModel());
	}
	
	public boolean hasAggregate() {
		return SysDimensionEnum.Metric.getNumber().equals(getNumber());
	}
	
	public boolean hasProperty() {
		return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
	}
	
	public boolean hasCustomProperty() {
		// True for Entity and for every non-preset dimension.
		return SysDimensionEnum.Entity.getNumber().equals(getNumber()) || !isPreset();
	}
	
	public Long getBaseViewId() {
		return baseViewId;
	}

	public void setBaseViewId(Long baseViewId) {
		this.baseViewId = baseViewId;
	}
}
