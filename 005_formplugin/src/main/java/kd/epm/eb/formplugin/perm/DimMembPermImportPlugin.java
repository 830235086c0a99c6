/*
 * Runs an import dialog that turns uploaded Excel workbooks into member data permissions (form
 * type member) or dimension management permissions (form type manage), and builds the matching
 * download templates. Uploads add file URLs to a JSON list in the page cache. The OK button reads
 * each workbook, checks its template, header cells (model, business model, dimensions) and rows,
 * groups the rows by dimension and then by user, and saves one batch of records per dimension.
 * Errors are gathered per sheet row in errorMap and written into an extra red column of an error
 * workbook that is offered for download. validModel must run first, because it sets
 * modelCacheHelper, propCache and the cached model id that later steps read.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成员数据权限及维度管理权限导入插件
 */
public class DimMembPermImportPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Used only to record unexpected import failures and failures while writing the operation log.
     */
    private static final Log LOG = LogFactory.getLog(DimMembPermImportPlugin.class);
    /**
     * Shared cell helpers: getRow and getCell are used for every row and cell access, and
     * getCellStringValue is how cell text is read throughout.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    /**
     * Supplies the localised header labels compared in validTemplate, the column builder for
     * combination templates, sheet renaming, and the level comparison used when searching parent
     * and child rows.
     */
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();
    /**
     * Form type values stored under the formType page-cache entry. They choose between the data
     * permission columns (include, read, write, give) and the single management column, and they
     * pick templates, file names and the error column.
     */
    private static final String MEMBER = "member";
    private static final String MANAGE = "manage";

    /**
     * Marker returned by getStringCellValue for any permission cell that is neither Y, N nor
     * empty. Every permission parser treats it as an invalid entry, not as a value.
     */
    private static final String OTHER = "other";
    /**
     * Error messages per zero-based sheet row number. Insertion order is kept, so the error column
     * is filled in the order rows first failed, and a set per row drops repeated messages. It is
     * cleared before each uploaded file, and many checks test whether it is empty to decide
     * whether to go on.
     */
    private Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16, 0.75F, false);
    /**
     * Row keys already reported as conflicting with another row of the same user; the doValid
     * methods skip these keys. validPermByDimension clears it before each user, so marks never
     * carry over from one user to the next.
     */
    private Set<String> errorKeySet = new HashSet<>(16);

    /**
     * Model cache set by validModel during import or by fillModelData during template download.
     * Dimension, member and view lookups all go through it, so it is null until one of those two
     * methods has run.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Property value cache of the imported model, set only in validModel. Property rows, whose
     * member cell contains '!', are resolved through it with keys of the form dimension!property.
     */
    private MemberPropCache propCache;
    /**
     * Combination state set by validDimension when the sheet's dimension cell contains '#'.
     * dimPermGroupNumber holds the combination joined in the model's dimension order and
     * dimPermGroupSize its count; a size of 0 means a single-dimension import. The size fixes the
     * column layout: dimension i sits at column 3+4i, its member at 5+4i, and the four permission
     * cells at 3+4n to 6+4n.
     */
    private boolean isDimensionGroup = false;
    private String dimPermGroupNumber = StringUtils.EMPTY;
    private int dimPermGroupSize = 0;
    /**
     * 交叉组合维度连接符
     */
    private static final String DIMENSION_SPLIT = "#";

    /**
     * Account members keyed by number and by id, filled by initAccountMemberMap. getMember and
     * getMemberById read these maps instead of dimension views for the Account dimension, so which
     * account members are accepted depends on the model and business model when the maps were
     * filled.
     */
    private Map<String, Member> accountMemberMap = new HashMap<>(16);
    private Map<Long, Member> accountIdMemberMap = new HashMap<>(16);

    /**
     * Per-file outcome flags reset before each workbook. errorFlag is set when errorMap has any
     * entry; insertFlag is set as soon as one permission bit is staged for saving. Together they
     * choose between the close, partial-success and failure messages in click.
     */
    private boolean errorFlag = false;
    private boolean insertFlag = false;


    @Override
    public void registerListener(EventObject e) {
        // Sends the three buttons to click and the attachment panel's upload and remove events to
        // upload and afterRemove.
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload", "btndwntemp"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies model, formType and bizModel from the show parameters into the page cache, where
        // every later handler looks for them. getModelId and getBizModel parse these strings and
        // fall back to 0 when they are missing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //EBTIP:基于getpagecache实现
        if (customParams != null) {
            Object model = customParams.get("model");
            if (model != null) {
                this.getPageCache().put("model", String.valueOf(model));
            }
            String formType = (String) customParams.get("formType");
            if (StringUtils.isNotEmpty(formType)) {
                this.getPageCache().put("formType", formType);
            }
            Object bizModel = customParams.get("bizModel");
            if (bizModel != null) {
                this.getPageCache().put("bizModel", String.valueOf(bizModel));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Import path: each uploaded URL is processed in turn with the per-file state reset first.
        // Template path: a bundled template is filled with the caller's model, dimensions and
        // users and offered for download.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                String file_url = this.getPageCache().get("file_url");
                // A missing list and an empty list (after every attachment was removed) both stop
                // the import with the same message before any workbook is read.
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
                }
                List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
                if (urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
                }
                for (String url : urls) {
                    errorMap.clear();
                    errorKeySet.clear();
                    errorFlag = false;
                    insertFlag = false;

                    // The temp-file cache is addressed by the configKey and id query parameters of
                    // the upload URL. For a URL ending in ?configKey=k&id=7 the map becomes
                    // {configKey=k, id=7}; each parameter is expected to contain '='.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    // The workbook is parsed whole from the cached content. The same object is
                    // later passed to fillErrorMsg, so the error cells are added beside the user's
                    // own data.
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    // May throw KDBizException when the header layout does not match a template;
                    // that ends the whole click through the catch below.
                    handleInputStream(sheets);
                    // Flags are fields and are reset before each uploaded file is handled.
                    if (!errorFlag) {
                        // With no errors, the result text goes back to the parent form and the
                        // dialog closes. With errors, a tip is shown, the outcome is kept in the
                        // page cache for beforeClosed, and the annotated workbook is offered for
                        // download.
                        if (insertFlag) {
                            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "DimMembPermImportPlugin_4",
                                    "epm-eb-formplugin", new Object[0]));
                        } else {
                            this.getView().returnDataToParent
                                    (ResManager.loadKDString("没有需要导入的数据", "DimMembPermImportPlugin_45",
                                            "epm-eb-formplugin", new Object[0]));
                        }
                        // The dialog is closed as soon as a file passes without errors.
                        this.getView().close();
                    } else {
                        if (insertFlag) {
                            this.getView().showTipNotification(ResManager.loadKDString("部分插入成功,已下载对应错误文件",
                                    "DimMembPermImportPlugin_5",
                                    "epm-eb-formplugin", new Object[0]));
                            // beforeClosed reads this back, so closing the dialog after a partial
                            // success still reports it to the parent form.
                            this.getPageCache().put("insertFlag", "true");
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("导入失败,已下载对应错误文件",
                                    "DimMembPermImportPlugin_6",
                                    "epm-eb-formplugin", new Object[0]));
                            this.getPageCache().put("insertFlag", "false");
                        }
                        // Must follow handleInputStream, because errorMap is filled there and
                        // written into the uploaded workbook here.
                        XSSFWorkbook errorSheets = fillErrorMsg(sheets);
                        this.downloadErrorFile(xssToInputSteam(errorSheets));
                    }
                    // Runs for both outcomes, but addOpLog writes an entry only when something was
                    // inserted.
                    addOpLog();
                }

            } catch (Exception e) {
                // Business exceptions keep their message for the user; any other failure is logged
                // in full and replaced by a generic message.
                if (e instanceof KDBizException) {
                    throw new KDBizException(e.getMessage());
                }
                LOG.error("DimMembPermImportError", e);
                throw new KDBizException(ResManager.loadKDString("权限引入异常，请联系管理员。", "DimMembPermImportPlugin_68",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else if ("btndwntemp".equals(key)) {
            // The management template is the default; only form type member switches to the data
            // template.
            String path = "dimperm/dimensionmanage_template.xlsx";
            Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
            String formType = (String) paramMap.get("formType");
            if (MEMBER.equals(formType)) {
                path = "dimperm/memberdata_template.xlsx";
            }
            InputStream inputStream = null;
            InputStream xssToInputSteam = null;
            String fileName = null;
            try {
                inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
                if (inputStream != null) {
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    String dimensionStr = (String) paramMap.get("dimensions");
                    if (MANAGE.equals(formType)) {
                        fileName = ResManager.loadKDString("维度管理权限导入模板.xlsx", "DimMembPermImportPlugin_2",
                                "epm-eb-formplugin", new Object[0]);
                        fillManageData(sheets.getSheetAt(0), paramMap);
                    } else if (MEMBER.equals(formType)) {
                        // A '#' in the requested dimensions means a combination, whose template
                        // needs one group of four columns per dimension built at run time.
                        if (StringUtils.isNotEmpty(dimensionStr) && (dimensionStr.contains(DIMENSION_SPLIT))) {
                            dimPermImportUtil.buildDimensionColumn(dimensionStr, sheets.getSheetAt(0));
                        }

                        fileName = ResManager.loadKDString("成员数据权限导入模板.xlsx", "DimMembPermImportPlugin_3",
                                "epm-eb-formplugin", new Object[0]);
                        fillMemberData(sheets.getSheetAt(0), paramMap);
                    }
                    // Sheet names are set from the form type and dimensions after the content has
                    // been filled.
                    dimPermImportUtil.transSheetName(sheets, formType, dimensionStr);
                    xssToInputSteam = xssToInputSteam(sheets);
                    // The filled workbook is saved to the temp-file cache and its URL is sent to
                    // the client as a download action; an empty URL sends nothing.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, xssToInputSteam, 10000);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getView().getService(IClientViewProxy.class).addAction("download", url);
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            } finally {
                // Both streams are closed here, and close failures are ignored so they cannot hide
                // an earlier exception.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (xssToInputSteam != null) {
                    try {
                        xssToInputSteam.close();
                    } catch (IOException ignored) {
                    }
                }


            }

        }
    }

    /**
     * Writes one operation-log entry naming the model, the optional business model and the
     * permission group after a file with inserted rows. Failures are only logged, so a logging
     * problem cannot turn a finished import into an error.
     */
    private void addOpLog() {
        if (insertFlag) {
            try {
                Long modelId = getModelId();
                Long bizModel = getBizModel();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                String modelNumber = modelCacheHelper.getModelobj().getNumber();
                String formType = this.getPageCache().get("formType");
                // Member imports are logged under the data permission group and all others under
                // the management group.
                String permType = MEMBER.equals(formType) ? PermGroupEnum.DATA.getName() : PermGroupEnum.MANAGER.getName();
                String bizModelNum = "";
                // The business model number is added only for member imports on models for which
                // neither isModelByEB nor isModelByNewEB holds.
                boolean needBizModel = MEMBER.equals(formType)
                        && !modelCacheHelper.getModelobj().isModelByEB() && !modelCacheHelper.getModelobj().isModelByNewEB();
                if (needBizModel) {
                    bizModelNum = (String) CommonServiceHelper.getValueFromDB("eb_businessmodel",
                            "number", "id", new Object[]{bizModel});
                    bizModelNum = ResManager.loadKDString("、业务模型“%s”", "MembPermCopyPlugin_7", "epm-eb-formplugin"
                            , bizModelNum);
                }
                OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(),
                        this.getModel().getDataEntityType().getName(),
                        ResManager.loadKDString("引入", "DimMembPermImportPlugin_72", "epm-eb-formplugin"),
                        ResManager.loadResFormat("引入体系“%1”%2的成员%3权限记录",
                                "DimMembPermImportPlugin_73", "epm-eb-formplugin", modelNumber, bizModelNum,
                                permType));
            } catch (Exception e) {
                LOG.error(e);
            }

        }
    }

    /**
     * 将错误信息写入工作簿
     */
    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets) {
        return doFillErrorMsgInBook(sheets);
    }

    /**
     * Writes an error column into the first sheet: a red header in title row 4 and, for each row
     * in errorMap, its messages joined by ';' and a line break, also in red.
     */
    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        String formType = this.getPageCache().get("formType");
        // The error column sits right after the last permission column: 8 for management (manage
        // at 7), 11 for a single dimension (give at 10), and 7+4n for n combined dimensions, so
        // n=2 puts it at 15 after give at 14.
        int index = 8;
        if (MEMBER.equals(formType)) {
            index = dimPermGroupSize == 0 ? 11 : 7 + dimPermGroupSize * 4;
        }
        XSSFRow errorRow = sheetAt.getRow(4);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "DimMembPermImportPlugin_42",
                "epm-eb-formplugin", new Object[0]));
        sheetAt.setColumnWidth(index, 4000);
        POIUtils.setCellStyleOfRed(errorCell);
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            // Keys of errorMap were taken from rows of this sheet, so getRow returns the row that
            // failed.
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            fileImportUtils.setCellStringValue(cell, StringUtils.join(entry.getValue(), ";\n"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    /**
     * Order matters: fillModelData sets modelCacheHelper and the tmpIsBGMDModel page entry that
     * fillBizModelData, fillDimensionData and fillUserInfoData read.
     */
    private void fillMemberData(XSSFSheet sheet, Map<String, Object> paramMap) {
        fillModelData(sheet, paramMap);
        fillBizModelData(sheet, paramMap);
        fillDimensionData(sheet, paramMap);
        fillUserInfoData(sheet, paramMap);
    }

    /**
     * Prefills one data row per user and member starting at row 5, just below title row 4: type,
     * user number and name in columns 0 to 2, dimension number and name in 3 and 4, member number
     * and name in 5 and 6. Two users and three members give rows 5 to 10.
     */
    private void fillUserInfoData(XSSFSheet sheet, Map<String, Object> paramMap) {
        String userInfoStr = (String) paramMap.get("userInfoList");
        List<UserInfo> userInfoList = new ArrayList<>(10);
        String formType = (String) paramMap.get("formType");
        if (userInfoStr != null) {
            userInfoList = SerializationUtils.deSerializeFromBase64(userInfoStr);
        }
        int index = 5;
        String dimensionStr = (String) paramMap.get("dimensions");
        List<Member> members = new ArrayList<>(10);
        // Without a dimensions parameter the member list stays empty and no rows are written, even
        // when users are passed.
        if (dimensionStr != null) {
            Long biModelId = ConvertUtils.toLong(paramMap.get("bizModel"));
            if (dimensionStr.contains(DIMENSION_SPLIT)) {
                //交叉组合不填充用户成员数据
                return;
            }
            // contains matches the Account number anywhere in the text. The map is then used below
            // only for member templates; other form types read Account members from the business
            // model's view like any other dimension.
            if (dimensionStr.contains(SysDimensionEnum.Account.getNumber())) {
                initAccountMemberMap();
            }
            // Several dimensions separated by ',' are handled in the order given, each adding all
            // of its members.
            String[] split = dimensionStr.split(",");
            for (String s : split) {
                if (MEMBER.equals(formType) && SysDimensionEnum.Account.getNumber().equals(s)) {
                    members.addAll(accountMemberMap.values());
                } else {
                    // The view is chosen by business model id and dimension number, so only
                    // members of that view are offered.
                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(biModelId, s);
                    members.addAll(modelCacheHelper.getMembers(viewId, s));
                }
            }
        }
        for (UserInfo userInfo : userInfoList) {
            // The type column uses the same localised labels that validMustInput later accepts, so
            // a filled template passes that check unchanged.
            String type = userInfo.isUserGroup() ? dimPermImportUtil.getLocalName("userGroup") : dimPermImportUtil.getLocalName("user");
            String number = userInfo.getNumber();
            String name = userInfo.getName();
            for (Member member : members) {
                //详情放下一行
                XSSFRow row = sheet.createRow(index);
                String dimensionNumber = member.getDimension().getNumber();
                String dimensionName = member.getDimension().getName();
                fileImportUtils.getCell(row, 0).setCellValue(type);
                fileImportUtils.getCell(row, 1).setCellValue(number);
                fileImportUtils.getCell(row, 2).setCellValue(name);
                fileImportUtils.getCell(row, 3).setCellValue(dimensionNumber);
                fileImportUtils.getCell(row, 4).setCellValue(dimensionName);
                fileImportUtils.getCell(row, 5).setCellValue(member.getNumber());
                fileImportUtils.getCell(row, 6).setCellValue(member.getName());
                index++;
            }
        }
    }

    /**
     * Reads the model id from the page cache; 0 when it was never set. A value that is not a
     * number would make parseLong throw.
     */
    private Long getModelId() {
        String model = this.getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)) {
            return Long.parseLong(model);
        }
        return 0L;
    }

    /**
     * Business model id from the page cache, which validBizModel may overwrite with the id found
     * in the workbook. 0 means no business model and is passed on as such to record queries and
     * saves.
     */
    private Long getBizModel() {
        String bizModel = this.getPageCache().get("bizModel");
        if (StringUtils.isNotEmpty(bizModel)) {
            return Long.parseLong(bizModel);
        }
        return 0L;
    }

    /**
     * Row 1 holds the business model. Its number and name are written only when a bizModel
     * parameter exists, and the row is hidden unless fillModelData marked the model as BGMD; a
     * missing tmpIsBGMDModel entry parses as false and also hides it.
     */
    private void fillBizModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow bizModelRow = sheet.getRow(1);
        Object bizModel = paramMap.get("bizModel");
        String bizModelName = null;
        String bizModelNumber = null;
        if (bizModel != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizModel, "eb_businessmodel");
            if (dynamicObject != null) {
                bizModelName = dynamicObject.getString("name");
                bizModelNumber = dynamicObject.getString("number");
            }
            fileImportUtils.getCell(bizModelRow, 1).setCellValue(bizModelNumber);
            fileImportUtils.getCell(bizModelRow, 2).setCellValue(bizModelName);
        }
        String tmpIsBGMDModel = this.getPageCache().get("tmpIsBGMDModel");
        if (!Boolean.parseBoolean(tmpIsBGMDModel)) {
            bizModelRow.setZeroHeight(true);
        }
    }

    /**
     * Row 2 gets the raw dimension parameter in column 1 and the dimension names joined by '+' in
     * column 2, so A#B with names Alpha and Beta becomes Alpha+Beta. At least one listed number
     * must resolve to a dimension, since the last '+' is located with lastIndexOf and removed.
     */
    private void fillDimensionData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow dimensionRow = sheet.getRow(2);

        String dimensionStr = (String) paramMap.get("dimensions");

        if (dimensionStr != null) {
            // The dimension list is split on "#" and on ",".
            String[] split = dimensionStr.split("[#,]");
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : split) {
                Dimension dimension = modelCacheHelper.getDimension(s);
                if (dimension != null) {
                    stringBuilder.append(dimension.getName()).append("+");
                }
            }
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("+"));
            fileImportUtils.getCell(dimensionRow, 1).setCellValue(dimensionStr);
            fileImportUtils.getCell(dimensionRow, 2).setCellValue(stringBuilder.toString());
        }
    }

    /**
     * Serializes the whole workbook into memory and returns a stream over the bytes, so the result
     * stays readable whatever happens to the workbook afterwards.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Management templates fill only the model row and the user rows; they have no business model
     * or dimension header to fill.
     */
    private void fillManageData(XSSFSheet sheet, Map<String, Object> paramMap) {
        fillModelData(sheet, paramMap);
        fillUserInfoData(sheet, paramMap);
    }

    /**
     * Row 0 receives the model's show number and name; both stay null when the model parameter is
     * absent or unknown. A found model also sets modelCacheHelper and caches whether it is a BGMD
     * model for fillBizModelData.
     */
    private void fillModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow row = sheet.getRow(0);
        Object model = paramMap.get("model");
        String modelNumber = null;
        String modelName = null;
        if (model != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(model, "epm_model");
            if (dynamicObject != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                this.getPageCache().put("tmpIsBGMDModel", String.valueOf(isBGMDModel));

                modelName = dynamicObject.getString("name");
                modelNumber = dynamicObject.getString("shownumber");
            }
        }

        fileImportUtils.getCell(row, 1).setCellValue(modelNumber);
        fileImportUtils.getCell(row, 2).setCellValue(modelName);
    }

    /**
     * Runs one workbook through validation and saving. The template check throws on a wrong
     * layout, header errors stop before any data row is read, and otherwise rows are grouped by
     * dimension and checked per user. errorFlag ends true whenever errorMap holds anything,
     * including row errors from a run that also inserted records.
     */
    private void handleInputStream(XSSFWorkbook sheets) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        // 校验模板
        validTemplate(sheetAt);
        if (validBaseInfo(sheetAt)) {
            // 校验通过
            this.getPageCache().put("baseInfoCheck", "pass");
            //缓存引入用户
            cacheCurrentUserString();
            // 按维度进行分类
            Map<String, List<XSSFRow>> stringListMap = resolveSheetByDimension(sheets);
            // No usable rows but some row errors: nothing is checked or saved. With no rows and no
            // errors the method goes on and finds nothing to save.
            if (stringListMap.size() == 0 && errorMap.size() > 0) {
                errorFlag = true;
                return;
            }
            // 校验权限
            validPermByDimension(stringListMap);
            // Cleared again so the next file recomputes whether the importing user manages the
            // model.
            this.getPageCache().put("currentUserIsModelManage", "");
            errorFlag = errorMap.size() > 0;
        } else {
            errorFlag = true;
            //基础信息有误终止处理
            this.getPageCache().remove("baseInfoCheck");
        }
        if (!errorMap.isEmpty()) {
            errorFlag = true;
        }
    }

    /**
     * Checks and saves rows dimension by dimension. Rows are grouped by user key type-number:id
     * and then by member key, the existing records of all those users are loaded once, each user's
     * rows are validated against them, and the staged records are saved in one batch per
     * dimension.
     */
    private void validPermByDimension(Map<String, List<XSSFRow>> map) {
        String formType = this.getPageCache().get("formType");
        boolean manager = false;
        // Importing users who manage this model skip the give-permission check in validMemberPerm;
        // the flag reaches that method through the page cache.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        if (modelIds.contains(getModelId())) {
            manager = true;
        }
        this.getPageCache().put("currentUserIsModelManage", String.valueOf(manager));
        // The list iterator starts at the end, so dimensions are processed in reverse order of
        // their first appearance in the sheet.
        ListIterator<Map.Entry<String, List<XSSFRow>>> iterator = (new ArrayList<>(map.entrySet())).listIterator(map.size());
        // Number-to-id maps for users and groups, written by cacheUserAndGroup during
        // resolveSheetByDimension.
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = SerializationUtils.deSerializeFromBase64(totalUser);
        }
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        while (iterator.hasPrevious()) {

            List<DimMembPermRecord> permList = new ArrayList<>(10);
            Map.Entry<String, List<XSSFRow>> entry = iterator.previous();
            String dimensionNumber = entry.getKey();
            //用户+维度分组
            Map<String, Map<String, List<XSSFRow>>> userDimensionMap = new HashMap<>(16);
            // 查询当前批量用户权限
            Set<Long> userIds = new HashSet<>(16);
            // 将维度进行缓存
            this.getPageCache().put("currentDimension", dimensionNumber);
            // Later steps read the current dimension from the page cache instead of a parameter,
            // so this entry must be written before the user loop.
            if (dimensionNumber != null) {
                // 缓存当前维度的视图
                getOrCacheViewMap(dimensionNumber);
                List<XSSFRow> data = entry.getValue();
                String[] numSplit = dimensionNumber.split(DIMENSION_SPLIT);
                List<String> dimNums = Arrays.asList(numSplit);
                Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
                for (XSSFRow row : data) {
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell memberCell = fileImportUtils.getCell(row, 5);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String memberNumber = fileImportUtils.getCellStringValue(memberCell);
                    // The member key gets a suffix that tells members from properties: a cell
                    // containing '!' is a property and gets the property category index, any other
                    // cell the member index. The suffix keeps a member and a property with similar
                    // text apart.
                    if (memberNumber.contains("!")) {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Property.getIndex();
                    } else {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                    }
                    // 此行为交叉组合权限引入
                    if (this.isDimensionGroup) {
                        //将维度和成员组合
                        String[] split = dimPermGroupNumber.split(DIMENSION_SPLIT);
                        // For a combination the key is rebuilt from all member cells in the
                        // combination's order, whatever the column order in the sheet: with
                        // combination A#B and a row holding B and b1 at columns 3 and 5 and A and
                        // a1 at 7 and 9, the key lists a1 first, then b1, each with its suffix,
                        // joined by '#'. The trailing '#' is cut off below.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String dimension : split) {
                            for (int j = 0; j < this.dimPermGroupSize; j++) {
                                String dimensionStr = getCellStringByRowAndIndex(row, 3 + 4 * j);
                                if (StringUtils.equals(dimension, dimensionStr)) {
                                    String memberStr = getCellStringByRowAndIndex(row, 5 + 4 * j);
                                    if (memberStr.contains("!")) {
                                        stringBuilder.append(memberStr).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append(DIMENSION_SPLIT);
                                    } else {
                                        stringBuilder.append(memberStr).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(DIMENSION_SPLIT);
                                    }
                                }
                            }
                        }
                        memberNumber = stringBuilder.substring(0, stringBuilder.length() - 1);
                    }
                    // User and group numbers are looked up in separate maps; rows with unknown
                    // numbers were already dropped in resolveSheetByDimension.
                    Long id;
                    if (dimPermImportUtil.getLocalName("user").equals(type)) {
                        id = userMap.get(number);
                    } else {
                        id = groupMap.get(number);
                    }
                    userIds.add(id);
                    StringBuilder sb = new StringBuilder();
                    sb.append(type).append("-").append(number).append(":").append(id);
                    // Rows are nested under user key and then member key; a second row for the
                    // same user and member lands in the same list and is reported below as a
                    // duplicate.
                    Map<String, List<XSSFRow>> stringSetMap = userDimensionMap.get(sb.toString());
                    if (stringSetMap == null) {
                        stringSetMap = new LinkedHashMap<>(16);
                        List<XSSFRow> rowSet = new ArrayList<>(10);
                        rowSet.add(row);
                        stringSetMap.put(memberNumber, rowSet);
                    } else {
                        List<XSSFRow> rows = stringSetMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(10));
                        rows.add(row);
                        stringSetMap.put(memberNumber, rows);
                    }
                    userDimensionMap.put(sb.toString(), stringSetMap);
                }
                // Existing records of every user in this dimension are read in one query, for the
                // data group on member forms and the management group on manage forms.
                if (MEMBER.equals(formType)) {
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds, PermGroupEnum.DATA);
                } else if (MANAGE.equals(formType)) {
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds, PermGroupEnum.MANAGER);
                }
                for (Map.Entry<String, Map<String, List<XSSFRow>>> mapEntry : userDimensionMap.entrySet()) {
                    // Conflict marks belong to one user, so they are cleared before each user's
                    // rows.
                    errorKeySet.clear();
                    String key = mapEntry.getKey();
                    String number = "";
                    if (StringUtils.isNotEmpty(key)) {
                        // The user id and number go into the page cache for doValidManagePerm and
                        // doValidMemberPerm. For the key User-u01:123 the id is 123 and the number
                        // u01.
                        this.getPageCache().put("userId", key.split(":")[1]);
                        String[] split = key.split("-");
                        number = split[1].split(":")[0];
                        this.getPageCache().put("userNumber", number);
                    }
                    Map<String, List<XSSFRow>> value = mapEntry.getValue();
                    Map<String, XSSFRow> rowMap = new LinkedHashMap<>(16);
                    for (Map.Entry<String, List<XSSFRow>> stringSetEntry : value.entrySet()) {
                        //根据!后面的序列判断是属性还是成员，1:成员 2:属性

                        List<XSSFRow> xssfRows = stringSetEntry.getValue();
                        String memberNumber = stringSetEntry.getKey();
                        // Every row of a duplicated member key gets the error and none of them is
                        // validated or saved; only single rows reach rowMap.
                        if (CollectionUtils.isNotEmpty(xssfRows) && xssfRows.size() > 1) {
                            //根据成员或者是属性将错误重复记录放到对应 行的错误信息里
                            String errorMsg = ResManager.loadResFormat("用户%1的维度%2的维度成员/属性存在多行",
                                    "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
                            for (XSSFRow xssfRow : xssfRows) {
                                putErrorMsg(xssfRow, errorMsg);
                            }
                            continue;
                        }
                        rowMap.put(memberNumber, xssfRows.get(0));
                    }
                    //同一个用户权限校验
                    if (MANAGE.equals(formType)) {
                        // Each validator adds at most one record, this user's, to permList.
                        ValidManagePerm(rowMap, permRecordMap, permList);
                    } else if (MEMBER.equals(formType)) {
                        validMemberPerm(rowMap, permRecordMap, permList);
                    }
                }
                // Saved once per dimension after all users, tagged as an import operation.
                MembPermRecordUtil.batchSavePermRecord(permList, dimNums, getBizModel(), getModelId(), MembPermOpType.IMPORT);
            }
        }

    }

    /**
     * Builds the type:number text for the logged-in user with the localised user label, the same
     * format resolveSheetByDimension builds for each row, so rows for the importing user can be
     * rejected. Without a loaded user the text is only the label.
     */
    private void cacheCurrentUserString() {
        Long userId = UserUtils.getUserId();
        StringBuilder stringBuilder = new StringBuilder(dimPermImportUtil.getLocalName("user"));
        String number = "";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
            stringBuilder.append(":").append(number);
        }
        this.getPageCache().put("currentUser", stringBuilder.toString());
    }

    /**
     * 校验模板
     */
    private void validTemplate(XSSFSheet sheetAt) {
        // Compares fixed header cells with localised labels and throws on the first mismatch, so a
        // workbook from another template is rejected before any row is read.
        String formType = this.getPageCache().get("formType");
        XSSFRow modelRow = fileImportUtils.getRow(sheetAt, 0);
        XSSFRow bizModelRow = fileImportUtils.getRow(sheetAt, 1);
        XSSFRow dimensionRow = fileImportUtils.getRow(sheetAt, 2);
        //交叉组合引入模板维度头【3,7,11,15……】
        String cellStringByRowAndIndex = getCellStringByRowAndIndex(dimensionRow, 1);
        // dimensionTempSize counts the parts of a '#'-joined dimension cell and stays 0 for a
        // single dimension or a comma list.
        int dimensionTempSize = 0;
        if (StringUtils.isNotEmpty(cellStringByRowAndIndex) && cellStringByRowAndIndex.contains(DIMENSION_SPLIT)) {
            String[] split = cellStringByRowAndIndex.split(DIMENSION_SPLIT);
            dimensionTempSize = split.length;
        }
        XSSFRow titleRow = fileImportUtils.getRow(sheetAt, 4);
        String model = getCellStringByRowAndIndex(modelRow, 0);
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("model"), model)) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                    "epm-eb-formplugin", new Object[0]));
        }
        if (MEMBER.equals(formType)) {
            String bizModel = getCellStringByRowAndIndex(bizModelRow, 0);
            String dimension = getCellStringByRowAndIndex(dimensionRow, 0);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("bizModel"), bizModel) ||
                    !StringUtils.equals(dimPermImportUtil.getLocalName("dimension"), dimension)
            ) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin", new Object[0]));
            }

            for (int i = 0; i <= dimensionTempSize; i++) {
                //维度描述的编号
                String dimensionNumber = getCellStringByRowAndIndex(titleRow, 3);
                //成员描述的编号
                String memberNumber = getCellStringByRowAndIndex(titleRow, 5);
                if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber) ||
                        !StringUtils.equals(dimPermImportUtil.getLocalName("membOrPropNumber"), memberNumber)
                ) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                            "epm-eb-formplugin", new Object[0]));
                }
            }
            // Permission headers shift by four columns per extra combined dimension: with no
            // combination they are at columns 7 to 10, with two dimensions at 11 to 14, with three
            // at 15 to 18.
            String include = getCellStringByRowAndIndex(titleRow,
                    dimensionTempSize == 0 ? 7 : 7 + (dimensionTempSize - 1) * 4);
            String read = getCellStringByRowAndIndex(titleRow,
                    dimensionTempSize == 0 ? 8 : 8 + (dimensionTempSize - 1) * 4);
            String write = getCellStringByRowAndIndex(titleRow,
                    dimensionTempSize == 0 ? 9 : 9 + (dimensionTempSize - 1) * 4);
            String give = getCellStringByRowAndIndex(titleRow,
                    dimensionTempSize == 0 ? 10 : 10 + (dimensionTempSize - 1) * 4);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("include"), include) ||
                    !StringUtils.equals(DimMembPermType.READ.getName(), read) ||
                    !StringUtils.equals(DimMembPermType.WRITE.getName(), write) ||
                    !StringUtils.equals(DimMembPermType.GIVE.getName(), give)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else if (MANAGE.equals(formType)) {
            // Management templates have one permission column, the manager header at column 7.
            String manage = getCellStringByRowAndIndex(titleRow, 7);
            if (!StringUtils.equals(DimMembPermType.MANAGER.getName(), manage)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin", new Object[0]));
            }
            String dimensionNumber = getCellStringByRowAndIndex(titleRow, 3);
            String membOrPropNumber = getCellStringByRowAndIndex(titleRow, 5);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber) ||
                    !StringUtils.equals(dimPermImportUtil.getLocalName("membOrPropNumber"), membOrPropNumber)
            ) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        // The user type and number headers are checked last, for both form types.
        String userType = getCellStringByRowAndIndex(titleRow, 0);
        String userNumber = getCellStringByRowAndIndex(titleRow, 1);
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("userType"), userType) ||
                !StringUtils.equals(dimPermImportUtil.getLocalName("userNumber"), userNumber)
        ) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    private String getCellStringByRowAndIndex(XSSFRow xssfRow, int index) {
        XSSFCell cell = fileImportUtils.getCell(xssfRow, index);
        return fileImportUtils.getCellStringValue(cell);
    }

    /**
     * The model is checked first because it sets the caches the other checks need. The business
     * model check (only for BGMD models) and the dimension check run only for member forms and
     * only while no error has been recorded. Returns true when no header error exists.
     */
    private boolean validBaseInfo(XSSFSheet sheetAt) {
        validModel(sheetAt);
        String formType = this.getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            if (errorMap.isEmpty()) {
                // isBGMDModel is written by validModel from the imported model, separately from
                // the tmpIsBGMDModel entry used for templates.
                String isBGMDModel = this.getPageCache().get("isBGMDModel");
                if (Boolean.parseBoolean(isBGMDModel)) {
                    validBizModel(sheetAt);
                }
            }
            if (errorMap.isEmpty()) {
                validDimension(sheetAt);
            }
        }
        return errorMap.isEmpty();

    }

    /**
     * Validates the dimension cell in row 2. A '#' marks a combination, which must list model
     * dimensions that form one of the permission-control groups; otherwise a comma list must name
     * dimensions of the business model (BGMD) or model that are also permission-control
     * dimensions.
     */
    private void validDimension(XSSFSheet sheetAt) {
        long bizModel = getBizModel();
        XSSFRow row = fileImportUtils.getRow(sheetAt, 2);
        XSSFCell dimensionCell = fileImportUtils.getCell(row, 1);
        String dimensionNumber = fileImportUtils.getCellStringValue(dimensionCell);
        this.getPageCache().put("dimensionNumber", dimensionNumber);
        if (StringUtils.isEmpty(dimensionNumber)) {
            String errorMsg = ResManager.loadKDString("授权维度编码为空或者不存在", "DimMembPermImportPlugin_54", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(row, errorMsg);
            return;
        }

        String isBGMDModel = this.getPageCache().get("isBGMDModel");
        //校验维度或者维度组合是否以#分割
        this.isDimensionGroup = dimensionNumber.contains(DIMENSION_SPLIT);
        if (isDimensionGroup) {
            // dimGroups keeps the model's dimension order, so B#A becomes [A, B] when A comes
            // first in the model. A repeated or unknown number leaves dimGroups shorter than the
            // list and reports the error.
            List<String> list = Arrays.asList(dimensionNumber.split(DIMENSION_SPLIT));
            List<String> dimGroups = new ArrayList<>(list.size());
            modelCacheHelper.getDimensionList().forEach(dimension -> {
                if (list.contains(dimension.getNumber())) {
                    dimGroups.add(dimension.getNumber());
                }
            });
            if (dimGroups.size() != list.size()) {
                String errorMsg = ResManager.loadResFormat("授权维度组合%1在体系中不存在。", "DimMembPermImportPlugin_61", "epm-eb-formplugin", dimensionNumber);
                putErrorMsg(row, errorMsg);
                return;
            }
            boolean contains = false;
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(getModelId(), getBizModel());
            for (PermDimGroup permDimGroup : permControlDimGroup) {
                List<String> dimNums = permDimGroup.getDimNums();
                // A group matches only when its joined numbers equal the reordered list; the
                // matching group then fixes dimPermGroupNumber and dimPermGroupSize, which set all
                // column offsets.
                if (StringUtils.equals(String.join(DIMENSION_SPLIT, dimGroups), String.join(DIMENSION_SPLIT, dimNums)) && dimNums.size() == dimGroups.size()) {
                    contains = true;
                    dimPermGroupNumber = String.join(DIMENSION_SPLIT, dimGroups);
                    dimPermGroupSize = dimGroups.size();
                    break;
                }
            }
            if (!contains) {
                String errorMsg = ResManager.loadResFormat("授权维度组合%1在体系中不存在。", "DimMembPermImportPlugin_61", "epm-eb-formplugin", dimensionNumber);
                putErrorMsg(row, errorMsg);
                return;
            }
            // Account members are loaded only when the combination includes Account, because
            // getMember reads them from accountMemberMap.
            boolean present = list.stream().anyMatch(s1 -> SysDimensionEnum.Account.getNumber().equals(s1));
            if (present) {
                //缓存科目成员
                initAccountMemberMap();
            }

        } else {
            // 非交叉组合
            String[] split = dimensionNumber.split(",");

            // BGMD models accept only the dimensions of the business model; other models accept
            // any dimension of the model.
            QFilter qFilter;
            if (Boolean.parseBoolean(isBGMDModel)) {
                DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
                List<kd.epm.eb.common.model.Dimension> dimensionList = instance.listDimensionBybizmodelId(bizModel);
                List<Long> ids = dimensionList.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toList());
                qFilter = new QFilter("id", "in", ids);
            } else {
                qFilter = new QFilter("model", "=", getModelId());
            }
            List<DynamicObject> collect = Arrays.stream(BusinessDataServiceHelper.load(
                    "epm_dimension", "number,id", qFilter.toArray())).collect(Collectors.toList());

            // Empty parts, as in A,,B, are skipped. Each named dimension must exist in the loaded
            // list and be a permission-control dimension, and the message names the business model
            // when one is set.
            for (String s : split) {
                Optional<DynamicObject> first = collect.stream()
                        .filter(dynamicObject -> s.equals(dynamicObject.getString("number"))).findFirst();
                if (StringUtils.isNotEmpty(s)) {
                    if (!first.isPresent()) {
                        String errorMsg;
                        if (bizModel != 0) {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应业务模型内",
                                    "DimMembPermImportPlugin_8", "epm-eb-formplugin", s);
                        } else {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系内",
                                    "DimMembPermImportPlugin_9", "epm-eb-formplugin", s);
                        }
                        putErrorMsg(row, errorMsg);
                    } else {
                        List<String> dimensions = DimMembPermUtil
                                .getPermControlDim(getModelId())
                                .stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        if (!dimensions.contains(s)) {
                            String errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系的授权维度中",
                                    "DimMembPermImportPlugin_26", "epm-eb-formplugin", s);
                            putErrorMsg(row, errorMsg);
                        }
                    }
                }
            }
            // The list is cached only when every part passed; validMustInput compares each row's
            // dimension with it.
            if (errorMap.isEmpty()) {
                //EBTIP:缓存授权维度
                this.getPageCache().put("dimPermNumber", dimensionNumber);

                boolean present = Arrays.stream(split).anyMatch(s1 -> SysDimensionEnum.Account.getNumber().equals(s1));
                if (present) {
                    //缓存科目成员
                    initAccountMemberMap();
                }
            }

        }

    }

    /**
     * Resolves the business model number in row 1 within the imported model. A found id replaces
     * the bizModel page entry, so later steps use the workbook's business model, not the one
     * passed to the form.
     */
    private void validBizModel(XSSFSheet sheetAt) {
        Long modelId = getModelId();
        XSSFRow row = fileImportUtils.getRow(sheetAt, 1);
        XSSFCell bizModelCell = fileImportUtils.getCell(row, 1);
        String bizModelNumber = fileImportUtils.getCellStringValue(bizModelCell);
        this.getPageCache().put("bizModelNumber", bizModelNumber);
        if (StringUtils.isEmpty(bizModelNumber)) {
            String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(row, errorMsg);
            return;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter number = new QFilter("number", "=", bizModelNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                "eb_businessmodel", new QFilter[]{qFilter, number});
        if (dynamicObject == null) {
            String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(row, errorMsg);
        } else {
            this.getPageCache().put("bizModel", dynamicObject.getString("id"));
        }
    }

    /**
     * Resolves the model show number in row 0. The importing user must find the model among those
     * returned by ModelUtil.getModelIds, limited to managed models for management imports. Success
     * caches the model id, model cache, property cache and BGMD flag that later steps use.
     */
    private void validModel(XSSFSheet sheetAt) {
        XSSFRow row = fileImportUtils.getRow(sheetAt, 0);
        XSSFCell modelCell = fileImportUtils.getCell(row, 1);
        String number = fileImportUtils.getCellStringValue(modelCell);
        this.getPageCache().put("modelNumber", number);
        if (StringUtils.isEmpty(number)) {
            String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(row, errorMsg);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                    new QFilter[]{new QFilter("shownumber", "=", number)
                    });
            String formType = this.getPageCache().get("formType");
            boolean onlyManager = StringUtils.equals(MANAGE, formType);
            if (dynamicObject != null) {
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), onlyManager);
                if (!modelIds.contains(dynamicObject.getLong("id"))) {
                    String errorMsg = ResManager.loadResFormat("当前用户没有%1体系的操作权限", "DimMembPermImportPlugin_23", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(row, errorMsg);
                } else {
                    this.getPageCache().put("model", dynamicObject.getString("id"));
                    this.modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                    this.propCache = MemberPropCacheService.getOrCreate(dynamicObject.getLong("id"));
                    boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                    this.getPageCache().put("isBGMDModel", String.valueOf(isBGMDModel));
                }
            } else {
                String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
                putErrorMsg(row, errorMsg);
            }
        }
    }

    /**
     * Adds a message to the set for the row's sheet index, creating the set on first use; the same
     * message twice on one row is stored once.
     */
    private void putErrorMsg(XSSFRow row, String errorMsg) {
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }

    /**
     * Offers the error workbook under a name chosen by form type and closes the stream afterwards;
     * an unknown form type gives an empty file name.
     */
    private void downloadErrorFile(InputStream inputStream) {
        String formType = this.getPageCache().get("formType");
        String fileName = "";
        if (MANAGE.equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导入报错信息.xlsx", "DimMembPermImportPlugin_24",
                    "epm-eb-formplugin", new Object[0]);
        } else if (MEMBER.equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导入报错信息.xlsx", "DimMembPermImportPlugin_25",
                    "epm-eb-formplugin", new Object[0]);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }

    }

    /**
     * Appends the URL of each uploaded file to the JSON list kept in the page cache, so several
     * files can be queued before OK. Each event entry is a map carrying a url value.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) (((Map) url).get("url")));
        }
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }

    }

    /**
     * Removes each removed attachment's URL from the cached list; the list may become empty, which
     * the OK handler reports as no data.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] removedUrls = evt.getUrls();
            for (Object o : removedUrls) {

                String url = (String) (((Map) o).get("url"));
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * 获取sheet页的真实行数（任一行不为空）
     *
     * @param sheet sheet页面
     */
    private int getRealRowNum(XSSFSheet sheet) {
        // Scans upward from the sheet's last row to row 5 and stops at the first row with text in
        // columns 0 to endValidIndex. Returns 0 when no such row exists, which leaves the caller's
        // loop from row 5 empty.
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum = 0;
        String formType = this.getPageCache().get("formType");
        int endValidIndex = 0;
        // endValidIndex is the last permission column: give at 10 for one dimension, 6+4n for n
        // combined dimensions (18 for three), and the manage column 7 for management imports.
        if (MEMBER.equals(formType)) {
            XSSFRow dimensionRow = fileImportUtils.getRow(sheet, 2);
            XSSFCell dimensionNumberCell = fileImportUtils.getCell(dimensionRow, 1);
            String cellStringValue = fileImportUtils.getCellStringValue(dimensionNumberCell);
            if (StringUtils.isNotEmpty(cellStringValue) && cellStringValue.contains(DIMENSION_SPLIT)) {
                String[] split = cellStringValue.split(DIMENSION_SPLIT);
                endValidIndex = 6 + 4 * split.length;
            } else {
                endValidIndex = 10;
            }
        } else if (MANAGE.equals(formType)) {
            endValidIndex = 7;
        }
        for (int i = lastRowNum; i > 4; i--) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                boolean isEmpty = true;
                for (int j = 0; j <= endValidIndex; j++) {
                    XSSFCell cell = fileImportUtils.getCell(row, j);
                    String cellStringValue = fileImportUtils.getCellStringValue(cell);
                    if (StringUtils.isNotEmpty(cellStringValue)) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    realLastRowNum = i;
                    break;
                }
            }
        }
        return realLastRowNum;
    }

    /**
     * @param sheets 工作簿
     * @return 根据维度进行分类
     */
    private Map<String, List<XSSFRow>> resolveSheetByDimension(XSSFWorkbook sheets) {
        // Collects rows 5 to the last data row that pass validMustInput, grouped by dimension
        // number, or by the combination number, in first-seen order. Rows for the importing user
        // or for unknown users and groups get errors; rows for users or groups that are model
        // managers are dropped without an error.
        XSSFSheet sheet = sheets.getSheetAt(0);
        Map<String, List<XSSFRow>> map = new LinkedHashMap<>(16);
        // 获取到数据的真实行数
        int realRowNum = getRealRowNum(sheet);
        // 查询所有的用户以及用户组
        cacheUserAndGroup();
        // cacheUserAndGroup has just refreshed totalUser and totalGroup, which are read back here
        // and again in validPermByDimension.
        String currentUser = this.getPageCache().get("currentUser");
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = SerializationUtils.deSerializeFromBase64(totalUser);
        }
        // 查询体系管理员
        Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(getModelId(), true, true);
        String formType = this.getPageCache().get("formType");
        // Management rows are checked against all dimension numbers of the model, stored as a
        // comma list for validMustInput, so the entry must be written before the loop.
        if (MANAGE.equals(formType)) {
            String[] dimensionNums = modelCacheHelper.getDimensionNums();
            this.getPageCache().put("modelDimension", StringUtils.join(dimensionNums, ","));
        }
        for (int i = 5; i <= realRowNum; i++) {
            XSSFRow row = sheet.getRow(i);
            //EXBTIP:此处出现错误将当前行丢弃不再解析处理
            if (row != null) {
                // validMustInput records its own errors, so failing rows are simply not grouped.
                if (validMustInput(row)) {
                    Cell dimensionCell = fileImportUtils.getCell(row, 3);
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                    // Combination rows are grouped under the combination number instead of the
                    // column 3 value, so they all share one group.
                    if (isDimensionGroup) {
                        //如果是交叉组合的维度权限引入：这里取dimPermGroupNumber
                        dimension = dimPermGroupNumber;
                    }
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    // Built as type:number to compare with the text from cacheCurrentUserString.
                    String userNumber = type + ":" + number;
                    //登录用户不能引入权限
                    if (StringUtils.equals(userNumber, currentUser)) {
                        String errorMsg = ResManager.loadResFormat("用户%1与执行引入用户相同", "DimMembPermImportPlugin_21",
                                "epm-eb-formplugin", new Object[]{number});
                        putErrorMsg(row, errorMsg);
                        continue;
                    }
                    boolean needRemove = false;
                    Long currentUserOrGroupId = 0L;
                    if (StringUtils.equals(dimPermImportUtil.getLocalName("user"), type)) {
                        currentUserOrGroupId = userMap.get(number);
                        // A missing id sends the row to the error below; a known id that is one of
                        // the model's managers skips the row without an error.
                        if (IDUtils.isNull(currentUserOrGroupId)) {
                            needRemove = true;
                        } else {
                            if (managersByModel.contains(currentUserOrGroupId)) {
                                //管理员无法引入数据
                                continue;
                            }
                        }
                    } else if (StringUtils.equals(dimPermImportUtil.getLocalName("userGroup"), type)) {
                        currentUserOrGroupId = groupMap.get(number);
                        if (IDUtils.isNull(currentUserOrGroupId)) {
                            needRemove = true;
                        } else {
                            if (managersByModel.contains(currentUserOrGroupId)) {
                                //管理员无法引入数据
                                continue;
                            }
                        }
                    }
                    if (needRemove) {
                        //EXBTIP：用户或用户组不存在 或者为空
                        String errorMsg = ResManager.loadResFormat("%1%2为空或者不存在", "DimMembPermImportPlugin_22",
                                "epm-eb-formplugin", new Object[]{type, number});
                        putErrorMsg(row, errorMsg);
                        continue;
                    }
                    List<XSSFRow> xssfRows;
                    // Rows keep sheet order inside each dimension's list.
                    if (map.containsKey(dimension)) {
                        xssfRows = map.get(dimension);
                    } else {
                        xssfRows = new ArrayList<>(10);
                    }
                    xssfRows.add(row);
                    map.put(dimension, xssfRows);
                }
            }
        }
        return map;
    }

    /**
     * Loads number-to-id maps of all users and all user groups with no filter and stores both,
     * Base64-serialized, in the page cache. If two entries share a number, the later one wins.
     */
    private void cacheUserAndGroup() {
        //只查询number和id
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user",
                "number,id", new QFilter[]{}, null);
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup",
                "number,id", new QFilter[]{}, null);
        while (groupDataSet.hasNext()) {
            Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        this.getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
        this.getPageCache().put("totalGroup", SerializationUtils.serializeToBase64(groupMap));
    }

    /**
     * 校验必填字段
     */
    private boolean validMustInput(XSSFRow row) {
        // Checks the required cells of one row, records every failure on it and returns false if
        // any failed. It does not stop at the first error, except for a repeated combination
        // dimension.
        boolean needResolve = true;
        //用户类型
        XSSFCell typeCell = fileImportUtils.getCell(row, 0);
        String stringCellValue = fileImportUtils.getCellStringValue(typeCell);
        if (!(dimPermImportUtil.getLocalName("user").equals(stringCellValue) || dimPermImportUtil.getLocalName("userGroup")
                .equals(stringCellValue))) {
            //用户类型必须是用户或者用户组
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户类型为空或者不正确", "DimMembPermImportPlugin_11",
                    "epm-eb-formpulgin");
            putErrorMsg(row, errorMsg);
        }
        //用户或者用户组编码
        XSSFCell userNumberCell = fileImportUtils.getCell(row, 1);
        String userNumber = fileImportUtils.getCellStringValue(userNumberCell);
        if (StringUtils.isEmpty(userNumber)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户类型编码为空或者不存在", "DimMembPermImportPlugin_12",
                    "epm-eb-formpulgin");
            putErrorMsg(row, errorMsg);
        }

        if (isDimensionGroup) {
            //权限成员组合分配处理
            if (StringUtils.isNotEmpty(dimPermGroupNumber)) {
                String[] split = dimPermGroupNumber.split(DIMENSION_SPLIT);
                //维度列从第3列开始【3,7,11,15——】
                int validIndex = 3;
                //已经校验过的维度非空用于非重复性校验
                Set<String> dimensionNumberSet = new HashSet<>(split.length);
                // Combination slot i is read at columns 3+4i (dimension) and 5+4i (member); for
                // n=2 that is 3 and 5, then 7 and 9. Each dimension must belong to the combination
                // and appear once, so the slots may hold the dimensions in any order.
                for (int i = 0; i < split.length; i++) {
                    XSSFCell dimensionCell = fileImportUtils.getCell(row, validIndex + i * 4);
                    String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                    // The dimension must equal one dimension of the combination.
                    if (StringUtils.isEmpty(dimension) || !Arrays.asList(split).contains(dimension)) {
                        //维度为空或者不在授权维度组合内
                        needResolve = false;
                        String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度组合内",
                                "DimMembPermImportPlugin_58", "epm-eb-formpulgin", dimension);
                        putErrorMsg(row, errorMsg);
                    } else {
                        if (!dimensionNumberSet.add(dimension)) {
                            needResolve = false;
                            String errorMsg = ResManager.loadResFormat("维度%1存在重复数据", "DimMembPermImportPlugin_59",
                                    "epm-eb-formpulgin", dimension);
                            putErrorMsg(row, errorMsg);
                            break;
                        }
                    }
                    XSSFCell memberCell = fileImportUtils.getCell(row, validIndex + 2 + i * 4);
                    String member = fileImportUtils.getCellStringValue(memberCell);
                    if (StringUtils.isEmpty(member)) {
                        needResolve = false;
                        String errorMsg = ResManager.loadResFormat("维度%1的维度成员编码/属性编码为空或者不存在",
                                "DimMembPermImportPlugin_14", "epm-eb-formpulgin", dimension);
                        putErrorMsg(row, errorMsg);
                    }
                }
                // Permission cells follow the last slot: include, read, write and give at 3+4n to
                // 6+4n, so 11 to 14 when n=2. The row is rejected only if all four are blank.
                XSSFCell includeCell = fileImportUtils.getCell(row, validIndex + split.length * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 1);
                XSSFCell writeCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 2);
                XSSFCell giveCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 3);
                String include = fileImportUtils.getCellStringValue(includeCell);
                String read = fileImportUtils.getCellStringValue(readCell);
                String write = fileImportUtils.getCellStringValue(writeCell);
                String give = fileImportUtils.getCellStringValue(giveCell);
                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("授权维度组合的权限项都为空", "DimMembPermImportPlugin_60",
                            "epm-eb-formpulgin");
                    putErrorMsg(row, errorMsg);
                }
            }
            return needResolve;
        }
        XSSFCell dimensionCell = fileImportUtils.getCell(row, 3);
        String dimension = fileImportUtils.getCellStringValue(dimensionCell);
        XSSFCell memberCell = fileImportUtils.getCell(row, 5);
        String member = fileImportUtils.getCellStringValue(memberCell);
        // Single-dimension and management rows read the dimension at column 3 and the member or
        // property at column 5.
        if (StringUtils.isEmpty(member)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("维度成员编码为空或者不存在", "DimMembPermImportPlugin_14",
                    "epm-eb-formpulgin", dimension);
            putErrorMsg(row, errorMsg);
        }
        String formType = this.getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            //成员数据权限引入

            String dimensions = getDimPermNumber();
            // The dimension must equal one entry of the comma-joined list.
            if (StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(dimension) || !Arrays.asList(dimensions.split(",")).contains(dimension)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度内", "DimMembPermImportPlugin_13",
                        "epm-eb-formpulgin", dimension);
                putErrorMsg(row, errorMsg);
            }
            // Data rows need at least one of include, read, write and give in columns 7 to 10; the
            // values are not parsed here.
            XSSFCell includeCell = fileImportUtils.getCell(row, 7);
            XSSFCell readCell = fileImportUtils.getCell(row, 8);
            XSSFCell writeCell = fileImportUtils.getCell(row, 9);
            XSSFCell giveCell = fileImportUtils.getCell(row, 10);
            String include = fileImportUtils.getCellStringValue(includeCell);
            String read = fileImportUtils.getCellStringValue(readCell);
            String write = fileImportUtils.getCellStringValue(writeCell);
            String give = fileImportUtils.getCellStringValue(giveCell);
            if (StringUtils.isAllBlank(include, read, write, give)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度成员编码%1的权限项都为空", "DimMembPermImportPlugin_16",
                        "epm-eb-formpulgin", member);
                putErrorMsg(row, errorMsg);
            }

        } else if (MANAGE.equals(formType)) {
            // 维度管理权限导入
            String modelDimension = this.getPageCache().get("modelDimension");
            // Management rows accept any dimension of the model, cached as modelDimension, and
            // need a non-empty manage cell at column 7.
            if (StringUtils.isEmpty(modelDimension) || StringUtils.isEmpty(dimension) || !Arrays.asList(modelDimension.split(",")).contains(dimension)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度%1为空或者不在对应体系内", "DimMembPermImportPlugin_55",
                        "epm-eb-formpulgin", dimension);
                putErrorMsg(row, errorMsg);
            }
            XSSFCell manageCell = fileImportUtils.getCell(row, 7);
            String manage = fileImportUtils.getCellStringValue(manageCell);
            if (StringUtils.isEmpty(manage)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度成员编码/属性编码%1的管理权权限项为空", "DimMembPermImportPlugin_43", "epm-eb-formpulgin", member);
                putErrorMsg(row, errorMsg);
            }
        }
        return needResolve;
    }

    /**
     * First pass over one user's management rows. Member rows naming a missing or analyze member
     * are reported and removed from rowMap, and members granted management (cell Y) are grouped by
     * level for the conflict check. Property rows are passed on untouched.
     */
    private void ValidManagePerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList) {
        Iterator<Map.Entry<String, XSSFRow>> iterator = rowMap.entrySet().iterator();
        //有管理权的成员行按层级分组 Key是成员层级
        Map<String, Set<String>> memberNumberMapSort = new TreeMap<>(String::compareTo);
        //所有行的成员数据
        Map<String, Member> allRowMemberData = new HashMap<>(rowMap.size());
        // The dimension comes from the page-cache entry set in validPermByDimension.
        String currentDimension = this.getPageCache().get("currentDimension");
        while (iterator.hasNext()) {
            Map.Entry<String, XSSFRow> next = iterator.next();
            XSSFRow row = next.getValue();
            XSSFCell manageCell = fileImportUtils.getCell(row, 7);
            String permStr = getStringCellValue(manageCell);
            XSSFCell memberCell = fileImportUtils.getCell(row, 5);
            String membOrProp = fileImportUtils.getCellStringValue(memberCell);
            // Property rows are checked in doValidManagePerm instead and take no part in the level
            // grouping.
            if (membOrProp.contains("!")) {
                continue;
            }
            //校验成员是否存在 必须要在第一步走，因为没有成员无法校验成员权限逻辑
            Dimension dimension = modelCacheHelper.getDimension(currentDimension);
            Member member = dimension.getMember(membOrProp);
            if (null == member || member.isAnalyzeMember()) {
                String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_35", "epm-eb-formplugin", membOrProp);
                putErrorMsg(row, errorMsg);
                // Removing through the iterator keeps the failing row out of doValidManagePerm, so
                // it gets one error instead of two.
                iterator.remove();
                continue;
            }

            // Only a Y cell, normalised to true, puts the member into the level groups under its
            // row key; allRowMemberData is keyed by number plus !1, and validManageRepeatPerm
            // looks it up with those row keys.
            if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr)) {
                boolean perm = BooleanUtils.isTrue(Boolean.parseBoolean(permStr));
                if (perm) {
                    //获取该成员的层级、用于校验包含和被包含的成员
                    Set<String> strings = memberNumberMapSort.computeIfAbsent(String.valueOf(member.getLevel()), v -> new HashSet<>(16));
                    strings.add(next.getKey());
                    allRowMemberData.put(membOrProp + "!" + 1, member);
                }
            }

        }
        // 行內参考权限校验
        doValidManagePerm(rowMap, permRecordMap, permList, memberNumberMapSort, allRowMemberData);
    }

    /**
     * Stages management grants for one user. Each row must name an existing property or a
     * non-analyze member and carry Y in column 7; N, an unrecognised value or a blank is reported
     * and the row skipped, so this path only adds management bits. Members that conflict with a
     * granted ancestor or descendant are reported on both rows.
     */
    private void doValidManagePerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
                                   List<DimMembPermRecord> permList, Map<String, Set<String>> memberNumberMapSort, Map<String,
            Member> allRowMemberData) {
        int index = 7;
        IPageCache pageCache = getPageCache();
        String currentDimension = pageCache.get("currentDimension");
        String userIdStr = this.getPageCache().get("userId");
        // userId was written by validPermByDimension for the user being processed; parsing fails
        // if that entry is missing.
        long userId = Long.parseLong(userIdStr);
        Dimension dimension = modelCacheHelper.getDimension(currentDimension);
        if (dimension == null) {
            String errorMsg = ResManager.loadResFormat("维度%1为空或者不存在", "DimMembPermImportPlugin_36",
                    "epm-eb-formplugin", currentDimension);
            for (XSSFRow row : rowMap.values()) {
                putErrorMsg(row, errorMsg);
            }
            return;
        }
        DimMembPermRecord mainPermRecord = null;
        List<Dimension> dimensionList = Lists.newArrayList(modelCacheHelper.getDimension(currentDimension));
        //EXBTIP:参考成员
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = getRefDetailRecordMap(permRecordMap, userId, dimensionList);
        //EXBTIP:参考的数据权限
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = getRefPermMap(permRecordMap, userId, MANAGE, dimensionList);
        Map<String, Member> dataMemberMap = getDataMember(permRecordMap, userId, dimensionList);
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        Long modifierId = UserUtils.getUserId();
        // New detail groups are numbered after the existing ones: a record with 3 detail groups
        // gives the first new one seq 3.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            XSSFRow row = entry.getValue();
            String rowKey = entry.getKey();
            // Rows marked by an earlier conflict in this user's batch are not processed again.
            if (errorKeySet.contains(rowKey)) {
                continue;
            }
            XSSFCell numberCell = fileImportUtils.getCell(row, 5);
            String number = fileImportUtils.getCellStringValue(numberCell);
            boolean isProp = number.contains("!");
            String memberStr;
            // 是否有权限
            boolean perm;
            if (isProp) {
                // Properties are looked up as dimension!number, where the number itself already
                // contains '!'.
                CustomPropertyValue propertyValue = propCache.getPropertyValue(currentDimension + "!" + number);
                if (null == propertyValue) {
                    String errorMsg = ResManager.loadResFormat("属性成员%1为空或者不存在", "DimMembPermImportPlugin_62", "epm-eb-formplugin", number);
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                //如果是属性，当前权限如果不存在就不再继续处理
                XSSFCell permCell = fileImportUtils.getCell(row, index);
                String permStr = getStringCellValue(permCell);
                if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
                    perm = Boolean.parseBoolean(permStr);

                } else {
                    String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                            "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                // Property details are keyed by property value id and member details by member id,
                // each followed by its category index, the same form as the keys of
                // refDetailRecordMap.
                memberStr = propCache.getPropertyValue(currentDimension + "!" + number).getId() + "!" +
                        RangeF7PropertyCataEnum.Property.getIndex();
            } else {
                Member member = modelCacheHelper.getDimension(currentDimension).getMember(number);
                if (null == member || member.isAnalyzeMember()) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_35", "epm-eb-formplugin", number);
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                memberStr = member.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                XSSFCell permCell = fileImportUtils.getCell(row, index);
                String permStr = getStringCellValue(permCell);
                if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
                    perm = Boolean.parseBoolean(permStr);
                } else {
                    String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                            "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                if (perm) {
                    // A grant that lies on one parent-child line with another granted member at a
                    // different level, in this file or in existing records, is refused here, and
                    // the other row is marked so it is skipped later.
                    String repeatPermKey = validManageRepeatPerm(member, allRowMemberData, dataPermMap, dataMemberMap, memberNumberMapSort);
                    if (StringUtils.isNotEmpty(repeatPermKey)) {
                        XSSFRow xssfRow = rowMap.get(repeatPermKey);
                        if (xssfRow != null) {
                            errorKeySet.add(repeatPermKey);
                            String errorMsg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查。"
                                    , "DimMembPermImportPlugin_71", "epm-eb-formplugin", rowKey.replace("!1", ""));
                            putErrorMsg(xssfRow, errorMsg);
                        }
                        perm = false;
                        String errorMsg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查。"
                                , "DimMembPermImportPlugin_71", "epm-eb-formplugin", repeatPermKey.replace("!1", ""));
                        putErrorMsg(row, errorMsg);
                    }
                }
            }
            if (perm) {
                DimMembPermDetailRecord[] permDetailRecords = null;
                String[] split = memberStr.split("!");
                long entryId = GlobalIdUtil.genGlobalLongId();
                // Without an existing record for this user a new one is created with the dimension
                // short number wrapped in '!' and business model 0; later rows of the same user
                // then add detail groups to it.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, getModelId(), "!" + dimension.getShortNumber() + "!", userId,
                            0L, PermGroupEnum.MANAGER, modifierId,
                            new Timestamp(TimeServiceHelper.now().getTime()));
                    permDetailRecords = new DimMembPermDetailRecord[1];
                    // A new detail starts with only the management bit set.
                    byte divNum = DimMembPermType.MANAGER.getDivNum();

                    permDetailRecords[0] = new DimMembPermDetailRecord(mainId, entryId,
                            IDUtils.toLong(split[0]), divNum, seq, !isProp, 0);
                } else {
                    // An existing detail for the same member gets the management bit ORed into its
                    // value, keeping its other bits; otherwise a new one-element detail group is
                    // added.
                    permDetailRecords = refDetailRecordMap.get(memberStr);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[1];
                        byte divNum = DimMembPermType.MANAGER.getDivNum();
                        permDetailRecords[0] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId,
                                IDUtils.toLong(split[0]), divNum, seq, !isProp, 0);
                    } else {
                        byte permVal = permDetailRecords[0].getPermVal();
                        permDetailRecords[0].setPermVal((byte) (permVal | DimMembPermType.MANAGER.getDivNum()));
                    }
                }
                insertFlag = true;
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Details are keyed by seq; a reused detail keeps its own seq and replaces itself
                // in the map, while seq still advances.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }

        // 这里必然只会有一个权限对象，因为当前引入的都是同一个人的
        if (mainPermRecord != null && insertFlag) {
            // Added once per call, after all of the user's rows.
            permList.add(mainPermRecord);
        }
    }

    /**
     * 获取已有权限记录中的成员，key为成员编码!1
     *
     * @param permRecordMap 参考权限
     * @param userId        人员ID
     * @param dimensionList 参考的维度
     * @return 成员编码与成员的映射
     */
    private Map<String, Member> getDataMember(Map<Long, DimMembPermRecord> permRecordMap, long userId, List<Dimension> dimensionList) {
        // Only the first detail of each group is read and only member details count; members are
        // resolved in the first dimension of dimensionList, which for management is the single
        // current dimension.
        Map<String, Member> dataMember = new HashMap<>(16);
        if (permRecordMap != null) {
            DimMembPermRecord dimMembPermRecord = permRecordMap.get(userId);
            if (dimMembPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = dimMembPermRecord.getAllDetailRecords();
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> entry : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = entry.getValue();
                    // 成员操作可以忽略属性，因为只能单维度进行授权
                    if (value.length != 0) {
                        DimMembPermDetailRecord record = value[0];
                        if (record.isMember()) {
                            Member member = dimensionList.get(0).getMember(record.getMemberId());
                            dataMember.put(member.getNumber() + "!" + 1, member);
                        }
                    }
                }
            }
        }
        return dataMember;
    }

    /**
     * Returns the row key of a member that is an ancestor or descendant of currentMember at
     * another level and holds management, first among this file's Y rows, then among existing
     * records; null when there is none. Same-level members are skipped, since they cannot be
     * ancestor and descendant of each other.
     */
    private String validManageRepeatPerm(Member currentMember, Map<String, Member> allRowMemberData, Map<String, Map<String, Map<String, Set<String>>>> dataPermMap, Map<String, Member> dataMemberMap, Map<String, Set<String>> memberNumberMapSort) {
        //校验逻辑：与本批次对同层级行不进行校验  1.与成员数据管理权 2.与同批次异级包含权
        int level = currentMember.getLevel();
        String currentMemberLongNumber = currentMember.getLongNumber();
        Set<String> fileDataSet = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> entry : memberNumberMapSort.entrySet()) {
            int key = Integer.parseInt(entry.getKey());
            if (level != key) {
                fileDataSet.addAll(entry.getValue());
            }
        }
        for (String numberStr : fileDataSet) {
            Member member = allRowMemberData.get(numberStr);
            String longNumber = member.getLongNumber();
            // Long numbers join ancestor numbers with '!'. A!B is an ancestor of A!B!C because the
            // longer one starts with it and has '!' right after; A!B is not an ancestor of A!BX,
            // because the character after A!B is X.
            if (!currentMemberLongNumber.equals(longNumber)) {
                if (currentMemberLongNumber.startsWith(longNumber) && currentMemberLongNumber.charAt(longNumber.length()) == '!' ||
                        longNumber.startsWith(currentMemberLongNumber) && longNumber.charAt(currentMemberLongNumber.length()) == '!') {
                    return numberStr;
                }
            }
        }
        //与已有的成员管理权进行校验
        Set<String> databaseSet = new HashSet<>(16);
        Map<String, Set<String>> memberSortMap = new TreeMap<>(String::compareTo);
        // Existing management grants were collected by getRefPermMap under member and key true,
        // grouped by level.
        Map<String, Map<String, Set<String>>> memberPermMap = dataPermMap.get(MEMBER);
        if (memberPermMap != null && memberPermMap.containsKey("true")) {
            memberSortMap = memberPermMap.get("true");
        }
        for (Map.Entry<String, Set<String>> entry : memberSortMap.entrySet()) {

            int key = Integer.parseInt(entry.getKey());
            if (level != key) {
                databaseSet.addAll(entry.getValue());
            }
        }
        if (CollectionUtils.isNotEmpty(databaseSet)) {
            for (String numberStr : databaseSet) {
                Member member = dataMemberMap.get(numberStr);
                String longNumber = member.getLongNumber();
                if (!currentMemberLongNumber.equals(longNumber)) {
                    if (currentMemberLongNumber.startsWith(longNumber) && currentMemberLongNumber.charAt(longNumber.length()) == '!' ||
                            longNumber.startsWith(currentMemberLongNumber) && longNumber.charAt(currentMemberLongNumber.length()) == '!') {
                        return numberStr;
                    }
                }

            }
        }
        return null;
    }

    /**
     * First pass over one user's data rows. Each member or property is resolved, rows the
     * importing user may not grant are removed unless the user manages the model, and the rest are
     * indexed by permission combination, level and long number for the conflict and give checks in
     * doValidMemberPerm.
     */
    private void validMemberPerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap, List<DimMembPermRecord> permList) {
        String currentUserIsModelManageStr = this.getPageCache().get("currentUserIsModelManage");
        // 当前用户是否是体系管理员
        boolean currentUserIsModelManage = Boolean.parseBoolean(currentUserIsModelManageStr);
        Iterator<Map.Entry<String, XSSFRow>> iterator = rowMap.entrySet().iterator();
        Long userId = UserUtils.getUserId();
        // For single-dimension imports dimPermGroupNumber is empty, and splitting it gives one
        // empty slot.
        String[] dimensionSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        DimMemberPermChecker currentUserGivePermChecker;
        // The checker tests the importing user's give permission on the same dimensions: all
        // combination dimensions, or the current one.
        if (isDimensionGroup) {
            currentUserGivePermChecker = DimMembPermHelper.getPermChecker
                    (getModelId(), getBizModel(), Arrays.asList(dimensionSplit), userId, DimMembPermType.GIVE);
        } else {
            currentUserGivePermChecker = DimMembPermHelper.getPermChecker
                    (getModelId(), getBizModel(), Lists.newArrayList(this.getPageCache().get("currentDimension")),
                            userId, DimMembPermType.GIVE);
        }
        //当前批次设置了给权的行：rowKey+维度成员数据
        Map<String, Map<String, Member>> allFileDataMemberMap = new HashMap<>(256);
        //当前批次以层级为key 存入value,层存入层级相同的行数据ID
        Map<String, Set<String>> fillLevelKeyMap = new HashMap<>(256);
        //当前批次rowKey以及该行对应的成员编码
        Map<String, Map<String, String>> allFileRowDataMap = new HashMap<>(16);
        //当前批次文件 存入权限值相同 key =Member+ Prop，1：成员，2：属性
        Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            boolean containProp = false;
            Map.Entry<String, XSSFRow> next = iterator.next();
            XSSFRow row = next.getValue();
            String key = next.getKey();
            Map<String, MemberItem> memberItemMap = new HashMap<>(16);
            //第一列引入维度数据：如果是单一维度引入则只取第3列,如果是维度组合引入则读取所有维度数据
            int limit = dimPermGroupSize == 0 ? 3 + 1 : 3 + 4 * dimPermGroupSize;
            boolean needValid = true;
            Map<String, Member> dimensionMap = new HashMap<>(dimPermGroupSize);
            Map<String, String> rowDataMap = new HashMap<>(16);
            StringBuilder groupLevel = new StringBuilder();
            String[] levelParts = new String[dimensionSplit.length];
            //当前行的权限值组合
            String permKey = "";
            // The loop visits column 3 once for a single dimension (limit 4), or columns 3, 7 and
            // so on up to 3+4(n-1) for n combined dimensions.
            for (int i = 3; i < limit; i += 4) {
                // The permission cells are the same for the whole row and are read again on each
                // pass; permKey keeps the last value.
                XSSFCell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                XSSFCell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
                //Read, Write, Give, Include
                String includeStr = getStringCellValue(includeCell);
                String readStr = getStringCellValue(readCell);
                String writeStr = getStringCellValue(writeCell);
                String giveStr = getStringCellValue(giveCell);
                // permKey joins read, write, give and include as returned by getStringCellValue,
                // so Y, N, blank and Y give true_false_null_true; a blank appears as null.
                permKey = readStr + "_" + writeStr + "_" + giveStr + "_" + includeStr;
                String dimensionStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i));
                String membOrProp = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i + 2));
                StringBuilder levelTmp = new StringBuilder();
                // Property cells contain '!'. The property must exist in the property cache and
                // Account properties are refused; property rows skip the give check and get level
                // 0.
                if (membOrProp.contains("!")) {
                    CustomPropertyValue propertyValue = propCache.getPropertyValue(dimensionStr + "!" + membOrProp);
                    if (null == propertyValue) {
                        rowDataMap.clear();
                        String errorMsg = ResManager.loadResFormat("维度%1中不存在属性%2",
                                "DimMembPermImportPlugin_63", "epm-eb-formplugin", dimensionStr, membOrProp);
                        //维度成员错误
                        putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
                        rowDataMap.clear();
                        String errorMsg = ResManager.loadResFormat("维度%1不允许引入属性成员",
                                "DimMembPermImportPlugin_74", "epm-eb-formplugin", dimensionStr);
                        //科目属性不允许引入
                        putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    needValid = false;
                    //保存当前批次所有成员数据以及层级
                    rowDataMap.put(dimensionStr, propertyValue.getLongNumber() + "!");
                    // A trailing '!' is added to the property long number above, as
                    // getDataMemberOrProp does for existing properties, so both compare the same
                    // way.
                    levelTmp.append("0");
                    containProp = true;
                    if (dimPermGroupSize > 0) {
                        for (int j = 0; j < dimensionSplit.length; j++) {
                            if (dimensionSplit[j].equals(dimensionStr)) {
                                // The level is stored in slot j, the dimension's position in the
                                // authorised combination, so groupLevel keeps that order.
                                levelParts[j] = levelTmp.toString();
                                // levelParts holds one slot per combination dimension, so levels
                                // are joined in combination order whatever the column order; with
                                // A#B at levels 2 and 3 the group level is 23.
                                groupLevel = new StringBuilder(joinParts(levelParts));
                            }
                        }
                    } else {
                        groupLevel.append(levelTmp);
                    }
                    continue;
                }
                // Unknown members are reported and the row removed; canNull true avoids the
                // exception getMember would otherwise throw.
                Member member = getMember(dimensionStr, membOrProp, true);
                if (null == member) {
                    rowDataMap.clear();
                    dimensionMap.clear();
                    String errorMsg = ResManager.loadResFormat("维度%1成员%2为空或者不存在",
                            "DimMembPermImportPlugin_35", "epm-eb-formplugin", dimensionStr, membOrProp);
                    //维度成员错误
                    putErrorMsg(row, errorMsg);
                    iterator.remove();
                    break;
                }
                MemberItem memberItem = new MemberItem(true, member.getId());
                //用于校验给的权限是否比自己多
                memberItemMap.put(dimensionStr, memberItem);
                //用于后面校验当前用户能否引入
                dimensionMap.put(dimensionStr, member);
                //记录当前行的成员长编码
                rowDataMap.put(dimensionStr, member.getLongNumber());
                levelTmp.append(member.getLevel());
                if (dimPermGroupSize > 0) {
                    //处理维度组合成员和层级级别
                    for (int j = 0; j < dimensionSplit.length; j++) {
                        if (dimensionSplit[j].equals(dimensionStr)) {
                            levelParts[j] = levelTmp.toString();
                            groupLevel = new StringBuilder(joinParts(levelParts));
                        }
                    }
                } else {
                    groupLevel.append(levelTmp);
                }
            }
            //数据权限。当前用户没有给的权限
            if (!currentUserIsModelManage && needValid && !currentUserGivePermChecker.check(memberItemMap)) {
                String errorMsg = ResManager.loadKDString("当前用户没有该条数据的授权权限", "DimMembPermImportPlugin_19",
                        "epm-eb-formplugin", new Object[0]);
                putErrorMsg(row, errorMsg);
                iterator.remove();
                rowDataMap.clear();
            }
            XSSFCell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
            String stringCellValue = getStringCellValue(giveCell);
            // Rows that failed above have an empty rowDataMap and are not indexed.
            if (rowDataMap.size() > 0) {
                // Rows with a property are indexed under prop and member-only rows under member,
                // so validRepeatPerm compares each kind only with its own kind.
                if (containProp) {
                    //将权限、层级、成员结构化。为后续能够准确的获取当前批次层级不一致的成员数据
                    Map<String, Map<String, Set<String>>> propMap = allFilePermLevelMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey, v -> new HashMap<>(16));
                    Set<String> strings = levelNumberMap.computeIfAbsent(groupLevel.toString(), v -> new HashSet<>(256));
                    strings.add(key);
                } else {
                    //将权限、层级、成员结构化。为后续能够准确的获取当前批次层级不一致的成员数据
                    Map<String, Map<String, Set<String>>> memberMap = allFilePermLevelMap.computeIfAbsent("member", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey, v -> new HashMap<>(16));
                    Set<String> strings = levelNumberMap.computeIfAbsent(groupLevel.toString(), v -> new HashSet<>(256));
                    strings.add(key);
                    //EXBTIP:设置了给权的成员行，用于后续上下级给权逻辑校验
                    if (dimensionMap.size() > 0 && ("true".equals(stringCellValue) || "false".equals(stringCellValue))) {
                        allFileDataMemberMap.put(key, dimensionMap);
                        Set<String> levelKeys = fillLevelKeyMap.computeIfAbsent(groupLevel.toString(), v -> new HashSet<>(16));
                        levelKeys.add(key);
                    }
                }
                allFileRowDataMap.put(key, rowDataMap);
            }

        }
        //EXBTIP:当前用户编辑一条。进行权限校验
        doValidMemberPerm(rowMap, permRecordMap, permList, allFileDataMemberMap, fillLevelKeyMap, allFileRowDataMap, allFilePermLevelMap);
    }

    /**
     * Second pass for one user's data rows: parses the permission items, checks that write comes
     * with read, checks repeated settings along parent-child lines and give consistency, then
     * stages details on this user's record. Include is written only together with read, write or
     * give, and a blank item leaves the stored bit as it is.
     */
    private void doValidMemberPerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
                                   List<DimMembPermRecord> permList, Map<String, Map<String, Member>> allFileDataMemberMap,
                                   Map<String, Set<String>> fileLevelKeyMap, Map<String, Map<String, String>> allFileRowDataMap,
                                   Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap) {
        String userIdStr = this.getPageCache().get("userId");
        long userId = Long.parseLong(userIdStr);
        DimMembPermRecord mainPermRecord = null;
        String currentDimension = this.getPageCache().get("currentDimension");
        //如果是成员组合 则用组合维度获取已有权限
        String[] dimSplit;
        // The dimension list is in combination order, so detail i of an existing record resolves
        // in dimension i.
        if (dimPermGroupSize > 0) {
            dimSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        } else {
            dimSplit = currentDimension.split(DIMENSION_SPLIT);
        }
        List<Dimension> dimensionList = new ArrayList<>(dimSplit.length);
        for (String dim : dimSplit) {
            dimensionList.add(modelCacheHelper.getDimension(dim));
        }

        // 参考权限
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = getRefDetailRecordMap(permRecordMap, userId, dimensionList);
        //EXBTIP:数据参考的数据权限(层级-权限-成员)
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = getRefPermMap(permRecordMap, userId, MEMBER, dimensionList);
        // 每一行的具体成员数据(RowKey-成员或属性)
        Map<String, Map<String, String>> dataMemberOrPropMap = getDataMemberOrProp(permRecordMap, userId, dimensionList);
        // 数据库已有成员信息(层级信息-成员)
        Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap = getDataLevelKeyMap(permRecordMap, userId, dimensionList);
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        // Existing detail groups are counted first, as in doValidManagePerm, so new groups get the
        // next seq numbers.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        Long modifierId = UserUtils.getUserId();
        String[] dimensionSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            String rowKey = entry.getKey();
            if (errorKeySet.contains(rowKey)) {
                continue;
            }
            XSSFRow row = entry.getValue();
            boolean childCheck = true;
            boolean parentCheck = true;
            List<Member> children = new ArrayList<>(10);
            //是否需要插入对应权限
            boolean needInsertInclude = false;
            boolean needInsertRead = false;
            boolean needInsertWrite = false;
            boolean needInsertGive = false;
            Map<String, Boolean> permMap = new HashMap<>(4);
            StringBuilder memberStr = new StringBuilder();
            int limit = dimPermGroupSize == 0 ? 1 : dimPermGroupSize;
            //是否需要校验给权
            boolean needValidGivePerm = true;
            boolean basePermValid = true;
            boolean isAllPropOrVir = true;
            boolean containProp = false;
            //下级权限校验直接用memberID
            Map<String, Member> currentMemberMap = new HashMap<>(limit);
            StringBuilder groupLevel = new StringBuilder();
            String[] levelParts = new String[dimensionSplit.length];
            String[] memberParts = new String[dimensionSplit.length];
            // limit is 1 for a single dimension or n for a combination; slot i reads the dimension
            // at 3+4i and the member or property at 5+4i.
            for (int i = 0; i < limit; i++) {
                XSSFCell dimensionCell = fileImportUtils.getCell(row, i == 0 ? 3 : 3 + i * 4);
                XSSFCell membOrPropCell = fileImportUtils.getCell(row, i == 0 ? 5 : 5 + i * 4);
                //Read, Write, Give, Include
                XSSFCell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                XSSFCell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
                String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                Dimension helperDimension = modelCacheHelper.getDimension(dimension);
                // An unknown dimension reports an error on every row of the user and abandons the
                // user without staging anything.
                if (helperDimension == null) {
                    String errorMsg = ResManager.loadResFormat("维度%1为空或者不存在", "DimMembPermImportPlugin_36",
                            "epm-eb-formplugin", dimension);
                    for (XSSFRow xssfRow : rowMap.values()) {
                        putErrorMsg(xssfRow, errorMsg);
                    }
                    return;
                }
                String membOrPropNum = fileImportUtils.getCellStringValue(membOrPropCell);
                // Permissions are parsed on the first slot only, because they are shared by the
                // whole row.
                if (permMap.size() == 0) {
                    //EXBTIP:维度组合只用处理一次权限值 所以permMap只用处理一次
                    String includeStr = getStringCellValue(includeCell);
                    String readStr = getStringCellValue(readCell);
                    String writeStr = getStringCellValue(writeCell);
                    String giveStr = getStringCellValue(giveCell);
                    // Include alone is not enough: with read, write and give all blank the row is
                    // reported and skipped.
                    if (StringUtils.isAllBlank(readStr, writeStr, giveStr)) {
                        needValidGivePerm = false;
                        basePermValid = false;
                        String errorMsg = ResManager.loadKDString("当前行对应权限均为空，已跳过该条数据处理",
                                "DimMembPermImportPlugin_64", "epm-eb-formplugin", new Object[0]);
                        putErrorMsg(row, errorMsg);
                        break;
                    }
                    Boolean include = null;
                    Boolean read = null;
                    Boolean write = null;
                    Boolean give = null;
                    StringBuilder errorPermItem = new StringBuilder();
                    // For each item, Y or N sets a Boolean and marks the item for writing, an
                    // unrecognised value is listed as an error, and a blank leaves it null and
                    // unwritten. Any listed error skips the whole row.
                    if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                        needInsertRead = true;
                        read = Boolean.parseBoolean(readStr);
                    } else if (StringUtils.equals(OTHER, readStr)) {
                        errorPermItem.append(DimMembPermType.READ.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                        needInsertWrite = true;
                        write = Boolean.parseBoolean(writeStr);
                    } else if (StringUtils.equals(OTHER, writeStr)) {
                        errorPermItem.append(DimMembPermType.WRITE.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                        needInsertInclude = true;
                        include = Boolean.parseBoolean(includeStr);
                    } else if (StringUtils.equals(OTHER, includeStr)) {
                        errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName()).append("、");
                    }

                    if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                        needInsertGive = true;
                        give = Boolean.parseBoolean(giveStr);
                    } else if (StringUtils.equals(OTHER, giveStr)) {
                        errorPermItem.append(DimMembPermType.GIVE.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(errorPermItem)) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                                "DimMembPermImportPlugin_15", "epm-eb-formplugin", membOrPropNum, errorPermItem.deleteCharAt(errorPermItem.length() - 1));
                        putErrorMsg(row, errorMsg);
                        basePermValid = false;
                        break;
                    }
                    permMap.put("read", read);
                    permMap.put("write", write);
                    permMap.put("give", give);
                    permMap.put("include", include);
                }
                boolean isProp = membOrPropNum.contains("!");
                StringBuilder levelTmp = new StringBuilder();
                long membOrPropId;
                if (isProp) {
                    // Properties and members reaching here were resolved in validMemberPerm;
                    // getMember with canNull false throws if a member is missing.
                    membOrPropId = propCache.getPropertyValue(dimension + "!" + membOrPropNum).getId();
                    levelTmp.append("0");
                    containProp = true;
                } else {
                    Member member = getMember(dimension, membOrPropNum, false);
                    membOrPropId = member.getId();
                    // isAllPropOrVir stays true only if every slot is a property or an analyze
                    // member.
                    if (!member.isAnalyzeMember()) {
                        isAllPropOrVir = false;
                    }
                    currentMemberMap.put(dimension, member);
                    levelTmp.append(member.getLevel());
                }
                StringBuilder tmp = new StringBuilder();
                // Each slot adds id!index#, placed by combination position, so the key matches the
                // keys of refDetailRecordMap; the trailing '#' is removed before use.
                tmp.append(membOrPropId).append("!").append(isProp ?
                        RangeF7PropertyCataEnum.Property.getIndex() : RangeF7PropertyCataEnum.Member.getIndex()
                ).append("#");
                if (dimPermGroupSize > 0) {
                    //处理维度组合成员和层级级别
                    for (int j = 0; j < dimensionSplit.length; j++) {
                        if (dimensionSplit[j].equals(dimension)) {
                            levelParts[j] = levelTmp.toString();
                            memberParts[j] = tmp.toString();
                            groupLevel = new StringBuilder(joinParts(levelParts));
                            memberStr = new StringBuilder(joinParts(memberParts));
                        }
                    }
                } else {
                    groupLevel.append(levelTmp);
                    memberStr.append(tmp);
                }
                // Checked after every slot: in a combination the earlier passes see only part of
                // the key, and the last pass sees all of it.
                boolean readWriteLogic = validReadWriteLogic(row, refDetailRecordMap, memberStr.substring(0,
                        memberStr.length() - 1));
                if (!readWriteLogic) {
                    basePermValid = false;
                    break;
                }
                if (isProp) {
                    //暂时不校验属性的给权
                    needValidGivePerm = false;
                }
            }
            // Include is not written when no ordinary member is involved.
            if (isAllPropOrVir) {
                //全是属性或分析成员时不设置包含权限
                needInsertInclude = false;
            }
            String substring = "";
            if (basePermValid) {
                //去除末尾的#
                substring = memberStr.substring(0, memberStr.length() - 1);
            }
            // validRepeatPerm returns the key of a row, in this file or in existing records, that
            // covers or is covered by this row with the same settings; both rows are then reported
            // and this one is skipped.
            if (basePermValid) {
                // 校验与上下级成员的权限设置是否一致
                String repeatPermKey = validRepeatPerm(rowKey, permMap, currentMemberMap, allFileRowDataMap,
                        dataPermMap, dataMemberOrPropMap, allFilePermLevelMap, groupLevel.toString(), containProp);
                if (StringUtils.isNotEmpty(repeatPermKey)) {
                    errorKeySet.add(repeatPermKey);
                    String msg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查。"
                            , "DimMembPermImportPlugin_71", "epm-eb-formplugin", repeatPermKey.replace("!1", "").replace("!2", ""));
                    XSSFRow xssfRow = rowMap.get(repeatPermKey);
                    if (xssfRow != null) {
                        String errorMsg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查。"
                                , "DimMembPermImportPlugin_71", "epm-eb-formplugin", rowKey.replace("!1", "").replace("!2", ""));
                        putErrorMsg(xssfRow, errorMsg);
                    }
                    putErrorMsg(row, msg);
                    basePermValid = false;
                }
            }
            if (basePermValid) {
                if (needValidGivePerm) {
                    String[] strings = substring.split("#");
                    // A key with one part is a single dimension; longer keys take the combination
                    // branch below.
                    if (strings.length == 1) {
                        //单维度处理
                        if (needInsertGive) {
                            //处理给权：当给权等于false时，上级成员的给权必须为false
                            //当给权等于true时，下级成员的给权必须为true
                            String dimension = getCellStringByRowAndIndex(row, 3);
                            String memberNumber = getCellStringByRowAndIndex(row, 5);
                            Member member = getMember(dimension, memberNumber, false);
                            //上级
                            String longNumber = member.getLongNumber();
                            // Give Y: descendants must also have give, so children are checked and
                            // the ancestor check is skipped by clearing longNumber. Give N: every
                            // ancestor on the long-number path must have give N, from its row's
                            // column 10 when present and from the stored record otherwise.
                            Boolean give = permMap.get("give");
                            //如果等于true，则不进行上级校验且校验子级，如果等于false则只校验上级
                            if (BooleanUtils.isTrue(give)) {
                                //上级无需校验
                                children = modelCacheHelper.getChildren(member, false);
                                longNumber = "";
                            }
                            StringBuilder errorParentNumber = new StringBuilder();
                            if (StringUtils.isNotEmpty(longNumber)) {
                                String[] split = longNumber.split("!");
                                for (String s : split) {
                                    // For member C with long number A!B!C the ancestors checked
                                    // are A and B, found by row key number plus !1; a null result
                                    // means no record and is not checked.
                                    if (!StringUtils.equals(s, memberNumber)) {
                                        XSSFRow parentRow = rowMap.get(s + "!1");
                                        Boolean parentPerm;
                                        if (parentRow != null) {
                                            XSSFCell parentPermCell = fileImportUtils.getCell(parentRow, 10);
                                            String parentPermStr = getStringCellValue(parentPermCell);
                                            if (StringUtils.isNotEmpty(parentPermStr) && !StringUtils.equals
                                                    (OTHER, parentPermStr)) {
                                                parentPerm = Boolean.parseBoolean(parentPermStr);
                                            } else {
                                                //上级成员的这一行未做变更，取db的值
                                                parentPerm = getPermFromDatabase(getMember(dimension, s, false).getId() + "!" +
                                                        RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                            }
                                        } else {
                                            //文件里面不存在就从数据库里面获取权限
                                            parentPerm = getPermFromDatabase(getMember(dimension, s, false).getId() + "!" +
                                                    RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                        }
                                        if (parentPerm != null && !parentPerm.equals(give)) {
                                            parentCheck = false;
                                            errorParentNumber.append(s).append("、");
                                        }
                                    }
                                }
                            }
                            if (!parentCheck && errorParentNumber.length() > 0) {
                                String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致",
                                        "DimMembPermImportPlugin_17", "epm-eb-formplugin", memberNumber,
                                        errorParentNumber.deleteCharAt(errorParentNumber.length() - 1),
                                        DimMembPermType.GIVE.getName());
                                putErrorMsg(row, errorMsg);
                            }
                            //校验子节点的权限是否合法
                            StringBuilder errorChildNumber = new StringBuilder();
                            for (Member child : children) {
                                String childNumber = child.getNumber();
                                XSSFRow childRow = rowMap.get(childNumber + "!1");
                                Boolean childPerm;
                                if (childRow != null) {
                                    //如果在这批次已经维护数据查询当前的数据
                                    XSSFCell childPermCell = fileImportUtils.getCell(childRow, 10);
                                    String childPermStr = getStringCellValue(childPermCell);
                                    if (StringUtils.isNotEmpty(childPermStr) && !StringUtils.equals(OTHER, childPermStr)) {
                                        childPerm = Boolean.parseBoolean(childPermStr);
                                    } else {
                                        //下级成员的这一行未做变更，取db的值
                                        childPerm = getPermFromDatabase(child.getId() + "!" +
                                                RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                    }
                                } else {
                                    //在数据库查下级成员的权限
                                    childPerm = getPermFromDatabase(child.getId() + "!" +
                                            RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                }
                                //没有记录的下级不参与校验
                                if (childPerm != null && !childPerm.equals(true)) {
                                    // Only children with a recorded give value can fail; a child
                                    // without a record is ignored.
                                    childCheck = false;
                                    errorChildNumber.append(child.getNumber()).append("、");
                                }
                            }
                            if (!childCheck && errorChildNumber.length() > 0) {
                                String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致",
                                        "DimMembPermImportPlugin_44", "epm-eb-formplugin", memberNumber,
                                        errorChildNumber.substring(0, errorChildNumber.length() - 1), DimMembPermType.GIVE.getName());
                                putErrorMsg(row, errorMsg);
                            }
                            // A failed parent or child check drops only give; read, write and
                            // include can still be saved.
                            if (!childCheck || !parentCheck) {
                                needInsertGive = false;
                            }

                        }
                    } else {
                        if (needInsertGive) {
                            // For combinations, getCurrentRefRowMap supplies the related rows:
                            // child holds combinations below this one and parent those above, from
                            // this file by row key or from records by id key.
                            Map<String, Set<String>> refRowMap = getCurrentRefRowMap(allFileDataMemberMap,
                                    fileLevelKeyMap, currentMemberMap, dataLevelKeyMap, memberStr.substring(0, memberStr.length() - 1), groupLevel.toString());
                            //维度组合：当前的行给权为true时，下级也必须为true；为false时，上级也必须为false
                            Boolean give = permMap.get("give");
                            if (BooleanUtils.isTrue(give)) {
                                Set<String> set = refRowMap.get("child");
                                //校验下级权限
                                if (CollectionUtils.isNotEmpty(set)) {
                                    for (String key : set) {
                                        XSSFRow childRow = rowMap.get(key);
                                        if (childRow != null) {
                                            //如果在这批次已经维护数据查询当前的数据
                                            XSSFCell childPermCell = fileImportUtils.getCell(childRow, 6 + 4 * dimPermGroupSize);
                                            String childGiveStr = getStringCellValue(childPermCell);
                                            if (StringUtils.isNotEmpty(childGiveStr) && !StringUtils.equals(OTHER, childGiveStr)) {
                                                boolean childGive = Boolean.parseBoolean(childGiveStr);
                                                //下级必须是true
                                                if (!childGive) {
                                                    String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                            "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                            key.replace("!1", "").replace("!2", ""), DimMembPermType.GIVE.getName());
                                                    putErrorMsg(row, errorMsg);
                                                    needInsertGive = false;
                                                    break;
                                                }
                                            } else {
                                                //下级成员的这一行未做变更，取db的值
                                                DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(key);
                                                byte permVal = permDetailRecords[0].getPermVal();
                                                boolean hasPerm = DimMembPermType.GIVE.hasPerm(permVal);
                                                if (!hasPerm) {
                                                    //下级组合必须是给权的
                                                    String errorNumber = transIdToNumber(key);
                                                    String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                            "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                            errorNumber, DimMembPermType.GIVE.getName());
                                                    putErrorMsg(row, errorMsg);
                                                    needInsertGive = false;
                                                    break;
                                                }

                                            }
                                        } else {
                                            //下级成员不在文件中，取db的值
                                            DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(key);
                                            // Keys not in rowMap come from records as id keys, so
                                            // the stored give bit decides.
                                            byte permVal = permDetailRecords[0].getPermVal();
                                            boolean hasPerm = DimMembPermType.GIVE.hasPerm(permVal);
                                            if (!hasPerm) {
                                                //下级组合必须是给权的
                                                String errorNumber = transIdToNumber(key);
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                        "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                        errorNumber, DimMembPermType.GIVE.getName());
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                //校验上级权限
                                Set<String> set = refRowMap.get("parent");
                                if (CollectionUtils.isNotEmpty(set)) {
                                    for (String key : set) {
                                        XSSFRow parentRow = rowMap.get(key);
                                        if (parentRow != null) {
                                            //如果在这批次已经维护数据查询当前的数据
                                            XSSFCell parentPermCell = fileImportUtils.getCell(parentRow, 6 + 4 * dimPermGroupSize);
                                            String parentGiveStr = getStringCellValue(parentPermCell);
                                            if (StringUtils.isNotEmpty(parentGiveStr) &&
                                                    !StringUtils.equals(OTHER, parentGiveStr)) {
                                                boolean parentGive = Boolean.parseBoolean(parentGiveStr);
                                                //上级必须是false
                                                if (parentGive) {
                                                    String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                            "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                            key, DimMembPermType.GIVE.getName());
                                                    putErrorMsg(row, errorMsg);
                                                    needInsertGive = false;
                                                    break;
                                                }

                                            } else {
                                                //上级成员的这一行未做变更，取db的值
                                                DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(key);
                                                byte permVal = permDetailRecords[0].getPermVal();
                                                boolean hasPerm = DimMembPermType.GIVE.hasPerm(permVal);
                                                if (hasPerm) {
                                                    //上级组合必须是没有给权的
                                                    String errorNumber = transIdToNumber(key);
                                                    String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                            "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                            errorNumber, DimMembPermType.GIVE.getName());
                                                    putErrorMsg(row, errorMsg);
                                                    needInsertGive = false;
                                                    break;
                                                }
                                            }
                                        } else {
                                            //上级成员不在文件中，取db的值
                                            DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(key);
                                            byte permVal = permDetailRecords[0].getPermVal();
                                            boolean hasPerm = DimMembPermType.GIVE.hasPerm(permVal);
                                            if (hasPerm) {
                                                //上级组合必须是没有给权的
                                                String errorNumber = transIdToNumber(key);
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                        "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                        errorNumber, DimMembPermType.GIVE.getName());
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
            }
            // A detail group is staged only if read, write or give is to be written; include is
            // then written along with them.
            if (basePermValid && (needInsertRead || needInsertWrite || needInsertGive)) {
                DimMembPermDetailRecord[] permDetailRecords = null;
                List<String> dimNums = new ArrayList<>(dimPermGroupSize == 0 ? 1 : dimPermGroupSize);
                if (dimPermGroupSize > 0) {
                    dimNums.addAll(Arrays.asList(dimensionSplit));
                } else {
                    dimNums.add(this.getPageCache().get("currentDimension"));
                }
                String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
                // A new record for the user carries the business model and the data group; each
                // detail group holds one detail per dimension at index i, all sharing one seq.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, getModelId(), dimShortNumsStr,
                            userId, getBizModel(), PermGroupEnum.DATA,
                            modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                    String[] membOrPropIds = substring.split("#");
                    permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];

                    for (int i = 0; i < permDetailRecords.length; i++) {
                        long entryId = GlobalIdUtil.genGlobalLongId();
                        String membOrPropId = membOrPropIds[i];
                        String[] split = membOrPropId.split("!");
                        // The part after '!' tells a member from a property; the id before it
                        // becomes the detail's member id.
                        boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                        permDetailRecords[i] = new DimMembPermDetailRecord(mainId, entryId,
                                IDUtils.toLong(split[0]), (byte) 0, seq, isMember, i);
                    }
                } else {
                    // An existing detail group with the same key is updated in place and keeps its
                    // stored bits.
                    permDetailRecords = refDetailRecordMap.get(substring);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];
                        String[] membOrPropIds = substring.split("#");
                        for (int i = 0; i < permDetailRecords.length; i++) {
                            long entryId = GlobalIdUtil.genGlobalLongId();
                            String membOrPropId = membOrPropIds[i];
                            String[] split = membOrPropId.split("!");
                            boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                            permDetailRecords[i] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId,
                                    IDUtils.toLong(split[0]), (byte) 0, seq, isMember, i);
                        }
                    }

                }
                // Each chosen item sets or clears its bit on every detail of the group through
                // setDetailRecord.
                if (needInsertInclude) {
                    insertFlag = true;
                    setDetailRecord(permDetailRecords, DimMembPermType.DATAPERMEXTENDS, permMap.get("include"));
                }
                if (needInsertRead) {
                    insertFlag = true;
                    setDetailRecord(permDetailRecords, DimMembPermType.READ, permMap.get("read"));
                }
                if (needInsertWrite) {
                    insertFlag = true;
                    setDetailRecord(permDetailRecords, DimMembPermType.WRITE, permMap.get("write"));
                }
                if (needInsertGive) {
                    insertFlag = true;
                    setDetailRecord(permDetailRecords, DimMembPermType.GIVE, permMap.get("give"));
                }
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Stored under the seq of the group's first detail; a reused group replaces
                // itself.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }

        }
        if (mainPermRecord != null && insertFlag) {
            permList.add(mainPermRecord);
        }
    }

    /**
     * Turns an id key made of '#'-joined id!1 parts into member numbers joined by '#', looking
     * each id up in the dimension at the same position of the combination; ids that cannot be
     * found are left out.
     */
    private String transIdToNumber(String key) {
        String[] dimensions = dimPermGroupNumber.split(DIMENSION_SPLIT);
        String[] split = key.split("#");
        StringBuilder memberNumber = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String replace = split[i].replace("!1", "");
            Member memberById = getMemberById(dimensions[i], Long.parseLong(replace));
            if (memberById != null) {
                memberNumber.append(memberById.getNumber()).append(DIMENSION_SPLIT);
            }
        }
        return memberNumber.substring(0, memberNumber.length() - 1);
    }

    /**
     * Groups the user's existing member-only combinations by concatenated level, each keyed by
     * number!1 parts joined by '#' and mapped to its member per dimension. Groups containing a
     * property are left out.
     */
    private Map<String, Map<String, Map<String, Member>>> getDataLevelKeyMap(Map<Long, DimMembPermRecord> permRecordMap, long userId,
                                                                             List<Dimension> dimensionList) {
        Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap = new HashMap<>(256);
        if (permRecordMap != null) {
            DimMembPermRecord mainPermRecord = permRecordMap.get(userId);
            if (mainPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                // Details are resolved by position: detail i belongs to dimension i of
                // dimensionList.
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = next.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    StringBuilder groupLevel = new StringBuilder();
                    boolean containProp = false;
                    Map<String, Member> memberMap = new HashMap<>(value.length);
                    for (int i = 0; i < value.length; i++) {
                        DimMembPermDetailRecord record = value[i];
                        Dimension dimension = dimensionList.get(i);
                        String dimensionNumber = dimension.getNumber();
                        if (record != null) {
                            Long memberId = record.getMemberId();
                            if (record.isMember()) {
                                Member member = dimension.getMember(memberId);
                                groupLevel.append(member.getLevel());
                                memberMap.put(dimensionNumber, member);
                                stringBuilder.append(member.getNumber()).append("!1").append(DIMENSION_SPLIT);
                            } else {
                                containProp = true;
                                break;
                            }
                        }
                    }
                    //单条记录组合成同行成员
                    if (!containProp && memberMap.size() > 0) {
                        Map<String, Map<String, Member>> stringMapMap = dataLevelKeyMap
                                .computeIfAbsent(groupLevel.toString(), v -> new HashMap<>(256));
                        stringMapMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), memberMap);
                    }
                }
            }
        }
        return dataLevelKeyMap;
    }

    /**
     * Maps each existing detail group, keyed by numbers with !1 for members and !2 for properties,
     * to the long number in each dimension; properties get a trailing '!' like the file rows in
     * validMemberPerm.
     */
    private Map<String, Map<String, String>> getDataMemberOrProp(Map<Long, DimMembPermRecord> permRecordMap, long userId, List<Dimension> dimensionList) {
        Map<String, Map<String, String>> dataMemberOrPropMap = new HashMap<>(16);
        if (permRecordMap != null) {
            DimMembPermRecord mainPermRecord = permRecordMap.get(userId);
            if (mainPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = next.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    Map<String, String> longNumberData = new HashMap<>(dimensionList.size());
                    for (int i = 0; i < value.length; i++) {
                        DimMembPermDetailRecord record = value[i];
                        Dimension dimension = dimensionList.get(i);
                        String dimensionNumber = dimension.getNumber();
                        if (record != null) {
                            Long memberId = record.getMemberId();
                            if (record.isMember()) {
                                Member member = dimension.getMember(memberId);
                                stringBuilder.append(member.getNumber()).append("!1").append(DIMENSION_SPLIT);
                                longNumberData.put(dimensionNumber, member.getLongNumber());
                            } else {
                                // Non-member details hold property value ids, resolved through the
                                // property cache.
                                CustomPropertyValue propertyValue = propCache.getPropertyValue(memberId);
                                stringBuilder.append(propertyValue.getLongNumber()).append("!2").append(DIMENSION_SPLIT);
                                longNumberData.put(dimensionNumber, propertyValue.getLongNumber() + "!");
                            }
                        }
                    }
                    dataMemberOrPropMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), longNumberData);
                }
            }
        }
        return dataMemberOrPropMap;
    }

    /**
     * Indexes the user's existing details as member or prop, then permission key, then level, then
     * keys. Management mode keeps only groups with the management bit (key true) and ignores
     * properties; data mode builds read_write_give_include from the bits of the first detail, for
     * example true_false_false_true.
     */
    private Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(Map<Long, DimMembPermRecord> permRecordMap, long userId, String type, List<Dimension> dimensionList) {
        Map<String, Map<String, Map<String, Set<String>>>> refPermMap = new HashMap<>(256);
        boolean isManage = MANAGE.equals(type);
        if (permRecordMap != null) {
            DimMembPermRecord mainPermRecord = permRecordMap.get(userId);
            if (mainPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = next.getValue();
                    if (value.length == 0) {
                        continue;
                    }
                    DimMembPermDetailRecord record = value[0];
                    byte permVal = record.getPermVal();
                    String permKey = "";
                    if (isManage) {
                        //管理权
                        boolean manage = DimMembPermType.MANAGER.hasPerm(permVal);
                        if (!manage) {
                            continue;
                        }
                        permKey = "true";
                    } else {
                        boolean read = DimMembPermType.READ.hasPerm(permVal);
                        boolean write = DimMembPermType.WRITE.hasPerm(permVal);
                        boolean give = DimMembPermType.GIVE.hasPerm(permVal);
                        boolean include = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                        permKey = read + "_" + write + "_" + give + "_" + include;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    StringBuilder memberLevel = new StringBuilder();
                    boolean containProp = false;
                    for (int i = 0; i < value.length; i++) {
                        DimMembPermDetailRecord detailRecord = value[i];
                        if (detailRecord != null) {
                            Long memberId = detailRecord.getMemberId();
                            if (detailRecord.isMember()) {
                                Member member = dimensionList.get(i).getMember(memberId);
                                memberLevel.append(member.getLevel());
                                stringBuilder.append(member.getNumber()).append("!1").append(DIMENSION_SPLIT);
                            } else if (!isManage) {
                                //管理权不记录属性
                                containProp = true;
                                stringBuilder.append(propCache.getPropertyValue(memberId).getLongNumber())
                                        .append("!2").append(DIMENSION_SPLIT);
                                memberLevel.append("0");
                            }
                        }
                    }
                    Map<String, Map<String, Set<String>>> dataPermMap;
                    if (containProp) {
                        dataPermMap = refPermMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                    } else {
                        dataPermMap = refPermMap.computeIfAbsent(MEMBER, v -> new HashMap<>(256));
                    }
                    Map<String, Set<String>> memberMap = dataPermMap.get(permKey);
                    if (memberMap == null) {
                        memberMap = new TreeMap<>(String::compareTo);
                    }
                    // Groups that yield no level, such as property-only groups in management mode,
                    // are not stored.
                    if (StringUtils.isNotEmpty(memberLevel)) {
                        Set<String> strings = memberMap.computeIfAbsent(memberLevel.toString(), v -> new HashSet<>(16));
                        strings.add(stringBuilder.substring(0, stringBuilder.length() - 1));
                        dataPermMap.put(permKey, memberMap);
                    }
                }
            }
        }

        return refPermMap;
    }

    /**
     * Looks for a row with the same read, write and give on the same parent-child line at another
     * level. If this row has include and a non-leaf member, a descendant with the same settings
     * conflicts; in any case an ancestor with the same settings and include true conflicts. File
     * rows are searched before existing records, and the first match's key is returned, null
     * otherwise.
     */
    private String validRepeatPerm(String rowKey, Map<String, Boolean> permMap, Map<String, Member> currentMemberMap,
                                   Map<String, Map<String, String>> allRowDataMap,
                                   Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
                                   Map<String, Map<String, String>> dataMemberOrPropMap,
                                   Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                   String currentLevel, boolean containProp) {
        //将当前行与本批次及已有权限按层级、成员进行对比
        //层级相同时不存在包含关系，层级不同且成员存在上下级关系时返回对应的key
        Boolean read = permMap.get("read");
        Boolean write = permMap.get("write");
        Boolean give = permMap.get("give");
        Boolean include = permMap.get("include");
        // validChildKey turns blank items into false; with read Y, write N and give blank it is
        // true_false_false, and parentPermKey adds _true.
        String validChildKey = BooleanUtils.isTrue(read) + "_" + BooleanUtils.isTrue(write)
                + "_" + BooleanUtils.isTrue(give);
        String parentPermKey = validChildKey + "_true";
        Map<String, String> currentMap = allRowDataMap.get(rowKey);
        List<Integer> source = new ArrayList<>(10);
        if (containProp) {
            // For rows with a property, source receives findAllIndex of the level string and 0,
            // the level text used for properties, and is passed to validLevel.
            source = dimPermImportUtil.findAllIndex(currentLevel, "0");
        }
        Map<String, Map<String, Set<String>>> validFilePermMap;
        Map<String, Map<String, Set<String>>> validDataPermMap;
        if (containProp) {
            //含属性的行只与含属性的数据校验，否则与成员数据校验
            validFilePermMap = allFilePermLevelMap.get("prop");
            validDataPermMap = dataPermMap.get("prop");
        } else {
            validFilePermMap = allFilePermLevelMap.get(MEMBER);
            validDataPermMap = dataPermMap.get(MEMBER);
        }
        if (BooleanUtils.isTrue(include)) {
            //存在非叶子成员时才校验下级
            boolean needValidChild = false;
            for (Map.Entry<String, Member> entry : currentMemberMap.entrySet()) {
                Member value = entry.getValue();
                if (!value.isLeaf()) {
                    needValidChild = true;
                    break;
                }
            }
            if (needValidChild) {
                //和本批次表格中权限一致的下级
                Set<String> fileRowKeySet = new HashSet<>(16);
                for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
                    // Descendant candidates may have any include value, so only the prefix of the
                    // key is compared.
                    if (entry.getKey().startsWith(validChildKey)) {
                        Map<String, Set<String>> value = entry.getValue();
                        for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                            Set<String> keySet = stringSetEntry.getValue();
                            String key = stringSetEntry.getKey();
                            if (dimPermImportUtil.validLevel(currentLevel, key, "child", source, containProp)) {
                                fileRowKeySet.addAll(keySet);
                            }
                        }
                    }
                }
                // The row itself is removed so it cannot match itself.
                fileRowKeySet.remove(rowKey);
                String child = findAllFileRefByType(currentMap, "child", fileRowKeySet, allRowDataMap);
                if (child != null) {
                    return child;
                }
                Set<String> dataRowKeySet = new HashSet<>(16);
                if (validDataPermMap != null) {
                    for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                        if (entry.getKey().startsWith(validChildKey)) {
                            Map<String, Set<String>> value = entry.getValue();
                            for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                                Set<String> keySet = stringSetEntry.getValue();
                                String key = stringSetEntry.getKey();
                                if (dimPermImportUtil.validLevel(currentLevel, key, "child", source, containProp)) {
                                    dataRowKeySet.addAll(keySet);
                                }
                            }
                        }
                    }
                }
                String dataChild = findAllDataRefByType(currentMap, "child", dataRowKeySet, dataMemberOrPropMap);
                if (dataChild != null) {
                    return dataChild;
                }
            }
        }
        //是否能有上级包含权限
        Set<String> fileRowKeySet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
            if (entry.getKey().startsWith(parentPermKey)) {
                Map<String, Set<String>> value = entry.getValue();
                for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                    Set<String> keySet = stringSetEntry.getValue();
                    String key = stringSetEntry.getKey();
                    if (dimPermImportUtil.validLevel(currentLevel, key, "parent", source, containProp)) {
                        fileRowKeySet.addAll(keySet);
                    }
                }
            }
        }
        fileRowKeySet.remove(rowKey);
        String parent = findAllFileRefByType(currentMap, "parent", fileRowKeySet, allRowDataMap);
        if (parent != null) {
            return parent;
        }
        Set<String> dataRowKeySet = new HashSet<>(16);
        if (validDataPermMap != null) {
            //key=读_写_给_包含
            for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                // Existing records must match the whole key, including include true.
                if (entry.getKey().equals(parentPermKey)) {
                    Map<String, Set<String>> value = entry.getValue();
                    for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                        if (dimPermImportUtil.validLevel(currentLevel, stringSetEntry.getKey(),
                                "parent", source, containProp)) {
                            dataRowKeySet.addAll(stringSetEntry.getValue());
                        }
                    }
                }
            }
        }
        return findAllDataRefByType(currentMap, "parent", dataRowKeySet, dataMemberOrPropMap);
    }

    /**
     *
     * @param currentMap 当前的数据
     * @param type 包含关系
     * @param rowKeySet 数据库的rowKey的集合
     * @param dataMemberOrPropMap 已有记录的key与各维度长编码的映射
     * @return rowKey
     */
    private String findAllDataRefByType(Map<String, String> currentMap, String type, Set<String> rowKeySet,
                                        Map<String, Map<String, String>> dataMemberOrPropMap) {
        // Returns the first key, in set iteration order, whose long numbers relate to currentMap
        // in the requested direction.
        for (String key : rowKeySet) {
            Map<String, String> map = dataMemberOrPropMap.get(key);
            if (validMemberOrPropRef(currentMap, map, type)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 查找本批次中与当前行存在指定关系的行
     *
     * @param currentMap 当前的数据
     * @param type       类型：上级和下级
     * @param rowKeySet  本批次的rowKey集合
     * @return rowKey
     */
    private String findAllFileRefByType(Map<String, String> currentMap, String type, Set<String> rowKeySet,
                                        Map<String, Map<String, String>> allRowDataMap) {
        // Returns the first file row related to currentMap in the requested direction; keys
        // without row data, from rows that failed, are skipped.
        for (String rowKey : rowKeySet) {
            Map<String, String> map = allRowDataMap.get(rowKey);
            if (null != map && validMemberOrPropRef(currentMap, map, type)) {
                return rowKey;
            }
        }
        return null;
    }

    /**
     * 校验给定的map与当前的map是否存在上下级关系
     *
     * @param currentMap 当前的数据
     * @param map        子和父的数据
     * @param type       类型：上级和下级
     * @return true 存在对应关系
     */
    private boolean validMemberOrPropRef(Map<String, String> currentMap, Map<String, String> map, String type) {
        //每个都必须是【上级或者下级】或者相等  如果有一个混合就跳出
        Boolean isChild = null;
        // Compares long numbers dimension by dimension: equal values are skipped, and a value that
        // is neither a prefix nor an extension at a '!' boundary ends with false. The first
        // differing dimension fixes the direction. With current {A=1!2} and other {A=1}, 1!2
        // starts with 1!, so the other is a parent.
        Boolean isParent = null;
        for (Map.Entry<String, String> entry : currentMap.entrySet()) {
            String key = entry.getKey();
            String currentValue = entry.getValue();
            String value = map.get(key);
            if (currentValue.equals(value)) {
                continue;
            }
            //Detail+!可以避免不是上级下级关系而被判断为上级下级关系
            if (!currentValue.startsWith(value + "!") && !value.startsWith(currentValue + "!")) {
                return false;
            }
            if (currentValue.startsWith(value + "!") && isParent == null && isChild == null) {
                //对比的数据是当前的上级
                isParent = true;
                continue;
            }
            if (value.startsWith(currentValue + "!") && isParent == null && isChild == null) {
                //对比的数据是当前的下级
                isChild = true;
            }
        }
        if ("child".equals(type) && BooleanUtils.isTrue(isChild)) {
            return true;
        }
        return "parent".equals(type) && BooleanUtils.isTrue(isParent);
    }

    /**
     * Splits related combinations into parent and child sets: first this file's give rows at any
     * level validLevel accepts, then existing member-only combinations not already found in the
     * file. File entries are row keys; existing entries are id keys, id!index parts joined by '#',
     * so they can be read from refDetailRecordMap.
     */
    private Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, Member>> allFileDataMemberMap,
                                                         Map<String, Set<String>> fileLevelKeyMap,
                                                         Map<String, Member> currentMemberMap,
                                                         Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap,
                                                         String substring, String currentLevel) {
        // 查找本批次和数据库中与当前维度组合存在上下级关系的行
        Map<String, Set<String>> refMap = new HashMap<>(16);
        Set<String> keys = Sets.newHashSetWithExpectedSize(1024);
        String[] dimensionSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        List<Integer> source = new ArrayList<>(10);
        //先按层级筛选需要对比的行
        Set<String> fileRowKeys = new HashSet<>(256);
        for (Map.Entry<String, Set<String>> entry : fileLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            if (dimPermImportUtil.validLevel(currentLevel, key, "all", source, false)) {
                fileRowKeys.addAll(entry.getValue());
            }
        }
        fileRowKeys.remove(substring);
        for (String fileRowKey : fileRowKeys) {
            Map<String, Member> value = allFileDataMemberMap.get(fileRowKey);
            Boolean isChild = null;
            Boolean isParent = null;
            // Every dimension must be equal or on one parent-child line; the first differing
            // dimension decides parent or child.
            for (Map.Entry<String, Member> memberEntry : value.entrySet()) {
                String dimension = memberEntry.getKey();
                Member rowMember = memberEntry.getValue();
                Member member = currentMemberMap.get(dimension);
                String longNumber = rowMember.getLongNumber();
                String currentLongNumber = member.getLongNumber();
                if (currentLongNumber.equals(longNumber)) {
                    continue;
                }
                if (!currentLongNumber.startsWith(longNumber + "!") &&
                        !longNumber.startsWith(currentLongNumber + "!")) {
                    //不是子也不是父
                    isChild = false;
                    isParent = false;
                    break;
                }
                if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                    //对比行是当前的上级
                    isParent = true;
                    continue;
                }
                if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                    //对比行是当前的下级
                    isChild = true;
                }
            }
            //被包含
            if (isParent != null && isParent) {
                Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                parent.add(fileRowKey);
                keys.add(fileRowKey);
                refMap.put("parent", parent);
            }
            //包含
            if (isChild != null && isChild) {
                Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                child.add(fileRowKey);
                keys.add(fileRowKey);
                refMap.put("child", child);
            }

        }
        //先按层级筛选需要对比的已有权限
        for (Map.Entry<String, Map<String, Map<String, Member>>> entry : dataLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            if (dimPermImportUtil.validLevel(currentLevel, key, "all", source, false)) {
                Map<String, Map<String, Member>> entryValue = entry.getValue();
                for (Map.Entry<String, Map<String, Member>> mapEntry : entryValue.entrySet()) {
                    String entryKey = mapEntry.getKey();
                    // A combination already matched as a file row is not added again from the
                    // records.
                    if (keys.contains(entryKey)) {
                        continue;
                    }
                    Boolean isChild = null;
                    Boolean isParent = null;
                    Map<String, Member> value = mapEntry.getValue();
                    StringBuilder memberIdKey = new StringBuilder();
                    for (String s : dimensionSplit) {
                        Member currentMember = currentMemberMap.get(s);
                        Member member = value.get(s);
                        String longNumber = member.getLongNumber();
                        String currentLongNumber = currentMember.getLongNumber();
                        if (currentLongNumber.equals(longNumber)) {
                            // The id key is rebuilt in combination order from the stored members.
                            memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(DIMENSION_SPLIT);
                            continue;
                        }
                        if (!currentLongNumber.startsWith(longNumber + "!") &&
                                !longNumber.startsWith(currentLongNumber + "!")) {
                            //不是子也不是父
                            isChild = false;
                            isParent = false;
                            break;
                        }
                        if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                            //已有记录是当前的上级
                            isParent = true;
                            memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(DIMENSION_SPLIT);
                            continue;
                        }
                        if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                            //已有记录是当前的下级
                            isChild = true;
                            memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(DIMENSION_SPLIT);
                        }

                    }
                    //被包含
                    if (isParent != null && isParent) {
                        Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                        parent.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                        keys.add(entryKey);
                        refMap.put("parent", parent);
                    }
                    //包含
                    if (isChild != null && isChild) {
                        Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                        child.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                        keys.add(entryKey);
                        refMap.put("child", child);
                    }

                }
            }
        }
        return refMap;
    }

    /**
     * @param permRecordMap 参考权限
     * @param userId        人员ID
     * @return 成员ID串与权限明细的映射
     */
    private Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(Map<Long, DimMembPermRecord> permRecordMap,
                                                                         Long userId, List<Dimension> dimensionList) {
        // Keys each existing detail group by its ids and categories in detail order, id!index
        // parts joined by '#', the same form memberStr takes in the doValid methods, so stored
        // bits can be found for an imported row.
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = new HashMap<>(16);
        if (permRecordMap != null) {
            DimMembPermRecord mainPermRecord = permRecordMap.get(userId);
            if (mainPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = next.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DimMembPermDetailRecord dimMembPermDetailRecord : value) {
                        if (dimMembPermDetailRecord != null) {
                            stringBuilder.append(dimMembPermDetailRecord.getMemberId()).append("!")
                                    .append(dimMembPermDetailRecord.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex())
                                    .append(DIMENSION_SPLIT);
                        }
                    }
                    refDetailRecordMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), value);
                }
            }
        }
        return refDetailRecordMap;
    }

    /**
     * Fills accountMemberMap and accountIdMemberMap. Member imports on models for which
     * isEbOrBgModel holds take every Account member; other member imports take the union of the
     * members in each dataset of the business model. Management imports take every Account member.
     */
    private void initAccountMemberMap() {
        Set<Member> memberSet = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        // 获取科目的成员
        String formType = this.getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            if (ModelUtil.isEbOrBgModel(getModelId())) {
                memberSet.addAll(dimension.getAllMembers());
            } else {
                List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
                for (Long datasetId : datasetIds) {
                    memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
                }
            }
        } else {
            memberSet.addAll(dimension.getAllMembers());
        }
        for (Member member : memberSet) {
            accountMemberMap.put(member.getNumber(), member);
            accountIdMemberMap.put(member.getId(), member);
        }
    }

    /**
     * Sets or clears one permission bit on every detail of a group: TRUE ORs the bit in, FALSE
     * masks it out, null leaves the value unchanged. With a value of 0b0110 and a bit of 0b0010,
     * FALSE gives 0b0100.
     */
    private void setDetailRecord(DimMembPermDetailRecord[] records, DimMembPermType dimMembPermType, Boolean insertValue) {

        for (DimMembPermDetailRecord record : records) {
            if (record != null) {
                byte permVal = record.getPermVal();
                if (Boolean.TRUE.equals(insertValue)) {
                    record.setPermVal((byte) (permVal | dimMembPermType.getDivNum()));
                } else if (Boolean.FALSE.equals(insertValue)) {
                    record.setPermVal((byte) (permVal & ~dimMembPermType.getDivNum()));
                }
            }
        }

    }

    /**
     * Write without read is refused. Items left blank or unrecognised fall back to the stored
     * record, so write Y with read blank and no stored record gives read null and the row is
     * reported.
     */
    private boolean validReadWriteLogic(XSSFRow row, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, String memberStr) {
        //读写逻辑校验：当前写权限为true 读权限必须是true
        XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
        XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
        String readStr = getStringCellValue(readCell);
        String writeStr = getStringCellValue(writeCell);
        Boolean read;
        if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
            read = Boolean.parseBoolean(readStr);
        } else {
            read = getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.READ);
        }
        Boolean write;
        if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
            write = Boolean.parseBoolean(writeStr);
        } else {
            write = getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.WRITE);
        }
        if (Boolean.TRUE.equals(write) && !Boolean.TRUE.equals(read)) {
            String errorMsg = ResManager.loadResFormat("设置数据写入权限必须设置数据读取权限，该条数据已跳过处理",
                    "DimMembPermImportPlugin_18", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(row, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * @param memberStr          参考的成员
     * @param refDetailRecordMap 参考数据
     * @param type               权限类型
     * @return 已有记录中是否有该权限，没有记录时返回null
     */
    private Boolean getPermFromDatabase(String memberStr, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                        DimMembPermType type) {
        // Reads the bit from the first detail of the group; with no map or no matching group it
        // returns null, which callers treat as no record.
        if (refDetailRecordMap != null) {
            DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(memberStr);
            if (permDetailRecords != null) {
                byte permVal = permDetailRecords[0].getPermVal();
                return type.hasPerm(permVal);
            }
        }
        return null;
    }

    /**
     * 根据维度和成员和属性获取成员
     *
     * @param dimensionStr 维度
     * @param membOrPropNum 成员或者属性
     * @param canNull 是否为空
     * @return Member
     */
    private Member getMember(String dimensionStr, String membOrPropNum, boolean canNull) {
        // Non-Account members are searched in each view of the dimension in order, the business
        // model's view first and then its analyze views, and the first hit wins. For combinations
        // the view map is built for the whole combination, so one cached map serves all its
        // dimensions.
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        Map<String, List<Long>> viewMap;
        if (isDimensionGroup) {
            viewMap = getOrCacheViewMap(dimPermGroupNumber);
        } else {
            viewMap = getOrCacheViewMap(dimensionStr);
        }
        Member member = null;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            List<Long> viewIds = viewMap.get(dimensionStr);
            for (Long viewId : viewIds) {
                member = dimension.getMember(viewId, membOrPropNum);
                if (member != null) {
                    break;
                }
            }
        } else {
            member = accountMemberMap.get(membOrPropNum);
        }
        if (null == member && !canNull) {
            throw new KDBizException(ResManager.loadResFormat("维度%1成员%2为空或者不存在", "DimMembPermImportPlugin_35",
                    "epm-eb-formplugin", dimensionStr, membOrPropNum));
        }
        return member;
    }

    /**
     * 根据维度Id获取成员
     *
     * @param dimensionStr 维度
     * @param memberId 成员ID
     * @return Member
     */
    private Member getMemberById(String dimensionStr, Long memberId) {
        // Same search as getMember, but by id and without throwing; returns null when nothing
        // matches.
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        Map<String, List<Long>> viewMap;
        if (isDimensionGroup) {
            viewMap = getOrCacheViewMap(dimPermGroupNumber);
        } else {
            viewMap = getOrCacheViewMap(dimensionStr);
        }
        Member member = null;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            List<Long> viewIds = viewMap.get(dimensionStr);
            for (Long viewId : viewIds) {
                member = dimension.getMember(viewId, memberId);
                if (member != null) {
                    break;
                }
            }
        } else {
            member = accountIdMemberMap.get(memberId);
        }
        return member;
    }

    /**
     * The view map is cached for the page. Later calls reuse it when it holds every dimension
     * passed, and rebuild it otherwise.
     */
    private Map<String, List<Long>> getOrCacheViewMap(String dimensionNumber) {
        // Each dimension maps to the business model's view of it followed by its analyze views.
        // The page cache holds one map at a time; asking for a dimension outside it rebuilds and
        // replaces the cached map.
        IPageCache pageCache = getPageCache();
        String currentView = pageCache.get("currentViewMap");
        String[] split = dimensionNumber.split(DIMENSION_SPLIT);
        //缓存维度的视图
        if (StringUtils.isNotEmpty(currentView)) {
            Map<String, List<Long>> cachedViewMap = SerializationUtils.deSerializeFromBase64(currentView);
            if (cachedViewMap.keySet().containsAll(Arrays.asList(split))) {
                return cachedViewMap;
            }
        }
        Map<String, List<Long>> viewMap = new HashMap<>(split.length);
        for (String dimension : split) {
            List<Long> viewIds = new ArrayList<>(10);
            Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim
                    (getBizModel(), dimension);
            viewIds.add(viewId);
            List<Long> analyzeViewIdByBaseViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
            viewIds.addAll(analyzeViewIdByBaseViewIds);
            viewMap.put(dimension, viewIds);
        }
        pageCache.put("currentViewMap", SerializationUtils.serializeToBase64(viewMap));
        return viewMap;
    }


    /**
     * Normalises a permission cell: Y or y gives true, N or n gives false, empty gives null, and
     * any other text, such as yes, gives the OTHER marker.
     */
    private String getStringCellValue(XSSFCell cell) {
        String stringCellValue = fileImportUtils.getCellStringValue(cell);
        // Y/N转true/false
        if ("Y".equalsIgnoreCase(stringCellValue)) {
            return "true";
        } else if ("N".equalsIgnoreCase(stringCellValue)) {
            return "false";
        } else if (StringUtils.isEmpty(stringCellValue)) {
            return null;
        }
        return OTHER;
    }

    /**
     * When the last import left a partial-success marker, closing the dialog still sends a result
     * to the parent form.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String insertFlag = this.getPageCache().get("insertFlag");
        if ("true".equals(insertFlag)) {
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功", "DimMembPermImportPlugin_27", "epm-eb-formplugin"));
        }
    }


    /**
     * Concatenates the filled slots in order, skipping null slots for dimensions not yet read.
     */
    private String joinParts(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Comma list stored by validDimension once the dimension check passed.
     */
    private String getDimPermNumber() {
        return this.getPageCache().get("dimPermNumber");
    }
}
