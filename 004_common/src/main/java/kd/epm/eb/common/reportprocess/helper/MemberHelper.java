/*
 * Resolves entity-dimension members from a model cache and expands each one into the members
 * within a range, returning them as lists or id sets. The set-based lookup does the work, and the
 * single-id, id-set and map-based variants all go through it one entity at a time.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class MemberHelper
{

	public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, Long viewId, Long entityId,
			Integer range)
	{
		return getEntityMemberByView(modelCacheHelper, viewId, Collections.singleton(entityId), range);
	}

	/**
	 * Members are deduplicated by number, with the first one seen kept, in order of entity and
	 * then range result. Null or empty ids give an empty list. range is unboxed, so a null range
	 * throws NullPointerException once a member is found.
	 */
	public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, Long viewId,
			Set<Long> entityIds, Integer range)
	{
		if (entityIds == null || entityIds.size() == 0)
		{
			return Collections.emptyList();
		}
		Map<String, Member> members = Maps.newLinkedHashMapWithExpectedSize(entityIds.size());
		for (Long entityId : entityIds)
		{

			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
			// With no view id, the view-less lookup replaces the first result, but the range
			// lookup below still receives the empty view id.
			if (IDUtils.isEmptyLong(viewId))
			{
				member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
			}
			if (member != null)
			{
				List<Member> _members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId,
						member.getNumber(), range.intValue());
				if (_members != null)
				{
					_members.forEach(m -> {
						if (!members.containsKey(m.getNumber()))
						{
							members.put(m.getNumber(), m);
						}
					});
				}
			}
		}

		return new ArrayList<>(members.values());

	}

	/**
	 * 获取范围内的成员ID
	 */
	public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId,
			Integer range)
	{
		Set<Long> entityIdSet = new HashSet<>(16);
		List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId, entityId,
				range);
		for (Member member : entityMemberByView)
		{
			entityIdSet.add(member.getId());
		}
		return entityIdSet;
	}

	/**
	 * Each entity is expanded with its own range from the map, and the ids from all entities are
	 * merged, so overlaps collapse. A null map throws.
	 */
	public static Set<Long> getEntityIdSetByMap(Long entityViewId, Map<Long, Integer> entityIdRangeMap,
			IModelCacheHelper modelCacheHelper)
	{
		Set<Long> entityIdSet = new HashSet<>(16);
		for (Map.Entry<Long, Integer> entry : entityIdRangeMap.entrySet())
		{
			Integer range = entry.getValue();
			Long entityId = entry.getKey();
			List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId,
					entityId, range);
			for (Member member : entityMemberByView)
			{
				entityIdSet.add(member.getId());
			}
		}
		return entityIdSet;
	}
}
