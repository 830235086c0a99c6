/*
 * Records whether a reference check found references, plus a message describing them. Merging
 * builds a new result whose flag is set when either side has references, and whose message joins
 * both messages, capped near 5000 characters.
 */
package kd.epm.eb.business.quote;

import java.io.Serializable;

import kd.epm.eb.common.utils.StringUtils;

public class QuoteCheckResult implements Serializable {

	private static final long serialVersionUID = -8749043489757742768L;

	public static final QuoteCheckResult PASS_RESULT = new QuoteCheckResult(false, "");

	private final boolean hasQuote;

	private String msg;

	public QuoteCheckResult(boolean hasQuote, String msg) {
		this.hasQuote = hasQuote;
		this.msg = msg;
	}

	public boolean isHasQuote() {
		return hasQuote;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * 校验结果合并返回新结果
	 *
	 * @param result 需要合并的验证结果
	 * @return 合并之后的验证结果
	 */
	public QuoteCheckResult merge(QuoteCheckResult result) {
		if (result == null) {
			return this;
		}
		// A result without references is ignored entirely, even if it carries a message.
		if(!result.isHasQuote()){
			return this;
		}
		boolean _hasQuote = this.hasQuote || result.isHasQuote();
		if (StringUtils.isNotEmpty(result.getMsg())) {
			StringBuilder message = new StringBuilder(this.getMsg());
			// For example, 4990 characters plus 20 gives 5010, which is cut to 5000 and then gets
			// "......". At 5000 or more already, the appended message is dropped.
			if (message.length() < 5000) {
				message.append(result.getMsg());
				if (message.length() >= 5000) {
					message.setLength(5000);
					message.append("......");
				}
			}
			return new QuoteCheckResult(_hasQuote, message.toString());
		}
		// A referencing result with an empty message keeps this message and marks the reference.
		return this.hasQuote ? this : new QuoteCheckResult(_hasQuote, this.getMsg());
	}

}
