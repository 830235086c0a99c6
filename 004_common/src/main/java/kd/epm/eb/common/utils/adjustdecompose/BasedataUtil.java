/*
 * Helpers for adjust-decompose forms. They load a base-data record by model and number from cache
 * and pass objects between forms as JSON custom parameters. They also turn zero-based column and
 * row positions into spreadsheet cell names like "D4" and supply two localized error messages.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

public class BasedataUtil {

    public static DynamicObject getDynamicObjectByNumber(Long modelId, Object number, String entityName) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", number);
        // Both filters apply together, so a record must belong to the model and carry the given
        // number.
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{modelFilter, numberFilter});
        return load;
    }

    public static void putParam(FormShowParameter parameter, String key, Object object){
        // The object is stored as a JSON string, which loadParam reads back under the same key.
        parameter.setCustomParam(key, ObjectSerialUtil.toJson(object));
    }

    public static <T> T loadParam(FormShowParameter parameter, String key){
        String customParam = (String)parameter.getCustomParam(key);
        // The target class given to the parser is Object, so T is not checked here. A type
        // mismatch only shows up where the caller uses the result.
        T t = ObjectSerialUtil.parseObject(customParam, Object.class);
        return t;
    }

    /**
     * 加载col 的列标，如A、Z、AA
     */
    private static String loadIndexName(int col) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = 26;
        int startCode = 65;
        int endCode = 91;
        String[] arr = new String[size];
        // Fills arr with "A" through "Z" from character codes 65 to 90.
        for(int i =startCode; i< endCode; i++){
            arr[i - startCode] = String.valueOf((char)i);
        }
        // Columns form a base-26 name with no zero digit. For example, 25 gives "Z", and 26 gives
        // "A" for 26/26-1=0 plus "A" for 26%26=0, which makes "AA". Likewise 27 gives "AB" and 52
        // gives "BA".
        if(col < size){
            return arr[col];
        }
        stringBuilder.append(loadIndexName(col/size - 1));
        stringBuilder.append(loadIndexName(col % size));
        return stringBuilder.toString();
    }

    /**
     * 加载col row 的名称（从0开始），比如col=3、row=3的名称是D4
     */
    public static String loadIndexName(int col, int row) {
        String pre = loadIndexName(col);
        // Adding 1 turns the zero-based row into the one-based row label, so col 3 and row 3 give
        // "D4".
        return pre + (row +1);
    }

    public static String getRowOrColErrCn(){
        String rowOrColErrCn = ResManager.loadKDString("行维或列维数据加载异常", "DynamicReportProcess_32", "epm-eb-formplugin");
        return rowOrColErrCn;
    }

    public static String getLoadParamErrCn(){
        String getLoadParamErrCn = ResManager.loadKDString("界面参数加载失败", "DynamicReportProcess_31", "epm-eb-formplugin");
        return getLoadParamErrCn;
    }

}
