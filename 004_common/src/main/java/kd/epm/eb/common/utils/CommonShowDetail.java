/*
 * Collects detail tables keyed by data key, each a CommonShowDetailEntry of columns and rows,
 * together with one alias per key, and turns them into a one-line summary or compressed JSON.
 * getEntry creates entries on demand and records the alias only when an entry is created;
 * getShowMessage and isEmpty then read the entries in insertion order.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CommonShowDetail implements Serializable {

	private static final long serialVersionUID = -326667555717296272L;

	public final static String METADATA = "eb_bgcommonshowlist";
	public final static String DETAIL_DATA = "detaildata";
	public final static String DETAIL_TITLE = "detailtitle";
	public final static String DETAIL_TYPE_TITLE = "detailtypetitle";
	public final static String DETAIL_COMPRESS = "detailcompress";

	protected CommonShowDetail() {
		super();
	}

	public CommonShowDetail(String showAlias) {
		super();
		this.showAlias = showAlias;
	}

	private String showAlias = null;

	public void setShowAlias(String showAlias) {
		this.showAlias = showAlias;
	}

	public String getShowAlias() {
		return this.showAlias;
	}

	private Map<String /*datakey,qry
										 * key*/, String /*别名*/ > aliasMap = new HashMap<>(10);

	public Map<String /*datakey*/
			, String /*别名*/ > getAliasMap() {
		return aliasMap;
	}

	private Map<String /*datakey,qry key*/, CommonShowDetailEntry> entryMap = new LinkedHashMap<>(10);

	public Map<String /*datakey*/
			, CommonShowDetailEntry> getEntryMap() {
		return entryMap;
	}

	/**
	 * The alias is stored only when the entry is first created; a later call with a different
	 * alias returns the same entry and keeps the first alias.
	 */
	public CommonShowDetailEntry getEntry(String key, String /*别名*/ alias) {
		CommonShowDetailEntry entry = getEntryMap().get(key);
		if (null == entry) {
			entry = new CommonShowDetailEntry();
			getEntryMap().put(key, entry);
			aliasMap.put(key, alias);
		}
		return entry;
	}

	public String getShowMessage() {
		if (getEntryMap().isEmpty()) {
			return "";
		}
		// Entries without rows are skipped; the first entry that produces text decides the
		// message, which is built from that entry's first row only.
		for (CommonShowDetailEntry entry : getEntryMap().values()) {
			if (entry.getDatas().isEmpty()) {
				continue;
			}
			Object[] rowdata = entry.getDatas().get(0);
			StringBuilder msg = new StringBuilder();
			String split = ResManager.loadKDString("，", "ControlLog_Split", "epm-eb-business", new Object[] {""});
			// A column is left out when it is hidden, marked not to appear in the message, or
			// marked to hide on null while its value in the first row is null; rowdata is indexed
			// by column position.
			for (int i = 0; i < entry.getColumns().size(); i++) {
				if (entry.getHideColumnKey().contains(entry.getColumns().get(i).getColumnKey())) {
					continue;
				}
				if (entry.getNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey())) {
					continue;
				}
				if (entry.getNullNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey())
						&& null == rowdata[i]) {
					continue;
				}
				if (msg.length() > 0) {
					msg.append(split);
				}
				msg.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
						new Object[]{entry.getColumns().get(i).getColumnAlias(), rowdata[i]}));
			}
			// "..." shows that the entry has more than one row.
			if (entry.getDatas().size() > 1) {
				msg.append("...");
			}
			if (msg.length() > 0) {
				return msg.toString();
			}
		}
		return "";
	}

	public boolean isEmpty() {
		if (getEntryMap().isEmpty()) {
			return true;
		}
		for (CommonShowDetailEntry entry : getEntryMap().values()) {
			if (!entry.getDatas().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Serializes the detail to JSON, then gzip-compresses it with ObjectSerialUtil.
	 */
	public static String compressDetail(Object detail) {
		return kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.compress4GZip(JSONUtils.toString(detail));
	}

	public static String unCompressDetail(String detail) {
		if (StringUtils.isEmpty(detail)) {
			return detail;
		}
		// Drops the first six characters before decompressing; null or empty input is returned as
		// it is.
		return kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.uncompress(detail.substring(6));
	}
}
