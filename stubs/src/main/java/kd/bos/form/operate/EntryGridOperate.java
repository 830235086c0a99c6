/** Stand-in for the host platform's class of this name: an operation on an entry grid (new row, delete row...). */
package kd.bos.form.operate;

public class EntryGridOperate extends FormOperate {

    public EntryGridOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
