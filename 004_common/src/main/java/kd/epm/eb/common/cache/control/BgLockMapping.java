/*
 * Holds, for a set of lock members, their parent and descendant id sets plus two reverse indexes.
 * parentPojoMap maps a parent id to the lock members under it, and childPojoMap maps a descendant
 * id to the lock member covering it. add drops a member that is already a descendant and removes
 * earlier members that the new one covers. getLockOrgIds uses the maps to replace organization ids
 * with their lock member. BgLockCacheServiceHelper round-trips the object through JSON and
 * compares instances with equals; time is not compared.
 */
package kd.epm.eb.common.cache.control;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class BgLockMapping implements Serializable {
	
	private static final long serialVersionUID = -5166675339671474597L;

	/**
	 * Build time, set on construction; it becomes the shared timestamp.
	 */
	private Timestamp time = new Timestamp(System.currentTimeMillis());

	private Map<Long, Set<Long>> parentPojoMap = new HashMap<>(100);

	private Map<Long, BgLockMappingPojo> pojoMap = new HashMap<>(100);

	/**
	 * A later add overwrites entries, so a descendant shared by two added members points to the
	 * one added last.
	 */
	private Map<Long, Long> childPojoMap = new HashMap<>(100);

	public void add(Long id, Set<Long> parentIds, Set<Long> childIds) {
		// A member already covered as a descendant is skipped. E.g. after adding A with children
		// {B, D}, adding B changes nothing.
		if (childPojoMap.containsKey(id)) {
			return;
		}
		BgLockMappingPojo pojo = new BgLockMappingPojo();
		pojo.id = id;
		pojo.parentIds = parentIds;
		pojo.childIds = childIds;
		
		// In the other order, adding B with {D} and then A with {B, D} removes B from pojoMap and
		// from every parent set. D then points to A.
		for (Long childId : pojo.childIds) {
			BgLockMappingPojo child =pojoMap.get(childId);
			if(child != null) {
				pojoMap.remove(childId);
				
				Iterator<Map.Entry<Long, Set<Long>>> it = parentPojoMap.entrySet().iterator(); 
				while(it.hasNext()){
				   Map.Entry<Long, Set<Long>> entry = it.next();
				   entry.getValue().remove(child.id);
				   // Parent entries left with no lock members are removed.
				   if(entry.getValue().isEmpty() ) {
					   it.remove();
				   }
				}
			}
		}
		
		pojoMap.put(id, pojo);
		// Registers this member under each of its parents and points each of its descendants at
		// it.
		pojo.parentIds.forEach(f -> parentPojoMap.computeIfAbsent(f, k -> new HashSet<>(10)).add(pojo.id));
		pojo.childIds.forEach(f -> {
			Long l = childPojoMap.put(f, pojo.id);
		});
	}

	@Deprecated
	public Map<Long, Set<Long>> getParentPojoMap() {
		return parentPojoMap;
	}

	@Deprecated
	public void setParentPojoMap(Map<Long, Set<Long>> parentPojoMap) {
		this.parentPojoMap = parentPojoMap;
	}

	@Deprecated
	public Map<Long, Long> getChildPojoMap() {
		return childPojoMap;
	}

	@Deprecated
	public void setChildPojoMap(Map<Long, Long> childPojoMap) {
		this.childPojoMap = childPojoMap;
	}

	@Deprecated
	public Map<Long, BgLockMappingPojo> getPojoMap() {
		return pojoMap;
	}

	@Deprecated
	public void setPojoMap(Map<Long, BgLockMappingPojo> pojoMap) {
		this.pojoMap = pojoMap;
	}

	public Timestamp getTime() {
		return time;
	}

	@Override
	@SuppressWarnings("PMD.IfStmtsMustUseBraces")
	public boolean equals(Object obj) {
		if(obj instanceof BgLockMapping) {
			BgLockMapping old = (BgLockMapping)obj;
			// 先校验Key值
			if(!old.pojoMap.keySet().equals(pojoMap.keySet()))
				return false;
			
			BgLockMappingPojo oldPojo = null;
			for(Map.Entry<Long, BgLockMappingPojo>  entry : pojoMap.entrySet()) {
				oldPojo = old.pojoMap.get(entry.getKey());
				if(oldPojo == null)
					return false;
				if(!entry.getValue().childIds.equals(oldPojo.childIds))
					return false;
				if(!entry.getValue().parentIds.equals(oldPojo.parentIds))
					return false;
			}
			return true;
		}
		else
			return false;
	}

	@SuppressWarnings("PMD.RedundantFieldInitializer")
	public static class BgLockMappingPojo implements Serializable {
		
		private static final long serialVersionUID = -218408409268069708L;
		
		Long id = null;

        Set<Long> parentIds = null;
        
        Set<Long> childIds = null;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Set<Long> getChildIds() {
			return childIds;
		}

		public void setChildIds(Set<Long> childIds) {
			this.childIds = childIds;
		}

		public Set<Long> getParentIds() {
			return parentIds;
		}

		public void setParentIds(Set<Long> parentIds) {
			this.parentIds = parentIds;
		}
		
	}
	
	/**
	 * 获取需要加锁的组织：
	 * 在锁字典中的组织返回自身；作为锁字典中某节点下级的组织返回该锁节点；
	 * 其余非 0 的组织返回自身。
	 * @param memberOrgIds
	 * @return 调整后的组织ids
	 */
	public Set<Long> getLockOrgIds(@NotNull Set<Long> memberOrgIds) {
		// E.g. with lock member 5 covering 7, and 0 in neither map, {5, 7, 9, 0} gives {5, 9}.
		if(memberOrgIds.isEmpty()) return new HashSet<>(1);
		Set<Long> lockMemberIds = new HashSet<>(memberOrgIds.size());
		for (Long memberId : memberOrgIds) {
			if (pojoMap.containsKey(memberId)) {
				lockMemberIds.add(memberId);
			} else if (childPojoMap.containsKey(memberId)) {
				// 存在上级
				lockMemberIds.add(childPojoMap.get(memberId));
			} else if (memberId != 0L) {
				// 不在锁字典中的组织按自身返回
				lockMemberIds.add(memberId);
			}
		}
		return lockMemberIds;
	}
	
}
