/*
 * Checks adjustment bills against budget balances and throws a KDBizException with a combined
 * message when a check fails. validate looks only at the bill type of the first data entity. For
 * the adjust type it runs IsAdjustment. For the adjpst type it also runs IsAdjust, which requires
 * each group's period adjustments to sum to zero. Any other bill type is rejected. The balance
 * collections and the compare rows come from the constructor and are shared by every method. The
 * final-data step writes budget plus adjustment back into each matching compare row.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

public class IsSuperPassBudgetValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(IsSuperPassBudgetValidator.class);

	/**
	 * Supplies the custom-dimension descriptors (controlkey, number) that customDimsSame walks to
	 * compare dimension members.
	 */
	private DynamicInfoCollection dynamicInfoCollection;

	/**
	 * Compare rows whose final data is overwritten in place when a matching balance is found.
	 */
	private List<CompareDataPojo> finalDataByPeriodAndOrg;

	/**
	 * Balances used for matching final data, and the balances that bgmIsAdjustment reports on.
	 */
	private Collection<IBudgetBalance> iBudgetBalances;

	/**
	 * Balances reported on by IsAdjustment. This field is set only by the four-argument
	 * constructor, so with the three-argument constructor it is null and that check is skipped.
	 */
	private Collection<IBudgetBalance> checkIBudgetBalances;

	public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection,
									  List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances) {
		this.dynamicInfoCollection = dynamicInfoCollection;
		this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
		this.iBudgetBalances = iBudgetBalances;

	}

	public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection,
									  List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances,Collection<IBudgetBalance> checkIBudgetBalances) {
		this.dynamicInfoCollection = dynamicInfoCollection;
		this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
		this.iBudgetBalances = iBudgetBalances;
		this.checkIBudgetBalances = checkIBudgetBalances;

	}

	/**
	 * An empty batch passes without any check.
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities.length > 0) {
			DynamicObject doc = dataEntities[0].getDataEntity();
			// The first entity's bill type decides the check for the whole batch. A null billtype
			// on that entity would fail at getString(...).equals.
			if (doc.getString("billtype").equals(EbAdjBillTypeEnum.adjust.getNumber())) {
				IsAdjustment();

			} else if (doc.getString("billtype").equals(EbAdjBillTypeEnum.adjpst.getNumber())) {
				IsAdjustment();
				IsAdjust(doc);
			} else {
				// Thrown for any bill type other than adjust or adjpst.
				throw new KDBizException(ResManager.loadKDString("对不起，没有该单据",
						"IsSuperPassBudgetValidator_0", "epm-eb-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * 调整检查不通过时报错；再将预算数与调整数相加，计算出调整后数
	 *
	 */
	public void IsAdjustment() {
		// Read once here and reused for every customDimsSame call in the matching loop below.
		List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();

		// 预算检查使用
		if(checkIBudgetBalances != null && checkIBudgetBalances.size() != 0){
			// Collects one line per failing balance so that all failures are shown in a single
			// exception.
			StringBuilder stringBuilder = new StringBuilder();
			for (IBudgetBalance ibe : checkIBudgetBalances) {
				log.info("adjust check balance by eb audit getAccount() = "+ ibe.getAccount(true).getNumber() +
						" getPeriod() = "+ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() +
						" getBalance() = "+ibe.getBalance()+" getAdjustCheckBalance() = "+ibe.getAdjustCheckBalance() +
						" getAdjustCheckBeyond() = "+ibe.getAdjustCheckBeyond()+" getBudget() = "+ibe.getBudget()+
						" getAdjustCheckBudget() = "+ibe.getAdjustCheckBudget());
				// A balance is reported only when its setting does not allow exceeding the budget
				// and its adjust-check-beyond flag is true. All other balances are skipped.
				if (ibe.getSetting().isBeyond() || !ibe.getAdjustCheckBeyond()) {
					continue;
				}

				// 获取多维度自定义维度信息
				Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
				// Builds the text of the auxiliary dimensions. When it is empty, the
				// auxiliary-dimension part of the message is left out.
				String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);
				// The period text is the year name joined to the period name. bgmIsAdjustment
				// shows only the period name.
				String periodStr = BudgetAdjustCheckUtils.showMemberName(ibe.getYear(true))
						+ BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true));
				// Format "#.##" gives at most two decimals and drops trailing zeros, for example
				// 1234.567 becomes "1234.57" and 50.0 becomes "50".
				String adjustCheckBalanceStr = new DecimalFormat("#.##").format(ibe.getAdjustCheckBalance());

				stringBuilder.append(ResManager.loadResFormat("预算组织：%1，预算科目：%2，",
						"IsSuperPassBudgetValidator_8", "epm-eb-opplugin", new Object[]{BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)),
								BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))}));

				if (StringUtils.isNotEmpty(memberString)) {
					stringBuilder.append(ResManager.loadResFormat("辅助维度：%1，",
							"IsSuperPassBudgetValidator_9", "epm-eb-opplugin", new Object[]{memberString}));
				}
				stringBuilder.append(ResManager.loadResFormat("控制方式：%1，",
						"IsSuperPassBudgetValidator_10", "epm-eb-opplugin", new Object[]{BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())}));

				String groupName = BudgetAdjustCheckUtils.showGroupName(ibe.getSetting());

				if (StringUtils.isNotEmpty(groupName)) {
					stringBuilder.append(ResManager.loadResFormat("分组状态：%1，",
							"IsSuperPassBudgetValidator_11", "epm-eb-opplugin", new Object[]{groupName}));
				}
				stringBuilder.append(ResManager.loadResFormat("预算期间：%1，可用预算余额：%2，调整检查不通过不允许审核；",
						"IsSuperPassBudgetValidator_12", "epm-eb-opplugin", new Object[]{periodStr, adjustCheckBalanceStr})).append("\r\n");
			}
			// Throwing here stops the final-data step below, so no compare row is changed when the
			// check fails.
			if (stringBuilder.length() > 0) {
				throw new KDBizException(stringBuilder.toString());
			}
		}

		if (iBudgetBalances != null && iBudgetBalances.size() != 0) {
			for (IBudgetBalance ibe : iBudgetBalances) {
				for (CompareDataPojo com : finalDataByPeriodAndOrg) {
					// Account, organisation, period and year are compared using getX(false), while
					// version and currency use getX(true). Every listed number must be equal, and
					// customDimsSame must hold, before the row is updated.
					if (customDimsSame(ibe, com, values) &&
							ibe.getAccount(false).getNumber().equals(com.getAccountNumber()) &&
							ibe.getOrgUnit(false).getNumber().equals(com.getOrgnumber()) &&
							ibe.getPeriod(false).getNumber().equals(com.getPreiod()) &&
							ibe.getVersion(true).getNumber().equals(com.getVersionNumber()) &&
							ibe.getYear(false).getNumber().equals(com.getYearNumber()) &&
							ibe.getCurrency(true).getNumber().equals(com.getCurrencyNumber())) {
						// One compare row can match several balances; when it does, the last
						// matching balance decides its final data.
						setFinaladata(ibe, com);
					}
				}
			}
		}
	}

	/**
	 * 将预算数与调整数相加，计算出调整后数
	 *
	 */
	public void calculateFinalData() {
		// Does the same matching as IsAdjustment but without the balance check, and it updates
		// only rows whose adjustment is non-zero.
		List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();
		// 仅调整数非0时重新计算调整后数
		if (iBudgetBalances != null && iBudgetBalances.size() != 0) {
			for (IBudgetBalance ibe : iBudgetBalances) {
				for (CompareDataPojo com : finalDataByPeriodAndOrg) {
					// adjustDataIsZero returns true when the adjustment is non-zero, so rows with
					// a zero adjustment keep their final data.
					if ( adjustDataIsZero(com) && customDimsSame(ibe, com, values) &&
							ibe.getAccount(false).getNumber().equals(com.getAccountNumber()) &&
							ibe.getOrgUnit(false).getNumber().equals(com.getOrgnumber()) &&
							ibe.getPeriod(false).getNumber().equals(com.getPreiod()) &&
							ibe.getVersion(true).getNumber().equals(com.getVersionNumber()) &&
							ibe.getYear(false).getNumber().equals(com.getYearNumber()) &&
							ibe.getCurrency(true).getNumber().equals(com.getCurrencyNumber())) {
						setFinaladata(ibe, com);
					}
				}
			}
		}
	}

	/**
	 * 预算审核检查
	 */
	public void bgmIsAdjustment() {
		// 预算检查使用
		if(iBudgetBalances == null){
			// With no balances there is nothing to report, and validation passes.
			return;
		}
		// The messages are the same as in IsAdjustment, but they are built from iBudgetBalances
		// instead of checkIBudgetBalances, and the period is shown without the year.
		StringBuilder stringBuilder = new StringBuilder();
		for (IBudgetBalance ibe : iBudgetBalances) {
			log.info("adjust check balance by bgmd audit getAccount() = "+ ibe.getAccount(true).getNumber() +
					" getPeriod() = "+ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() +
					" getBalance() = "+ibe.getBalance()+" getAdjustCheckBalance() = "+ibe.getAdjustCheckBalance() +
					" getAdjustCheckBeyond() = "+ibe.getAdjustCheckBeyond()+" getBudget() = "+ibe.getBudget()+
					" getAdjustCheckBudget() = "+ibe.getAdjustCheckBudget());

			// Uses the same skip rule as IsAdjustment: only balances that may not exceed the
			// budget and are flagged as beyond the adjust check are reported.
			if (ibe.getSetting().isBeyond() || !ibe.getAdjustCheckBeyond()) {
				continue;
			}
			// 获取多维度自定义维度信息
			Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
			String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);

			String adjustCheckBalanceStr = new DecimalFormat("#.##").format(ibe.getAdjustCheckBalance());

			stringBuilder.append(ResManager.loadResFormat("预算组织：%1，预算科目：%2，",
					"IsSuperPassBudgetValidator_8", "epm-eb-opplugin", new Object[]{BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true)),
							BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))}));

			if (StringUtils.isNotEmpty(memberString)) {
				stringBuilder.append(ResManager.loadResFormat("辅助维度：%1，",
						"IsSuperPassBudgetValidator_9", "epm-eb-opplugin", new Object[]{memberString}));
			}
			stringBuilder.append(ResManager.loadResFormat("控制方式：%1，",
					"IsSuperPassBudgetValidator_10", "epm-eb-opplugin", new Object[]{BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())}));

			String groupName = BudgetAdjustCheckUtils.showGroupName(ibe.getSetting());

			if (StringUtils.isNotEmpty(groupName)) {
				stringBuilder.append(ResManager.loadResFormat("分组状态：%1，",
						"IsSuperPassBudgetValidator_11", "epm-eb-opplugin", new Object[]{groupName}));
			}
			stringBuilder.append(ResManager.loadResFormat("预算期间：%1，可用预算余额：%2，调整检查不通过不允许审核；",
					"IsSuperPassBudgetValidator_12", "epm-eb-opplugin", new Object[]{BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true)), adjustCheckBalanceStr})).append("\r\n");


		}
		// Throws one exception that lists every failing balance, each on its own line.
		if (stringBuilder.length() > 0) {
			throw new KDBizException(stringBuilder.toString());
		}
	}

	// 调整数非0时返回true
	public boolean adjustDataIsZero(CompareDataPojo com){
		// Returns true when the adjustment is non-zero, for example -30 gives true and 0 gives
		// false. A null adjustment would fail here.
		if(com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0){
			return true;
		}
		return false;
	}

	/**
	 * 给调整后的数据赋值
	 *
	 * @param ibe
	 * @param com
	 */
	private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {
		// A null budget or a null adjustment counts as zero. For example, budget 100 with
		// adjustment -30 gives final data 70, and a null budget with adjustment 20 gives 20.
		BigDecimal budget = ibe.getBudget();
		if (budget == null) {
			budget = BigDecimal.ZERO;
		}
		BigDecimal adjustdata = com.getAdjustdata();
		if (adjustdata == null) {
			adjustdata = BigDecimal.ZERO;
		}
		BigDecimal finalData = budget.add(adjustdata);
		com.setFinaldata(finalData);
	}

	/**
	 * 控制比较自定义维度
	 *
	 * @param ibe
	 * @param com
	 * @return
	 */
	private boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com, List<DynamicInfoCollection.InfoObject> values) {
		// Returns true as soon as the row has no custom-dimension map. Otherwise it returns false
		// only when a dimension present in both the row and the balance has different member
		// numbers.
		int size = values.size();
		Map<String, String> customdimMap = com.getCustomdimMap();
		if (customdimMap == null) {
			return true;
		}
		for (int i = 0; i < size; i++) {
			// The first three characters of controlkey are dropped, and the rest is used as the
			// key into the row's custom-dimension map.
			String controlkey = values.get(i).getValueByPropName("controlkey").toString();
			controlkey = controlkey.substring(3);
			String customMember = customdimMap.get(controlkey);
			// A dimension the row does not set is not compared.
			if (StringUtils.isEmpty(customMember)) {
				continue;
			}
			Member member = ibe.getMember(true, (String) values.get(i).getValueByPropName("number"));
			// A dimension for which the balance has no member, or a member without a number, is
			// also not compared.
			if (member == null || member.getNumber() == null || controlkey == null) {
				continue;
			}
			if (!member.getNumber().equals(customMember)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used for adjpst bills, where rows are grouped by adjgroupnum and each group must net to zero
	 * across all periods in multperiod.
	 */
	public static void IsAdjust(DynamicObject doc) {
		//对分录数据进行分组 key=组序号,value= List<DynamicObject>
		Map<String, List<DynamicObject>> groups = getGroup(doc);
		//期间折子实体
		DynamicObjectCollection multperiod = (DynamicObjectCollection) doc.get("multperiod");
		//调整后数
		BigDecimal finalData = BigDecimal.ZERO;
		// finalData is declared before this loop, so each group is checked against the running
		// total of all groups visited so far. Groups come in HashMap order.
		for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {

			List<DynamicObject> list = group.getValue();
			//同一个组的分录调整数之和
			for (DynamicObject ldoc : list) {
				BigDecimal adjadjustdata = BigDecimal.ZERO;//调整差额
				// Period columns are read as adjadjustdata1 up to adjadjustdataN, where N is the
				// number of multperiod rows. For example, with two periods, a row with 50 and -20
				// adds 30, and a second row with -30 brings the total to 0, which passes.
				for (int i = 1; i <= multperiod.size(); i++) {
					adjadjustdata = adjadjustdata.add(ldoc.getBigDecimal("adjadjustdata" + i));
				}
				finalData = adjadjustdata.add(finalData);
			}
			// Any non-zero total fails and names the current group in the message.
			if (finalData.compareTo(BigDecimal.ZERO) != 0) {
				String Message = ResManager.loadResFormat("提交失败,第%s组调整的数据不平衡，请调整后再提交",
						"IsSuperPassBudgetValidator_5", "epm-eb-opplugin", new Object[]{group.getKey()});
				throw new KDBizException(Message);
			}
		}

	}

	//按组序号对分录数据进行分组
	private static Map<String, List<DynamicObject>> getGroup(DynamicObject doc) {
		// Rows keep their entry order within each group. Rows with a null adjgroupnum form their
		// own group under the null key.
		Map<String, List<DynamicObject>> sameGroupMap = new HashMap<>();
		DynamicObjectCollection entryEntitys = doc.getDynamicObjectCollection("entryentity");
		for (DynamicObject edoc : entryEntitys) {
			String groupnum = edoc.getString("adjgroupnum");
			if (!sameGroupMap.containsKey(groupnum)) {
				List<DynamicObject> groupList = new ArrayList<>();
				groupList.add(edoc);
				sameGroupMap.put(groupnum, groupList);
			} else {
				List<DynamicObject> list = sameGroupMap.get(groupnum);
				list.add(edoc);
			}
		}

		return sameGroupMap;
	}

}
