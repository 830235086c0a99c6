/*
 * Times one operation: the whole span runs from construction to close. StatItem entries time
 * sub-steps and plain strings add notes, all kept in insertion order and rendered by
 * toString(tag).
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 性能监控类（精确到两次时间戳之间）
 */
public class Stats {
	
	private List<Object> list = new ArrayList<>();
	
	private String name;
	
	private StatItem lastStat;
	
	private long begin;
	
	private long end;

	public Stats() {
		begin = System.currentTimeMillis();
	}

	public Stats(String name) {
		this.name = name;
		begin = System.currentTimeMillis();
	}

	public void close() {
		end = System.currentTimeMillis();
	}

	/**
	 * The first call closes the span if close was never called, so later calls keep returning that
	 * same total.
	 */
	public long cost() {
		if (end == 0) {
			close();
		}
		return end - begin;
	}
	
	public StatItem createStatItem(String info) {
		StatItem item = new StatItem(info);
		list.add(item);
		return item;
	}

	/**
	 * Closes the previous linear item before tracking the new one, so consecutive linear items
	 * time back-to-back phases; items from createStatItem stay outside this chain.
	 */
	public StatItem createLinearStatItem(String info) {
		StatItem item = new StatItem(info);
		list.add(item);
		if (lastStat != null) {
			lastStat.close();
		}
		lastStat = item;
		return item;
	}

	public void appendMessage(String message) {
	    list.add(message);
    }

	public String toString(String tag) {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotEmpty(tag)) {
			sb.append(tag).append(".\r\n");
		}
		long cost = cost();
		sb.append("Stats[").append(name).append("],total cost:").append(cost).append("ms.\r\n");
		// Items still open are closed here by StatItem.toString, which fixes their cost at render
		// time.
		for (Object item : list) {
			if (item instanceof String) {
				sb.append((String) item).append(".\r\n");
			} else if (item instanceof StatItem) {
				((StatItem) item).toString(sb);
				sb.append(".\r\n");
			}
		}
		return sb.toString();
	}
	
	public static class StatItem {
		private long begin;
		private long end;
		private String info;

		public StatItem(String info) {
			this.info = info == null ? "" : info;
			begin = System.currentTimeMillis();
		}

		public void close() {
			end = System.currentTimeMillis();
		}
		
		/**
		 * Adds a comma and the message text to info; message must not be null.
		 */
		public StatItem append(Object message) {
			this.info += "," + message.toString();
			return this;
		}

		public void appendAndClose(Object message) {
			append(message);
			close();
		}

		public void toString(StringBuilder sb) {
			if (end == 0) {
				close();
			}
			sb.append("cost ").append(end - begin).append("ms.").append(info);
		}
	}

}
