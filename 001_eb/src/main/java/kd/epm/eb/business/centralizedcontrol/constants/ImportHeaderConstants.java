/*
 * Defines the fixed settings for the centralized-control Excel files: three localized header
 * lists, three classpath template paths, the first data row index and one more integer.
 * CentralizedFileServiceImpl reads only the template paths and DATA_ROW_INDEX. It picks one
 * template by model type (BGMD, BG or other) for both export and blank-template download, and it
 * starts writing exported rows at DATA_ROW_INDEX. Each label is resolved through ResManager once,
 * when the class is initialised, so the lists hold the texts of the language active at that
 * moment.
 */
package kd.epm.eb.business.centralizedcontrol.constants;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class ImportHeaderConstants {

    /**
     * Twelve header labels for models that are neither BGMD nor BG, in column order, loaded from
     * the epm-eb-business bundle with keys CentralizedFileServiceImpl_16 to _27. Arrays.asList
     * gives a fixed-size list. Calling add or remove throws UnsupportedOperationException, but set
     * would still change this shared static list for every caller.
     */
    public static final List<String> IMPORT_HEADER = Arrays.asList(ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16",
                    "epm-eb-business",  new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目编码*","CentralizedFileServiceImpl_18",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织编码*","CentralizedFileServiceImpl_23",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围编码*","CentralizedFileServiceImpl_25",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围编码","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0]));

    /**
     * Row index passed to getRow for the first exported record. Each further record, and each
     * extra org-range entry, takes the next index, so two records with one entry each use rows 5
     * and 6.
     */
    public static final Integer DATA_ROW_INDEX = 5;

    /**
     * Template loaded by exportExcel and downLoadExcel when the model is neither BGMD nor BG. Both
     * methods show a tip and stop if the class loader cannot find the resource.
     */
    public static final String TEMPLATE_PATH = "excel/centralized/importTemplate.xlsx";

    /**
     * Template loaded for BGMD models. exportExcel writes two business-model columns after the
     * code column into it, which shifts every later column right by two.
     */
    public static final String BGMD_TEMPLATE_PATH = "excel/centralized/bgmdimportTemplate.xlsx";

    /**
     * Template loaded for BG models. exportExcel fills it with the same column layout as the
     * default template, starting the org-range entries at column 5.
     */
    public static final String BG_TEMPLATE_PATH = "excel/centralized/newebimportTemplate.xlsx";

    public static final int DIVIDE_INDEX = 10;

    /**
     * Sixteen labels for BGMD models: the code label, two business-model labels (keys
     * ImportHeaderConstants_0 and _1), the eleven remaining labels of IMPORT_HEADER, and two
     * custom-property labels at the end. The business-model name and number sit at columns 1 and
     * 2, the same place exportExcel writes them for BGMD rows.
     */
    public static final List<String> BGMD_IMPORT_HEADER = Arrays.asList(ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16",
                    "epm-eb-business",  new Object[0]),
            ResManager.loadKDString("业务模型名称","ImportHeaderConstants_0",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("业务模型编码*","ImportHeaderConstants_1",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目编码*","CentralizedFileServiceImpl_18",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织编码*","CentralizedFileServiceImpl_23",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围编码*","CentralizedFileServiceImpl_25",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围编码","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性名称","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性编码","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0])
    );
    /**
     * Fourteen labels for BG models: all twelve of IMPORT_HEADER in the same order, plus the two
     * custom-property labels. This matches the fourteen cells (columns 0 to 13) that exportExcel
     * fills on an entry row when no business-model columns are present.
     */
    public static final List<String> BG_IMPORT_HEADER = Arrays.asList(ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16",
                    "epm-eb-business",  new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目编码*","CentralizedFileServiceImpl_18",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织编码*","CentralizedFileServiceImpl_23",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围编码*","CentralizedFileServiceImpl_25",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围编码","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性名称","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性编码","CentralizedFileServiceImpl_27",
                    "epm-eb-business", new Object[0])
    );
}
