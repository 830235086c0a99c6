package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import kd.bos.form.IFormView;

public class DataLockCaseSaveOp {

    public DataLockCaseSaveOp() {
        // GAP: body to write
    }

    public DataLockCaseSaveOp(DataLockCasePlugin dataLockCasePlugin, IFormView view, Object model, String key) {
        // GAP: body to write
    }

    public void delete() {
        // GAP: body to write
    }

    public boolean save() {
        // GAP: body to write
        return false;
    }

    public void setDefault() {
        // GAP: body to write
    }
}
