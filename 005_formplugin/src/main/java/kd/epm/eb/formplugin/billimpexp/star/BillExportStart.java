package kd.epm.eb.formplugin.billimpexp.star;

import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

/**
 * Exports the layout of a bill to a workbook the bill import can read: the columns of the bill,
 * as the handler named by "IMPORTHANDLERCLASSNAME" adjusts them.
 */
public class BillExportStart {

    private final String billKey;

    public BillExportStart(String billKey) {
        this.billKey = billKey;
    }

    public void exportData(IFormView view, Map<String, Object> params) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billKey);
        if (entityType == null) {
            return;
        }
        BillColGroup colGroup = BillImpExpUtils.getColConfig(billKey, entityType, true);
        Object handlerClass = params == null ? null : params.get("IMPORTHANDLERCLASSNAME");
        if (handlerClass != null && StringUtils.isNotEmpty(handlerClass.toString())) {
            AbstractBillImportHandler handler = createHandler(handlerClass.toString());
            if (handler != null) {
                handler.init(view, params, entityType.getDisplayName() == null ? billKey : entityType.getDisplayName().getLocaleValue());
                handler.addBillColsInfo(colGroup);
            }
        }
        Workbook workbook = BillImpExpUtils.buildXFileWithHead(colGroup);
        String title = entityType.getDisplayName() == null ? billKey : entityType.getDisplayName().getLocaleValue();
        WriteExcelUtil.downFile(view, workbook, ResManager.loadResFormat("%1引出.xlsx", "BillExportStart_0", "epm-eb-formplugin", title));
    }

    /**
     * The handler of the class named; null when the class is missing or is no bill import
     * handler, and then the columns of the bill are used as they are.
     */
    private static AbstractBillImportHandler createHandler(String className) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            return instance instanceof AbstractBillImportHandler ? (AbstractBillImportHandler) instance : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
