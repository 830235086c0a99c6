/*
 * Bundles the form view with the import settings so that a pre-import check receives both in one
 * object. The class never sets either field itself, so both start null.
 */
package kd.epm.eb.common.pojo;

import kd.bos.form.IFormView;

/**
 * 导入 前置检查pojo
 */

public class ImportCheckPojo {
    private IFormView formView;
    private ImportPojo importPojo;

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public ImportPojo getImportPojo() {
        return importPojo;
    }

    public void setImportPojo(ImportPojo importPojo) {
        this.importPojo = importPojo;
    }
}
