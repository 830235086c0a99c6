/*
 * Records the dimension members a target scheme refers to when it is saved. For each scheme it
 * reads flattened id fields, resolves each referenced member's dimension through the model cache,
 * and builds MemberQuoteDao records tagged with the target-scheme resource and the scheme id. Data
 * type, version, audit trail and currency each hold a single id that gives one record. Change
 * type, budget period and account each hold a comma-separated list that gives one record holding
 * all listed members. All records are saved in one MemberQuoteService call.
 */
package kd.epm.eb.opplugin.targetScheme;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class TargetSchemeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		saveMemberQuote(e.getDataEntities());
	}

	private void saveMemberQuote(DynamicObject[] targetSchemes) {
		List<MemberQuoteDao> quotes = new LinkedList<>();
		IModelCacheHelper modelCache = null;
		// The array must not be null, since it is iterated without a check; an empty array yields
		// no records and no service call.
		for (DynamicObject targetScheme : targetSchemes) {
			Long schemeId = targetScheme.getLong("id");
			Long modelId = targetScheme.getLong("model_id");
			// The model cache is reused while consecutive schemes share a model and is reloaded
			// only when the model id changes.
			if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
				modelCache = ModelCacheContext.getOrCreate(modelId);
			}
			// The business model id is passed as read, without a null check, to every record of
			// this scheme.
			Long bizModelId = targetScheme.getLong("bizmodel_id");
			Long dtId = targetScheme.getLong("datatype_id");
			// IDUtils.isNotNull decides whether the member is referenced; the dimension id is then
			// taken from the model cache by its system dimension number.
			if (IDUtils.isNotNull(dtId)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());
				quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), dtId, MemberQuoteResourceEnum.TargetScheme, schemeId));
			}
			Long versionId = targetScheme.getLong("version_id");
			if (IDUtils.isNotNull(versionId)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.Version.getNumber());
				quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), versionId, MemberQuoteResourceEnum.TargetScheme, schemeId));
			}
			Long atId = targetScheme.getLong("audittrail_id");
			if (IDUtils.isNotNull(atId)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.AuditTrail.getNumber());
				quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), atId, MemberQuoteResourceEnum.TargetScheme, schemeId));
			}
			Long currencyId = targetScheme.getLong("currency_id");
			if (IDUtils.isNotNull(currencyId)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.Currency.getNumber());
				quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), currencyId, MemberQuoteResourceEnum.TargetScheme, schemeId));
			}
			String ctIds = targetScheme.getString("changetype");
			if (StringUtils.isNotEmpty(ctIds)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.ChangeType.getNumber());
				// For example, "3,4,5" gives one record with three change-type members, while ","
				// splits into no parts and adds nothing.
				String[] ids = ctIds.split(",");
				if (ids.length > 0) {
					quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), IDUtils.toLongs(ids), MemberQuoteResourceEnum.TargetScheme, schemeId));
				}
			}
			String periodIds = targetScheme.getString("budgetperiod");
			if (StringUtils.isNotEmpty(periodIds)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
				String[] ids = periodIds.split(",");
				if (ids.length > 0) {
					quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), IDUtils.toLongs(ids), MemberQuoteResourceEnum.TargetScheme, schemeId));
				}
			}
			String accountIds = targetScheme.getString("account");
			if (StringUtils.isNotEmpty(accountIds)) {
				Dimension dimension = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
				String[] ids = accountIds.split(",");
				if (ids.length > 0) {
					quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), IDUtils.toLongs(ids), MemberQuoteResourceEnum.TargetScheme, schemeId));
				}
			}
		}

		// The service is called only when at least one reference was collected.
		if (quotes.size() > 0) {
			DispatchServiceHelper.invokeBizService(
					"epm",
					"eb",
					"MemberQuoteService",
					"save",
					new Object[]{quotes}
			);
		}
	}
}
