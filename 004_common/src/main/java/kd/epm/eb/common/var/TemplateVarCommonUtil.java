/*
 * Recognises template dimension values that act as variables and shifts budget period codes by an
 * offset within their level. getOff looks the period up in the model cache and loads every budget
 * period member of the same level sorted by seq. It then finds the period's position by recursive
 * binary search on seq and adds the offset to that position.
 */
package kd.epm.eb.common.var;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;

/**
 * 变量公共类
 */

public class TemplateVarCommonUtil {

	// 维度值为该标记时视为变量
	public static final String ISNEEDVAR = "isNeedVar";


	// 变量维度根节点
	public static final String VARROOTID = "11";

	public static final String SPLIT = "!";
	public static final String ERRINFOFLAG = "error";
	public static final String VARTEMPLATE = "1";
	private static final String VARPREF = "@";
	private static final String LOGPROF = "varReplace:";
	/**
	 * Prefixes the message so variable replacement entries can be picked out of the info log.
	 */
	public static void doLog(String info, Log log) {
		log.info(LOGPROF + info);
	}

	/**
	 * 判断维度值是否为变量：isNeedVar 标记、以@开头，或预算期间维度中带+/-偏移的值
	 */
	public static Boolean checkIsVar(String dimDetail, String dimKey) {
		if (dimDetail == null || dimDetail.isEmpty()) {
			return false;
		}

		if (dimDetail.equalsIgnoreCase(ISNEEDVAR)) {
			return true;
		}

		// This check runs before the @ prefix check, so a value such as "@a-1" outside the budget
		// period dimension returns false rather than true.
		if (dimDetail.contains("+") || dimDetail.contains("-")) {
			return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
		}

		if (dimDetail.startsWith(VARPREF)) {
			return true;
		}
		return false;
	}

	// 取同级预算期间中偏移 offValue 个位置的期间编码，越界时返回 ERRINFOFLAG
	public static String getOff(String periodNumber,int offValue,Long modelId) {
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);

		Map<String, Pair<Member, Integer>> number2index = new HashMap<>(16);
		Member member1 = modelcache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
		// An unknown period code, a level with no members, or a seq not found in the list all
		// return the input code unchanged rather than the error flag.
		if (member1 == null) {
			return periodNumber;
		}
		int level1 = member1.getLevel();
		List<Member> budgetPeriod1 = getBudgetPeriodByLevel(level1, modelcache);
		if (budgetPeriod1 == null || budgetPeriod1.isEmpty()) {
			return periodNumber;
		}
		// Binary search works only because getBudgetPeriodByLevel returns the level sorted
		// ascending by seq.
		int index1 = binarySearch(budgetPeriod1, member1.getSeq(), 0, budgetPeriod1.size());
		if (index1 > -1) {
			number2index.put(periodNumber, new Pair<>(member1, index1));
		}
		Pair<Member, Integer> pair = number2index.get(periodNumber);
		if (pair == null) {
			return periodNumber;
		}

		Member member2 = pair.getKey();
		Integer index2 = pair.getValue();
		int level2 = member2.getLevel();
		List<Member> budgetPeriod2 = getBudgetPeriodByLevel(level2, modelcache);

		// For example, with a level sorted as P1,P2,P3,P4 and period P2 at index 1, offset 2 gives
		// index 3 and P4, while offset -2 gives index -1 and the error flag.
		index2 = index2 + offValue;
		if (index2 < 0 || index2 > budgetPeriod2.size() - 1) {
			return ERRINFOFLAG;
		}
		String offPeriodNumbers = budgetPeriod2.get(index2).getNumber();

		return offPeriodNumbers;
	}

	/**
	 * Recursive binary search on seq between the inclusive bounds low and high, returning the
	 * matching index or -1.
	 */
	private static int binarySearch(List<Member> members, int seq, int low, int high) {

		if (members == null || members.isEmpty()) {
			return -1;
		}

		if (low <= high) {
			// 最中间的数
			int mid = low + (high - low) / 2;

			Member midMember = members.get(mid);
			int midSeq = midMember.getSeq();

			if (midSeq == seq) {
				return mid;
			} else if (midSeq > seq) {
				// 将递归执行的结果返回给调用处
				return binarySearch(members, seq, low, mid - 1);
			} else if (midSeq < seq) {
				// 将递归执行的结果返回给调用处
				return binarySearch(members, seq, mid + 1, high);
			}
		}

		return -1;
	}

	/**
	 * Takes the members at the given level under the budget period root member and sorts them in
	 * place by seq.
	 */
	private static List<Member> getBudgetPeriodByLevel(int level, IModelCacheHelper modelcache) {
		Map<Integer,List<Member>> bpMembers = new HashMap<>(16);

		List<Member> members = bpMembers.get(level);
		if (members == null) {
			Member member = modelcache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
			members = member.getLevelMembers(level);
			members.sort(Comparator.comparingInt(BaseCache::getSeq));
			bpMembers.put(level, members);
		}
		return members;
	}
}
