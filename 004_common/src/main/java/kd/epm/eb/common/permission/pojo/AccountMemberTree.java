/*
 * Wraps a dimension member tree so that the account dimension's root member, whether looked up by
 * id or by the account dimension number, is replaced by a filtered root. That root is built once
 * and kept in a field. When a business model id is set, its direct children are limited to those
 * whose dataset belongs to that model. With a null or zero model id, the tree's own root is used
 * unchanged. The super constructor gets view id 0, so virtual members are those of view 0.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 科目成员树构造-根据业务模型区分科目数据集情况
 */
public class AccountMemberTree extends MemberTree{
    private Member rootMember;
    private final Long bizModelId;

    public AccountMemberTree(@NotNull AbstractTree dimMemberTree, Long bizModelId) {
        super(dimMemberTree, 0L);
        this.bizModelId = bizModelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public Member getMember(Long memberId) {
        Member member = super.getMember(memberId);
        // An id lookup that lands on the account root itself returns the filtered root, so both
        // lookup paths give the same object.
        if (member != null && SysDimensionEnum.Account.getNumber().equals(member.getNumber())) {
            member = getRootMember(member);
        }
        return member;
    }

    @Override
    public Member getMember(String memberNumber) {
        if (SysDimensionEnum.Account.getNumber().equals(memberNumber)) {
            return getRootMember(null);
        }
        return super.getMember(memberNumber);
    }

    /**
     * Only the first call builds the root; later calls return the cached field and ignore the
     * argument. When the argument is null, the root is fetched from the tree by the account
     * number. Only direct children are filtered. For example, with model datasets {10, 20} and
     * children whose dataset ids are 10 and 30, only the first child is added under the copy.
     */
    public Member getRootMember(Member rootMember) {
        // 科目根成员下的子成员按业务模型的数据集过滤
        if (this.rootMember == null) {
            if (rootMember == null) {
                rootMember = super.getMember(SysDimensionEnum.Account.getNumber());
            }

            // A null or zero model id means no dataset filter applies.
            if (bizModelId == null || bizModelId.equals(0L)) {
                this.rootMember = rootMember;
            } else {
                this.rootMember = rootMember.cloneNoChild();
                List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
                // A set gives a constant-time membership test for each child.
                Set<Long> dataSetIdSet = new HashSet<>(dataSetIds);
                rootMember.getChildren().forEach(childMemb -> {
                    if (dataSetIdSet.contains(childMemb.getDatasetId())) {
                        this.rootMember.addChild(childMemb);
                    }
                });
            }
        }
        return this.rootMember;
    }
}
