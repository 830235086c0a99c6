/*
 * Provisions a per-model table named t_eb_ap followed by the model id, with columns for scheme,
 * expression, data key and a decimal value, plus an index over the first three. buildTable
 * validates the model, sets the name, then creates the table and the index only when each is
 * absent.
 */
package kd.epm.eb.common.utils.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class Apportion extends ITable{

    private static final String APPORTION_TAG = "t_eb_ap";

    private Long modelId = 0L;

    public Apportion(Long modelId) {
        this.tableName = null;
        this.tableIndex = new ArrayList<String[]>();
        this.modelId = modelId;
    }

    @Override
    public List<String[]> getTableIndex() {
        return this.tableIndex;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Can be repeated, since an existing table or index is left untouched. The flag holds the
     * outcome of the last statement actually run: the index result, if run, replaces the table
     * result, and it stays true when nothing runs.
     */
    @Override
    public boolean buildTable() {
        //验证基础信息
        verify();
        String index = this.getIndex();
        //构建表名
        this.buildTableName(index);

        DBRoute epm = DBRoute.of("epm");
        boolean re = true;
        if (!DB.exitsTable(epm, tableName)) {
            re = DB.execute(epm,"create table " + tableName
                    + " (fid BIGINT DEFAULT 0 NOT NULL, fschemeid BIGINT DEFAULT 0 NOT NULL," +
                    "fexprid BIGINT DEFAULT 0 NOT NULL,fdatakey nvarchar(255), fvalue DECIMAL(19,6) NOT NULL DEFAULT 0)");
        }

        String[] tableIndex = new String[]{"ix_eb_ap" + index,
                "create index ix_eb_ap" + index + " on " + tableName + "(fschemeid, fexprid, fdatakey)"};
        if (StringUtils.isNotEmpty(tableIndex[0]) && StringUtils.isNotEmpty(tableIndex[1])) {
            if (!DB.exitsIndex(epm,this.tableName, tableIndex[0])) {
                re = DB.execute(epm,tableIndex[1]);
            }
        }
        return re;
    }

    private void verify() {
        // Null and 0 are both rejected, and any other id, negative included, is accepted.
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空","Apportion_0","epm-eb-common"));
        }
    }

    @Override
    public void buildTableName(String index) {
        if (index == null) {
            index = this.getIndex();
        }
        this.tableName = APPORTION_TAG + index;
    }

    private String getIndex(){
        return String.valueOf(modelId);
    }
}
