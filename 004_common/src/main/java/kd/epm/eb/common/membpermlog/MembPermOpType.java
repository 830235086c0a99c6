/*
 * Kinds of permission operation, each stored by its one-character code in foptype.
 */
package kd.epm.eb.common.membpermlog;

public enum MembPermOpType {
    SET('s'),

    COPY('c'),

    IMPORT('i'),

    DEL('d'),

    CP('P');

    private char value;

    MembPermOpType(char value){
        this.value = value;
    }

    public char getValue() {
        return value;
    }

}
