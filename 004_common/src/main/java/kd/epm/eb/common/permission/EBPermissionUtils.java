/*
 * Loads permission items from Excel sheets on the classpath into two static maps, then uses them
 * to grant a model's users their entity permissions. getPermItem() fills the maps once. It reads a
 * default workbook and then each path listed in the CACHE_PERM_PATH_EPM_KEY system property. Both
 * maps are static, so every instance from getInstance shares them. addPermByUser can first delete
 * the users' old perm_userperm rows for the model. It then takes the loaded items grouped by app
 * code, drops groups and pages that do not fit the model's app, and assigns each remaining group
 * to each user through PermissionServiceHelper.
 */
package kd.epm.eb.common.permission;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 获取授权信息
 **/
public class EBPermissionUtils {

    private static final Log log = LogFactory.getLog(EBPermissionUtils.class);

    /**
     * Prefix of the info line that logs each app group's map just before it is assigned.
     */
    private static final String PERMISSION_TAG = "budget-permission-log : ";

    /**
     * Pages removed from every app group in addPermByUser before assignment, whatever the sheets
     * list for them.
     */
    private static final List<String> ignorePages = Arrays.asList(
            "eb_analysiscanvaslist",
            "eb_analysiscanvas_design",
            "bgc_controlwarningrule",
            "eb_modeltransfer",
            "epm_model",
            "eb_adddimmaterule",
            "eb_bgcontrolporcesslist",
            "eb_billlist",
            "eb_parametercontrolset",
            "eb_modeltransfer_nbg",
            "eb_logparamsetting",
            "eb_param_setting",
            "eb_templateuser_allocate",
            "eb_usertemplatereport",
            "epm_datasource",
            "epm_modelperm",
            "epm_perm_role",
            "epm_usergroup_user_inh");

    /**
     * Each call makes a new object, but all loaded data sits in static fields, so every instance
     * reads and fills the same maps.
     */
    public static EBPermissionUtils getInstance() {
        return new EBPermissionUtils();
    }


    /**
     * 权限要素
     * key: 功能和实体级别业务编码
     * value: 操作 -> 实体业务编码 + @ + 权限项 + @ + 描述
     */
    private static final Map<String, Map<String, String>> permItemsMap = new HashMap<>();

    /**
     * Read-only view over the shared map rather than a copy, so it shows entries loaded after it
     * was taken.
     */
    public Map<String, Map<String, String>> getPermItemsMap() {
        return Collections.unmodifiableMap(permItemsMap);
    }


    /**
     * 实体具备的功能权限集合
     * key: 应用的编码
     * key: 实体  value: 功能权限集合
     */
    private static final Map<String,Map<String,List<String>>> funcPermItems = new HashMap<>() ;
    /**
     * Read-only view keyed by app code, then entity, then the list of permission items; it stays
     * empty until getPermItem() has run.
     */
    public Map<String, Map<String, List<String>>> getFuncPermItems() {
        return Collections.unmodifiableMap(funcPermItems);
    }


    private static String addedPermPath = null;

    /**
     * Zero-based column positions in each sheet row: source, operation, entity, permission item,
     * its description and app code.
     */
    private final static int sourceIndex = 0;
    private final static  int operationIndex = 1;
    private final static  int entityIndex = 2;
    private final static int permItemIndex = 3;
    private final static int permItemDescIndex = 4;
    private final static int appNumIndex = 5;

    /**
     * Loading happens only while permItemsMap is empty. The default workbook is read first, then
     * each comma-separated path, so later files add to the same maps and can replace an
     * operation's entry for a source.
     */
    public EBPermissionUtils getPermItem() {
        if (permItemsMap.isEmpty()) {
            // 默认路径
            String defaultPermPath = "permission/epm_permitemlist.xlsx";
            getPermItem(defaultPermPath);
            //系统参数可配置需要读取的权限配置文件
            String paths = System.getProperty("CACHE_PERM_PATH_EPM_KEY");
            if (StringUtils.isNotEmpty(paths)) {
                String[] pathArray = paths.split(",");
                for (String path : pathArray) {
                    getPermItem(path);
                }
            }
        }
        return this;
    }


