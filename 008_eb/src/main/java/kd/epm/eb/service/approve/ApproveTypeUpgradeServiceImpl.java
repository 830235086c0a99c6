/*
 * Upgrade step that rebuilds the member quotes of every approval type. upgrade queries approval
 * types flattened into one row per entry and groups the rows by type id. For each type it keeps
 * the first row as the header and only the entries that match the header's current data version
 * and audit type, and asks the type's implementation for quotes. It then deletes the existing
 * approval-type quotes for those ids and saves the new ones. beforeExecuteSqlWithResult runs this
 * in a new transaction and marks it for rollback on any exception, so the delete is not kept
 * without the save.
 */
package kd.epm.eb.service.approve;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 审批类型升级：按审批类型当前版本的分配记录重建其成员引用（审批类型引用的模板）
 */
public class ApproveTypeUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ApproveTypeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("ApproveTypeUpgradeService")) {
            try {
                int count = upgrade();
                result.setLog("approve type quote upgrade, count = " + count);
                result.setSuccess(true);
            } catch (Exception ex) {
                tx.markRollback();
                log.error("ApproveTypeUpgradeService-error:", ex);
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
            }
        }
        return result;
    }

    private int upgrade() {
        // Selecting entry fields flattens the result: a type with n entries gives n rows, each
        // repeating the header fields. The null filter loads every approval type.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_approvaltypeentity",
                "id, model.id as model, audit_type, curdataversion, entryentity.template as template, "
                        + "entryentity.dataversion as dataversion, entryentity.audittype as audittype", null);
        // 审批类型ID -> 当前版本、与表头审批方式一致的分配记录
        Map<Long, DynamicObjectCollection> records = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> headers = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long pkId = row.getLong("id");
            // Header fields are the same on every row of a type, so the first row is enough to act
            // as the header.
            headers.putIfAbsent(pkId, row);
            // Each type gets a collection even if none of its entries match, so getMemberQuotes
            // below receives an empty collection rather than null.
            DynamicObjectCollection typeRecords = records.computeIfAbsent(pkId, k -> new DynamicObjectCollection());
            String auditType = row.getString("audit_type");
            // An entry is kept only if its dataversion equals the header's curdataversion and its
            // audittype equals the header's audit_type. For example, curdataversion 3 with entries
            // at versions 2 and 3 keeps only the version-3 entry.
            if (row.getLong("curdataversion") == row.getLong("dataversion") && auditType != null && auditType.equals(row.getString("audittype"))) {
                typeRecords.add(row);
            }
        }
        if (headers.isEmpty()) {
            return 0;
        }
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> entry : headers.entrySet()) {
            DynamicObject header = entry.getValue();
            // The quote builder is chosen by the header's audit type, and the header's id and
            // model are passed to it.
            quotes.addAll(ApproveTypeUtils.getInstance().getApproveType(header.getString("audit_type"), null, null)
                    .getMemberQuotes(records.get(entry.getKey()), entry.getKey(), header.getLong("model")));
        }
        // Old quotes are deleted for every type found, including types that have no matching
        // entries, so those types end up with no quotes.
        MemberQuote.get().delete(MemberQuoteResourceEnum.APPROVE_TYPE.getType(), new ArrayList<>(headers.keySet()));
        MemberQuote.get().save(quotes);
        // The count is the number of approval types processed, not the number of quotes saved.
        return headers.size();
    }
}
