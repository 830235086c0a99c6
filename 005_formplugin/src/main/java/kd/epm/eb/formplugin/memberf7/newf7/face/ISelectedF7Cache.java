/*
 * Keeps the user's selected members in the page cache as one compressed string, and builds the row
 * format for each member. Members are held in a map keyed by pk, and each value is an eight-string
 * list in the order pk, number, name, scope, type, longnumber, level, exclude. cacheSelectMember
 * stores the map as JSON, gzip-compressed and Base64-encoded, under LIST_MEMBER_CACHE_SELECT;
 * getSelectedIdsFromCache reverses those steps, so both must keep the same key and encoding. The
 * two putSelectedMember overloads add entries from DynamicObject rows or from a SelectedMember.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.SelectedMember;

import org.jetbrains.annotations.NotNull;

public interface ISelectedF7Cache {

    /**
     * 压缩后缓存已选择的成员
     *
     * @param pageCache     缓存
     * @param selectMembers 已选择的成员
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, Map<String, List<String>> selectMembers) {
        // A null or empty map removes the cache key instead of storing anything, so a later read
        // returns a new empty map.
        if (selectMembers != null && !selectMembers.isEmpty()) {
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectMembers))));
        } else {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        }
    }

    /**
     * 获取已选择的成员
     *
     * @param pageCache 缓存
     * @return 已经选过的
     */
    default LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        LinkedHashMap<String, List<String>> selectMembers;
        // A missing or empty cache string yields a fresh empty map, never null. Otherwise the
        // string is decoded as Base64, then decompressed, then parsed as JSON, which is the
        // reverse of cacheSelectMember.
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString(SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectMembers = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectMembers = new LinkedHashMap<>();
        }
        return selectMembers;
    }

    /**
     * 添加已选成员
     *
     * @param selectMembers 存放已选成员
     * @param objects       成员数据
     * @param memberType    成员类型
     */
    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, Collection<?> objects, @NotNull String memberType) {
        // Null or empty input leaves the map unchanged.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        for (Object _object : objects) {
            if (_object instanceof DynamicObject) {
                // Each entry is keyed by its "id" string, so a repeated id replaces the earlier
                // entry; scope, longnumber, level and exclude are left null.
                String pk = ((DynamicObject) _object).getString("id");
                String number = ((DynamicObject) _object).getString("number");
                String name = ((DynamicObject) _object).getString("name");
                // 索引用的pk, {"pk","number", "name","scope","type","longnumber","level","exclude"} {@link SelectedMember}
                selectMembers.put(pk, Arrays.asList(pk, number, name, null, memberType, null, null, null));
            } else {
                // Any element that is not a DynamicObject stops the loop with
                // IllegalStateException, and entries already put before it stay in the map.
                throw new IllegalStateException();
            }
        }
    }

    /**
     * 添加单个已选成员
     *
     * @param selectMembers 存放已选成员
     * @param member        单个选择完的成员
     */
    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, SelectedMember member) {
        if (member == null) {
            return;
        }
        // The key is the id passed through IDUtils.toString, and a member whose key already exists
        // replaces that entry. Level is stored with String.valueOf and exclude as "1" or "0"; for
        // example, an excluded member at level 3 ends its list with "3","1".
        String pk = IDUtils.toString(member.getId());
        // 索引用的pk, {"pk","number", "name","scope","type","longnumber","level","exclude"} {@link SelectedMember}
        selectMembers.put(pk, Arrays.asList(pk, member.getNumber(),
                member.getName(),
                member.scope(),
                member.getType(),
                member.getLongNumber(),
                String.valueOf(member.getLevel()),
                member.isExclude() ? "1" : "0"));
    }
}
