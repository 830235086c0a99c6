package kd.epm.eb.common.analysereport.pojo;

/**
 * @Desc 公式对象
 **/
public class Formula {
}
