/*
 * Parses, rebuilds and runs a cash-flow item formula. parseAssvalStr splits a pipe-separated
 * subject into an item number followed by dimension/value pairs, and can look the item up in
 * gl_cashflowitem; getAccountItem does the same lookup on its own. query sends accountId with book
 * type, currency, org and period to GlServiceHelper, so one of those two methods must set
 * accountId first. unParse wraps arrangeFormula output in acctcf(...).
 */
package kd.epm.eb.ebBusiness.model.formula;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.AcctTypeEnum;
import kd.epm.eb.ebBusiness.model.CashflowQueryParam;
import kd.epm.eb.ebBusiness.model.FormulaModel;
import kd.epm.eb.ebBusiness.model.GlServiceHelper;

/**
 * 现金流量
 */
public class AcctCFFormulaModel extends FormulaModel {

	public AcctCFFormulaModel(String formulaStr) {
		super(formulaStr);
		this.formulaType = AcctTypeEnum.ACCTCF.index;
	}

	@Override
	public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
		
		// A blank subject leaves the model untouched; it returns before setAccountAndAssvalStr
		// records the subject.
		if (StringUtils.isEmpty(subjectStr.trim())) {
			return;
		}
		
		this.setAccountAndAssvalStr(subjectStr);

		// Adds a space after each pipe so that split keeps trailing empty fields. For example,
		// "C01|dim|" becomes "C01| dim| " and splits into three parts instead of two, which keeps
		// the pair count right.
		subjectStr = subjectStr.replaceAll("\\|", "\\| ");

		String[] subjectValues = subjectStr.split("\\|");
		if (subjectValues.length == 1) {
			this.accountNumber = subjectValues[0];
		} else {
			// 判断维度成员是否成对出现
			int correct = (subjectValues.length - 1) % 2;
			// After the item number, the parts must form name/value pairs. "C01|d1|v1" has length
			// 3, leaving 2, so it is accepted. "C01|d1" has length 2, leaving 1, so it is
			// rejected.
			if (correct == 0) {
				this.accountNumber = subjectValues[0];
			} else {
				throw new KDBizException(ResManager.loadKDString("公式现金流量项目错误！", "AcctCFFormulaModel_1", "epm-eb-spread", new Object[0]));
			}
		}

		if (StringUtils.isEmpty(accountNumber)) {
			throw new KDBizException(ResManager.loadKDString("公式现金流量项目编码不能为空！", "AcctCFFormulaModel_2", "epm-eb-spread", new Object[0]));
		}
		// exists is checked before queryOne so that a missing item raises its own message instead
		// of failing on a null account.
		if (checkAccoutExists) {
			QFilter accountFilter = new QFilter("number", "=", this.accountNumber);
			boolean exist = QueryServiceHelper.exists("gl_cashflowitem", new QFilter[] { accountFilter });
			if (!exist) {
				throw new KDBizException(ResManager.loadKDString("公式现金流量项目不存在！", "AcctCFFormulaModel_4", "epm-eb-spread", new Object[0]));
			}
			DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name",
					new QFilter[] { accountFilter });
			this.accountId = account.getLong("id");
			this.accountName = account.getString("name");
		}

		// Walks the pairs two at a time. A blank value is stored as an empty string, so asstNum
		// and asstVal stay the same length and index i of one matches index i of the other.
		for (int i = 1; i < subjectValues.length; i += 2) {
			this.asstNum.add(subjectValues[i]);
			if (StringUtils.isNotEmpty(subjectValues[i + 1].trim())) {
				this.asstVal.add(subjectValues[i + 1].trim());
			} else {
				this.asstVal.add("");
			}
		}

	}

	@Override
	public String unParse() {
		StringBuilder formulaStr = new StringBuilder();
		formulaStr.append("acctcf(");
		formulaStr.append(arrangeFormula());
		formulaStr.append(')');
		return formulaStr.toString();
	}

	@Override
	public List<Map<String, Object>> query() {
		// Asks for the configured fetch field plus cfitem for the single item id, and logs the
		// request and the returned rows, writing a null result as the text null.
		CashflowQueryParam param = new CashflowQueryParam();
		param.setCfitemIds(new long[] { this.accountId });
		param.setBookTypeId(this.getBookTypeId());
		param.setCurrencyId(this.getCurrencyId());
		param.setOrgId(this.getOrgid());
		param.setPeriodId(this.getPeriodId());
		param.addSelector(this.getFetchField());
		param.addSelector("cfitem");
		this.log.startWatch();
		this.log.info("取数公式:" + this.getFormulaStr() + ";取数类型:" + this.getFetchType() + ";请求参数:" + param);
		List<Map<String, Object>> result = GlServiceHelper.getCashFlowAmount(param);
		this.log.info("返回数据:" + (result == null ? "null" : result.toString()));
		return result;
	}

	/**
	 * Resolves accountId and accountName by matching accountNumber in gl_cashflowitem, and throws
	 * when no item matches.
	 */
	@Override
	public void getAccountItem(long accounttable, long orgid) {
		QFilter acNumberFilter = new QFilter("number", "=", this.accountNumber);
		DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name",
				new QFilter[] { acNumberFilter });
		
		if (account == null)
			throw new KDBizException(ResManager.loadKDString("现金流量项目不存在！", "AcctCFFormulaModel_3", "epm-eb-spread", new Object[0]));
		
		this.accountId = account.getLong("id");
		this.accountName = account.getString("name");
	}
}
