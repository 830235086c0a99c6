/*
 * Copies execution cases into the rule execution case tables for every model that has no rule
 * execution case yet, optionally limited to one model id. Case headers are read and batch-inserted
 * with fixed type, status and step values. The rule lines of exactly those case ids are then read,
 * with each scope text converted into a map from dimension number to member conditions, and
 * batch-inserted. Either stage returns the given result unchanged when it finds no rows.
 */
package kd.epm.eb.service.upgrade;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

public class RuleCaseUpgradeImpl extends AbstractUpgradeImpl {

	private static final DBRoute DB_EPM = DBRoute.of("epm");

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params) {
		// params may be null, or may hold a Long model id at position 0; without it, every model
		// lacking rule execution cases is copied.
		Long paramModelId = null;
		if (params != null) {
			paramModelId = (Long) params[0];
		}

		/*
		 * t_eb_ruleexeccase 执行案例方案主档 fid 方案Id fnumber 编码 fname 名称 fmodelid 模型Id fbusinessmodelid 业务模型Id
		 * fcreatetime 创建时间 fmodifytime 更新时间 fcreatorid 创建人Id fmodifierid 更新人Id
		 * ftype 填1，fupdatestatus 填A，fcurrstep 填rule
		 */
		String sql2 = "select fid,fnumber,fname,fmodelid,fbusinessmodelid,fcreatetime,fmodifytime,fcreatorid,fmodifierid "
				+ "from t_eb_executecase where fmodelid not in (select distinct fmodelid from t_eb_ruleexeccase) ";
		// The model filter is appended to the same query, narrowing a selection that already
		// leaves out models with rule execution cases.
		if (paramModelId != null) {
			sql2 += "and fmodelid = " + paramModelId;
		}
		final LinkedList<Object[]> caseList = new LinkedList<>();
		DB.query(DB_EPM, sql2, rs -> {
			while (rs.next()) {
				Object[] caseObjs = new Object[12];
				caseObjs[0] = rs.getLong("fid");
				caseObjs[1] = rs.getString("fnumber");
				caseObjs[2] = rs.getString("fname");
				caseObjs[3] = rs.getLong("fmodelid");
				caseObjs[4] = rs.getLong("fbusinessmodelid");
				caseObjs[5] = rs.getDate("fcreatetime");
				caseObjs[6] = rs.getDate("fmodifytime");
				caseObjs[7] = rs.getLong("fcreatorid");
				caseObjs[8] = rs.getLong("fmodifierid");
				caseObjs[9] = "1";
				caseObjs[10] = "A";
				caseObjs[11] = "rule";
				caseList.add(caseObjs);
			}
			return caseList;
		});
		// With no case headers there are no rule lines to look up, and the IN list below would
		// have no placeholders, so the method stops here.
		if (caseList.isEmpty()) {
			return result;
		}

		// Placeholders are counted from the first row, which holds 12 values in the listed column
		// order, with the business model id written to fbizmodelid.
		String insertSql1 = "insert into t_eb_ruleexeccase(fid,fnumber,fname,fmodelid,fbizmodelid,fcreatetime,fmodifytime,fcreatorid,fmodifierid,ftype,fupdatestatus,fcurrstep) values("
				+ SqlBatchUtils.getBatchParamsSql(caseList.get(0).length) + ")";
		DB.executeBatch(DB_EPM, insertSql1, caseList);

		/*
		 * t_eb_ruleexeccase_rule 执行案例方案规则明细 fentryid 分录Id fid 方案Id fseq 顺序号 fbizruleid 业务规则Id frangejson 作用范围
		 */
		String sql3 = "select fentryid,fid,fseq,fbizruleid,fscope from t_eb_executecase_rule where fid in ("
				+ SqlBatchUtils.getBatchParamsSql(caseList.size()) + ")";
		// The case ids are passed in caseList order, one for each placeholder in the IN list sized
		// from caseList.
		Object[] pkids = caseList.stream().map(objs -> objs[0]).toArray();
		final LinkedList<Object[]> caseRuleList = new LinkedList<>();
		DB.query(DB_EPM, sql3, pkids, rs -> {
			while (rs.next()) {
				Object[] caseRuleObjs = new Object[5];
				caseRuleObjs[0] = rs.getLong("fid");
				caseRuleObjs[1] = rs.getLong("fentryid");
				caseRuleObjs[2] = rs.getInt("fseq");
				caseRuleObjs[3] = rs.getLong("fbizruleid");
				String scope = rs.getString("fscope");
				if (StringUtils.isEmpty(scope)) {
					// An empty scope is copied as it is, without parsing.
					caseRuleObjs[4] = scope;
				} else {
					try {
						// Each dimension number keeps its member list, and a later condition with
						// the same dimension number replaces an earlier one.
						List<FormulaCondition> conditions2 = RuleManageJsonUtil.getConditions2(scope);
						Map<String, List<MemberCondition>> memberConditionMap = new HashMap<String, List<MemberCondition>>(
								16);
						for (FormulaCondition formulaCondition : conditions2) {
							memberConditionMap.put(formulaCondition.getDimensionNumber(),
									formulaCondition.getMemberList());
						}
						caseRuleObjs[4] = JsonUtils.getJsonString(memberConditionMap);
					} catch (Exception e) {
						// 作用范围解析失败时不填范围
					}
				}
				caseRuleList.add(caseRuleObjs);
			}
			return caseList;
		});
		if (caseRuleList.isEmpty()) {
			return result;
		}

		// The rule id read from fbizruleid is written to fruleid; the values run fid, fentryid,
		// fseq, rule id, range, matching the column list.
		String insertSql2 = "insert into t_eb_ruleexeccase_rule(fid,fentryid,fseq,fruleid,frangejson) values("
				+ SqlBatchUtils.getBatchParamsSql(caseRuleList.get(0).length) + ")";
		DB.executeBatch(DB_EPM, insertSql2, caseRuleList);

		return result;
	}

}
