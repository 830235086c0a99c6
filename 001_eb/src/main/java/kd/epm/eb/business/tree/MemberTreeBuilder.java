/*
 * Builds a member tree from a MemberF7Parameter by passing it up to DynamicTreeBuilder; static get
 * methods stand in for direct construction, and one of them also attaches a LogStats.
 */
package kd.epm.eb.business.tree;

import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员树：按 MemberF7Parameter 的模型、维度、视图与过滤条件分级加载成员。
 * 节点单击事件通过继承的 BaseTreeBuilder.registerNodeListener 注册。
 */
public class MemberTreeBuilder extends DynamicTreeBuilder {

    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Param) {
        return new MemberTreeBuilder(f7Param);
    }

    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Param, @NotNull LogStats stats) {
        MemberTreeBuilder builder = get(f7Param);
        // Stats are set after construction, so the constructor itself runs without them.
        builder.setStats(stats);
        return builder;
    }

    protected MemberTreeBuilder(@NotNull MemberF7Parameter f7Param) {
        super(f7Param);
    }
}
