/*
 * Runs batches of business-rule scripts against one OLAP cube and returns the failures. A single
 * connection is opened, wrapped in an outline and a computing engine, and reused for every rule in
 * every parameter set. Each rule gets a fresh context built from its set's common params. Script
 * errors are caught per rule, so later rules still run. The result maps only failed rule ids to
 * error text.
 */
package kd.epm.eb.common.ebComputing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebComputing.ComputingContext;
import kd.epm.eb.common.ebComputing.ComputingEngine;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.Outline;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.olapdao.ConnectionManager;

public class RuleExecuteServiceHelper {
	
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,  RuleExecuteServiceHelper.class);

	/**
	 * Puts the common params into a new map, which is then shared by every rule context of this
	 * parameter set.
	 */
	private static Map<String, Pair<Long, String>> buildComputContextCommonParam(BizRuleExecParam execParam) {

		Map<String, Pair<Long, String>> context = new HashMap<>();

		context.putAll(execParam.getCommonParam().getParams());

		return context;
	}

	public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList,ApplicationTypeEnum app) {			
		Map<Long, String> result = new HashMap<>(16);


		OlapConnection olapConnection = ConnectionManager.getInstance().getConnection(cube, cube);
		olapConnection.Open();
		
		IOutline outline = new Outline(olapConnection);
		ComputingEngine computingEngine = new ComputingEngine(olapConnection, outline);

		try {
			for (BizRuleExecParam execParam : paramList) {
				List<Pair<Long, String>> bizRuleList = execParam.getBizRuleList();
				Map<String, Pair<Long, String>> contextParam = RuleExecuteServiceHelper.buildComputContextCommonParam(execParam);

				for (Pair<Long, String> bizRule : bizRuleList) {

					// Skips rules with an empty script and ids that already failed. For example,
					// if rule 5 fails in the first set, it is skipped in later sets. Successful
					// rules leave no entry, so they run again if repeated.
					if (result.containsKey(bizRule.p1) || StringUtils.isEmpty(bizRule.p2)) {
						continue;
					}

					ComputingContext ctx = new ComputingContext(olapConnection, outline, contextParam);
					Map<String, Object> args = new HashMap<>(16);
					args.put("ctx", ctx);
					args.put("outline", outline);
					// These application types receive the EB custom param under a different key.
					if(ApplicationTypeEnum.isBGMDOrBGBDOrBGM(app)) {
						args.put("ebCustormParam", execParam.getEBCustormParam());
					} else {
						args.put("custormParam", execParam.getCustormParam());
					}
					
					String str = bizRule.p2;
					try {
						computingEngine.execute(str, args);

					} catch (Exception e) {
						log.error("olap operator: excute script("+ str +"), result: failure, spendtime ",e);
						Throwable throwable = e.getCause() != null ? e.getCause() : e;
						// An exception without a cause falls back to the exception itself.
						StackTraceElement[] stackTraceElements = throwable.getStackTrace();
						StackTraceElement[] stackTraceElements1 = e.getStackTrace();
						// The capacity is both stack lengths plus the three fixed lines: header,
						// throwable text and the "Caused by" line.
						List<String> message = new ArrayList<>(stackTraceElements.length+ stackTraceElements1.length + 3);
						message.add(ResManager.loadKDString("错误信息：", "RuleExecuteServiceHelper_0", "epm-eb-common", new Object[0]));
						message.add(throwable.toString());
						for(StackTraceElement stackTraceElement: stackTraceElements){
							message.add("    at " + stackTraceElement);
						}
						message.add("Caused by : " + e);
						for(StackTraceElement stackTraceElement: stackTraceElements1){
							message.add("    at " + stackTraceElement);
						}
						// The stored text is the outer message, then the cause's trace, then the
						// outer exception's trace.
						result.put(bizRule.p1, e.getMessage()+"\n" +String.join("\n", message.toArray(new String[0])));
					}
				}
			}
		} finally {
			// Runs even when an error escapes the per-rule catch.
			olapConnection.Close();
		}

		return result;
	}

}
