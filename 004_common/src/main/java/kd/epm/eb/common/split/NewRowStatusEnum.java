package kd.epm.eb.common.split;

public enum  NewRowStatusEnum {
    /**
     * The three row states that NewRowInfo can hold.
     */
    NEW,//新建
    EDIT,//修改
    DELETED;//删除
}