    /**
     * Reads only the first sheet of one classpath workbook. A path that is not found is logged and
     * skipped, and an IOException is logged rather than thrown, so a bad file leaves what was
     * already loaded in place.
     */
    public void getPermItem(String permPath) {
        XSSFSheet sheet = null;
        XSSFRow row = null;
        String source = null;               //功能和实体级别业务编码
        String operation = null;
        String entityNumber = null;         //实体业务编码
        String permItem = null;             //权限要素业务编码
        String permItemDesc = null;         //权限要素业务编码 描述
        String appNum = null;               //应用编码

        Map<String, String> entityItems = null;
        Map<String, List<String>> entityPermMap = null;
        List<String> permItems = null;
        try {

            // 只读取第一个sheet里的授权信息
            try (InputStream input = getClass().getClassLoader().getResourceAsStream(permPath);) {
                if (input == null) {

                    log.error("load added permission error:", permPath);
                    return;
                }
                try (XSSFWorkbook book = new XSSFWorkbook(input);) {
                    sheet = book.getSheetAt(0);
                    int rowCount = sheet.getLastRowNum();
                    // Row 0 is the header; getLastRowNum is zero-based and inclusive, so the loop
                    // runs through the final row.
                    for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {  //从第2行开始取值
                        row = sheet.getRow(rowIndex);
                        // Rows with no cells come back from the sheet as null and are passed over.
                        if (row == null) {
                            continue;
                        }
                        source = getValue(row.getCell(sourceIndex));
                        operation = getValue(row.getCell(operationIndex));
                        entityNumber = getValue(row.getCell(entityIndex));
                        permItem = getValue(row.getCell(permItemIndex));
                        permItemDesc = getValue(row.getCell(permItemDescIndex));
                        appNum = getValue(row.getCell(appNumIndex));

                        //跳过实体或权限项为空的行
                        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(permItem)) {
                            // A row needs both an entity and a permission item; the other four
                            // columns may be blank.
                            continue;
                        }

                        // Only rows with both source and operation feed permItemsMap, and a later
                        // row with the same pair overwrites the earlier value; e.g. entity E, item
                        // P and description D are stored as "E@P@D".
                        if (StringUtils.isNotEmpty(source) && StringUtils.isNotEmpty(operation)) {
                            	// 权限力度， 资源业务编码, 权限要素@描述
                            entityItems = permItemsMap.computeIfAbsent(source, key -> new HashMap<>(16));
                            entityItems.put(operation, getPermKey(entityNumber, permItem, permItemDesc));
                        }
                        //按应用编码归集对应实体的权限项
                        entityPermMap = funcPermItems.computeIfAbsent(appNum, key -> new HashMap<>());
                        permItems = entityPermMap.computeIfAbsent(entityNumber, key -> new ArrayList<>());
                        permItems.add(permItem);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("load budget permission error:", ex);
        }
    }


    /**
     * Returns the cell text with surrounding spaces trimmed, or an empty string when the cell is
     * absent.
     */
    private String getValue(XSSFCell cell) {
        String value = "";
        if (cell != null) {
            value = cell.getStringCellValue();
        }
        return StringUtils.isNotEmpty(value) ? value.trim() : value;
    }

    private String getPermKey(String entityNumber, String permItem, String permItemDesc) {
        return entityNumber + '@' + permItem + '@' + permItemDesc;
    }


    /**
     * 根据模型找到应用，获取到所有实体的权限要素，给用户分配实体的权限
     * @param modelId 模型ID
     * @param userIds 需要分配权限的用户ID
     */
    public void addPermByUser(Long modelId, List<Long> userIds, boolean hasClearPerm) {
        // Delegates with no app code, so the app is taken from the model.
        addPermByUser(modelId, userIds, null, hasClearPerm);
    }

    /**
     * 根据模型找到应用，获取到所有实体的权限要素，给用户分配实体的权限
     * @param modelId 模型ID
     * @param userIds 需要分配权限的用户ID
     * @param appNum  应用编码，可选
     */
    public void addPermByUser(Long modelId, List<Long> userIds, String appNum, boolean hasClearPerm) {
        // Delegates with no report type, so getPermItems treats an EB model as old and only a BG
        // model as new.
        addPermByUser(modelId, userIds, appNum, null, hasClearPerm);
    }


    /**
     * 根据模型找到应用，获取到所有实体的权限要素，给用户分配实体的权限
     * @param modelId 模型ID
     * @param userIds 需要分配权限的用户ID
     * @param appNum  应用编码，可选
     */
    public void addPermByUser(Long modelId, List<Long> userIds, String appNum, String reportType, boolean hasClearPerm) {
        // A null or zero model id, or an empty user list, means nothing is deleted or granted.
        if (modelId == null || modelId == 0 || userIds.isEmpty()) {
            return;
        }
        // 给用户分配权限前，清理原有用户的权限
        if (hasClearPerm) {
            // Deleting must come before assignment; done afterwards, it would remove the grants
            // just made.
            delPermNyUser(modelId, userIds);
        }

        // 应用编码,实体,权限项
        Map<String, Map<String, List<String>>> appFuncPermItems = this.getPermItem().getFuncPermItems();

        // 应用类型
        ApplicationTypeEnum app = null;

        // With no app code given, the app comes from the model. Otherwise the code is looked up in
        // ApplicationTypeEnum, and an unknown code gives null and the exception below.
        if (StringUtils.isEmpty(appNum)) {
            app = ModelServiceHelper.getModelApp(modelId);
        } else {
            // 给定appNum，根据appNum获取应用类型
            app = ApplicationTypeEnum.getEnumByNumber(appNum);
        }

        if (app == null) {
            throw new KDBizException("AppNum is null or error ApppNum. ApppNum = " + appNum);
        }

        // entity
        String dimType = "DIM_EPM_MODEL";

        Map.Entry<String,Map<String,List<String>>> entry = null;
        Iterator<Map.Entry<String,Map<String,List<String>>>> iter = appFuncPermItems.entrySet().iterator();

        // Each pass handles one app-code group from the sheets and ends in one assign call per
        // user, so n kept groups and m users make n times m calls.
        while (iter.hasNext()) {
            entry = iter.next();			//某一个应用的 权限实体 和操作项
            String key = entry.getKey();		//应用编码
            //预算应用，管报权限点不能在预算实体上添加权限
            if(key!=null) {
                if( app == ApplicationTypeEnum.EB || app == ApplicationTypeEnum.BG){
                    // 预算应用跳过管报的实体权限
                    if(key.equals(ApplicationTypeEnum.BGM.getAppnum()) || key.equals(ApplicationTypeEnum.BGMD.getAppnum())){
                        continue;
                    }
                }
                // 管报 多维模型的 实体权限在管报实体当中
                else if (app == ApplicationTypeEnum.BGM || app == ApplicationTypeEnum.BGMD) {
                    // 预算实体权限
                    if(key.equals(ApplicationTypeEnum.EB.getAppnum())){
                        continue;
                    }
                }
            }

            //过滤模型上不需要的实体
            Map<String, List<String>> pagePerms = new HashMap(16);
            Map<String, List<String>> perms = entry.getValue();
            if (perms != null) {
                perms.forEach((pageKey, items) -> {
                    if (!ignorePages.contains(pageKey)) {
                        pagePerms.put(pageKey, items);
                    }
                });
            }

            //appId 作为map的key
            Map<String, Map<String,List<String>>> appEntityPermItemMap = new HashMap<>(16);
            //未指定应用编码时使用模型所属应用
            if (StringUtils.isEmpty(key)) {
                // A blank group key sends the grant to the model's app id. Any other key must be a
                // known app, or an exception stops the loop; groups handled before that keep their
                // grants.
                appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), getPermItems(pagePerms, app, reportType, key));
            } else {
                // 应用的id 实例的权限
                AppInfo appInfo = AppMetadataCache.getAppInfo(key);
                if (appInfo == null) {
                    throw new KDBizException(ResManager.loadResFormat("权限配置文件定义的应用编码(%1)错误，请检查权限配置文件",
                            "EBPermissionUtils_0", "epm-eb-common", new Object[]{key}));
                }
                appEntityPermItemMap.put(appInfo.getId(), getPermItems(pagePerms, app, reportType, key));
            }

            log.info(PERMISSION_TAG + (StringUtils.isEmpty(key) ? app.getAppnum() : key) + " - " + JSON.toJSONString(appEntityPermItemMap));

            // The map holds a single app id, so each call grants one group's pages on this model
            // to one user under dimension DIM_EPM_MODEL.
            for (Long userId : userIds) {
                // 针对程序添加用户权限（非主动选择 添加/删除权限），直接调用方法
                PermissionServiceHelper.userDirectAssignPerm(userId, dimType, modelId, appEntityPermItemMap, true);
            }
        }
    }


