/*
 * After a model import succeeds, rebuilds the template quote relations of the target model through
 * QuoteTemplateUpgradeService. It runs only when the result reports successful creation and a
 * target model id is set. Any exception is logged and swallowed, so a quote failure never fails
 * the import that has already finished.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * 模型导入后的引用关系处理：导入的模板的成员引用关系在目标模型下重新生成
 */
public class DMSpecialFeildQuote {

    private static final Log log = LogFactory.getLog(DMSpecialFeildQuote.class);

    private static class InnerClass {
        private static DMSpecialFeildQuote instance = new DMSpecialFeildQuote();
    }

    public static DMSpecialFeildQuote getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildQuote() {
    }

    public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam importParam) {
        if (importParam == null || importParam.getToModelID() == null || result == null || !result.isCreateSuc()) {
            return;
        }
        try {
            // The before and after log lines bracket the upgrade, so the log shows whether it
            // completed or threw.
            DataModelUtil.doLog("import_From_before_doQuoteAfterModelImport", log);
            // 重复升级：不看升级日志，按导入后的模板重新保存引用关系
            new QuoteTemplateUpgradeService().upgradeTemplateQuote(importParam.getToModelID(), true);
            DataModelUtil.doLog("import_From_after_doQuoteAfterModelImport", log);
        } catch (Exception e) {
            log.error("doQuoteAfterModelImport", e);
        }
    }
}
