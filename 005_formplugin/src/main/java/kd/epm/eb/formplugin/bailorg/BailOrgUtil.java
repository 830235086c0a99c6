package kd.epm.eb.formplugin.bailorg;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

/**
 * The workbook of the entrusted organization relations: the title row (row 3) of the template
 * sheet, read back by the import, and a sheet listing the organization views of the model.
 */
public class BailOrgUtil {

    private static final BailOrgUtil INSTANCE = new BailOrgUtil();

    /** Row of the column titles in the template sheet; the data follows it. */
    private static final int TITLE_ROW = 3;

    private BailOrgUtil() {
    }

    public static BailOrgUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The column titles: view number and name, organization number and name, entrusted
     * organization numbers and names.
     */
    public List<String> getBillTile() {
        List<String> titles = new ArrayList<>(6);
        titles.add(ResManager.loadKDString("组织视图编码", "BailOrgUtil_0", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("组织视图名称", "BailOrgUtil_1", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("预算组织编码", "BailOrgUtil_2", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("预算组织名称", "BailOrgUtil_3", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("委托组织编码", "BailOrgUtil_4", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("委托组织名称", "BailOrgUtil_5", "epm-eb-formplugin"));
        return titles;
    }

    /**
     * Writes the column titles into the title row of the first sheet; the error file has the
     * error message as its first column.
     */
    public void modifyTitleRow(BgExcelWriter excelWriter, boolean isErrorFile) {
        Sheet sheet = excelWriter.getWorkbook().getSheetAt(0);
        Row row = sheet.getRow(TITLE_ROW);
        if (row == null) {
            row = sheet.createRow(TITLE_ROW);
        }
        List<String> titles = new ArrayList<>(getBillTile());
        if (isErrorFile) {
            titles.add(0, ResManager.loadKDString("错误信息", "BailOrgUtil_6", "epm-eb-formplugin"));
        }
        for (int i = 0; i < titles.size(); i++) {
            row.createCell(i).setCellValue(titles.get(i));
        }
    }

    /**
     * Adds a sheet listing the organization views of the model, for reference when filling the
     * view columns.
     */
    public void addOrgViewInfoSheet(BgExcelWriter excelWriter, Long modelId) {
        Workbook workbook = excelWriter.getWorkbook();
        String sheetName = ResManager.loadKDString("组织视图", "BailOrgUtil_7", "epm-eb-formplugin");
        if (workbook.getSheet(sheetName) != null) {
            workbook.removeSheetAt(workbook.getSheetIndex(sheetName));
        }
        Sheet sheet = workbook.createSheet(sheetName);
        Row title = sheet.createRow(0);
        title.createCell(0).setCellValue(getBillTile().get(0));
        title.createCell(1).setCellValue(getBillTile().get(1));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
        int r = 1;
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "number,name", filter.toArray(), "number")) {
            Row row = sheet.createRow(r++);
            row.createCell(0).setCellValue(view.getString("number"));
            row.createCell(1).setCellValue(view.getString("name"));
        }
    }
}
