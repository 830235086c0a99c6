/*
 * Merges one dimension's member hierarchy, taken from one or more views, into a single set of v2
 * Member nodes keyed by member number. Each init overload finds the dimension's root member and
 * walks it depth first with dfs. dfs creates a node the first time a number is seen, also indexes
 * it by id, and links it to its parent's node. A member that sits under different parents in
 * different views therefore collects all of them. hasCollectView holds view ids already walked,
 * but only the model-cache init checks it. getByNumber reads the merged result.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.View;

/**
 * 树统一化
 *
 */
public class MemberTree {

    /**
     * 维度编码, 在构造时设置
     */
    private String dimNumber;

    /**
     * 已经收集好父子关系树的视图, 存放的是视图的id
     */
    private Set<Long> hasCollectView = new HashSet<>(16);

    /**
     * k: 成员id
     * v: 成员
     */
    private Map<Long, Member> memberIdMap = new HashMap<>(16);

    /**
     * k: 成员number
     * v: 成员
     */
    private Map<String, Member> memberNumMap = new HashMap<>(16);

    /**
     * 构造函数
     *
     * @param dimNumber 维度编码
     */
    public MemberTree(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public MemberTree init(AbstractTree memberTree) {
        hasCollectView.add(memberTree.getId());
        kd.epm.eb.common.cache.impl.Member member = memberTree.getMember(this.dimNumber);
        this.dfs(member, null);
        return this;
    }

    /**
     * Records baseViewId rather than the tree's own id. A later init with the model cache and that
     * view id then returns at once.
     */
    public MemberTree init(AbstractTree memberTree, Long baseViewId) {
        this.hasCollectView.add(baseViewId);

        kd.epm.eb.common.cache.impl.Member member = memberTree.getMember(this.dimNumber);
        this.dfs(member, null);
        return this;
    }

    public MemberTree init(IModelCacheHelper modelCache, long viewId) {
        // A view id of 0, or of a view already walked, returns without changing anything.
        if (viewId == 0 || this.hasCollectView.contains(viewId)) {
            return this;
        }
        View view = modelCache.getDimension(this.dimNumber).getView(viewId);
        if (view != null) {
            // 取出视图中的维度成员
            kd.epm.eb.common.cache.impl.Member member = view.getMember(this.dimNumber);
            if (member != null) {
                this.dfs(member, null);
            }
        }
        return this;
    }

    /**
     * 深度遍历树，将成员添加到map中
     */
    private void dfs(kd.epm.eb.common.cache.impl.Member root, kd.epm.eb.common.cache.impl.Member parent) {
        if (root == null) {
            return;
        }
        // The first member seen with a number creates the node. Later visits, including ones from
        // other views, reuse that node.
        Member myMember = this.memberNumMap.computeIfAbsent(root.getNumber(), key -> new Member(root));
        this.memberIdMap.computeIfAbsent(root.getId(), key -> myMember);
        if (parent != null) {
            // The parent is visited before its children, so its node is already in memberNumMap
            // when this lookup runs.
            Member parentMyMember = this.memberNumMap.get(parent.getNumber());
            myMember.addParent(parentMyMember);
        }
        List<kd.epm.eb.common.cache.impl.Member> children = root.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            this.dfs(child, root);
        }
    }

    public Member getByNumber(String number) {
        return this.memberNumMap.get(number);
    }

}
