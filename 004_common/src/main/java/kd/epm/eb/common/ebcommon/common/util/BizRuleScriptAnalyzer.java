package kd.epm.eb.common.ebcommon.common.util;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PairList;

/**
 * Checks a rule script for full-width punctuation and unbalanced brackets, ignoring comment text.
 */
public class BizRuleScriptAnalyzer {

	private String script;

	private final static Set<Character> leftBraket = ImmutableSet.of('[', '{', '(');
	private final static Set<Character> rightBraket = ImmutableSet.of(']', '}', ')');

	/**
	 * Maps each bracket to its partner in both directions, so one lookup serves both the pairing
	 * check and the message.
	 */
	private final static Map<Character, Character> braketMap = new HashMap<>(8);

	static {
		braketMap.put('[', ']');
		braketMap.put(']', '[');
		braketMap.put('(', ')');
		braketMap.put(')', '(');
		braketMap.put('{', '}');
		braketMap.put('}', '{');
	}

	public BizRuleScriptAnalyzer(String script) {
		this.script = script;
	}

	public String checkValidate() {

		if (script == null || script.trim().length() == 0) {

			return "";
		}

		PairList<String, Integer> lines = parseValidateLine();

		if (lines.size() == 0) {
			return "";
		}

		StringBuilder msg = new StringBuilder();

		checkChinessPunctuation(msg, lines);
		checkBraket(msg, lines);
		return msg.toString();
	}

	/**
	 * 校验括号
	 */
	public void checkBraket(StringBuilder msg, PairList<String, Integer> lines) {

		Stack<Pair<Character, Integer>> braket = new Stack<>();
		// 注意 break 标签用法
		l1:
		for (Pair<String, Integer> l : lines.toList()) {
			char[] chars = l.p1.toCharArray();
			for (int i = 0, size = chars.length; i < size; i++) {
				if (leftBraket.contains(chars[i])) {
					braket.push(Pair.onePair(chars[i], l.p2));
				} else if (rightBraket.contains(chars[i])) {
					// A closing bracket with nothing open ends the whole check after the first
					// error, reported once.
					if (braket.isEmpty()) {
						nextLine(msg);
						msg.append(
								ResManager.loadResFormat("第%1行缺少%2与之匹配的符号%3;", "BizRuleScriptAnalyzer_0", "epm-eb-common", l.p2, chars[i], braketMap.get(chars[i])));
						braket.clear();
						break l1;
					}

					Pair<Character, Integer> p = braket.pop();
					// Mismatched pair also stops scanning all lines; clearing the stack keeps the
					// leftover report below from firing too.
					if (braketMap.get(p.p1) != chars[i]) {
						nextLine(msg);
						msg.append(
								ResManager.loadResFormat("第%1行缺少%2与之匹配的符号%3;", "BizRuleScriptAnalyzer_0", "epm-eb-common", l.p2, chars[i], braketMap.get(chars[i])));
						braket.clear();
						break l1;
					}
				}
			}
		}

		// Any bracket still open after all lines is reported with the line where it was opened.
		if (!braket.isEmpty()) {
			braket.forEach(l1 -> {
				nextLine(msg);
				msg.append(ResManager.loadResFormat("第%1行缺少%2与之匹配的符号%3", "BizRuleScriptAnalyzer_1", "epm-eb-common", l1.p2, l1.p1, braketMap.get(l1.p1)));
			});
		}
	}

	/**
	 * Separates messages with a newline, never before the first.
	 */
	private void nextLine(StringBuilder msg) {
		if (msg.length() > 0) {
			msg.append("\n");
		}
	}

	/**
	 * 校验中文符号
	 */
	private void checkChinessPunctuation(StringBuilder msg, PairList<String, Integer> lines) {
		StringBuilder lineMsg = new StringBuilder();
		lines.forEach(l -> {
			lineMsg.setLength(0);
			// Columns count from 1 within the comment-stripped line, not the raw source line.
			for (int i = 0, size = l.p1.toCharArray().length; i < size; i++) {
				char[] chars = l.p1.toCharArray();
				if (ChineseUtil.isChinesePunctuation(chars[i])) {
					lineMsg.append(ResManager.loadResFormat("第%d字符%s为全角字符;", "BizRuleScriptAnalyzer_2", "epm-eb-common", i + 1, chars[i]));
				}
			}

			if (lineMsg.length() > 0) {
				nextLine(msg);
				msg.append(ResManager.loadResFormat("第%d行", "BizRuleScriptAnalyzer_3", "epm-eb-common", l.p2));
				msg.append(lineMsg);
			}
		});
	}

	/**
	 * 解析文本框内的脚本，解析出校验数据
	 */
	private PairList<String, Integer> parseValidateLine() {
		StringBuilder line = new StringBuilder();
		int lineNumber = 1;
		char preChar = ' ';

		boolean isLineAnnotationSign = false;
		boolean isValidateChar = false;

		PairList<String, Integer> plist = new PairList<>();

		Stack<String> areaAnnotationStack = new Stack<>();

		for (char c : this.script.toCharArray()) {

			isValidateChar = false;

			if (c == '\n') {
				isLineAnnotationSign = false;
				String temp = line.toString().trim();
				// A line holding only a carriage return counts as blank.
				if (temp.length() > 0 && !("\r".equals(temp))) {
					plist.addPair(line.toString(), lineNumber);
				}

				lineNumber++;

				line.setLength(0);
			} else if ('/' == preChar && c == '*') {
				areaAnnotationStack.push("left");

				if (line.length() > 0) {
					// Drops the '/' already appended as an ordinary character before the comment
					// was recognised.
					line.deleteCharAt(line.length() - 1);
				}
			} else if (c == '/' && preChar == '/' && !isAreaAnnotationSign(areaAnnotationStack)) {
				if (line.length() > 0) {
					line.deleteCharAt(line.length() - 1);
				}
				isLineAnnotationSign = true;
			} else if (preChar == '*' && c == '/' && isAreaAnnotationSign(areaAnnotationStack)) {
				areaAnnotationStack.pop();
			} else if (!isAreaAnnotationSign(areaAnnotationStack) && !isLineAnnotationSign) {
				isValidateChar = true;
			}

			if (isValidateChar)
				line.append(c);

			preChar = c;
		}

		// The last line has no trailing newline and is added here.
		if (line.length() > 0) {
			plist.addPair(line.toString(), lineNumber);
		}

		return plist;
	}

	private boolean isAreaAnnotationSign(Stack<String> areaAnnotationStack) {
		return !areaAnnotationStack.isEmpty() && areaAnnotationStack.peek().equals("left");
	}

	public static void main(String[] args) {

		String content = "//如需写注释，请在每行以“//”开头。nvar params = new Array(Account[\"QCF39222\"].base()n);"
				+ "//定义数组，把限定科目作为参数，也可以不放n"
				+ "params.push(Account[\"QCF392\"].base());//可以往数组中追加n"
				+ "params.push(C1[\"C1QB137010101\"].base());//可以往数组中追加n"
				+ "var scope1 = scope(params);//数组作为scope参数n"
				+ "var scope2 = \n"
				+ "    scope(Account[\"QCF39222\"].base());//直接把成员对象作为scopenif(\"我\" === \"\" /*我*/){n  \n"
				+ "}\n"
				+ "/**\n"
				+ "/*\n"
				+ "*/";

		BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(content);

		System.out.println(analyzer.checkValidate());
	}

}