    /**
     * Narrows a group's pages for EB and BG models; for the group keyed bgc, and for other apps,
     * the input map is returned unchanged. A model counts as new when its app is BG or reportType
     * equals BG's index. Pages in allEbPage are always kept, new-EB pages only for new models and
     * other pages only for old ones. Example: app EB with a null reportType is old, so a page that
     * isNewEbPage accepts and allEbPage lacks is dropped.
     */
    private Map<String, List<String>> getPermItems(Map<String, List<String>> permItems, ApplicationTypeEnum application, String reportType, String key) {
        Map<String, List<String>> items = new HashMap<String, List<String>>(16);
        if ((!"bgc".equals(key) ) && (ApplicationTypeEnum.EB == application || ApplicationTypeEnum.BG == application)) {
            boolean newEbModel = (ApplicationTypeEnum.BG == application|| ApplicationTypeEnum.BG.getIndex().equals(reportType));
            String entityId;
            for (Map.Entry<String, List<String>> entry : permItems.entrySet()) {
                entityId = entry.getKey();
                if (NewEbAppUtil.allEbPage.contains(entityId)) {
                    items.put(entityId, entry.getValue());
                }else if (newEbModel && NewEbAppUtil.isNewEbPage(entityId)) {
                    items.put(entityId, entry.getValue());
                } else if (!newEbModel && !NewEbAppUtil.isNewEbPage(entityId)) {
                    items.put(entityId, entry.getValue());
                }
            }
            return items;
        } else {
            return permItems;
        }
    }

    /**
     * 删除之前设置的用户权限
     */
    public int delPermNyUser(Long modelId, List<Long> userIds) {
        // Same guard as addPermByUser; returns 0 without calling delete.
        if (modelId == null || modelId == 0 || userIds.isEmpty()) {
            return 0;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("org", "=", modelId));
        builder.add(new QFilter("user", "in", userIds));
        // Removes only rows whose org is this model and whose user is in the list; the same users'
        // rows on other models stay. Returns what DeleteServiceHelper.delete returns.
        return DeleteServiceHelper.delete("perm_userperm", builder.toArrays());
    }

}
