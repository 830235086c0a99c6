package kd.epm.eb.business.ebupgrades.constants;

/**
 * 按数据库类型生成备份表的语句
 */
public interface ITableCreate {

    /**
     * 建备份表（只建结构）的语句，第一个参数是备份表名，第二个参数是源表名
     * @return
     */
    String getBackUpSql();
}
