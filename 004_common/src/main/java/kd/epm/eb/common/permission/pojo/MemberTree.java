/*
 * Looks up members in a dimension tree, with virtual members of a view taking priority over the
 * tree for id lookups. The virtual members are fetched once in the constructor and indexed by id.
 * A number lookup goes straight to the tree.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 包含虚拟成员的成员树构造
 */
public class MemberTree {
    private AbstractTree dimMemberTree;
    private Map<Long, Member> vrMembers;
    private Long viewId;

    /**
     * A null view id is stored as 0, so virtual members are always requested for a concrete view
     * id.
     */
    public MemberTree(@NotNull AbstractTree dimMemberTree, Long viewId) {
        this.dimMemberTree = dimMemberTree;
        if (viewId == null) {
            this.viewId = 0L;
        } else {
            this.viewId = viewId;
        }
        initVrMember();
    }

    private void initVrMember () {
        List<Member> virtualMember = getVrMembers();
        if (virtualMember != null && virtualMember.size() > 0) {
            // Collectors.toMap throws IllegalStateException if two virtual members share an id.
            // When the view has no virtual members, the map stays null and getMember falls through
            // to the tree.
            vrMembers = virtualMember.stream().collect(Collectors.toMap(BaseCache::getId, member -> member));
        }
    }

    public String getDimNum() {
        return dimMemberTree.getDimNum();
    }

    public Member getMember(Long memberId) {
        Member member = null;
        if (vrMembers != null) {
            member = vrMembers.get(memberId);
        }

        if (member == null) {
            member = dimMemberTree.getMember(memberId);
        }
        return member;
    }

    /**
     * Virtual members are not searched by number.
     */
    public Member getMember(String memberNumber){
        return dimMemberTree.getMember(memberNumber);
    }

    /**
     * Each call asks the tree again; only the constructor builds the id map from this result.
     */
    public List<Member> getVrMembers () {
        return dimMemberTree.getVirtualMember(this.viewId);
    }
}
