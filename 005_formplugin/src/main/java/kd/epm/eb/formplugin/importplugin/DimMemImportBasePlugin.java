/*
 * Imports dimension members from uploaded Excel workbooks: upload events keep the file URLs in the
 * page cache, and the OK button turns them into POI workbooks, checks each header row against the
 * template and passes each workbook to handleProperties. For every data row from the fourth row
 * on, the code reads number, name, optional short name and parent number in column order. It
 * checks them against an in-memory tree of the dimension's existing members and the rows accepted
 * so far, then sorts each row into new members or updates. A failing row gets its message in
 * column 0 of a copy of that row in an error workbook and sets errorFlag, and the base
 * beforeSaveValidateImportData then empties both save maps for that workbook. The checks share
 * instance state (isadd, sysMember, ignNumber, saveNames, memberPerms) and must run in the order
 * handleProperties calls them; subclasses add columns through the empty hooks and
 * checkOtherProperties.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.DimMemberMappingService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.cube.dimension.action.QuoteAction;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 专有维度成员导入基类
 */
public class DimMemImportBasePlugin extends MainSubAbstractFormPlugin implements UploadListener {

    /**
     * 回车
     */
    protected static final char ENTER = '\r';

    /**
     * 换行
     */
    protected static final char LINE_FEED = '\n';

    /**
     * 转换失败标示
     */
    protected boolean errorFlag = false;

    /**
     * 导入方式 替换 单导入或导入并更新
     */
    protected boolean addNew = false;

    /**
     * True when the radio group selects add-and-update mode; it is read after row validation to
     * decide whether handleModifyParentNumber may replace the update map.
     */
    protected boolean addAndUpdate = false;

    /**
     * 判断是新增还是更新
     */
    protected boolean isadd = false;

    /**
     * 模型id参数
     */
    protected static final String MODEL = "model";

    /**
     * 维度key
     */
    protected static final String MEMBERKEY = "memberKey";

    /**
     * 专有维度id
     */
    protected static final String DIMENSIONID = "dimensionId";

    /**
     * 专有维度number
     */
    protected static final String DIMENSIONNUMBER = "dimensionNumber";

    /**
     * 专有维度name
     */
    protected static final String DIMENSIONNANE = "dimensionName";

    /**
     * 自定义属性
     */
    protected Map<String, CustomProperty> customProperties = null;

    /**
     * 缓存自定义属性key
     */
    protected static final String CACHE_CUSTOMPROPRTYY = "cuetomPropertyCache";

    /**
     * 模板数据key
     */
    protected static final String CACHE_TEMPLATEDATA = "templateDataCache";

    /**
     * Shared logger for import failures, transaction rollbacks and header mismatches found in
     * checkFileFormat.
     */
    protected static Log log = LogFactory.getLog(DimMemImportBasePlugin.class);

    /**
     * 当前模型
     */
    protected DynamicObject model = null;


    // region validate
    /**
     * 模型的维度成员信息
     */
    protected Map<String, MemberEntity> sysMember = null;

    /**
     * 系统中已经存在的成员信息，key为编码的全小写
     */
    protected Map<String, MemberEntity> ignNumber = null;

    /**
     * 模型成员名称数据
     */
    protected Set<String> sysNames = null;

    /**
     * 保存成员名称数据
     */
    protected Set<String> saveNames = null;

    /**
     * 维度数据操作权限
     */
    protected Set<String> memberPerms = null;

    /**
     * 导入数据起始行
     */
    private static final int initRowIndex = 3;

    /**
     * Returns the member numbers the user may manage, as loaded by getMemberDataPerms at the start
     * of each workbook; a null set turns off every permission check that reads it.
     */
    protected Set<String> getMemberPerms() {
        return memberPerms;
    }

    /**
     * Maps an existing parent number to the message from checkParentReference, so each parent's
     * reference checks run once per plugin instance no matter how many rows name it; an empty
     * message means the parent passed.
     */
    private Map<String, String> referenceMaps = new LinkedHashMap<>();

    // endregion

