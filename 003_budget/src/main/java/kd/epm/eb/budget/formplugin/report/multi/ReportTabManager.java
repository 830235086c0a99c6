/*
 * Ordered list of report tabs, serializable so ReportCacheService can keep it in the page cache.
 * Adding rejects duplicates, either by full tab key through ReportTabInfo.equals or, for list
 * adds, by the first two key segments. Lookups scan the list in order, and the selected tab is
 * tracked by the flags that setSelectReportTabInfo sets on each tab.
 */
package kd.epm.eb.budget.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportTabManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<ReportTabInfo> tabs = new ArrayList<>();
	
	/**
	 * * 恒保证tab页不会重复添加
	 * @param tab
	 * @return (已存在)false：添加失败，true添加成功
	 */
	public boolean addReportTabInfo(ReportTabInfo tab) {
		if (this.tabs.contains(tab)) {
            return false;
        }
		return this.tabs.add(tab);
	}
	
	/**
	 * Keys with two or more segments are compared on their first two only: "1|2|3" is rejected
	 * when "1|2|9" is already present. A key with no '|' falls back to full-key equality.
	 */
	public boolean addReportTabInfo4List(ReportTabInfo tab) {
		String[] splitArr = tab.getTabKey().split("\\|");
		if(splitArr.length>=2) {
			boolean hasExists = this.tabs.stream().anyMatch(e->{
				String[] splitArr11 = e.getTabKey().split("\\|");
				return splitArr11[0].equals(splitArr[0]) && splitArr11[1].equals(splitArr[1]);
			});
			if(!hasExists)
				this.tabs.add(tab);
			return !hasExists;
		}else {
			return addReportTabInfo(tab);
		}
	}

	public ReportTabInfo searchTab(String tabKey) {
		Iterator<ReportTabInfo> iterator = this.tabs.iterator();

		ReportTabInfo t;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			t = iterator.next();
		} while (!tabKey.equals(t.getTabKey()));
		return t;
	}

	public void releaseAll() {
		this.tabs.clear();
	}

	/**
	 * Removes only the first tab whose key matches; no match leaves the list unchanged.
	 */
	public void releaseByKey(String key) {
		int index = -1;

		for (int i = 0; i < this.tabs.size(); ++i) {
			ReportTabInfo tab = this.tabs.get(i);
			if (tab.getTabKey().equals(key)) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			this.tabs.remove(index);
		}

	}

	/**
	 * Scans from the end and returns the key of the last tab whose key differs from the argument.
	 * With tabs A, B, C: "C" gives "B", and "B" gives "C". It returns null when the list is empty
	 * or holds only that key.
	 */
	public String getLastTabKey(String key) {
		for (int i = this.tabs.size()-1; i >= 0; --i) {
			ReportTabInfo tab = this.tabs.get(i);
			String currentKey = tab.getTabKey();
			if (!tab.getTabKey().equals(key)) {
				return currentKey;
			}
		}
		return null;
	}

	public Iterator<ReportTabInfo> iterator() {
		return this.tabs.iterator();
	}

	public int getTabCount() {
		return this.tabs.size();
	}
	
	/**
	 * Sets the flag on the matching tab and clears it on every other tab, so at most one tab is
	 * selected when all keys are distinct.
	 */
	public void setSelectReportTabInfo(String tabKey) {
		this.tabs.forEach(e->{
			e.setSelected(e.getTabKey().equals(tabKey));
		});
	}

	/**
	 * Returns the first tab whose flag is set, or null when none is.
	 */
	public ReportTabInfo getCurrSelectReportTabInfo() {
		Iterator<ReportTabInfo> iterator = this.tabs.iterator();

		ReportTabInfo tab;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			tab = iterator.next();
		} while (!tab.isSelected());

		return tab;
	}

	public ReportTabInfo getFirstReportTabInfo() {
		return this.tabs.size() > 0 ? this.tabs.get(0) : null;
	}

	/**
	 * A null id, or no tab with an equal template id, falls back to the first tab, which is null
	 * when the list is empty.
	 */
	public ReportTabInfo searchTabByTemplateId(Object templateId) {
		if (templateId != null) {
			Iterator<ReportTabInfo> iterator = this.tabs.iterator();

			while (iterator.hasNext()) {
				ReportTabInfo tab = iterator.next();
				if (templateId.equals(tab.getTemplateId())) {
					return tab;
				}
			}
		}

		return this.getFirstReportTabInfo();
	}

	/**
	 * Returns the live list, so changes made by callers bypass the duplicate checks in the add
	 * methods.
	 */
	public List<ReportTabInfo> getTabs() {
		return this.tabs;
	}
}
