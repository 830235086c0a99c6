/*
 * Holds one lock scheme's ID, or several joined by commas, and a map from entity member to its
 * locked period members. It answers whether an entity and period pair is locked, counting locks
 * set on any ancestor entity and on any ancestor period. and merges two instances into a new one
 * without changing this instance's map.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * case的子组织Period等信息
 */
public class DetailCase {

	private String caseId;
	private Map<Member, Set<Member>> lockCaseMap;

	public DetailCase(String caseId, Map<Member, Set<Member>> lockCaseMap) {
		this.caseId = caseId;
		this.lockCaseMap = lockCaseMap;
	}

	/**
	 * Gathers the periods locked on the entity and all its ancestors, then checks whether the
	 * period or any of its ancestors is among them. If entity E has none but its parent P locks
	 * year Y, month M under Y is locked for E.
	 */
	public boolean checkLock(Member entityMember, Member periodMember) {
		Set<Member> lockPeriodMembers = new HashSet<>();
		getLockPeriods(entityMember, lockPeriodMembers);
		boolean contains = false;
		if (!lockPeriodMembers.isEmpty()) {
			contains = checkContains(lockPeriodMembers, periodMember);
		}
		return contains;
	}

	private boolean checkContains(Set<Member> lockPeriodMembers, Member periodMember) {
		if (lockPeriodMembers.contains(periodMember)) {
			return true;
		}
		Set<Member> parents = periodMember.getParents();
		boolean contains = false;
		for (Member parent : parents) {
			contains = checkContains(lockPeriodMembers, parent);
			if (contains) {
				break;
			}
		}
		return contains;
	}

	private void getLockPeriods(Member entityMember, Set<Member> lockPeriodMembers) {
		if (entityMember == null) {
			return;
		}
		Set<Member> currPeriodMembers = this.lockCaseMap.get(entityMember);
		if (currPeriodMembers != null && !currPeriodMembers.isEmpty()) {
			lockPeriodMembers.addAll(currPeriodMembers);
		}
		Set<Member> parents = entityMember.getParents();
		for (Member parent : parents) {
			getLockPeriods(parent, lockPeriodMembers);
		}
	}

	public String getCaseId() {
		return caseId;
	}

	/**
	 * Works on a copy, so this instance is untouched. IDs join as "a,b", and for an entity in both
	 * maps the period sets are united.
	 */
	public DetailCase and(DetailCase otherCase) {
		DetailCase newDetailCase = this.push();
		newDetailCase.caseId += "," + otherCase.caseId;
		otherCase.lockCaseMap.forEach((k, v) -> {
			if (newDetailCase.lockCaseMap.containsKey(k)) {
				newDetailCase.lockCaseMap.get(k).addAll(v);
			} else {
				newDetailCase.lockCaseMap.put(k, v);
			}
		});
		return newDetailCase;
	}

	/**
	 * Copies the map and each period set; the member objects themselves are shared.
	 */
	private DetailCase push() {
		Map<Member, Set<Member>> newLockCaseMap = Maps.newHashMapWithExpectedSize(this.lockCaseMap.size());
		this.lockCaseMap.forEach((k, v) -> {
			newLockCaseMap.put(k, new HashSet<>(v));
		});
		return new DetailCase(this.caseId, newLockCaseMap);
	}
}