    /**
     * 自定义属性检查错误，进入自定义属性检查
     *
     * @param uploadRow
     * @param temp
     * @param columnNumber
     */
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        // Default hook for columns after the parent number; returning an empty string accepts the
        // row, and any text is written to the row's error cell.
        return "";
    }

    /**
     * 保存自定义属性之外的属性
     *
     * @param object
     * @param data
     */
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
    }

    /**
     * 更新自定义属性之外的属性
     *
     * @param object
     * @param entity
     */
    protected void updateSelfData(DynamicObject object, MemberEntity entity) {
    }

    /**
     * 添加自定义属性之外的属性数据
     *
     * @param data
     * @param member
     */
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
    }

    /**
     * Wires the OK and template-download buttons to click and registers this plugin as upload
     * listener on the attachment panel, so upload and afterRemove keep the cached URL list
     * current.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        final AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * The OK branch runs the full import and the download branch only builds a template. Any
     * exception is logged and rethrown as KDBizException, using the exception message when present
     * and the stack trace text when it is empty.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The import mode and the model record are captured before any row is read, because
            // checkNumber and checkParentReference read addNew and model.
            addNew = this.isAddnew();
            addAndUpdate = this.isAddAndUpdate();
            this.model = BusinessDataServiceHelper.loadSingleFromCache(getModelId(),
                    "epm_model", "id, name, number, shownumber, reportType, version, datasource, creator, level");
            try {
                //判断上传的文件是否符合条件
                List<InputStream> inputStreams = getImportStreams();
                // File checks run in a fixed order: a missing upload, an unreadable workbook or a
                // wrong header each stop the whole import before any row is touched.
                checkExceptionMessage(checkTemplate(inputStreams));
                List<Workbook> uploadBooks = getXSSFWorkbooks(inputStreams);
                checkExceptionMessage(checkFileFormat(uploadBooks));

                // The OLAP source is checked before any row is handled, because a successful save
                // ends with an OLAP dimension update.
                checkOlapConnection();

                List<Workbook> errorBooks = new ArrayList<>();
                for (Workbook uploadBook : uploadBooks) {
                    // errorFlag is reset per workbook, so an error in one file does not block the
                    // save of the next.
                    this.errorFlag = false;
                    handleProperties(uploadBook, errorBooks); //错误信息处理
                }
                // Success closes the form only when no workbook produced an error book; otherwise
                // each error book becomes a separate download action.
                if (errorBooks.size() == 0) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemImportBasePlugin_0", "epm-eb-formplugin", new Object[0]));
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
                    // Every error book is written under the same localized file name.
                    for (int i = 0; i < errorBooks.size(); i++) {
                        String fileName = ResManager.loadKDString("数据导入出错详情", "DimMemImportBasePlugin_2", "epm-eb-formplugin", new Object[0]);
                        this.getView().getService(IClientViewProxy.class)
                                .addAction("download", writeFile(errorBooks.get(i), fileName));
                    }
                }
            } catch (Exception e) {
                log.error("dimMember-excel-import-error", e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    throw new KDBizException(e.getMessage());
                }
                throw new KDBizException(CommonServiceHelper.getStackTraceStr(e));
            } finally {
                // The finally block runs even after a failed import: checkDimension runs for the
                // model and dimension once any member has been saved, and the member-property
                // cache version for the model is bumped every time.
                final Long modelId = getModelId();
                if (hasSave) {
                    Long dimensionId = getDimensionId();
                    CubeUtils.get().checkDimension(modelId, dimensionId);
                }

                MemberPropCacheService.updateVersion(modelId);
            }
        } else if ("btndownload".equals(key)) {
            this.downLoadTemplate();
        }
    }

    /**
     * Collects the distinct values of one column across rows held as string lists; for example
     * rows [a,x], [b,x] with index 1 give {x}.
     */
    private Set<String> getAllProperty(List<List<String>> reads, int index) {
        final Set<String> numbers = Sets.newHashSetWithExpectedSize(reads.size());
        for (List<String> row : reads) {
            String name = row.get(index);
            numbers.add(name);
        }
        return numbers;
    }

    /**
     * 导入模板列数
     */
    protected int getEndColIndex() {
        // Default column count of the import template; subclasses that add columns return a larger
        // number.
        return 4;
    }

    /**
     * Throws a business exception when the model's cube is not online, which stops the import
     * before any save.
     */
    private void checkOlapConnection() {
        if (!OlapServiceHelper.checkIsOnlineByCube(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("数据源链接不可用", "DimMemImportBasePlugin_39", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Localized message used by every main/sub-system check that rejects a value; handleProperties
     * fills it per workbook with the main model's name before any row check runs. Being static, it
     * is shared by all instances of the plugin.
     */
    public static String mainSubErrorMsg = "";

    /**
     * Two passes over sheet 0: the first gathers all row numbers for the main/sub-system lookups,
     * and the second validates row by row and fills the save and update maps. After that,
     * cross-row rules for parents and org types run, and the result is saved in one new
     * transaction.
     */
    protected void handleProperties(Workbook uploadBook, List<Workbook> errorBooks) { //前四列处理
        final Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        final Workbook errorBook = new XSSFWorkbook();

        final ImportEntity templateData = getTemplateData();
        FileImportUtils.getInstance(templateData)
                .createImportSheetIndex(errorBook, 1);
        final Sheet errorBookSheet = errorBook.getSheetAt(0);
        final int colNum = templateData.getSheetHeaderMap().size();

        // 获取当前维度下已经存在的成员
        sysMember = getStructOfMember();
        saveNames = Sets.newHashSetWithExpectedSize(sysMember.size());

        // saveData keeps file order for new members, keyed by exact number, while saveLowData
        // holds the lower-case numbers so case variants inside the file count as duplicates.
        final Map<String, MemberEntity> saveData = Maps.newLinkedHashMap();
        Set<String> saveLowData = Sets.newLinkedHashSet();

        Map<String, MemberEntity> updateData = Maps.newLinkedHashMap();
        List<MemberEntity> toModifyParentList = Lists.newLinkedList();
        // Collects ids of existing members that get a new child; afterSaveImportData later flips
        // them to non-leaf.
        Set<Long> parentIds = Sets.newLinkedHashSet();

        memberPerms = getMemberDataPerms();

        //先收集导入文件中的编码，用于主子体系校验
        Iterator<Row> rowsMainSub = uploadBookSheet.rowIterator();
        //导入文件中的编码
        Set<String> numbers = new HashSet<>(16);
        // key =  编码  value = 对象
        Map<String, DynamicObject> mainSubNumberValidate = new HashMap<>(16);
        // key =  编码  value = 对象
        Map<String, DynamicObject> mainSubDataValidate = new HashMap<>(16);
        //获取维度管控策略：true-管控 false-不管控
        final Boolean dimControl = BgmdMainSubControlHelper.getInstance().validateIsControl(getModelId(), getDimensionNumber());
        // Rows before initRowIndex hold the notes and header. The header row (index 2) sets how
        // many cells a row is scanned for emptiness, so a wholly blank row is skipped in both
        // passes.
        while (rowsMainSub.hasNext()) {
            final Row uploadRow = rowsMainSub.next();
            if (uploadRow.getRowNum() < initRowIndex) {
                continue;
            }
            if (this.isBreak(uploadRow, uploadBookSheet.getRow(2).getLastCellNum())) {
                continue;
            }
            Cell uploadcell = uploadRow.getCell(0);
            String number = getStringValue(uploadcell, getCellTypeEnum(uploadcell));
            numbers.add(number);
        }

        // Lookups run only when the file has numbers. The "all" lookup finds numbers clashing with
        // the main or sub systems; when checkModelType returns 1, the "self" lookup also gives
        // main-system data that restricts which fields of this model's rows may change.
        if (CollectionUtils.isNotEmpty(numbers)) {
            mainSubNumberValidate =  BgmdMainSubControlHelper.getInstance().checkDataWhenImport(getDimMemberKey(), numbers, getModelId(), "all", getDimensionNumber());
            if (1 == BgmdMainSubControlHelper.getInstance().checkModelType(getModelId())) {
                mainSubDataValidate = BgmdMainSubControlHelper.getInstance().checkDataWhenImport(getDimMemberKey(), numbers, getModelId(), "self", getDimensionNumber());
            }
        }
        mainSubErrorMsg = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。", "BgmdMainSubControlHelper_1", "epm-eb-formplugin", BgmdMainSubControlHelper.getInstance().getMainModelName(getModelId()));

        final Iterator<Row> rows = uploadBookSheet.rowIterator();
        while (rows.hasNext()) {
            // isadd is reset per row; checkNumber sets it, and every later check on the same row
            // reads it to tell new from updated members.
            this.isadd = false;
            final Row uploadRow = rows.next();
            if (uploadRow.getRowNum() < initRowIndex) {
                continue;
            }
            if (this.isBreak(uploadRow, uploadBookSheet.getRow(2).getLastCellNum())) {
                continue;
            }
            // The error sheet keeps the upload's row index, and copyRow shifts the data one column
            // right so column 0 can hold the message.
            final Row errorRow = getRow(errorBookSheet, uploadRow.getRowNum());
            this.copyRow(uploadRow, errorRow, colNum);
            final MemberEntity addEntity = new MemberEntity();
            final MemberEntity updateEntity = new MemberEntity();
            String message;

            int columnNumber = 0;
            // columnNumber advances once per consumed column, so the optional short-name column
            // moves the parent-number column and every later column one step right.
            Cell uploadcell = uploadRow.getCell(columnNumber++);
            String value = this.getStringValue(uploadcell, this.getCellTypeEnum(uploadcell));
            // The main-system record is looked up by the raw cell text before the number is
            // validated, so it is null for numbers the lookup did not return.
            final DynamicObject mainSubData = mainSubDataValidate.get(value);
            //编码校验
            message = checkNumber(saveData, saveLowData, value, mainSubNumberValidate);
            if (StringUtils.isEmpty(message)) {
                if (this.isadd) {
                    addEntity.setNumber(value);
                    // 是新增 则需要设置一个id
                    long id = DBServiceHelper.genGlobalLongId();
                    addEntity.setId(id);
                } else {
                    updateEntity.setNumber(value);
                }
                // 缓存
                MemberEntity tempEntity = this.isadd ? addEntity : updateEntity;
                //开始检查其他列
                uploadcell = uploadRow.getCell(columnNumber++);
                value = this.getStringValue(uploadcell, this.getCellTypeEnum(uploadcell));
                //名称校验
                message = this.checkName(saveData, tempEntity, value, mainSubData);
                if (StringUtils.isEmpty(message)) {
                    //简称校验，如不该为空 不需要校验
                    if (this.isNeedCheckSimpleName()) {
                        uploadcell = uploadRow.getCell(columnNumber++);
                        value = this.getStringValue(uploadcell, this.getCellTypeEnum(uploadcell));
                        message = this.checkSimpleName(tempEntity, value, mainSubData);
                        if (!StringUtils.isEmpty(message)) {
                            returnErrorTip(message, errorRow, errorBook);
                            continue;
                        }
                    }
                    uploadcell = uploadRow.getCell(columnNumber++);
                    value = this.getStringValue(uploadcell, this.getCellTypeEnum(uploadcell));
                    //上级编码
                    message = this.checkParentNumber(saveData, tempEntity, value, parentIds, value, mainSubData);
                    if (StringUtils.isEmpty(message)) {
                        //导入的上级 开启管控后不能为明细数据
                        if(dimControl && tempEntity.getParent()!= null && !tempEntity.getParent().isIsleaf()){
                            returnErrorTip(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin", new Object[0]), errorRow, errorBook);
                            continue;
                        }
                    } else {
                        returnErrorTip(message, errorRow, errorBook);
                        continue;
                    }
                    // 校验其他列
                    message = this.checkOtherProperties(uploadRow, tempEntity, columnNumber, mainSubData);
                    if (!StringUtils.isEmpty(message)) {
                        returnErrorTip(message, errorRow, errorBook);
                        continue;
                    }
                    // 检查通过，记录所在行号
                    tempEntity.setRowIndex(uploadRow.getRowNum());
                    if (this.isadd) {
                        saveData.put(tempEntity.getNumber(), tempEntity);
                        // The lower-case copy is what checkNumber uses to reject later rows that
                        // differ only in case.
                        saveLowData.add(tempEntity.getNumber().toLowerCase());
                    } else {
                        //重新确认父子关系
                        updateData.put(tempEntity.getNumber(), tempEntity);
                        toModifyParentList.add(tempEntity);
                    }
                    // Names are recorded for every accepted row, new or updated, so
                    // checkNoRepeatName can find duplicates inside the file.
                    saveNames.add(tempEntity.getName());
                } else {
                    returnErrorTip(message, errorRow, errorBook);
                    continue;
                }
            } else {
                // A failed number check skips all other columns of the row, so only the first
                // error of a row is reported.
                returnErrorTip(message, errorRow, errorBook);
            }
        }
        // 处理父子关系
        handleExceptionParent(saveData, errorBook);
        // Only in add-and-update mode may a subclass return a replacement update map; a null
        // result keeps the current one.
        if(addAndUpdate){
            Map<String, MemberEntity> resultMap = handleModifyParentNumber(toModifyParentList, updateData, parentIds, errorBook, saveData);
            if(resultMap!=null) updateData = resultMap;
        }
        handleInnerOrg(saveData, errorBook);
        // Runs after every cross-row check, so errors marked there also stop the save.
        beforeSaveValidateImportData(saveData, updateData, errorBook);

        if (this.errorFlag) {
            errorBooks.add(errorBook);
        }
        List<DynamicObject> objects = null;
        // New members, parent leaf flags and updates are saved in one new transaction; any
        // exception marks it for rollback and is rethrown to click.
        try (TXHandle tx = TX.requiresNew("importMemberSave")) {
            try {
                objects = saveImportData(saveData);
                afterSaveImportData(objects, parentIds);
                updateImportData(updateData);
                afterUpdateImportData(updateData);
            } catch (Exception ex) {
                log.error("importMemberSave-error:", ex);
                tx.markRollback();
                throw ex;
            }
        } finally {
            // OLAP sync runs from finally whenever something was meant to be saved or updated,
            // even if the transaction failed; objects stays null when saveImportData threw.
            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(objects)
                    || kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(updateData)) {
                this.syncOlapData(this.getModelId());
            }
        }

    }

    /**
     * 自定义处理修改父级操作，如可根据父级编码更新父级唯一ID，用于保存入库
     *
     * @param entityUpdateList
     * @param updateData
     * @param parentIds
     * @param errorBook
     * @param savedData
     */
    public Map<String,MemberEntity> handleModifyParentNumber(List<MemberEntity> entityUpdateList,
                                                             Map<String, MemberEntity> updateData, Set<Long> parentIds,Workbook errorBook,Map<String, MemberEntity> savedData){
        // Default hook returns null, which tells handleProperties to keep its own update map.
        return null;
    }

    /**
     * Default all-or-nothing rule: one bad row in a workbook empties both maps, so nothing from
     * that workbook is saved.
     */
    protected void beforeSaveValidateImportData(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData, Workbook errorBook) {
        if (this.errorFlag) {
            saveData.clear();
            updateData.clear();
        }
    }

    /**
     * 获取维度数据权限
     *
     * @return
     */
    protected Set<String> getMemberDataPerms() {
        // Loads the member numbers the current user may manage in this dimension and model.
        return DimMembPermHelper.getPermMembNumbers(getDimensionNumber(),getModelId(),0L, DimMembPermType.MANAGER,true);
    }

    /**
     * 数据创建
     *
     * @param saveData 需要保存的数据
     */
    private List<DynamicObject> saveImportData(Map<String, MemberEntity> saveData) {
        // Builds one new member object per entry in saveData, in file order, fills base fields and
        // subclass fields, then saves them all in one call. hasSave is set and an operation log
        // with the imported numbers is written only when at least one object was built.
        if (saveData.isEmpty()) {
            return Collections.emptyList();
        }
        final List<DynamicObject> objects = new ArrayList<>(saveData.size());
        final String memberKey = getDimMemberKey();
        final long dimensionId = getDimensionId();
        final long modelId = getModelId();

        final List<String> entityNumber = new ArrayList<>(saveData.size());

        for (Map.Entry<String, MemberEntity> entry : saveData.entrySet()) {
            final DynamicObject object = BusinessDataServiceHelper.newDynamicObject(memberKey);
            // Default values are set first, then the model and dimension links, so saveCommonData
            // and saveSelfData override only what they set.
            DimensionServiceHelper.initDimensionDyObject(object);
            DimensionServiceHelper.initDimensionAndModel(object, modelId, dimensionId);
            final MemberEntity value = entry.getValue();
            // 保存基本数据
            saveCommonData(object, value);
            // 自定义属性，bgmd和eb中自定义属性保存区别
            final Map<String, Object> data = value.getData();
            // 保存其他维度数据
            saveSelfData(object, data);
            objects.add(object);
            entityNumber.add(entry.getKey());
        }
        if (objects.size() > 0) {
            DynamicObjectUtils.save(objects);
            hasSave = true;
            writeLog(
                ResManager.loadKDString("维度成员批量导入", "EntityMemberImport_40", "epm-eb-formplugin", new Object[0]),
                ResManager.loadResFormat("导入成员编码：%1", "DimMemImportBasePlugin_41", "epm-eb-formplugin", entityNumber));
        }
        return objects;
    }

    /**
     * Pushes the changed dimension to every dataset that uses it. When the dimension is Entity,
     * the internal-company dimension is pushed as well, to its own dataset list.
     */
    private void syncOlapData(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        String dimensionNumber = this.getDimensionNumber();

        List<Dataset> datasets = this.getDataSets(model, dimensionNumber);
        // No dataset uses the dimension, so no OLAP update is needed.
        if (datasets.size() == 0) {
            return;
        }

        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets, dimensionNumber, config);

        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            datasets = this.getDataSets(model, SysDimensionEnum.InternalCompany.getNumber());
            ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets, SysDimensionEnum.InternalCompany.getNumber(), config);
        }
    }

    /**
     * For the Account dimension in a BGMD or new-EB model that needs OLAP DML, only one dataset is
     * used: the form's dataset parameter, or for new-EB models the model's default dataset. Every
     * other case returns all datasets for the dimension.
     */
    protected List<Dataset> getDataSets(DynamicObject modelObj, String dimensionNumber) {
        if ((ModelServiceHelper.isBGMDModel(modelObj.getLong("id")) || NewEbAppUtil.isNewEbModel(modelObj.getLong("id"))) && ShrekOlapServiceHelper.needDMLOlap(modelObj) && SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            Long datasetId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
            if(NewEbAppUtil.isNewEbModel(modelObj.getLong("id"))){
                DynamicObject datasetObj=NewEbAppUtil.getDefaultObj("eb_dataset",modelObj.getLong("id"));
                datasetId=datasetObj.getLong("id");
            }

            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            Dataset dataset = new Dataset(datasetObj.getLong("id"), datasetObj.getString("number"));
            return Collections.singletonList(dataset);
        } else {
            return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
        }
    }

    /**
     * Becomes true once saveImportData writes any member; click's finally block reads it to decide
     * whether to run checkDimension.
     */
    private boolean hasSave = false;


    /**
     * Model, dimension and parent id of the latest parent checked by checkParentReference, which
     * builds it and hands it to the reference checks.
     */
    protected DimManagerInfo info;

    /**
     * 父成员更新
     *
     * @param objects    新增数据列表
     * @param parentIds  需要更新的父成数据列表
     */
    protected void afterSaveImportData(List<DynamicObject> objects, Set<Long> parentIds) {
        if (objects.isEmpty()) {
            return;
        }
        final Set<Long> savedParentIds = new HashSet<>(objects.size());
        for (DynamicObject obj : objects) {
            savedParentIds.add(obj.getLong("parent"));
        }
        parentIds.retainAll(savedParentIds);
        if (!parentIds.isEmpty()) {
            final String memberKey = getDimMemberKey();
            final DynamicObject[] load = BusinessDataServiceHelper.load(parentIds.toArray(), BusinessDataServiceHelper.newDynamicObject(memberKey).getDynamicObjectType());
            Set<String> needUpdateSignParentNumbers = new HashSet<>(16);
            for (DynamicObject object : load) {  //遍历父成员 判断是否需要修改
                // Only parents that were leaves before are passed to updateSubSign; every loaded
                // parent is still set non-leaf and saved.
                if (object.getBoolean("isleaf")) {
                    needUpdateSignParentNumbers.add(object.getString("number"));
                }
                object.set("isleaf", false);
            }
            SaveServiceHelper.save(load);//父成员更新为非叶子

            updateSubSign("updateData_entity", needUpdateSignParentNumbers, null);
        }
    }

    /**
     * 成员更新
     *
     * @param updateData
     */
    protected void updateImportData(Map<String, MemberEntity> updateData) {
        if (updateData == null || updateData.isEmpty()) {
            return;
        }
        final List<String> numbers = new ArrayList<>(updateData.size());
        numbers.addAll(updateData.keySet());
        final long dimensionId = getDimensionId();
        final long model = getModelId();
        final String memberKey = getDimMemberKey();

        final Long userId = UserUtils.getUserId();
        final Date date = new Date();

        final QFBuilder builder = new QFBuilder();
        builder.add(MODEL, "=", model);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", numbers);
        // The query limit equals the number of requested numbers, since one model and dimension
        // hold each number at most once in the checks above.
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), memberKey, builder.toArrays(), "level", numbers.size());
        if (pkids.size() > 0) {
            final Set<Long> parentIds = new LinkedHashSet<>();  //修改过父级编码的父成员
            final DynamicObject[] load = BusinessDataServiceHelper.load(pkids.toArray(), BusinessDataServiceHelper.newDynamicObject(memberKey).getDynamicObjectType());
            for (DynamicObject object : load) {
                final String number = object.getString("number");
                final MemberEntity memberEntity = updateData.get(number);
                if (memberEntity != null) {
                    // 更新其他自己信息
                    this.updateSelfData(object, memberEntity);
                    object.set("modifier", userId);
                    object.set("modifytime", date);
                }
            }
            DynamicObjectUtils.save(load);
            // Leaf flags are then recomputed for the parents in parentIds.
            DimensionServiceHelper.updateIsLeafByParentId(parentIds, getModelId(), getDimensionId(), memberKey); //修改父级编码后重新设置叶子和非叶子
        }
    }

    /**
     * 更新后操作导入数据操作
     *
     * @param updateData
     */
    protected void afterUpdateImportData(Map<String, MemberEntity> updateData) {
        // Passes every updated member number to updateSubSign; nothing is sent when no member was
        // updated.
        Set<String> numbers = new HashSet(16);
        updateData.forEach((k, v) -> numbers.add(k));
        if (CollectionUtils.isNotEmpty(numbers)) {
            updateSubSign("updateData_entity", numbers, null);
        }
    }

    /**
     * 处理组织规则
     * @param saveData
     * @param errorBook
     */
    private void handleInnerOrg(Map<String, MemberEntity> saveData, Workbook errorBook) {
        // 内部相互往来可以作为独立的组织
        // 不能存在上下级都是内部往来组织
        for (Map.Entry<String, MemberEntity> entry : saveData.entrySet()) {
            MemberEntity entity = entry.getValue();
            Object upOrgCata = entity.getData().get("orgCata");
            List<MemberEntity> children = entity.getChildren();
            if (children == null) continue;
            for (MemberEntity child : children) {
                Map<String, Object> data = child.getData();
                String orgCata = (String) data.get("orgCata");
                if ("1".equals(upOrgCata) && "1".equals(orgCata)) {
                    String message = ResManager.loadKDString("上下级同时存在内部往来组织，不允许导入。", "DimMemImportBasePlugin_46", "epm-eb-formplugin", new Object[0]);
                    Sheet sheetAt = errorBook.getSheetAt(0);
                    Row errorRow = sheetAt.getRow(entity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                }
            }
        }
    }

    /**
     * 处理异常父级关系数据
     *
     * @param saveData
     * @param errorBook
     */
    protected void handleExceptionParent(Map<String, MemberEntity> saveData, Workbook errorBook) {
        final List<String> exceptionEntity = new LinkedList<>();
        for (Map.Entry<String, MemberEntity> entry : saveData.entrySet()) { //获取导入数据所有上级为系统中不存在的上级
            MemberEntity entity = entry.getValue();
            // 判断当前entity的上级是否合理，即存在于记录中，且不能与当前数据在一条树链上，所以该数据必然不是根数据
            if (entity.getParent() == null) {
                final Set<String> allChildrenNums = new LinkedHashSet<>();
                // 所有的子节点不能作为当前节点的上级
                getAllChildenNums(entity, allChildrenNums);
                final String parentNumber = entity.getParentnumber();
                MemberEntity parent = saveData.get(parentNumber);   //拿到当前结点的父成员
                // A parent that is missing or is a descendant of the member would make a cycle or
                // leave a dangling branch, so the member is only queued here.
                if (parent == null || allChildrenNums.contains(parentNumber)) { //父成员不存在或者父成员为当前成员的下级则出错
                    // 删除对应的数据，因为他的上级不存在。在记录一份错误数据，到时候一并提示给用户。
                    exceptionEntity.add(entry.getKey());
                } else {
                    entity.setLevel(parent.getLevel() + 1);
                    // dseq is taken before the member is added, so the first attached child of a
                    // parent with no children gets 1.
                    entity.setDseq(parent.getChildren().size() + 1);
                    entity.setLongnumber(parent.getLongnumber() + "!" + entity.getNumber());
                    entity.setParent(parent);
                    parent.getChildren().add(entity);
                    parent.setIsleaf(false);
                    // Children that were already attached to this member during the row pass
                    // inherited a level and long number from a parent-less node, so their whole
                    // subtree is fixed here.
                    handleExceptionChild(entity);
                }
            }
        }
        // 如果再次遍历到上级非法的成员，或者由于和当前节点相连被判定为非法的子节点。则报错。
        for (String number : exceptionEntity) {
            MemberEntity memberEntity = saveData.get(number);
            final Set<String> allChildenNums = new LinkedHashSet<>();
            getAllChildenNums(memberEntity, allChildenNums);
            allChildenNums.add(number);
            String message = ResManager.loadKDString("上级不存在，或者树形结构存在异常", "DimMemImportBasePlugin_3", "epm-eb-formplugin", new Object[0]);
            for (String allNum : allChildenNums) {
                final MemberEntity entity = saveData.get(allNum);
                if (entity != null) {
                    final Sheet sheetAt = errorBook.getSheetAt(0);
                    Row errorRow = sheetAt.getRow(entity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    saveData.remove(allNum);
                }
            }
        }
    }

    /**
     * 递归解决异常关系的子结点
     *
     * @param parent
     */
    private void handleExceptionChild(MemberEntity parent) {
        final List<MemberEntity> children = parent.getChildren();
        if (children.size() > 0) {
            for (MemberEntity child : children) {
                // 作为父级节点的成员已经处理
                child.setLevel(parent.getLevel() + 1);
                child.setLongnumber(parent.getLongnumber() + "!" + child.getNumber());
                child.setParent(parent);
                handleExceptionChild(child);
            }
        }
    }

    /**
     * 检查导入成员编码
     *
     * @param saveData 需要保存的数据
     * @param saveLowData 小写数据
     * @param number 编码
     */
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number,
                                 Map<String, DynamicObject> mainSubNumberValidate) { //检查成员编码
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码为空或者不是文本内容", "DimMemImportBasePlugin_4", "epm-eb-formplugin", new Object[0]);
        }
        final String lowNumber = number.toLowerCase();
        // 检查编码的字符是否规范
        if (checkSepcialNumber(number)) {
            return ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "DimMemImportBasePlugin_5", "epm-eb-formplugin", new Object[0]);
        }
        // 检查编码是否是保留字
        if(checkReservedWordNumber(number)){
            return ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "ShrekMember_2", "epm-eb-common", new Object[0]);
        }
        if (number.indexOf(ENTER) >= 0 || number.indexOf(LINE_FEED) >= 0 || number.contains(" ")) {
            return ResManager.loadKDString("编码存在换行符或者空格", "DimMemImportBasePlugin_6", "epm-eb-formplugin", new Object[0]);
        }

        if (number.length() > 50) {
            return ResManager.loadKDString("编码过长", "DimMemImportBasePlugin_7", "epm-eb-formplugin", new Object[0]);
        }
        //校验是否忽略大小写编码 新增不能重复,否则导入数据均新增或者均更新
        if (this.addNew) {
            if (sysMember.containsKey(number) || ignNumber.containsKey(lowNumber)) {
                // 如果存在 则不是新增了
                if (this.getMemberPerms() != null && !this.getMemberPerms().contains(number)) {
                    return ResManager.loadKDString("没有成员更新的数据权限", "DimMemImportBasePlugin_42", "epm-eb-formplugin", new Object[0]);
                }
                if (sysMember.containsKey(number)) {
                    return ResManager.loadKDString("该编码在系统中已经存在", "DimMemImportBasePlugin_8", "epm-eb-formplugin", new Object[0]);
                } else if (ignNumber.containsKey(lowNumber)) {
                    return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致", "DimMemImportBasePlugin_45", "epm-eb-formplugin", new Object[0]);
                } else {
                    return ResManager.loadKDString("该编码在系统中已经存在", "DimMemImportBasePlugin_8", "epm-eb-formplugin", new Object[0]);
                }
            } else if (saveData.containsKey(number) || saveLowData.contains(lowNumber)) {
                    return ResManager.loadKDString("该编码在引入文件中存在重复", "DimMemImportBasePlugin_9", "epm-eb-formplugin", new Object[0]);
                }
        } else {
            if (sysMember.containsKey(number)) {
                this.isadd = false;
                if (this.getMemberPerms() != null && !this.getMemberPerms().contains(number)) {
                    return ResManager.loadKDString("没有成员更新的数据权限", "DimMemImportBasePlugin_42", "epm-eb-formplugin", new Object[0]);
                }
                return "";
            } else if (saveData.containsKey(number) || saveLowData.contains(lowNumber)) {
                return ResManager.loadKDString("该编码在引入文件中存在重复", "DimMemImportBasePlugin_9", "epm-eb-formplugin", new Object[0]);
            } else if (ignNumber.containsKey(lowNumber)) {
                return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致", "DimMemImportBasePlugin_45", "epm-eb-formplugin", new Object[0]);
            }
        }
        // New numbers that clash with a main or sub system's member are rejected; updates never
        // reach this check.
        DynamicObject dynamicObject = mainSubNumberValidate.get(number);
        if(null != dynamicObject){
            return  ResManager.loadKDString("与当前体系的主体系或子体系编码相同，不允许新增。", "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]);
        }
        this.isadd = true;
        return "";
    }

    /**
     * 检查导入的名称
     *
     * @param saveData 需要保存的数据
     * @param tempEntity 保存数据
     * @param value 名称
     */
    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value) { //检查成员名称
       // Same check with no main-system record, so the main-system name rule is skipped.
       return this.checkName(saveData, tempEntity, value, null);
    }

    /**
     * 检查导入的名称
     *
     * @param saveData 需要保存的数据
     * @param tempEntity 保存数据
     * @param value 名称
     */
    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value,
                               DynamicObject mainSubNumberValidate) {

        if(mainSubNumberValidate != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("name", value, mainSubNumberValidate)){
            return mainSubErrorMsg;
        }

        if (StringUtils.isEmpty(value)) {
            if (this.isadd) {
                return ResManager.loadKDString("名称为空或者不是文本内容", "DimMemImportBasePlugin_10", "epm-eb-formplugin", new Object[0]);
            } else {
                return "";
            }
        }
        if (value.indexOf(ENTER) >= 0 || value.indexOf(LINE_FEED) >= 0) {
            return ResManager.loadKDString("名称存在换行符", "DimMemImportBasePlugin_11", "epm-eb-formplugin", new Object[0]);
        }

        if (value.length() > getNameMaxSize()) {
            return ResManager.loadKDString("名称过长。", "DimMemImportBasePlugin_12", "epm-eb-formplugin", new Object[0]);
        }
        tempEntity.setName(value);
        return "";
    }

    /**
     * 校验名称 不能重复
     * @param tempEntity
     * @param value
     */
    protected String checkNoRepeatName(MemberEntity tempEntity, String value){
        if (this.isadd) {
            if (sysNames.contains(value)) {
                return ResManager.loadKDString("该名称在系统中已经存在", "DimMemImportBasePlugin_13", "epm-eb-formplugin", new Object[0]);
            } else if (saveNames.contains(value)) {
                return ResManager.loadKDString("该名称在引入文件中存在重复", "DimMemImportBasePlugin_14", "epm-eb-formplugin", new Object[0]);
            }
        } else {
            if (StringUtils.isNotEmpty(value)) {//如果名称文字 为空 则不更新
                final String number = tempEntity.getNumber();
                final MemberEntity member = sysMember.get(number);
                if (!value.equals(member.getName())) {//如果名称与原文一致 则不更新
                    if (sysNames.contains(value)) {
                        return ResManager.loadKDString("名称已经存在，不能更新。", "DimMemImportBasePlugin_15", "epm-eb-formplugin", new Object[0]);
                    } else if (saveNames.contains(value)) {
                        return ResManager.loadKDString("该名称在引入文件中存在重复", "DimMemImportBasePlugin_14", "epm-eb-formplugin", new Object[0]);
                    }
                } else {
                    tempEntity.setName("");
                }
            }
        }
        return "";
    }

    /**
     * 检查简称名称合法
     *
     * @param tempEntity
     * @param value
     */
    private String checkSimpleName(MemberEntity tempEntity, String value, DynamicObject mainSubNumberValidate) {
        if(mainSubNumberValidate != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("simplename", value, mainSubNumberValidate)){
            return mainSubErrorMsg;
        }
        if (value.length() > getNameMaxSize()) {
            return ResManager.loadKDString("简称过长。", "DimMemImportBasePlugin_49", "epm-eb-formplugin", new Object[0]);
        }
        tempEntity.getData().put("simplename", value);
        return "";
    }

    /**
     * 检查导入成员的上级编码
     *
     * @param saveData 保存的数据
     * @param tempEntity 保存成员
     * @param value 编码
     * @param parentIds
     */
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value,
                                       Set<Long> parentIds, String excelParentNumber,
                                       DynamicObject mainSubNumberValidate) {  //检查上级编码
        if (StringUtils.isNotEmpty(excelParentNumber) &&
                mainSubNumberValidate != null &&
                !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("parent.number", value, mainSubNumberValidate)) {
            return mainSubErrorMsg;
        }
        if (StringUtils.isEmpty(value)) { //如果上级编码为空
            value = getDimensionNumber(); //赋值维度编码
        }
        if (!isadd) {
            MemberEntity oldMember = sysMember.get(tempEntity.getNumber());
            if (oldMember != null) {
                tempEntity.setParent(oldMember.getParent());
                tempEntity.setParentnumber(oldMember.getParent().getNumber());
                tempEntity.setLongnumber(
                        tempEntity.getParentnumber()+ '!' + tempEntity.getNumber());
            }

            if (StringUtils.notEquals(tempEntity.getParentnumber(), value)){
                return ResManager.loadKDString("存在上级成员与系统中设置的上级不一致。", "DimMemImportBasePlugin_47", "epm-eb-formplugin", new Object[0]);
            }
            return "";
        }

        // For new members the user must have manage permission on the chosen parent, including the
        // root when the cell was blank.
        if (this.getMemberPerms() != null && !this.getMemberPerms().contains(value)) {
            // 如果父成员没有权限的话
            return ResManager.loadKDString("父成员没有新增下级成员的数据权限", "DimMemImportBasePlugin_43", "epm-eb-formplugin", new Object[0]);
        }
        final String number = tempEntity.getNumber();
        // Root placement: level 2 under the dimension member, with dseq taken after the root's
        // existing children.
        if (StringUtils.isEmpty(value)) {
            final String dimensionNumber = getDimensionNumber();
            final MemberEntity parent = sysMember.get(dimensionNumber);
            tempEntity.setParentnumber(dimensionNumber);
            tempEntity.setLongnumber(dimensionNumber + "!" + number);
            tempEntity.setLevel(2);
            tempEntity.setDseq(getDseq(parent));
            tempEntity.setParent(parent);
            parent.getChildren().add(tempEntity);
            parentIds.add(parent.getId());
            return "";
        }
        if (value.indexOf(ENTER) >= 0 || value.indexOf(LINE_FEED) >= 0 || value.contains(" ")) {
            return ResManager.loadKDString("上级编码存在换行符或者空格", "DimMemImportBasePlugin_16", "epm-eb-formplugin", new Object[0]);
        }

        // 不能相等，这是没有意义的
        if (value.equalsIgnoreCase(number)) {
            return ResManager.loadKDString("上级编码不能与自己的编码相同", "DimMemImportBasePlugin_17", "epm-eb-formplugin", new Object[0]);
        }

        // 如果系统已经存在上级
        if (sysMember.get(value) != null) {
            MemberEntity parent = sysMember.get(value); //获取父成员
            // 如果作为上级的成员是禁用状态，并且为新增数据，则不能作为上级
            // 导入新增数据，不能以禁用数据作为上级（数据库数据）
            if (this.isadd && parent.isDisable()) {
                return ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube", new Object[0]);
            }
            String errorMessage;
            if(referenceMaps.containsKey(value)){
                errorMessage = referenceMaps.get(value);
            }else {
                errorMessage = checkParentReference(parent);
                referenceMaps.put(value, errorMessage);
            }
            if(StringUtils.isNotEmpty(errorMessage)) {
                return errorMessage;
            }
            tempEntity.setParentnumber(value);
            String longNumber=parent.getLongnumber() + "!" + number;
            //长编码长度全路径不能超过728位
            if(longNumber.length()>728){
                return ResManager.loadKDString("长编码长度超过728位，请检查层级是否过多。","DefinedDimensionAction_4", "epm-eb-cube",new Object[0]);
            }
            tempEntity.setLongnumber(longNumber);
            tempEntity.setLevel(parent.getLevel() + 1);
            // getDseq keeps a running counter per existing parent, so several new children of one
            // parent get increasing sequence numbers.
            tempEntity.setDseq(getDseq(parent));
            tempEntity.setParent(parent);
            parent.getChildren().add(tempEntity);
            parentIds.add(parent.getId());
            return "";
        } else if (saveData.containsKey(value)) {
            //  如果不存在 则去saveData中查找，比如上下级一起导入的
            final MemberEntity parent = saveData.get(value);
            tempEntity.setParentnumber(value);
            String longNumber=parent.getLongnumber() + "!" + number;
            //长编码长度全路径不能超过728位
            if(longNumber.length()>728){
                return ResManager.loadKDString("长编码长度超过728位，请检查层级是否过多。","DefinedDimensionAction_4", "epm-eb-cube",new Object[0]);
            }
            tempEntity.setLongnumber(longNumber);
            tempEntity
                    .setLevel(parent.getLevel() + 1);
            tempEntity.setDseq(parent.getChildren().size() + 1);//遍历当前导入的成员找到自己的上级，当前成员的顺序seq 是该上级的已导入的子成员的 size
            tempEntity.setParent(parent);
            parent.getChildren().add(tempEntity);
            parent.setIsleaf(false);
            return "";
        } else {
            //如果上级不存在 则 添加到异常数据中去，在之后统一提示处理
            tempEntity.setParentnumber(value);
            tempEntity.setParent(null);
            return "";
        }
    }

    /**
     * Returns the first reason the parent may not take a new child, or an empty string. EB models
     * check whether the parent holds leaf data; BGMD and new-EB models use the broader data check.
     * Then mapping-scheme references and, for Version and DataType, report-scheme assignments are
     * checked.
     */
    protected String checkParentReference(MemberEntity parent) {
        //验证引用
        info = new DimManagerInfo(getModelId().longValue(),
                getDimensionId(), parent.getId().longValue());
        // eb模型成员增加下级，需控制数据校验
        QuoteAction quoteAction = QuoteAction.getInstance(info);
        if (BizModel.isEBByModel(model)) {
            if (quoteAction.checkLeafDataForEb()) {  //判断父成员是否已存在数据
                return ResManager.loadKDString("该上级已经存在数据，不可新增下级", "DataSetListPlugin_13","epm-eb-formplugin", new Object[0]);
            }
        } else if (BizModel.isBgmdModel(model) || BizModel.isNewEBByModel(model)) {
            if (quoteAction.checkData()) {
                return ResManager.loadKDString("该上级已经存在数据，不可新增下级", "DataSetListPlugin_13","epm-eb-formplugin", new Object[0]);
            }
        }
        if (checkMemberMappingQuate(info)
            || checkMemberQuateByEb(info)) {
            return ResManager.loadKDString("维度成员已被映射方案引用，不可新增下级","DimMemBaseAction_21","epm-eb-formplugin",new Object[0]);
        }
        if (checkReportSchemeQuto(info)){
            return ResManager.loadKDString("维度成员已被编制方案下达引用，不可新增下级。","DimMemBaseAction_25","epm-eb-formplugin",new Object[0]);
        }
        return "";
    }

    /**
     * EB映射关系引用
     * @param info
     * @return
     */
    protected boolean checkMemberMappingQuate(DimManagerInfo info) {
        return DimMemberMappingService.getInstance().checkMemberQuate(info.getModel().getId(),info.getDimension().getNumber(),info.getMember().getId());
    }
    /**
     * EB映射关系引用
     * @param info
     * @return
     */
    private boolean checkMemberQuateByEb(DimManagerInfo info) {
        return DimMemberMappingService.getInstance().checkMemberQuateByEb(info.getModel().getId(),info.getDimension().getNumber(),info.getMember().getId());
    }

    /**
     * 预算方案引用
     * @param info
     * @return
     */
    protected boolean checkReportSchemeQuto(DimManagerInfo info) {
        String number = info.getDimension().getNumber();
        long modelId =info.getModel().getId();
        long memberId = info.getMember().getId();
        if(SysDimensionEnum.Version.getNumber().equals(number)){
            return ReportSchemeAssignService.getInstance().existRecordOnVersion(modelId, memberId);
        }else if(SysDimensionEnum.DataType.getNumber().equals(number)){
            return ReportSchemeAssignService.getInstance().existRecordOnDataType(modelId, memberId);
        }
        return false;
    }

    /**
     * 属性检查
     *
     * @param uploadRow 页面数据
     * @param data 保存数据
     * @param columnNumber 检查列
     */
    protected String checkCustomProperty(Row uploadRow, Map<String, Object> data, int columnNumber,
                                         DynamicObject mainSubNumberValidate) {
        // Maps property id to value id from the main-system record's property entries; it stays
        // empty when there is no record.
        final Map<Long, Long> map = new HashMap<>(16);
        if(mainSubNumberValidate != null ){
            final DynamicObjectCollection propertyentrys = mainSubNumberValidate.getDynamicObjectCollection("propertyentry");
            if(CollectionUtils.isNotEmpty(propertyentrys)){
                propertyentrys.forEach(e->{
                    final DynamicObject dynamicObject = e.getDynamicObject("propertyvalue");
                    if(dynamicObject != null){
                        map.put(dynamicObject.getLong("property.id"),dynamicObject.getLong("id"));
                    }
                });
            }
        }
        this.customProperties = getCustomProperties();
        final Map<String, Long> customPropertyValues = new HashMap<>(this.customProperties.size());
        for (Map.Entry<String, CustomProperty> entry : this.customProperties.entrySet()) {
            Cell uploadCell = uploadRow.getCell(columnNumber++);
            String value = this.getStringValue(uploadCell, this.getCellTypeEnum(uploadCell));
            if (StringUtils.isEmpty(value)) { //属性为空跳过
                continue;
            }
            CustomProperty property = entry.getValue();
            Map<String, CustomPropertyValue> propertyValues = property.getValues();
            CustomPropertyValue propertyValue = propertyValues.get(value); //通过编码从类型定义获取类型值
            if (propertyValue == null) {
                return ResManager.loadResFormat("%1中不存在编码为%2的属性值", "DimMemImportBasePlugin_18", "epm-eb-formplugin",
                        property.getName(), value);
            }
            if(map.size() > 0){
                final Long propertyid = property.getId();
                final Long id = propertyValue.getId();
                // When the main-system record has a non-empty syncstatus and holds the property,
                // the imported value must be the same value id, or the row is rejected.
                if(mainSubNumberValidate != null &&
                        StringUtils.isNotEmpty(mainSubNumberValidate.getString("syncstatus")) &&
                        map.containsKey(propertyid)){
                    if(map.get(propertyid).longValue() != id.longValue()){
                        return mainSubErrorMsg;
                    }
                }
            }

            customPropertyValues.put(property.getNumber(), propertyValue.getId()); //<type值<value1，value2>
        }
        data.put("customProperty", customPropertyValues);
        return "";
    }



    /**
     * 保存基础数据
     *
     * @param object {@link DynamicObject}
     * @param value {@link MemberEntity}
     */
    protected void saveCommonData(DynamicObject object, MemberEntity value) {
        object.set("id", value.getId());
        object.set("masterid", value.getId());
        object.set("number", value.getNumber());
        object.set("name", value.getName());
        object.set("parent", value.getParent().getId());  //设置父成员
        object.set("longnumber", value.getLongnumber());
        object.set("level", value.getLevel());
        object.set("dseq", value.getDseq());
        object.set("isleaf", value.isIsleaf());
        object.set("membersource", MemberSourceEnum.FILE_IMPORT.getIndex());
        object.set("aggoprt", "1");
        object.set("storagetype", "2");
        if(StringUtils.isNotEmpty(value.getDescription())){
            object.set("description",value.getDescription().trim());
        }
    }

    /**
     * 获取所有子成员编码
     *
     * @param entity
     * @param numbers
     */
    protected Set<String> getAllChildenNums(MemberEntity entity, Set<String> numbers) {
        final List<MemberEntity> children = entity.getChildren();
        for (MemberEntity child : children) {
            numbers.add(child.getNumber());
            getAllChildenNums(child, numbers);
        }
        return numbers;
    }

    /**
     * 获取excel值
     *
     * @param cell {@link Cell}
     * @param cellType {@link CellType}
     * @return String
     */
    protected String getStringValue(Cell cell, CellType cellType) {
        if (cell == null) {
            return "";
        } else if (CellType.NUMERIC == cellType) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING == cellType) {
            return cell.getStringCellValue().trim();
        }
        return "";
    }

    /**
     * 检查导入文件是否存在
     *
     * @param inputStreams
     * @return
     */
    private String checkTemplate(List<InputStream> inputStreams) {
        if (inputStreams == null || inputStreams.size() == 0) {
            return ResManager.loadKDString("请先上传要导入的数据文件", "DimMemImportBasePlugin_20", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 效验文件格式
     *
     * @param uploadBooks
     * @return
     */
    private String checkFileFormat(List<Workbook> uploadBooks) {
        try {
            for (Workbook uploadBook : uploadBooks) {
                Sheet uploadSheet = uploadBook.getSheetAt(0);
                Row row3 = uploadSheet.getRow(2);
                if (null == row3) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "DimMemImportBasePlugin_21",
                        "epm-eb-formplugin", new Object[0]);
                }
                Map<String, Header> sheetHeaderMap = getTemplateData().getSheetHeaderMap();
                for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()
                    ) {
                    final int colNum = Integer.parseInt(entry.getKey());
                    String head2 = entry.getValue().getHeader();
                    if (head2 != null) {
                        head2 = head2.trim();
                    }
                    final String head1 = row3.getCell(colNum).getStringCellValue().trim();
                    if (!head1.equals(head2)) {
                        log.info("head1=" + head1 + ", head2=" + head2);
                        return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 将上传的数据全部复制到生成的文件中
     *
     * @param uploadRow 文件行
     * @param errorRow 错误行
     * @param colNum 列号
     */
    protected void copyRow(Row uploadRow, Row errorRow, int colNum) {
        for (int i = 0; i < colNum; i++) {
            final Cell uploadCell = this.getCell(uploadRow, i, false);
            if (uploadCell == null) {
                continue;
            }
            final Cell errorCell = this.getCell(errorRow, i + 1, true);
            final CellType cellType = uploadCell.getCellType();
            if (CellType.NUMERIC == cellType) {
                errorCell.setCellValue(NumberToTextConverter.toText(uploadCell.getNumericCellValue()));
            } else if (CellType.STRING == cellType) {
                errorCell.setCellValue(uploadCell.getStringCellValue());
            }
        }
    }

    /**
     * 判断是否是空行
     *
     * @param uploadRow
     * @param LastCellNum
     * @return
     */
    protected boolean isBreak(Row uploadRow, int LastCellNum) {
        if (uploadRow == null || LastCellNum == -1) {
            return true;
        }
        for (int i = 0; i < LastCellNum; i++) {
            final Cell cell = uploadRow.getCell(i);
            final String value = getStringValue(cell, getCellTypeEnum(cell));
            if (StringUtils.isNotEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 模板文件检查错误，返回信息不为空 则直接弹出报错并退出
     *
     * @param message
     */
    private void checkExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }


    /**
     * 错误信息处理
     *
     * @param errorString
     * @param errorRow
     * @param errorBook
     */
    protected void returnErrorTip(String errorString, Row errorRow, Workbook errorBook) {
        this.errorFlag = true;
        if (errorRow != null) {
            Cell errorCell = this.getCell(errorRow, 0, true);
            this.setColor(errorCell, errorBook);
            errorCell.setCellValue(errorString);
        }

    }

    /**
     * One error style per workbook, created on first use and reused for every error cell.
     */
    private final Map<Workbook, CellStyle> errorStyleMap = new LinkedHashMap<>();

    private void setColor(Cell errorCell, Workbook errorBook) {
        if (this.errorStyleMap.get(errorBook) == null) {
            CellStyle errorStyle = errorBook.createCellStyle();
            Font font = errorBook.createFont();
            font.setColor((short) 10);
            errorStyle.setFont(font);
            this.errorStyleMap.put(errorBook, errorStyle);
        }
        errorCell.setCellStyle(this.errorStyleMap.get(errorBook));
    }

    /**
     * A missing cell is reported as STRING, and getStringValue turns a null cell into "" whatever
     * the type.
     */
    protected CellType getCellTypeEnum(Cell cell) {
        if (null != cell) {
            return cell.getCellType();
        }
        return CellType.STRING;
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls=null;
        if (file_url == null) {
            urls = new ArrayList(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add( (String)((Map)url).get("url"));
        }
        if(urls.size() >0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String)((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url",SerializationUtils.toJsonString(urls));

    }

    /**
     * 查询当前维度下的所有成员
     *
     * @return
     */
    protected DynamicObjectCollection getDimMembers() {
        final QFBuilder builder = new QFBuilder();
        builder.add(MODEL, "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        final DynamicObjectCollection query = QueryServiceHelper.query(getDimMemberKey(), getSelectFields(), builder.toArrays(), "level");
        sysNames = Sets.newHashSetWithExpectedSize(query.size());
        for (DynamicObject object : query) {
            sysNames.add(object.getString("name"));
        }
        return query;
    }

    /**
     * 获取导入属性在form中的包装数据
     * 将成员的基础属性放入 MemberEntity对象中，进行了new MemberEntity记录了各种属性
     *
     * @return Map<String, MemberEntity> 将维度成员 根据number>entity处理 保存到map返回了出去
     */
    protected Map<String, MemberEntity> packageCommonProperties() {
        final DynamicObjectCollection members = getDimMembers();
        final Map<String, MemberEntity> temp = Maps.newHashMapWithExpectedSize(members.size());

        ignNumber = Maps.newHashMapWithExpectedSize(members.size());
        for (DynamicObject member : members) {  //遍历维度成员封装实体类
            MemberEntity entity = new MemberEntity();
            entity.setId(member.getLong("id"));
            entity.setNumber(member.getString("number"));
            entity.setName(member.getString("name"));
            entity.setLongnumber(member.getString("longnumber"));
            entity.setLevel(member.getInt("level"));
            entity.setIsleaf(member.getBoolean("isleaf"));
            entity.setDseq(member.getInt("dseq"));
            entity.setParentnumber(member.getString("parent.number"));
            entity.setAggoprt(member.getString("aggoprt"));
            entity.setDisable(member.getBoolean("disable"));
            final Map<String, Object> data = entity.getData();
            // 添加其他成员属性
            packageSelfProperties(data, member);
            temp.put(entity.getNumber(), entity);
            ignNumber.put(entity.getNumber().toLowerCase(), entity);
        }
        return temp;
    }

    /**
     * 核对维度成员信息
     *
     * @return
     */
    protected Map<String, MemberEntity> getStructOfMember() {
        final Map<String, MemberEntity> map = packageCommonProperties(); //封装maps<number,entity>数据格式
        try {
            //遍历模型下的成员，根据父成员编码parent.number找到父成员且存入各自的子成员集合
            for (Map.Entry<String, MemberEntity> entry : map.entrySet()) {
                MemberEntity memberEntity = entry.getValue();
                final String parentNumber = memberEntity.getParentnumber();
                if (StringUtils.isNotEmpty(parentNumber)) {
                    final MemberEntity parent = map.get(parentNumber);
                    if (parent != null) {  //如果父成员不为空
                        memberEntity.setParent(parent); //设置成员的父成员实体类
                        parent.getChildren().add(memberEntity); //将子成员保存到父成员实体类中
                    }
                }
            }
            return map;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("系统已经存在的数据存在脏数据，构造树形结构失败", "DimMemImportBasePlugin_23",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取导入文件流
     *
     * @return
     */
    protected List<InputStream> getImportStreams() {
        final TempFileCacheDownloadable fileCache =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>();
        if (file_url != null) {
            List<String> urls= SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    final String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    final TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    final InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                log.error(e);
            }
        }
        return inputStreams;
    }

    /**
     * WorkbookFactory reads both .xls and .xlsx content; any failure on any stream is reported as
     * a wrong file format.
     */
    protected List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams){
        List<Workbook> workbooks=new ArrayList<>(inputStreams.size());
        try {
            for (InputStream stream : inputStreams) {
                workbooks.add(WorkbookFactory.create(stream));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        return workbooks;
    }


    /**
     * Stores the workbook through POIUtils under the given name and returns the download URL used
     * by click.
     */
    protected static String writeFile(Workbook wb, String fileName) throws IOException {
        return POIUtils.writeFile(wb, fileName);
    }

    /**
     * 判断是新增还是替换模式
     *
     * @return
     */
    protected boolean isAddnew() {
        return ImportEnum.IMPORTTYPE_NEW.getIndex()
                .equals(this.getModel().getValue("radiogroupfield"));
    }

    /**
     * 判断是否是新增并更新
     *
     * @return
     */
    protected boolean isAddAndUpdate() {
        // True when the radio group holds the add-and-update type; when neither this nor isAddnew
        // is true, the import only updates stored members and adds unknown numbers.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex()
                .equals(this.getModel().getValue("radiogroupfield"));
    }

    /**
     * 下载模板
     */
    private void downLoadTemplate() {
        final ImportEntity importEntity = getTemplateData();   //获取模板表头信息(数据序列化base64)
        final FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName()); //存储模板信息为url
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter()
                .getCustomParam(MODEL);
    }

    /**
     * 获取维度key
     *
     * @return
     */
    protected String getDimMemberKey() {
        String formKey = (String) this.getView().getFormShowParameter()
                .getCustomParam(MEMBERKEY);
        return formKey;
    }

    /**
     * 获取专有维度id
     *
     * @return
     */
    protected long getDimensionId() {
        // Unboxes the dimension id parameter, which must be present and hold a Long.
        return (long) this.getView().getFormShowParameter()
                .getCustomParam(DIMENSIONID);
    }

    /**
     * 获取专有维度编码
     *
     * @return
     */
    protected String getDimensionNumber() {
        return (String) this.getView().getFormShowParameter()
                .getCustomParam(DIMENSIONNUMBER);
    }

    /**
     * 获取专有维度名称
     *
     * @return
     */
    protected String getDimensionName() {
        return (String) this.getView().getFormShowParameter()
                .getCustomParam(DIMENSIONNANE);
    }

    /**
     * 是否是系统维度
     *
     * @return
     */
    private boolean isSysDim() {
        Object isSysDim = this.getView().getFormShowParameter()
                .getCustomParam("isSysDim");
        if (isSysDim == null) {
            return true;
        }
        return "1".equals(isSysDim.toString());
    }

    /**
     * 获取导入需要的成员字段信息
     *
     * @return
     */
    protected String getSelectFields() {
        return "id,name,number,longnumber,parent.number,dseq,isleaf,level,aggoprt,disable";
    }

    /**
     * Last dseq handed out per existing parent id during this plugin instance.
     */
    private Map<Long, Integer> dseqMap = new LinkedHashMap<>();

    /**
     * 获取成员排序值
     *
     * @param parent
     * @return
     */
    protected int getDseq(MemberEntity parent) {
        Integer maxSeq = dseqMap.get(parent.getId());
        if (maxSeq == null) {
            maxSeq = $getDseq(parent);
        } else {
            maxSeq = maxSeq + 1;
        }
        dseqMap.put(parent.getId(), maxSeq);
        return maxSeq;
    }

    /**
     * 获取成员排序值
     *
     * @param parent
     * @return
     */
    protected int $getDseq(MemberEntity parent) {
        // No children give 1. Otherwise the result is one more than the largest child dseq, with a
        // minimum of 2; for example, a single child with dseq 0 still gives 2.
        final List<MemberEntity> children = parent.getChildren();
        if (children.size() < 1) {
            return 1;
        }
        int temp = 2;   //已有下级时从2开始
        int dseq;
        for (MemberEntity memberEntity : children) {
            dseq = memberEntity.getDseq();
            if (dseq >= temp) {
                temp = dseq + 1;
            }
        }
        return temp;
    }

    /**
     * 解释成员运算符
     *
     * @param aggoprt
     * @return
     */
    protected String explainAggoprt(String aggoprt) {
        if (ResManager.loadKDString("加", "DimMemImportBasePlugin_24", "epm-eb-formplugin", new Object[0]) //"加"
                .equals(aggoprt) || "+".equals(aggoprt)
                || ResManager.loadKDString("加（+）", "DimMemImportBasePlugin_25", "epm-eb-formplugin", new Object[0])   //"加（+）"
                .equals(aggoprt)
                || ResManager.loadKDString("加(+)", "DimMemImportBasePlugin_26", "epm-eb-formplugin", new Object[0])      //加(+)
                .equals(aggoprt)) {
            return "1";
        }
        if (ResManager.loadKDString("减", "DimMemImportBasePlugin_27", "epm-eb-formplugin", new Object[0])         //减
                .equals(aggoprt) || "-".equals(aggoprt)
                || ResManager.loadKDString("减（-）", "DimMemImportBasePlugin_28", "epm-eb-formplugin", new Object[0])         //减（-）
                .equals(aggoprt)
                || ResManager.loadKDString("减(-)", "DimMemImportBasePlugin_29", "epm-eb-formplugin", new Object[0])         //减(-)
                .equals(aggoprt)) {
            return "2";
        }
        if (ResManager.loadKDString("忽略", "DimMemImportBasePlugin_30", "epm-eb-formplugin", new Object[0])       //忽略
                .equals(aggoprt) || "~".equals(aggoprt)
                || ResManager.loadKDString("忽略（~）", "DimMemImportBasePlugin_31", "epm-eb-formplugin", new Object[0])       //忽略（~）
                .equals(aggoprt)
                || ResManager.loadKDString("忽略(~)", "DimMemImportBasePlugin_32", "epm-eb-formplugin", new Object[0])
                .equals(aggoprt)) {
            return "5";
        }
        return null;
    }


    /**
     * 验证编码
     *
     * @param value
     * @return
     */
    protected boolean checkSepcialNumber(String value) {
        return !NumberCheckUtils.checkNumber(value);
    }

    /**
     * 验证是不是保留字
     * @param number
     * @return
     */
    protected boolean checkReservedWordNumber(String number) {
        if(number.equalsIgnoreCase("other") || number.equalsIgnoreCase("all") ||
                number.equalsIgnoreCase("none") || number.equalsIgnoreCase("null")){
            return true;
        }
        return false;
    }

    /**
     * Returns the sheet row, creating it when missing, so error rows exist even on a new sheet.
     */
    protected Row getRow(Sheet sheet, int rownum) {
        Row row = sheet.getRow(rownum);
        if (row == null) {
            row = sheet.createRow(rownum);
        }
        return row;
    }

    /**
     * Creates the cell only when asked; reading with isCreate false may return null.
     */
    protected Cell getCell(Row row, int columnIndex, boolean isCreate) {
        Cell cell = row.getCell(columnIndex);
        if (cell == null && isCreate) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }
    /**
     * 获取导入模板表头信息
     *
     * @return
     */
    protected ImportEntity getTemplateData() {
        final String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return   SerializationUtils.deSerializeFromBase64(cache);
        }
        final ImportEntity importEntity = prepareTemplateData();
        getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));

        return importEntity;
    }

    /**
     * 表头信息完善
     *
     * @return
     */
    protected ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        importData.setSheetHeaderMap(getHeaderData());
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。更新不能更新编码、上级编码，不填默认不更新。",
                "DimMemImportBasePlugin_33",
                "epm-eb-formplugin", new Object[0]));
        return importData;
    }

    /**
     * 表头信息
     *
     * @return
     */
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerMap = new LinkedHashMap<>();
        headerMap.put("0", new Header(ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin", new Object[0]),   //*编码
                ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin", new Object[0])));   //必填
        headerMap.put("1", new Header(ResManager.loadKDString("*名称", "DimMemImportBasePlugin_36", "epm-eb-formplugin", new Object[0]),   //*名称
                ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin", new Object[0])));   //必填
        headerMap.put("2", new Header(ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_37", "epm-eb-formplugin", new Object[0]),   //上级编码
                ResManager.loadKDString("非必填项，默认根节点", "DimMemImportBasePlugin_38", "epm-eb-formplugin", new Object[0])));   //非必填项，默认根节点
        return headerMap;
    }

    /**
     * 获取自定义属性列表
     *
     * @return
     */
    protected Map<String, CustomProperty> getCustomProperties() { //获取自定义属性列表
        if (this.customProperties != null) {
            return this.customProperties;
        }
        final String cache = getPageCache().get(CACHE_CUSTOMPROPRTYY);
        if (cache != null) {
            return   SerializationUtils.deSerializeFromBase64(cache);
        }
        return DimensionPropertyServiceHelper.getInstance().queryDimCustomProperties(this.getModelId(), this.getDimensionId());
    }

    /**
     * 自定义属性数据数据保存操作
     *
     * @param data   需要保存的自定义属性数据
     * @param object 对象用来保存数据
     */
    protected void saveCustomPropertyValues(Map<String, Object> data, DynamicObject object) {
        if(!isBgmd()){//EB兼容这个操作
            return;
        }
        int seq;
        final Map<String, Long> customPropertyValues =  (Map<String, Long>) data.get("customProperty");
        final DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
        propertyentry.clear();
        seq = 1;
        for (Long customPropertyValue : customPropertyValues.values()) { //<type值<value1，value2>
            final DynamicObject propertyValue = propertyentry.addNew();
            propertyValue.set("seq", seq++);
            propertyValue.set("propertyvalue", customPropertyValue);
        }
    }


    /**
     * 更新自定义属性
     *
     * @param data   需要更新的自定义属性数据
     * @param object 保存更新自定义属性
     */
    protected void updateCustomPropertyValues(Map<String, Object> data, DynamicObject object) {   //更新自定义属性值
        int seq;
        final Map<String, Long> customPropertyValues = (Map<String, Long>) data.get("customProperty");
        final DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
        propertyentry.removeIf(d -> d.getDynamicObject("propertyvalue") == null);
        seq = 1;
        propertyentry.clear();   //清空目前的值
        for (Long propertyId : customPropertyValues.values()) {
            final DynamicObject property = propertyentry.addNew();
            property.set("seq", seq++);
            property.set("propertyvalue", propertyId);
        }
    }
    /**
     * Computed once per instance: true for the BGMD application or a new-EB model.
     */
    private Boolean isBgmd = null;
    protected boolean isBgmd() {
        if (isBgmd == null) {
            isBgmd = ApplicationTypeEnum.BGMD.getAppnum().equals(this.getView().getFormShowParameter().getAppId()) ||  NewEbAppUtil.isNewEbModel(getModelId());
        }
        return isBgmd;
    }

    /**
     * 获取成员字段名称允许的最大长度
     *
     * @return int
     */
    protected int getNameMaxSize() {
        return 50;
    }

    /**
     * 是否需要检查简称
     *
     * @return
     */
    protected boolean isNeedCheckSimpleName() {
        return SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())
                || SysDimensionEnum.Account.getNumber().equals(getDimensionNumber())
                || !isSysDim();
    }

    /**
     * 判断是否存在成员计算符值
     *
     * @param data
     * @param value
     * @param mainSubData
     * @return
     */
    public String checkAggoprt(Map<String, Object> data, String value, DynamicObject mainSubData) {
        if (StringUtils.isEmpty(value)) { //如果运算符为空，新增时默认为加
            if (this.isadd) {
                data.put("aggoprt", "1");
                return "";
            } else {
                return "";
            }
        }
        final String aggoprt = this.explainAggoprt(value);
        if (mainSubData != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("aggoprt", aggoprt, mainSubData)) {
            return mainSubErrorMsg;
        }
        if (this.isadd) {
            if (aggoprt == null) {
                data.put("aggoprt", "1");
                return "";
            }
            data.put("aggoprt", aggoprt);
            return "";
        } else {
            data.put("aggoprt", aggoprt);
            return "";
        }
    }
}
