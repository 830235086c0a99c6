/*
 * Removes member reference entry rows for one source type and a set of source ids, then resets the
 * status of any reference record that has no entries left. The public delete methods log through
 * LogStats; the private path first reads the affected reference ids, then deletes the entries,
 * then checks which of those references are now unused. That order is required because the ids can
 * only be read while the entry rows still exist.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * @ClassName: QuoteDelete
 * @Description: 成员引用删除
 */
public class QuoteDelete {


	private final static Log log = LogFactory.getLog(QuoteDelete.class);

	/**
	 * 获取实例
	 *
	 * @return 删除成员引用实例
	 */
	public static QuoteDelete get() {
		// A new instance per call; the only shared state is the static logger.
		return new QuoteDelete();
	}


	/**
	 * 删除成员引用数据
	 *
	 * @param resource 源
	 * @param sourceId 源id
	 */
	public boolean delete(int resource, Long sourceId) {
		// A null id returns false before any database access.
		if (IDUtils.isNull(sourceId)) {
			return false;
		}
		Set<Long> sourceIds = new HashSet<>();
		sourceIds.add(sourceId);
		return delete(resource, sourceIds);
	}

	/**
	 * 删除成员引用数据
	 *
	 * @param resource 源
	 * @param sourceIds 源id
	 */
	public boolean delete(int resource, Collection<Long> sourceIds) {
		LogStats stats = new LogStats("member-quote-log:");
		stats.addInfo("begin-delete-quote.");
		try {
			return this._delete(MemberQuoteResourceEnum.getEnumByIndex(resource), sourceIds, stats);
		} finally {
			stats.addInfo("end-delete-quote.");
			// Runs in finally, so the collected stats are logged even when the delete throws.
			log.info(stats.toString());
		}
	}

	/**
	 * 删除成员引用数据
	 *
	 * @param resource 数据来源类型
	 * @param sourceIds 数据来源id
	 * @return 是否删除成功
	 */
	private boolean _delete(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, final LogStats stats) {

		if (resource == null) {
			stats.addInfo("source is null.");
			return false;
		}
		if (sourceIds == null || sourceIds.isEmpty()) {
			stats.addInfo("sourceIds is null.");
			return false;
		}

		// 查询引用id
		Set<Long> quoteIds = this.queryQuoteIds(resource, sourceIds, stats);
		// 删除关系
		boolean re = this.deleteEntry(resource, sourceIds);
		// 统计引用是否还存在（如果还存在，不修改状态，不存在则更新状态）
		this.updateStates(quoteIds, stats);
		return re;
	}

	private Set<Long> queryQuoteIds(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, final LogStats stats) {

		if (resource == null || sourceIds == null || sourceIds.isEmpty()) {
			stats.addInfo("source or sourceIds is null.");
			return Collections.emptySet();
		}

		// A copy is used so that adding 0 does not change the caller's collection.
		Set<Long> _sourceIds = new HashSet<>(sourceIds);
		_sourceIds.add(0L);

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fquoteid from ").append("t_eb_memberquoteentry").append(" where ");
		sqlBuilder.append("fsourcetype = ?", resource.getType());
		sqlBuilder.append(" and ").appendIn("fsourceId",_sourceIds.toArray());

		// A linked set drops duplicate reference ids and keeps the order they were read in.
		Set<Long> quoteIds = Sets.newLinkedHashSet();
		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sqlBuilder)) {
			if (ds != null) {
				Row row;
				for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext(); ){
					row = iterator.next();
					quoteIds.add(row.getLong("fquoteid"));
				}
			}
		}
		stats.addInfo("quoteIds-size = " + quoteIds.size());
		return quoteIds;
	}

	private boolean deleteEntry(MemberQuoteResourceEnum resource, Collection<Long> sourceIds) {

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("delete from ").append("t_eb_memberquoteentry").append(" where ");
		sqlBuilder.append("fsourcetype = ?", resource.getType());
		sqlBuilder.append(" and ").appendIn("fsourceId",sourceIds.toArray());
		try{
			boolean re =  DB.execute(BgBaseConstant.epm, sqlBuilder);
			return re;
		}catch (Exception ex){
			log.error("delete-member-quote:",ex);
			// Logged and rethrown, so updateStates is not reached and the caller sees the failure.
			throw ex;
		}
	}

	private void updateStates(Set<Long> quoteIds, final LogStats stats) {
		if (quoteIds == null || quoteIds.isEmpty()) {
			stats.addInfo("quoteIds is null.");
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		// Lists which of the collected references still have entry rows after the delete.
		sql.append("select distinct fquoteid from ").append("t_eb_memberquoteentry").append(" where ");
		sql.appendIn("fquoteid", quoteIds.toArray());
		List<Long> _refIds;
		try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
			_refIds = IDUtils.toLongs(CommonServiceHelper.transDataSetByField(ds, "fquoteid"));
		}
		Set<Long> _quoteIds = new HashSet<>(quoteIds);
		// Whatever is left has no entries; for example, with quoteIds {1,2,3} and rows remaining
		// only for 2, references 1 and 3 get updated.
		_refIds.forEach(_quoteIds::remove);
		// Every reference is still in use, so no status is changed.
		if (_quoteIds.isEmpty()) {
			return;
		}

		sql = new SqlBuilder();
		sql.append("update ").append("t_eb_memberquote").append(" set fstatus = '0' where ");
		sql.appendIn("fid", _quoteIds.toArray());
		DB.execute(BgBaseConstant.epm, sql);
	}


}
