package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;

public class CaseButtonControl {

    public CaseButtonControl() {
        // GAP: body to write
    }

    public CaseButtonControl(DataLockCasePlugin dataLockCasePlugin, IFormView view) {
        // GAP: body to write
    }

    public CaseButtonControl(DataLockEntityPlugin3 dataLockEntityPlugin3, Object view) {
        // GAP: body to write
    }

    public Long getCaseId(String dataLockCaseKeyString) {
        // GAP: body to write
        return null;
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // GAP: body to write
    }

    public CasePageCache initButton() {
        // GAP: body to write
        return null;
    }

    public void setCaseByCaseId(Object id) {
        // GAP: body to write
    }

    public void onGetControl(OnGetControlArgs source) {
        // GAP: body to write
    }

    public void modelUpdate(long modelId) {
        // GAP: body to write
    }

    public void setCaseByBtnKey(String caseKey) {
        // GAP: body to write
    }
}
