/*
 * Character helpers for expression parsing: a static conversion of full-width characters to ASCII
 * equivalents, plus instance predicates that classify a character as operator, letter, digit or
 * whitespace.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.constant.ExprConstants;

public class ParseUtils {

	/**
	 * 全角转半角字符
	 */
	public static char toDBC(char c) {

		char _char = c;
		// U+3000, the ideographic space, becomes an ordinary ASCII space.
		if (_char == '\u3000') {
			_char = ' ';
		}
		else if (_char > '\uff00' && _char < '\uff5f') {
			_char -= 65248;
		}
		else {
			switch (c) {
				case '，': {
					_char = ',';
					break;
				}
				case '＝': {
					_char = '=';
					break;
				}
				case '＞': {
					_char = '>';
					break;
				}
				case '＜': {
					_char = '<';
					break;
				}
				case '＠': {
					_char = '@';
					break;
				}
				case '＊': {
					_char = '*';
					break;
				}
				case '＋': {
					_char = '+';
					break;
				}
				case '－': {
					_char = '-';
					break;
				}
				case '｜': {
					_char = '|';
					break;
				}
				case '％': {
					_char = '%';
					break;
				}
				case '＿': {
					_char = '_';
					break;
				}
				case '｛': {
					_char = '{';
					break;
				}
				case '｝': {
					_char = '}';
					break;
				}
				case '＆': {
					_char = '&';
					break;
				}
				case '（': {
					_char = '(';
					break;
				}
				case '）': {
					_char = ')';
					break;
				}
				case '；': {
					_char = ';';
					break;
				}
				case '：': {
					_char = ':';
					break;
				}
				case '／': {
					_char = '/';
					break;
				}
				case '．': {
					_char = '.';
					break;
				}
				case '［': {
					_char = '[';
					break;
				}
				case '］': {
					_char = ']';
					break;
				}
			}
		}
		// Characters matching no rule, ordinary ASCII included, come back unchanged.
		return _char;
	}

	public boolean isOperation(char c) {
		// Linear scan of the operator characters from ExprConstants; returns true at the first
		// match.
		for (char tmpChar : ExprConstants.getOperations()) {
			if (tmpChar == c) {
				return true;
			}
		}
		return false;
	}

	private boolean IsAlpha(char c) {
		return Character.isLetter(c);
	}

	public boolean isDigit(char c) {
		return Character.isDigit(c);
	}

	/**
	 * Character.isLetter and isDigit accept any Unicode letter or digit, such as CJK characters
	 * and full-width digits, not only ASCII.
	 */
	public boolean isAlphanumeric(char c) {
		return IsAlpha(c) || isDigit(c);
	}

	/**
	 * Only these four ASCII characters count, so a full-width space is not white unless toDBC
	 * converted it first.
	 */
	public boolean IsWhite(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
