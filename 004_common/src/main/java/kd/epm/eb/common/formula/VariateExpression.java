/*
 * Turns a named variable into a decimal operand by reading the current row's value from whichever
 * context evaluates the expression: a column-indexed row array, a spreadsheet row, a value map,
 * or, for any other context, the data model row. A missing value becomes zero, and a non-numeric
 * value raises a business exception. A number is rounded to two decimals and, when the name is a
 * currency column, multiplied by the context's unit data. toString prints the bare name.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.ConvertUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * 变量表达式节点
 *
 */
public class VariateExpression extends Expression {

    /**
     * 变量名称，列索引
     */
    private String indexName;

    public VariateExpression(String indexName) {
        super(null, null, "self");
        this.indexName = indexName;
    }

    @Override
    protected BigDecimal getResult() {
        BigDecimal result = null;
        ExpressionContext context = getContext();
        Object val = null;
        if (context instanceof ExpressionContextNoPage) {
            ExpressionContextNoPage contextNoPage = (ExpressionContextNoPage) context;
            Object[] rowData = contextNoPage.getRowData();
            Map<String, Integer> columnIndex = contextNoPage.getColumnIndex();
            // A name absent from the column index leaves val null, which becomes zero below.
            if (columnIndex.containsKey(indexName)) {
                int index = columnIndex.get(indexName);
                val = rowData[index];
            }
        } else if (context instanceof SheetExpressionContext) {
            SheetExpressionContext sheetExpressionContext = (SheetExpressionContext) context;
            XSSFRow row = sheetExpressionContext.getRow();
            Map<String, Integer> measureIndex = sheetExpressionContext.getMeasureIndex();
            // Sheet measure keys carry an "f" prefix, so a variable "amount" is looked up as
            // "famount".
            Integer index = measureIndex.get("f" + indexName);
            if (index != null) {
                XSSFCell cell = row.getCell(index);
                if (cell != null) {
                    String cellValue = cell.getStringCellValue();
                    val = ConvertUtils.toDecimal(cellValue);
                }
            }
        } else if (context instanceof MapExpressionContext) {
            MapExpressionContext mapExpressionContext = (MapExpressionContext) context;
            Map<String, Object> rowDataValueMap = mapExpressionContext.getRowDataValueMap();
            val = rowDataValueMap.get(indexName);
        } else {
             // Fallback for every other context type: reads the field named indexName at the
             // context's current row index.
             IDataModel dataModel = context.getDataModel();
             int index = context.getCurrentRowIndex();
             val = dataModel.getValue(indexName, index);
        }
        // A missing column, absent cell or missing map key all end up here as zero, with no
        // rounding.
        if (val == null) {
            result = BigDecimal.ZERO;
        } else {
            result = ConvertUtils.toDecimal(val);
            if (result == null) {
                throw new KDBizException(ResManager.loadKDString("当前列值非数值类型", "VariateExpression_1", "epm-eb-common"));
            }
            // For example, 12.345 becomes 12.35.
            result = result.setScale(2, RoundingMode.HALF_UP);
        }
        // The scaling runs after rounding, so the result may have more than two decimals, and a
        // zero stays zero.
        if (context.getCurrencyColumnKeys() != null && context.getCurrencyColumnKeys().contains(indexName)) {
            result = result.multiply(context.getUnitData());
        }
        return result;
    }

    @Override
    public String toString() {
        return indexName;
    }
}
