/*
 * Records deleted cube cells into a log table per model, named from the model object's id, and
 * prunes rows older than 60 days. log first makes sure the table exists with an fid column,
 * creating it or dropping and recreating it when needed. It then deletes old history, keeps only
 * cells whose value is null, and builds one row per kept cell. Each row holds a shared timestamp,
 * the current user, the entity and account member ids, the member map as JSON, and the old value.
 * Ids are generated for the table in one call and the rows are batch-inserted; ftype is not
 * inserted, so it takes its default 'D'.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 删除CUBE日志
 */
public class DeleteOlapDataLog {
    /**
     * Added to today as days, so rows whose modify time is more than 60 days old are deleted.
     */
    private final static int LOG_DAY_RANGE = -60;
    /**
     * The table, index and key prefixes are each suffixed with the model id; for example, id 1001
     * gives t_eb_log1001, ix_eb_log1001 and pk_eb_log1001.
     */
    private final static String LOG_TABLE_KEY = "t_eb_log";
    private final static String LOG_INDEX_KEY = "ix_eb_log";
    private final static String LOG_PK_KEY = "pk_eb_log";

    private static class InnerClass {
        private static DeleteOlapDataLog instance = new DeleteOlapDataLog();
    }

    public static DeleteOlapDataLog getInstance() {
        return InnerClass.instance;
    }

    private DeleteOlapDataLog() {

    }

    public void log(IModelCacheHelper modelCache, List<BGCell> cellList) {
        Long cubeId = modelCache.getModelobj().getId();
        String logTable = checkLogTable(cubeId);
        deleteHistory(logTable);
        // Capacity is sized for every cell even though cells with a value are skipped.
        List<Object[]> sqlParams = Lists.newArrayListWithCapacity(cellList.size());
        Long userId = UserUtils.getUserId();
        getInstance().deleteHistory(logTable);
        // One timestamp is shared by every row written in this call.
        final Timestamp time = new Timestamp(System.currentTimeMillis());
        for (BGCell cell : cellList) {
            //更新不记录日志
            if (cell.getValue() != null) {
                continue;
            }
            String orgNumber = cell.getMemberMap().get(SysDimensionEnum.Entity.getNumber());
            String accNumber = cell.getMemberMap().get(SysDimensionEnum.Account.getNumber());
            // The slot order must match the insert's column list: fid, fmodifytime, fmodifierid,
            // forgunitid, faccountid, fdata, fvalue. Slot 0 is filled with a generated id after
            // the loop.
            Object[] params = new Object[7];
            params[0] = null;
            params[1] = time;
            params[2] = userId;
            // The cell's entity and account members must resolve in the model cache, because
            // getMemberId dereferences the lookup result.
            params[3] = getMemberId(modelCache, SysDimensionEnum.Entity.getNumber(), orgNumber);
            params[4] = getMemberId(modelCache, SysDimensionEnum.Account.getNumber(), accNumber);
            params[5] = JsonUtils.getJsonString(cell.getMemberMap());
            params[6] = getOldValue(cell);
            sqlParams.add(params);
        }
        if(!sqlParams.isEmpty()){
            // Exactly one id is generated per collected row, and the ids are assigned in list
            // order.
            long[] ids = DBServiceHelper.genLongIds(logTable, sqlParams.size());
            int in = sqlParams.size();
            for(int i=0; i<in; i++){
                sqlParams.get(i)[0] = ids[i];
            }
            final String sql = "insert into " + logTable + "(fid, fmodifytime, fmodifierid, forgunitid, faccountid, fdata, fvalue) values (?,?,?,?,?,?,?)";
            DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
        }
    }

    /**
     * 取旧值，非数值时返回0
     * @param cell
     * @return
     */
    private Object getOldValue(BGCell cell){
        // An Integer 5 becomes decimal 5, while a String "5" or a null old value becomes 0.
        Object oldValue = cell.getOldValue();
        if(oldValue instanceof Number){
            return ConvertUtils.toDecimal(oldValue);
        }
        return BigDecimal.ZERO;
    }

    private Long getMemberId(IModelCacheHelper modelCache, String dimNumber, String memNumber) {
        final Member member = modelCache.getMember(dimNumber, memNumber);
        return member.getId();
    }

    public void deleteHistory(final String logTable) {
        // Calendar.add carries across year boundaries, so on the 30th day of a year the cutoff
        // falls in the previous year.
        final Timestamp time = new Timestamp(System.currentTimeMillis());
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.add(Calendar.DAY_OF_YEAR,LOG_DAY_RANGE);
        //后台清除日志
        DB.execute(BgBaseConstant.epm, "delete from " + logTable + " where fmodifytime < ?", new Object[]{calendar.getTime()});
    }

    public String getLogTable(Long cubeId) {
        return LOG_TABLE_KEY + cubeId;
    }

    /**
     * Returns the table name in every case. A table that exists but lacks fid is dropped and
     * recreated, which discards any rows it held.
     */
    public String checkLogTable(Long cubeId) {
        String logTable = getLogTable(cubeId);
        if (!SqlBatchUtils.hasTable(logTable)) {
            createLogTable(cubeId, logTable);
        }else if(!SqlBatchUtils.hasColumn(logTable, "fid")){
            //如果已经存在，但字段不对，删除重建
            dropLogTable(logTable);
            createLogTable(cubeId, logTable);
        }
        return logTable;
    }

    private void createLogTable(Long cubeId, String logTable) {

        // The primary key constraint and the index are named per model, so each model's log table
        // has its own names.
        String pkName = LOG_PK_KEY + cubeId;
        final StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(logTable).append(" (");
        sql.append("fid bigint default 0 not null, "); //日志ID
        sql.append("fmodifytime datetime, ");
        sql.append("fmodifierid bigint default 0 not null, ");
        sql.append("forgunitid bigint default 0 not null, ");
        sql.append("faccountid bigint default 0 not null, ");
        // fvalue holds up to 18 integer digits and 8 decimals, and fdata holds at most 512
        // characters of member-map JSON.
        sql.append("fvalue decimal(26,8) default 0 not null, ");
        sql.append("fdata nvarchar(512), ");//成员映射JSON
        sql.append("ftype char(1) default 'D' not null, ");//类型，默认D
        sql.append("constraint ").append(pkName).append(" primary key (fid)");
        sql.append(")");
        DB.execute(BgBaseConstant.epm, sql.toString());
        String indexName = LOG_INDEX_KEY + cubeId;
        // The index leads with fmodifytime, the column deleteHistory filters on.
        DB.execute(BgBaseConstant.epm, "create index " + indexName + " on " + logTable + " (fmodifytime, forgunitid, faccountid)");
    }
    private void dropLogTable(String logTable) {
        DB.execute(BgBaseConstant.epm, "drop table " + logTable);
    }

}
