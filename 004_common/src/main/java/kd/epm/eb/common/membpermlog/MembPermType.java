/*
 * Permission kinds in the change log, each saved as its one-character code in fpermtype.
 */
package kd.epm.eb.common.membpermlog;

public enum MembPermType {

    MANAGER('m'), // 维度成员管理权限

    DATA('d'), // 数据权限

    GIVE('g'), // 维度成员授权权限

    MAD('b'),

    DAG('c'),

    ALL('a') // 所有权限
    ;

    private char value;

    MembPermType(char value){
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
