/*
 * Records which business model and dimension members each saved decomposition scheme refers to.
 * For each scheme that has a model, it looks up that model's dimension map from the model cache.
 * It then builds one MemberQuoteDao for each referenced business model, version, data type, audit
 * trail, currency and budget-period list, each tagged with the decomposition-scheme resource and
 * the scheme id. All records are then sent together through the base class's saveQuote.
 */
package kd.epm.eb.opplugin.decomposeScheme;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class DecSchemeSaveQuoteOp extends AbstractSaveQuoteOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		saveMemberQuote(e.getDataEntities());
	}

	@Override
	protected void saveMemberQuote(DynamicObject[] objects) {
		if (objects == null || objects.length == 0)
			return;

		List<MemberQuoteDao> quotes = new LinkedList<>();

		IModelCacheHelper modelCache = null;
		Map<String, Dimension> dimensionMap = null;

		for (DynamicObject decScheme : objects) {
			Long id = decScheme.getLong("id");
			DynamicObject obj = decScheme.getDynamicObject("model");
			Long modelId = obj != null ? obj.getLong("id") : null; // model_id
			obj = decScheme.getDynamicObject("bizmodel");
			Long busModelId = obj != null ? obj.getLong("id") : null; // bizmodel_id


			// 校验
			if (modelId == null || modelId == 0L) {
				continue;
			}

			// The cache is reused while consecutive schemes share a model: three schemes on model
			// 5 followed by one on model 7 load it twice.
			if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
				modelCache = ModelCacheContext.getOrCreate(modelId);
				dimensionMap = modelCache.getDimensionMap();
			}

			// 配置错误， 字典表未配置
			if (modelCache == null || dimensionMap == null)
				continue;

			// 业务模型
			if (IDUtils.isNotNull(busModelId)) {
				// The business model reference has no owning business model and no dimension, so
				// both are passed as 0, and the member type marks it as a business model.
				quotes.add(new MemberQuoteDao(
						modelId,
						Long.valueOf(0L),
						Long.valueOf(0L),
						busModelId,
						MemberTypeEnum.BUSINESS_MODEL,
						MemberQuoteResourceEnum.DecomposeScheme,
						id
				));
			}

			// 版本
			obj = decScheme.getDynamicObject("version");
			if (obj != null) {
				// Each member is recorded only when the model has that dimension; otherwise the
				// field is dropped without error.
				Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
				if (dimension != null) {
					quotes.add(new MemberQuoteDao(
							modelId,
							busModelId,
							dimension.getId(),
							obj.getLong("id"),
							MemberQuoteResourceEnum.DecomposeScheme,
							id
					));
				}
			}

			// 数据类型
			obj = decScheme.getDynamicObject("datatype");
			if (obj != null) {
				Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
				if (dimension != null) {
					quotes.add(new MemberQuoteDao(
							modelId,
							busModelId,
							dimension.getId(),
							obj.getLong("id"),
							MemberQuoteResourceEnum.DecomposeScheme,
							id
					));
				}
			}

			// 审计线索
			obj = decScheme.getDynamicObject("audittrail");
			if (obj != null) {
				Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
				if (dimension != null) {
					quotes.add(new MemberQuoteDao(
							modelId,
							busModelId,
							dimension.getId(),
							obj.getLong("id"),
							MemberQuoteResourceEnum.DecomposeScheme,
							id
					));
				}
			}

			// 币种
            obj = decScheme.getDynamicObject("currency");
			if (obj != null) {
				Dimension dimension = dimensionMap.get(SysDimensionEnum.Currency.getNumber());
                if (dimension != null) {
					quotes.add(new MemberQuoteDao(
							modelId,
							busModelId,
							dimension.getId(),
							obj.getLong("id"),
							MemberQuoteResourceEnum.DecomposeScheme,
							id
					));
                }
            }

			// 预算期间
			String budgetPeriodId = decScheme.getString("budgetperiod");
			if (StringUtils.isNotEmpty(budgetPeriodId)) {
				// The field holds comma-separated ids: "101,102" gives one record carrying both
				// members, while "," splits into zero parts and is skipped by the length check.
				String[] memberIds = budgetPeriodId.split(",");
				if (memberIds.length > 0) {
					Dimension dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
					if (dimension != null) {
						quotes.add(new MemberQuoteDao(
								modelId,
								busModelId,
								dimension.getId(),
								IDUtils.toLongs(memberIds),
								MemberQuoteResourceEnum.DecomposeScheme,
								id
						));
					}
				}
			}
		}

		// Records from all schemes go out in one call; an empty list makes saveQuote return
		// without calling the service.
		saveQuote(quotes);
	}
}
