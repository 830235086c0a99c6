/*
 * A delete check on dimension members that reports system-preset members as referenced, so they
 * cannot be removed. checkQuote returns their ids, and checkQuoteResult turns them into a result
 * with a localized message listing their numbers. Both rely on getPresetMembers, which looks only
 * at the members passed in and only for MemberTypeEnum.MEMBER. It finds nothing when the model
 * cache or the dimension cannot be found.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * 基础检查：系统预置的维度成员不允许删除，视为被引用
 */
public class QuoteBaseCheck extends AbstractQuoteCheck {

    public static QuoteBaseCheck get() {
        return new QuoteBaseCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkBaseQuote.");
        try {
            // A linked set keeps the members in the order given and drops duplicate ids.
            Set<Long> presetIds = Sets.newLinkedHashSet();
            for (Member member : getPresetMembers(checkQuote)) {
                presetIds.add(member.getId());
            }
            return presetIds;
        } finally {
            stats.addInfo("end-checkBaseQuote.");
            log.info(stats.toString());
        }
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        Set<Member> presetMembers = getPresetMembers(checkQuote);
        // With no preset members the check passes.
        if (presetMembers.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        StringBuilder numbers = new StringBuilder();
        for (Member member : presetMembers) {
            numbers.append(member.getNumber()).append(',');
        }
        // Drops the trailing comma, e.g. "A,B," becomes "A,B"; the emptiness check above means at
        // least one character is there to drop.
        numbers.setLength(numbers.length() - 1);
        String msg = ResManager.loadResFormat("成员【%1】为系统预置成员，不允许删除。", "QuoteBaseCheck_0", "epm-eb-business",
                numbers.toString());
        return new QuoteCheckResult(true, msg + ",");
    }

    /**
     * 待检查成员中的预置成员（只检查传入的成员，不展开下级）
     */
    private Set<Member> getPresetMembers(CheckQuote checkQuote) {
        if (checkQuote.getMemberTypeEnum() != MemberTypeEnum.MEMBER || checkQuote.getMemberIds().isEmpty()) {
            return Collections.emptySet();
        }
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        if (modelCache == null) {
            return Collections.emptySet();
        }
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            return Collections.emptySet();
        }
        // Only a non-null view id is used; otherwise the member is looked up with a null view.
        Long viewId = IDUtils.isNotNull(checkQuote.getViewId()) ? checkQuote.getViewId() : null;
        Set<Member> presetMembers = Sets.newLinkedHashSet();
        for (Long memberId : checkQuote.getMemberIds()) {
            // Empty member ids are skipped instead of being looked up.
            if (IDUtils.isEmptyLong(memberId)) {
                continue;
            }
            Member member = dimension.getMember(viewId, memberId);
            // Members not found in the dimension are ignored rather than reported.
            if (member != null && member.isPreset()) {
                presetMembers.add(member);
            }
        }
        return presetMembers;
    }
}
