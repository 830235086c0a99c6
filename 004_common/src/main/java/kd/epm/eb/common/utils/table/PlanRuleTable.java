/*
 * Provisions a per-cube table for plan rule data, named t_eb_Plan followed by the digits of the
 * cube number. It has text columns for main dimension, source and inject period, inject account
 * and dimension numbers, a decimal value, and an index on fmaindim. buildTable checks the cube
 * number, sets the name, and issues create table and create index only when each is missing.
 */
package kd.epm.eb.common.utils.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class PlanRuleTable extends ITable{

    private static final String APPORTION_TAG = "t_eb_Plan";

    private String cubeNumber;

    public PlanRuleTable(String cubeNumber) {
        this.tableName = null;
        this.tableIndex = new ArrayList<String[]>();
        this.cubeNumber = cubeNumber;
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
     * Same flow as the model-keyed table: the flag reflects the last statement run and is true
     * when both the table and the index already exist.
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
                    + " (fid BIGINT DEFAULT 0 NOT NULL, fmaindim nvarchar(255) DEFAULT ' ' NOT NULL,fsourceperiod nvarchar(255) DEFAULT ' ' NOT NULL," +
                    "finjectperiod nvarchar(255) DEFAULT ' ' NOT NULL, finjectaccount nvarchar(255) DEFAULT ' ' NOT NULL, fdimnumber  nvarchar(2000) DEFAULT ' ' NOT NULL,fvalue DECIMAL(19,6) NOT NULL DEFAULT 0)");
        }

        // Index name example: digits 2023 give ix_eb_plan2023maindim.
        String[] tableIndex = new String[]{"ix_eb_plan" + index + "maindim",
                "create index ix_eb_plan" + index + "maindim on " + tableName + "(fmaindim)"};
        if (StringUtils.isNotEmpty(tableIndex[0]) && StringUtils.isNotEmpty(tableIndex[1])) {
            if (!DB.exitsIndex(epm,this.tableName, tableIndex[0])) {
                re = DB.execute(epm,tableIndex[1]);
            }
        }
        return re;
    }

    private void verify() {
        // Requires more than four characters, so a number like ABCD is refused even though not
        // empty; digits are not checked here.
        if (StringUtils.isEmpty(cubeNumber) || cubeNumber.length() <= 4) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空","PlanRuleTable_0","epm-eb-common"));
        }
    }

    @Override
    public void buildTableName(String index) {
        if (index == null) {
            index = this.getIndex();
        }
        this.tableName = APPORTION_TAG + index;
    }

    /**
     * Keeps only digit characters in order, so CUBE2023A gives 2023. Cubes that differ only in
     * letters share one table, and a cube number without digits maps to t_eb_Plan.
     */
    private String getIndex() {
        StringBuilder sb = new StringBuilder();

        int length = cubeNumber.length();

        for (int i = 0; i < length; i++) {
            char ch = cubeNumber.charAt(i);

            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }

        return sb.toString();
    }
}
