/*
 * Rewrites a factor's parameter array, one member per result-set column, so that it addresses the
 * data that factor kind needs. parseParamsByFactor switches on the kind and overwrites the
 * change-type, audit-trail, currency and period positions, each found through the metadata column
 * index of a preset dimension constant. Edits are made in place on the array, which is then
 * written back to the factor and returned. A kind not listed throws CvtExchangeException.
 */
package kd.epm.eb.ebBusiness.convert.factor;

import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.ebBusiness.convert.ctx.ICvtContext;
import kd.epm.eb.ebBusiness.exception.CvtExchangeException;
import kd.epm.eb.ebBusiness.sql.MDResultSetMetaData;

public class CvtFactorParser {

	/**
	 * Positions a case does not touch keep their incoming values. For example, PreYDTSumCvtAmount
	 * sets change type to "YTD", audit trail to "ATTotal", currency to the target currency and
	 * period to ctx.getPrePeriod(), and leaves every other column as it was.
	 */
	public static String[] parseParamsByFactor(CvtFactor factor, MDResultSetMetaData metadata, ICvtContext ctx) {

		String[] params = factor.getParams();

		// The names follow a pattern. Every kind containing "Cvt" sets the target currency from
		// getCvtCurrencyVo. Every "Pre" kind except PreRate swaps in the previous period. "Sum"
		// kinds set "ATTotal", "Input" kinds set "EntityInput" and "Adj" kinds set "ADJE".
		switch (factor.getFactor()) {
		// Leaves currency as given, so the amount is read in whatever currency the incoming params
		// already name.
		case PeriodSumAmount:{
			// 查CurrentPeriod+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			break;
		}
		case PeriodSumCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种

			break;
		}
		case PeriodInputCvtAmount:	{	
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}	
		case PeriodAdjCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ADJE", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		// The enum name is spelled "YDT", but the member written is "YTD".
		case PeriodYDTSumAmount:{ 
			// 查YTD+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			break; 
		}
		case PreYDTSumCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);// 替换期间
			break;
		}
		case PeriodYDTSumCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		case PeriodYDTInputAmount:{ 
			// 查YTD+EntityInput金额
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata); // 调整类型
			break;
		}
		case PeriodYDTInputCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		case EndPeriodInputCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "EndingBalance", metadata);
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata); // 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		case EndPeriodSumAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "EndingBalance", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata); // 调整类型
			break;
		}
		case PreEndPeriodSumCvtAmount:{
			// 查期末余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "EndingBalance", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);// 替换期间
			break;
		}
		case PreBeginYSumCvtAmount:{
			// 查期初余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "BBOY", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);// 替换期间
			break;
		}
		case BeginYSumAmount:{
			// 查期初余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "BBOY", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			break;
		}
		case BflySumCvtAmount:{
			// 查期初余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "BFLY", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		case BeginYSumCvtAmount:{
			// 查期初余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "BBOY", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata); // 替换币种
			break;
		}
		case PreEndPeriodSumAmount:{
			// 查期末余额+ATTotal金额
			CvtFactorParser.replayChangeTypeBy(params, "EndingBalance", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);// 调整类型
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);// 替换期间
			break;
		}
		case PeriodYDTAdjAmount:{
			// 查YTD+ADJE金额
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);// 变动类型
			CvtFactorParser.replayAudittrialBy(params, "ADJE", metadata); // 调整类型
			break;
		}
		
		
		// Rate and PreRate share this case and only set the target currency. PreRate does not
		// replace the period here despite its prefix.
		case Rate:
		case PreRate:{
			// 替换币种 汇率
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// The only previous-period kind that sets the source currency instead of the target
		// currency. The audit trail is left as given.
		case PreYDTAmount:{
			// 查YTD+上一期期间+源币金额
			// 替换变动类型
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			// 替换期间
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);
			// 替换币种
			CvtFactorParser.replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			break;
		}
		case PreYDTCvtAmount:{
			// 查YTD+上一期期间+转换币
			// 替换变动类型
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			// 替换期间
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);
			// 替换币种
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// Sets no audit trail, unlike the "Sum" and "Input" YTD kinds.
		case PeriodYDTAmount:{
			// 查YTD+当前期间+源币
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			break;
		}
		case PeriodYDTCvtAmount:{
			// 查YTD+当前期间+转换币
			CvtFactorParser.replayChangeTypeBy(params, "YTD", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case PeriodCurrPeriodAmount:{
			// 查当前期间+源币
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			break;
		}
		case PeriodCurrPeriodCvtAmount:{
			// 查当前期间+转换币
			CvtFactorParser.replayChangeTypeBy(params, "CurrentPeriod", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// Unlike PeriodSumAmount and the other non-Cvt "Sum" kinds, this one explicitly sets the
		// source currency.
		case beginPeriodSumAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "BOP", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
			break;
		}
		case	beginPeriodInputCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "BOP", metadata);
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case	beginPeriodSumCvtAmount:{
			CvtFactorParser.replayChangeTypeBy(params, "BOP", metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// The CurrPeriod and CurrInput kinds keep the incoming change type and rewrite only the
		// audit trail, plus the currency for Cvt.
		case CurrPeriodSumAmount:{
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			break;
		}	
		case CurrPeriodSumCvtAmount:{
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case CurrInputCvtAmount:{
			CvtFactorParser.replayAudittrialBy(params, "EntityInput", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		// The PrePeriodSum kinds also keep the incoming change type. Only the period, the audit
		// trail and, for Cvt, the currency change.
		case PrePeriodSumCvtAmount:{
			// 年+上一期期间+ATTotal+转换币
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			CvtFactorParser.replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
			break;
		}
		case	PrePeriodSumAmount:{
			CvtFactorParser.replayPeriodBy(params, ctx.getPrePeriod(), metadata);
			CvtFactorParser.replayAudittrialBy(params, "ATTotal", metadata);
			break;
		}
		default:
        	// Thrown before any position is rewritten, so an unsupported kind leaves the params
        	// untouched.
        	throw new CvtExchangeException(String.format("not support CvtFactor:%s", factor.getFactor().name()));
        }
		//params回写
		factor.setParams(params);
    	return params;
	}

    /**
     * Does no bounds check. A column index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void replaceBy(String[] src, int idx, String instr) {
        src[idx] = instr;
    }




    /**
     * Each replay helper looks up its dimension's column in the metadata and overwrites only that
     * position.
     */
    public static void replayCurrencyBy(String[] src, String instr, MDResultSetMetaData metadata) {
        replaceBy(src, metadata.getColIndex(PresetConstant.CURRENCY_DIM), instr);
    }

    public static void replayPeriodBy(String[] src, String instr, MDResultSetMetaData metadata) {
        replaceBy(src, metadata.getColIndex(PresetConstant.PERIOD_DIM), instr);
    }

    /**
     * Fiscal-year counterpart to the other replay helpers, built the same way.
     */
    public static void replayFyBy(String[] src, String instr, MDResultSetMetaData metadata) {
        replaceBy(src, metadata.getColIndex(PresetConstant.FY_DIM), instr);
    }

    public static void replayChangeTypeBy(String[] src, String instr, MDResultSetMetaData metadata) {
        replaceBy(src, metadata.getColIndex(PresetConstant.CHANGETYPE_DIM), instr);
    }

    public static void replayAudittrialBy(String[] src, String instr, MDResultSetMetaData metadata) {
        replaceBy(src, metadata.getColIndex(PresetConstant.AUDITTRIAL_DIM), instr);
    }

    /**
     * Reads a value through the same column lookup. For example, after PeriodSumCvtAmount, passing
     * PresetConstant.CURRENCY_DIM returns the target currency number.
     */
    public static String getParamValueByMetaData(String[] params,String dimNum, MDResultSetMetaData metadata) {
        return params[metadata.getColIndex(dimNum)];
    }


}
