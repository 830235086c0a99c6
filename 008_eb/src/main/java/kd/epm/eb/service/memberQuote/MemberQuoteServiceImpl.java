/*
 * Service layer over MemberQuote for saving, deleting and querying member quotes. It skips empty
 * input and turns a null resource type into -1 before passing each call on.
 */
package kd.epm.eb.service.memberQuote;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 成员引用服务：记录各对象（模板、规则、方案等）引用了哪些维度成员，并按成员查询引用
 */
public class MemberQuoteServiceImpl {

    /**
     * 保存成员引用（同一对象的旧引用由新引用替换）
     * @param quotes 实体-成员引用列表
     */
    public void save(List<MemberQuoteDao> quotes) {
        // A null or empty list saves nothing and leaves existing quotes as they are.
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        MemberQuote.get().save(quotes);
    }

    /**
     * 删除对象的成员引用
     * @param resourceType 引用对象类型，MemberQuoteResourceEnum.getType()
     * @param resourceIds 对象ID
     */
    public boolean delete(Integer resourceType, Collection<Long> resourceIds) {
        // When there is nothing to delete, the call reports success without calling MemberQuote.
        if (resourceType == null || resourceIds == null || resourceIds.isEmpty()) {
            return true;
        }
        return MemberQuote.get().delete(resourceType, resourceIds);
    }

    /**
     * 查询引用了指定成员的对象ID
     * @param resourceType 引用对象类型，-1表示不限
     */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, Integer resourceType) {
        // A null resource type becomes -1, which queries all resource types.
        return MemberQuote.get().queryQuote(modelId, dimensionId, memberIds, resourceType == null ? -1 : resourceType);
    }

    /**
     * 按维度成员组合筛选引用对象
     */
    public Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap, List<Map<Long, Long>> members) {
        // The arguments are passed through unchanged, with no null or empty checks.
        return MemberQuote.get().filterQuote(modelId, busModelId, resourceIds, variableMap, members);
    }
}
