/*
 * Asks the remote MemberQuoteService which resources reference the given members of a dimension in
 * a model, and collects the returned ids into a MemberQuoteReturnMsg. Missing ids or an empty
 * member collection give null. A failure of the remote call is logged with its stack trace and
 * rethrown unchecked.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class MemberCutCheckUtil {
    private static final Log log = LogFactory.getLog(MemberCutCheckUtil.class);

    /** 校验成员是否被引用 </br>
     * @param modelId 体系id
     * @param dimensionId 维度id
     * @param memberIds 成员id
     * @param quoteType 引用类型
     **/
    public static MemberQuoteReturnMsg checkMemberQuotes(Long modelId, Long dimensionId,final Collection<Long> memberIds, MemberQuoteResourceEnum quoteType) {
        StringBuilder retMsg = new StringBuilder();
        final MemberQuoteReturnMsg result = new MemberQuoteReturnMsg();
        //参数校验
         if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || org.apache.commons.collections4.CollectionUtils.isEmpty(memberIds)) {
            retMsg.append(ResManager.loadKDString("参数错误，未传入体系编码或维度编码或成员编码。", "MemberCutCheckUtil_0", "epm-eb-common", new Object[0]));
            // Invalid input returns null rather than an empty result, so callers must check for
            // null before reading the result.
            return null;
        }
        try {
            // Remote call by service name; a non-Set result would fail with a ClassCastException,
            // which the catch below logs and rethrows.
            Set<Long> resourceIds = (Set<Long>)DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote", new Object[]{modelId, dimensionId, memberIds, quoteType.getType()});
            // A null reply leaves the result's id collection as the constructor created it.
            if (resourceIds != null) {
                result.getResult().addAll(resourceIds);
            }
        } catch (Exception e) {
            // The log text holds the message followed by each stack frame, each on its own line.
            retMsg.append(e.getMessage()).append("\r\n");
            for (StackTraceElement errorInfo : e.getStackTrace()) {
                retMsg.append(errorInfo).append("\r\n");
            }
            log.error(retMsg.toString());
            // The original exception is kept as the cause, so its type and trace survive the
            // rethrow.
            throw new RuntimeException(e.getMessage(), e);
        }
        // 返回信息包含是否被引用、引用信息
        return result;
    }
}
