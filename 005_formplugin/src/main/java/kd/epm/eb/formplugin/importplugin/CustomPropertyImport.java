/*
 * Imports custom properties and their values for one model and dimension from uploaded Excel
 * workbooks, and also serves a blank template for them. Upload events keep the file URLs in the
 * page cache. The OK button turns those URLs into streams and workbooks and checks the header row.
 * Each workbook then goes through row-by-row validation that builds the in-memory list of imported
 * properties and writes failures into a parallel error workbook. Depending on the import-type
 * radio choice, the collected properties are then added as new values or used to update existing
 * ones. The fields sysMember, impMember, addNew and erroFlag carry state between these steps;
 * click and handleProperties reset them for each workbook.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;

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
import org.jetbrains.annotations.NotNull;

/**
 * @description: 自定义属性导入
 */
public class CustomPropertyImport extends AbstractFormPlugin implements UploadListener {

    /**
     * Keys of the confirm and template-download buttons registered in registerListener;
     * IMPORT_PAGE is the value returned to the parent view after an import with no row errors.
     */
    public static final String BTNOK = "btnok";
    public static final String BTNDOWNLOAD = "btndownload";
    public static final String IMPORT_PAGE = "importPage";
    // 是否新增
    private boolean addNew = false;

    private static Log log = LogFactory.getLog(CustomPropertyImport.class);

    /**
     * Page-cache key under which getTemplateData keeps the Base64-serialized ImportEntity, so
     * later template downloads reuse it instead of rebuilding it.
     */
    private static String CACHE_TEMPLATEDATA = "templateDataCache";

    /**
     * Carriage-return (13) and line-feed (10) characters; checkNumber and checkCustomNumber reject
     * a property or value name containing either.
     */
    private static final char ENTER = 13;
    private static final char LINE_FEED = 10;

    /**
     * Set by returnErrorTip whenever a row gets an error. click resets it before each workbook,
     * and handleProperties reads it at the end to decide whether that workbook's error copy is
     * offered for download.
     */
    private boolean erroFlag = false;
    /**
     * @description 系统存在的自定义属性
     */
    private List<CustomEntity> sysMember = new LinkedList<>();

    /**
     * @description 表格中获取的自定义属性
     */
    private List<CustomEntity> impMember = new LinkedList<>();

    /**
     * Unsaved eb_custompropertyvalue object used only for its entity metadata:
     * getPropertyDefaultLength reads the maximum lengths of its text fields from it.
     */
    private DynamicObject propertyValue = BusinessDataServiceHelper
            .newDynamicObject("eb_custompropertyvalue");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTNOK, BTNDOWNLOAD});
        // The attachment panel reports added and removed files to upload and afterRemove, which
        // maintain the cached URL list that getInportStreams reads when OK is clicked.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * 监听按钮点击事件
     * @param evt the event object
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the buttons registered in registerListener reach here, so the source is cast to
        // Button to read its key.
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            // The import mode is read once per click; checkNumber, checkCustomNumber and
            // handleProperties branch on this field for every row.
            addNew = isAddnew();
            List<CustomEntity> importedMembers = new ArrayList<>();
            try {
                // Validation runs in order: at least one uploaded file, every file parses as a
                // workbook, and every first sheet has the four expected headers in its third row.
                // Any failure is thrown as a KDBizException before anything is saved.
                List<InputStream> inportStreams = getInportStreams();
                String message = checkTemplate(inportStreams);
                returnExceptionMessage(message);
                List<Workbook> uploadBooks = getXSSFWorkbooks(inportStreams);
                message = checkFileFormat(uploadBooks);
                returnExceptionMessage(message);
                List<Workbook> errorBooks = new ArrayList<>();
                for (Workbook uploadBook : uploadBooks) {
                    // Each workbook starts with a clear error flag and an empty impMember. The
                    // previous workbook's imported properties are first moved into
                    // importedMembers, so the finally block can still use them for cache
                    // invalidation.
                    erroFlag = false;
                    importedMembers.addAll(impMember);
                    impMember.clear();
                    handleProperties(uploadBook, errorBooks);
                }
                // By this point every workbook's valid rows have already been saved by
                // handleProperties. Success is reported to the parent, and the dialog closed, only
                // when no workbook produced an error; otherwise the dialog stays open and one
                // error-workbook download is queued per failing file.
                if (errorBooks.size() == 0) {
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功", "CustomPropertyImport_0", "epm-eb-formplugin", new Object[0]));
                    getView().returnDataToParent(IMPORT_PAGE);
                    getView().close();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情！", "CustomPropertyImport_1", "epm-eb-formplugin", new Object[0]));
                    for(int i = 0; i < errorBooks.size(); i++){
                        String fileName = ResManager.loadKDString("数据导入出错详情", "CustomPropertyImport_2", "epm-eb-formplugin", new Object[0]);
                        this.getView().getService(IClientViewProxy.class).addAction("download", writeFile(errorBooks.get(i), fileName));
                    }
                }
            }catch (Exception e) {
                // Any failure, including the KDBizException thrown by returnExceptionMessage, is
                // logged and rethrown carrying only its message text.
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }finally {
                //维度属性发生变更 (增加、修改、不导入都会跑清缓存操作)
                importedMembers.addAll(impMember);
                // Runs even after an exception. The distinct non-null property ids of everything
                // imported across all workbooks go to MemberPropCacheService with the model id,
                // and a PropValueChangeEvent is then posted asynchronously. Entries whose property
                // field is null are dropped by the filter.
                List<Long> ids = importedMembers.stream().map(CustomEntity::getProperty)
                        .filter(Objects::nonNull).distinct().collect(Collectors.toList());

                MemberPropCacheService.updateVersion(getModelid(),ids);

                EventBusUtil.asyncPost(new PropValueChangeEvent(getModelId()));
            }

        }else if (BTNDOWNLOAD.equals(key)) {
            // The template download needs no uploaded file; it only builds and sends the template.
            getTemplateData();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only delegates to the base class; the import state in the fields is left as it is on
        // close.
        super.beforeClosed(e);
    }


    /**
     * 获取模板数据
     */
    protected void getTemplateData() {
        // The template definition is built on the first download and then cached. Headers are
        // keyed "0" to "3" in column order and use the same texts as getHeaderInfo, because
        // checkFileFormat compares an uploaded third row against those texts.
        ImportEntity importEntity = new ImportEntity();
        String cache = this.getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            importEntity = (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        } else {
            importEntity.setTemplateName(ResManager.loadKDString("自定义属性模板", "CustomPropertyImport_3", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetTitle(ResManager.loadKDString("自定义属性—导入", "CustomPropertyImport_4", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetNotes(ResManager.loadKDString("红色*必填。更新功能不可更新属性编码、属性名称和属性值编码。只更新填写了数据的属性，不填不更新。多个属性值需要和属性一一对应。", "CustomPropertyImport_5", "epm-eb-formplugin", new Object[0]));
            Map<String, Header> headerMap = new LinkedHashMap<>(16);
            headerMap.put("0", new Header(ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("1", new Header(ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("2", new Header(ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("3", new Header(ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            importEntity.setSheetHeaderMap(headerMap);
            this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        }
        // The generated template is stored, and its URL is handed to the client as a download
        // action; an empty URL leaves the view unchanged.
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 获取维度ID
     * @return
     */
    private Long getDimensionId() {
        // Both ids are read from custom parameters of the form's show parameter and cast to Long;
        // a parameter that is absent yields null, which then reaches the query filters as is.
        return (Long) getView().getFormShowParameter().getCustomParam("dimensionId");
    }

    /**
     * 获取模型ID
     * @return
     */
    private Long getModelid() {
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * 生成错误文件
     * @param wb    错误信息文件
     * @param fileName 文件名
     * @return
     * @throws IOException
     */
    private static String writeFile(Workbook wb, String fileName) throws IOException {
        // Delegates to POIUtils; click uses the returned string as the target of a download
        // action.
        return POIUtils.writeFile(wb, fileName);
    }

    /**
     * Message that checkCustomNumber returns for values blocked by main-model control. It is only
     * assigned in handleProperties, when checkModelType returns 1, before any row of that workbook
     * is checked.
     */
    private static String errorMessage = "";

    /**
     * 导入文件
     * @param uploadBook    上传文件
     * @param errorBooks     错误
     */
    private void handleProperties(Workbook uploadBook, List<Workbook> errorBooks){

        // Only the first sheet is read. The error workbook gets copies of the three heading rows,
        // and colNum is 4, the number of template columns.
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        Workbook errorBook = new XSSFWorkbook(); //错误文件
        Sheet errorBookSheet = getErrorBookSheet(errorBook, uploadBookSheet); //复制模板和说明信息到错误文件
        int colNum = getHeaderInfo().size(); //获取列数

        // 先将系统的自定义属性信息查出来
        sysMember = getStructOfMember();
        // 用于记录本次导入的属性信息
        List<String> updateData = new ArrayList<>(16);

        // customEntity is carried from row to row. getCustomEntity either creates a new property
        // entry or returns the one already built for the same number, so several rows with one
        // property number collect their values on a single entity.
        CustomEntity customEntity = null;
        // getLastRowNum is zero-based, and the loop below runs up to and including it.
        int lastRowNum = uploadBookSheet.getLastRowNum();

        Map<String, Map<String, DynamicObject>> valueObjectMap = new HashMap<>(16);
        // Collects the ids of related models: all sub models and their own sub models, plus the
        // main model and that main model's main model when they exist. Their values feed mapAll,
        // so value codes used elsewhere in the hierarchy can be recognised.
        Set<Long> ids = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelid());
        List<DynamicObject> grandSubs = BgmdMainSubControlHelper.getInstance().getAllGrandSonModel(ids);
        grandSubs.forEach(e -> ids.add(e.getLong("id")));
        DynamicObject mainModel = BgmdMainSubControlHelper.getInstance().getMainModel(this.getModelid());
        if (mainModel!=null){
            Long mainId = mainModel.getLong("id");
            ids.add(mainId);
            DynamicObject grandModel= BgmdMainSubControlHelper.getInstance().getMainModel(mainId);
            if (grandModel!=null){
                ids.add(grandModel.getLong("id"));
            }
        }
        // mapAll maps a property number to every value number under it in the related models.
        // valueObjectMap maps property number, then value number, to the queried row, whose
        // syncstatus checkCustomNumber reads. Example: values A01 and A02 under property COLOR
        // give mapAll {COLOR=[A01, A02]}.
        Map<String, Set<String>> mapAll = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(ids)){
            QFilter qFilter = new QFilter("property.model","in",ids);
            DynamicObjectCollection allPropertyValues = QueryServiceHelper.query(
                    "eb_custompropertyvalue",
                    "number,name,property.name,property.number, syncstatus",//字段
                    qFilter.toArray());
            for(DynamicObject value : allPropertyValues){
                Set<String> set = mapAll.computeIfAbsent(value.getString("property.number"), e -> new HashSet<>(16));
                set.add(value.getString("number"));

                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                objectMap.put(value.getString("number"),value);
            }
        }

        // When checkModelType returns 1, mapSelf is filled with this model's own values (property
        // number to value number to name), and the same rows overwrite any related-model entry for
        // the same pair in valueObjectMap. For any other type mapSelf stays empty, so
        // checkCustomNumber receives a null map and skips both hierarchy checks.
        Map<String, Map<String,String>> mapSelf = new HashMap<>(16);
        if (1 == BgmdMainSubControlHelper.getInstance().checkModelType(this.getModelid()).intValue()){
            errorMessage = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。","BgmdMainSubControlHelper_1", "epm-eb-formplugin",
                    new Object[]{BgmdMainSubControlHelper.getInstance().getMainModelName(this.getModelid())});

            QFilter qFilter = new QFilter("property.model","=",this.getModelid());
            DynamicObjectCollection propertyValues = QueryServiceHelper.query(
                    "eb_custompropertyvalue",
                    "number,name,property.name,property.number, syncstatus",//字段
                    qFilter.toArray());
            for(DynamicObject value: propertyValues){
                Map<String, String> mapValue = mapSelf.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                mapValue.put(value.getString("number"),value.getString("name"));

                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                objectMap.put(value.getString("number"),value);
            }
        }

        // Data starts on the fourth row (index 3), below the title, notes and header. Reading
        // stops at the first row that is missing or whose first four cells all read as empty, so
        // nothing after a blank row is imported.
        for (int i = 3; i <= lastRowNum; i++) {

            Row uploadRow = uploadBookSheet.getRow(i); //上传文件当前行
            // 不存在的行视为空行
            if (uploadRow == null) {
                break;
            }
            //校验空值
            StringBuilder str = new StringBuilder();
            for (int i1 = 0; i1 < 4; i1++) {
                str.append(getStringValue(uploadRow.getCell(i1), getCellTypeEnum(uploadRow.getCell(i1))));
            }
            if(str.toString().isEmpty()){
                break;
            }
            // The error sheet keeps the upload's row index, with the original cells shifted one
            // column right so that column 0 can hold the message.
            Row errorRow = errorBookSheet.createRow(i); //错误文件当前行
            copyRow(uploadRow, errorRow, colNum); //复制上传文件的行到错误文件

            int columnNumber = 0;

            // Columns 0 and 1 hold the property number and name; columns 2 and 3, read further
            // down, hold the value number and name.
            Cell uploadcell1 = uploadRow.getCell(columnNumber++);
            String number_value = getStringValue(uploadcell1, getCellTypeEnum(uploadcell1)); //上传文件属性编码
            Cell uploadcell2 = uploadRow.getCell(columnNumber++);
            String nameValue = getStringValue(uploadcell2, getCellTypeEnum(uploadcell2)); //上传文件属性名称

            // A row whose property part fails checkNumber is skipped entirely: no entity is
            // created, and the range check at the end of the loop is not run for it.
            String message = checkNumber(number_value, nameValue); //属性编码名称校验
            if (!StringUtils.isEmpty(message)) {
                returnErrorTip(message, errorRow, errorBook);
                continue;
            }

            customEntity = getCustomEntity(updateData, customEntity, number_value, nameValue);

            if(customEntity == null){
                continue;
            }

            uploadcell1 = uploadRow.getCell(columnNumber++);
            String customNumber = getStringValue(uploadcell1, getCellTypeEnum(uploadcell1));
            uploadcell2 = uploadRow.getCell(columnNumber);
            String customName = getStringValue(uploadcell2, getCellTypeEnum(uploadcell2));

            // Only the slices of the three maps for this property number are passed, and each is
            // null when no model in its scope has values under that number.
            message = checkCustomNumber(customEntity, customNumber, customName,
                    mapSelf.get(number_value),mapAll.get(number_value),valueObjectMap.get(number_value));

            // On a value error the row is marked. A property entry that still has no values is
            // dropped from impMember, and its number is removed from updateData, so a later row
            // with the same number starts a fresh entry. A property that already holds values from
            // earlier rows keeps them.
            if (!StringUtils.isEmpty(message)) {
                returnErrorTip(message, errorRow, errorBook);
                String number = customEntity.getNumber();
                impMember.removeIf(next -> number.equals(next.getNumber()) && next.getParent().size()==0);
                updateData.removeIf(number::equals);
            }else {
                buildImember(customEntity, customNumber, customName);
            }
            // Runs for every row that reaches this point, valid or not. Any message it writes
            // replaces one already in column 0 of this error row.
            verifyOutOfRange(errorBook, errorRow);
        }

        // The saves below run whether or not the workbook had errors; only offering the error copy
        // depends on the flag.
        if (erroFlag){
            errorBooks.add(errorBook);
        }
        if(addNew) {
            saveImportDataLeft();
        } else {
            updateImportData();
        }
    }

    private void buildImember(CustomEntity customEntity, String customNumber, String customName) {
        // Appends the row's value to the property entity's value list. The entity is added to
        // impMember only if no entry with its number is there yet, which is rare because
        // getCustomEntity already registered it.
        List<CustomEntity> parent = customEntity.getParent();
        if (parent ==null){
            parent = new LinkedList<>();
        }

        CustomEntity customEntitys = new CustomEntity();
        customEntitys.setNumber(customNumber);
        customEntitys.setName(customName);
        parent.add(customEntitys);
        customEntity.setParent(parent);

        if(!judgeCustomDelete(customEntity)){
            impMember.add(customEntity);
        }
    }

    private boolean judgeCustomDelete(CustomEntity customEntity) {
        // True when impMember already holds an entity with the same property number, whatever its
        // name.
        for(CustomEntity entity : impMember){
            if(customEntity.getNumber().equals(entity.getNumber())){
                return true;
            }
        }
        return false;
    }

    private void verifyOutOfRange(Workbook errorBook, Row errorRow) {
        // Counts the property numbers in impMember that match no system property, i.e. the
        // properties this import would create. If the existing count plus that number exceeds 15,
        // the row gets an error and the last impMember entry is removed. Example: 14 existing
        // properties plus imported P1 (existing), P2 and P3 (new) give 14 + 2 = 16, so the row is
        // refused.
        Set<String> customEntityList =new HashSet<>();
        for(CustomEntity entity : impMember){
            int num = 0;
            for(CustomEntity customEntity1 : sysMember){
                if(!entity.getNumber().equals(customEntity1.getNumber())){
                    num++;
                }
            }
            if(num == sysMember.size()){
                customEntityList.add(entity.getNumber());
            }
        }
        if ((sysMember.size() + customEntityList.size() > 15)){
            String message = ResManager.loadKDString("已超出最大自定义属性个数", "CustomPropertyImport_11", "epm-eb-formplugin", new Object[0]);
            returnErrorTip(message, errorRow, errorBook);
            if(CollectionUtils.isNotEmpty(impMember)){
                impMember.remove(impMember.size() - 1);
            }
        }
    }

    /**
     * 便利上传文件属性，封装返回
     * @param updateData
     * @param customEntity
     * @param number_value
     * @param nameValue
     * @return
     */
    private CustomEntity getCustomEntity(List<String> updateData, CustomEntity customEntity, String number_value, String nameValue) {
        // A number already seen in this workbook reuses the impMember entry with the same number
        // and name; checkNumber has already refused that number with a different name. If no entry
        // matches, the entity passed in is returned unchanged. A number not seen before creates a
        // new entry and is recorded in updateData.
        if (updateData.size() > 0){
            if (updateData.contains(number_value)){
                for(CustomEntity entity : impMember){
                    if(number_value.equals(entity.getNumber()) && nameValue.equals(entity.getName())){
                        customEntity = entity;
                    }
                }
            }else {
                customEntity = getCustomEntity(number_value, nameValue);
                updateData.add(number_value);
            }
        }else {
            customEntity = getCustomEntity(number_value, nameValue);
            updateData.add(number_value);
        }
        return customEntity;
    }

    /**
     *
     * 根据自定义属性信息封装返回
     * @param number_value
     * @param nameValue
     * @return
     */
    private CustomEntity getCustomEntity(String number_value, String nameValue) {
        // Creates the property entry with an empty value list and registers it in impMember at
        // once, before any of its values has been validated.
        CustomEntity customEntity = new CustomEntity();
        customEntity.setNumber(number_value);
        customEntity.setName(nameValue);
        customEntity.setParent(new LinkedList<>());
        impMember.add(customEntity);
        return customEntity;
    }

    /**
     * 校验自定义属性
     * @param uploadRow
     * @param custom_number
     * @param custom_name
     * @param map
     * @return
     */
    private String checkCustomNumber(CustomEntity uploadRow, String custom_number, String custom_name, Map<String,String> map, Set<String> set, Map<String, DynamicObject> valueObjectMap) {
        //校验主体系管控
        if(map != null && map.size() > 0 && valueObjectMap!=null){
            // Main-model control check: when this model has its own values for the property
            // (filled only for checkModelType 1), and the row recorded for this value number has a
            // non-empty syncstatus, the row is refused with errorMessage.
            DynamicObject dynamicObject = valueObjectMap.get(custom_number);
            if(dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("syncstatus")) ){
                return errorMessage;
            }
        }
        // The value number exists somewhere in the related models but not among this model's own
        // values for the property, so adding it here would repeat a code that is kept in another
        // model.
        if(CollectionUtils.isNotEmpty(set) && set.contains(custom_number) && map != null && (map.size() == 0 || !map.containsKey(custom_number))){
            return ResManager.loadKDString("与当前体系的主体系或子体系编码相同，不允许新增。",
                    "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]);
        }
        //校验空值
        if (StringUtils.isEmpty(custom_number) || StringUtils.isEmpty(custom_name)){
            return ResManager.loadKDString("属性值编码或名称为空", "CustomPropertyImport_12", "epm-eb-formplugin", new Object[0]);
        }

        //校验换行符
        if(custom_name.indexOf(ENTER) >= 0 || custom_name.indexOf(LINE_FEED) >= 0) {
            return ResManager.loadKDString("属性值名称存在换行符", "CustomPropertyImport_13", "epm-eb-formplugin", new Object[0]);
        }

        //校验长度
        if (custom_number.length() > getPropertyDefaultLength("number")
                || custom_name.length() > getPropertyDefaultLength("name")) {
            // The limits come from getPropertyDefaultLength, i.e. the text-field lengths of
            // eb_custompropertyvalue, or 50 when a field's length is not found.
            return ResManager.loadKDString("属性值编码或名称过长", "CustomPropertyImport_14", "epm-eb-formplugin", new Object[0]);
        }

        // 校验编码是否符合规范
        if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(custom_number)) {
            // Value numbers use the custom-property rule of CheckStringsUtil, while property
            // numbers in checkNumber use checkAllowNumStart.
            return ResManager.loadKDString("属性值编码可能包含中文、特殊字符或者以特殊字符开头。", "CustomPropertyImport_15", "epm-eb-formplugin", new Object[0]);
        }

        // The mode decides the duplicate rules only after the format checks pass. Adding refuses
        // any reuse of a value number or name; updating lets an existing value number be renamed.
        if(addNew) {
            return verifyLegalData(uploadRow, custom_number, custom_name);
        }
        return verifyUpdateData(uploadRow, custom_number, custom_name);
    }

    private Map<String, Integer> propertyLength = Maps.newLinkedHashMap();

    /**
     * 获取属性默认长度
     * @param propertyName
     * @return
     */
    protected int getPropertyDefaultLength(@NotNull String propertyName) {
        return propertyLength.computeIfAbsent(propertyName, f -> {
            DataEntityPropertyCollection properties = propertyValue.getDataEntityType().getProperties();
            if (properties != null) {
                IDataEntityProperty _property = properties.get(propertyName);
                if (_property instanceof TextProp) {
                    return ((TextProp) _property).getMaxLenth();
                }
            }
            return 50;
        });
    }

    /**
     * 校验修改重复性
     * @param uploadRow
     * @param custom_number
     * @param custom_name
     * @return
     */
    private String verifyUpdateData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // Update mode, first against the system copy of the same property (matched by number and
        // name): a value name already used by a different value number is refused, while reusing
        // the same number is allowed because it updates that value. Example: existing V1/Red lets
        // V1/Crimson through but stops V2/Red.
        for(CustomEntity customEntity : sysMember){
            if(uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())){
                List<CustomEntity> parent1 = customEntity.getParent();
                for(CustomEntity entity : parent1){
                    if(!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值名称在系统中已存在", "CustomPropertyImport_16", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        // Then against values collected from earlier rows of this file for the same property: any
        // repeat of the number or the name is refused, and the message says which part repeats.
        for(CustomEntity customEntity : impMember){
            if(uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())){
                List<CustomEntity> parent1 = customEntity.getParent();
                for(CustomEntity entity : parent1){
                    if(custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值编码和名称在引入文件中存在重复", "CustomPropertyImport_18", "epm-eb-formplugin", new Object[0]);
                    }
                    if(custom_number.equals(entity.getNumber()) && !custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值编码在引入文件中存在重复", "CustomPropertyImport_19", "epm-eb-formplugin", new Object[0]);
                    }
                    if(!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值名称在引入文件中存在重复", "CustomPropertyImport_20", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 校验新增重复性
     * @param uploadRow
     * @param custom_number
     * @param custom_name
     * @return
     */
    private String verifyLegalData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // Add mode: any existing value of the same system property that has this number or this
        // name refuses the row, so existing values are never changed. The same rule then applies
        // to values collected from earlier rows of the file.
        for(CustomEntity customEntity : sysMember){
            if(uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())){
                List<CustomEntity> parent1 = customEntity.getParent();
                for(CustomEntity entity : parent1){
                    if(custom_number.equals(entity.getNumber())){
                        return ResManager.loadKDString("属性值编码在系统中已存在", "CustomPropertyImport_21", "epm-eb-formplugin", new Object[0]);
                    }
                    if(custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值名称在系统中已存在", "CustomPropertyImport_16", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        for(CustomEntity customEntity : impMember){
            if(uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())){
                List<CustomEntity> parent1 = customEntity.getParent();
                for(CustomEntity entity : parent1){
                    if(custom_number.equals(entity.getNumber())){
                        return ResManager.loadKDString("属性值编码在引入文件中存在重复", "CustomPropertyImport_19", "epm-eb-formplugin", new Object[0]);
                    }
                    if(custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值名称在引入文件中存在重复", "CustomPropertyImport_20", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 更新自定义属性信息
     */
    private void updateImportData() {

        // Update mode saves each imported property in turn. For a property found in the system by
        // number and name, values whose number already exists are renamed in place and the others
        // are appended. A property that is not found is created with the next display sequence,
        // and all its values are added.
        List<DynamicObject> objects = new ArrayList<>(16);
        Long dimensionId = getDimensionId(); //维度ID
        Long modelId = getModelid(); //模型ID 数据来源为导入 ，且属性在模型和维度下唯一。
        // index starts at the current property count and is passed through saveCustomValueUpdate,
        // which increments it for each property it creates; saveImportDataLeft starts one higher.
        int index = sysMember.size();

        for(CustomEntity customEntity : impMember){
             //判断当前自定义属性系统内是否已经存在
            if(judgeSysMember(customEntity)){
                // These four collections are fresh for each imported property: the ids and numbers
                // of values to update, and the imported values split into updates and additions.
                Set<Long> idList = new HashSet<>();
                Set<String> numberLists = new HashSet<>();
                List<CustomEntity> upCustoms = new LinkedList<>();
                List<CustomEntity> addCustoms = new LinkedList<>();
                for(CustomEntity entity : sysMember){
                    if(customEntity.getNumber().equals(entity.getNumber()) && customEntity.getName().equals(entity.getName())){
                        List<CustomEntity> parent = entity.getParent(); //系统属性值
                        List<CustomEntity> parentNew = customEntity.getParent(); //本次引入属性值
                        judgeSaveOrUpdate(idList, numberLists, upCustoms, addCustoms, parent, parentNew);

                        // Renamed rows are saved before new values are built, and a property with
                        // nothing to rename issues no save for renames.
                        List<DynamicObject> dynamicObjects = updataCustomValue(idList, numberLists, upCustoms);
                        if(dynamicObjects.size() > 0){
                            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
                        }
                        //更新属性新增属性值
                        updateCustomSave(addCustoms,entity, parent);
                    }
                }
            //新增系统不存在的属性
            }else {
                index = saveCustomValueUpdate(objects, dimensionId, modelId, index, customEntity);
            }
        }
    }

    //保存系统不存在的属性
    private int saveCustomValueUpdate(List<DynamicObject> objects, Long dimensionId, Long modelId, int index, CustomEntity customEntity) {
        // Creates the eb_customproperty row with source 1 and the given sequence, then reloads
        // sysMember so the new property has a database id. saveCustomValue(customEntity, entity)
        // is tried against each system property but writes values only for the one with matching
        // number and name.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
        object.set("source",1);
        object.set("model", modelId);
        object.set("number", customEntity.getNumber());
        object.set("name", customEntity.getName());
        object.set("dimension", dimensionId);
        object.set("creater", UserUtils.getUserId());
        object.set("modifier", UserUtils.getUserId());
        object.set("createdate", TimeServiceHelper.now());
        object.set("modifydate", TimeServiceHelper.now());
        object.set("dseq", index++);
        objects.add(object);
        SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));

        sysMember = getStructOfMember();
        //完成自定义属性后，将自定义属性值保存至系统
        for(CustomEntity entity : sysMember){
            saveCustomValue(customEntity, entity);
        }
        return index;
    }

    private void updateCustomSave(List<CustomEntity> addCustoms, CustomEntity entity, List<CustomEntity> parent) {
        List<DynamicObject> objectList = new ArrayList<>(16);
        // New values continue the existing sequence: with 3 existing values, the additions get
        // dseq 4, 5 and so on.
        int indexs = parent.size() + 1;
        for(CustomEntity custom : addCustoms){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            dynamicObject.set("source",1);
            dynamicObject.set("number",custom.getNumber());
            dynamicObject.set("name",custom.getName());
            dynamicObject.set("property",entity.getId());
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("dseq",indexs++);
            objectList.add(dynamicObject);
        }
        if(objectList.size() > 0){
            SaveServiceHelper.save(objectList.toArray(new DynamicObject[objectList.size()]));
        }
    }

    private List<DynamicObject> updataCustomValue(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // Loads the existing value rows by property id and number, then copies the imported name,
        // modifier and modify date onto each row whose number matches an update. Numbers are
        // compared exactly, so the number assignment writes back the value already there.
        QFilter qfModel = new QFilter("property", "in", idList);
        QFilter qfNmubers = new QFilter("number", "in", numberLists);
        QFilter[] qFilters = {qfModel, qfNmubers};
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_custompropertyvalue", getSelectFieter(), qFilters);
        for(DynamicObject object : load){
            for(CustomEntity data : upCustoms){
                if(object.getString("number").equals(data.getNumber())){
                    object.set("number",data.getNumber());
                    object.set("name",data.getName());
                    object.set("modifier", UserUtils.getUserId());
                    object.set("modifydate", new Date());
                    dynamicObjects.add(object);
                }
            }
        }
        return dynamicObjects;
    }

    private void judgeSaveOrUpdate(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms, List<CustomEntity> addCustoms, List<CustomEntity> parent, List<CustomEntity> parentNew) {
        // An imported value goes to upCustoms when a system value of the property has the same
        // number, and to addCustoms otherwise. Each match also records that value's property id
        // and number for the later load.
        for(CustomEntity customEntity : parentNew){
            if(judgeUpdateCustomValue(parent, customEntity, idList, numberLists)){
                upCustoms.add(customEntity);
            } else {
                addCustoms.add(customEntity);
            }
        }
    }

    private boolean judgeUpdateCustomValue(List<CustomEntity> parent, CustomEntity custom, Set<Long> idList, Set<String> numberLists) {
        // Stops at the first system value with this number; that value's property field supplies
        // the id used to load rows for update.
        for(CustomEntity customEntity : parent){
            if(custom.getNumber().equals(customEntity.getNumber())){
                idList.add(customEntity.getProperty());
                numberLists.add(customEntity.getNumber());
                return true;
            }
        }
        return false;
    }

    /**
     * 保存新增属性的属性值
     * @param customEntity
     * @param entity
     */
    private void saveCustomValue(CustomEntity customEntity, CustomEntity entity) {
        // 判断是否是同一自定义属性
        if(customEntity.getNumber().equals(entity.getNumber()) && customEntity.getName().equals(entity.getName())){
            // Used right after the property was created, so its values are numbered from 1 in file
            // order and all saved in one call.
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            List<CustomEntity> parentNew = customEntity.getParent();
            int num = 1;
            for (CustomEntity custom : parentNew){
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                dynamicObject.set("source",1);
                dynamicObject.set("number",custom.getNumber());
                dynamicObject.set("name",custom.getName());
                dynamicObject.set("property",entity.getId());
                dynamicObject.set("creater", UserUtils.getUserId());
                dynamicObject.set("modifier", UserUtils.getUserId());
                dynamicObject.set("createdate", TimeServiceHelper.now());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                dynamicObject.set("dseq", num++);
                dynamicObjects.add(dynamicObject);
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }


    /**
     * 新增自定义属性数据
     */
    private void saveImportDataLeft() {
        // Add mode: for each imported property, one already in the system (same number and name)
        // only gets its values appended. Otherwise the property row is created with the next
        // sequence number, sysMember is reloaded so the new id is known, and the values are saved
        // against it.
        Long dimensionId = getDimensionId();
        Long modelId = getModelid();
        // Sequence numbers for new properties start one past the current count; e.g. 4 existing
        // properties give the first new one dseq 5.
        int index = sysMember.size() + 1;
        if (impMember.size() > 0) {
            //循环新增数据
            for (CustomEntity customEntity : impMember) {
                //判断自定义属性是否存在
                if(judgeSysMember(customEntity)){
                    saveCustomValue(customEntity);
                }else {
                    List<DynamicObject> objects = new ArrayList<>(16);
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
                    object.set("source",1);
                    object.set("model", modelId);
                    object.set("number", customEntity.getNumber());
                    object.set("name", customEntity.getName());
                    object.set("dimension", dimensionId);
                    object.set("creater", UserUtils.getUserId());
                    object.set("modifier", UserUtils.getUserId());
                    object.set("createdate", TimeServiceHelper.now());
                    object.set("modifydate", TimeServiceHelper.now());
                    object.set("dseq", index++);
                    objects.add(object);
                    SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));

                    sysMember = getStructOfMember();
                    //完成自定义属性后，将自定义属性值保存至系统
                    saveCustomValue(customEntity);
                }
            }
        }
    }


    private boolean judgeSysMember(CustomEntity customEntity) {
        // A system property counts as the same one only when both number and name match.
        for(CustomEntity entity : sysMember){
            if(customEntity.getNumber().equals(entity.getNumber()) && customEntity.getName().equals(entity.getName())){
                return true;
            }
        }
        return false;
    }


    /**
     * 保存自定义属性值
     * @param customEntity
     */
    private void saveCustomValue(CustomEntity customEntity) {
        // Matches system properties by number only, and appends the imported values after the
        // existing ones, continuing dseq from the existing count plus one. All new rows are saved
        // in a single call.
        List<DynamicObject> objects = new ArrayList<>(16);
        for(CustomEntity entity : sysMember){
            if(customEntity.getNumber().equals(entity.getNumber())){
                List<CustomEntity> parent = entity.getParent(); //系统属性值
                List<CustomEntity> parentNew = customEntity.getParent(); //本次引入属性值
                int index = parent.size() + 1;
                for(CustomEntity custom : parentNew){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                    dynamicObject.set("source",1);
                    dynamicObject.set("number",custom.getNumber());
                    dynamicObject.set("name",custom.getName());
                    dynamicObject.set("property",entity.getId());
                    dynamicObject.set("creater", UserUtils.getUserId());
                    dynamicObject.set("modifier", UserUtils.getUserId());
                    dynamicObject.set("createdate", TimeServiceHelper.now());
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set("dseq",index++);
                    objects.add(dynamicObject);
                }
            }
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));
    }


    /**
     * 返回错误信息
     */
    private void returnErrorTip(String errorString, Row errorRow, Workbook errorBook){
        // Any error marks the whole workbook as failing. Red styling is applied only when column 0
        // is still empty, which it is the first time because copyRow starts at column 1; a second
        // message on the same row replaces the text and keeps the style.
        erroFlag = true;
        if(errorRow != null){
            Cell errorCell = errorRow.getCell(0);
            if(errorCell == null){
                errorCell = errorRow.createCell(0);
                setColor(errorCell, errorBook);
            }
            errorCell.setCellValue(errorString);
        }
    }

    private void setColor(Cell errorCell, Workbook errorBook) {
        // Each call creates a new cell style and font in the error workbook.
        CellStyle style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setColor(Font.COLOR_RED);
        style.setFont(font);
        errorCell.setCellStyle(style);
    }


    /**
     * 检查属性编码名称是否合法
     * @param number_value
     * @param name_value
     * @return
     */
    private String checkNumber(String number_value ,String name_value) {
        // Checks the property part of a row: not empty, allowed characters, no line breaks, within
        // the length limits, then consistent with existing and already-imported properties. In
        // both modes a number must always come with the same name and a name with the same number;
        // only the message texts differ. A row repeating both number and name passes, which is how
        // several values share one property.
        if (StringUtils.isEmpty(number_value) || StringUtils.isEmpty(name_value)) {
            return ResManager.loadKDString("属性编码或名称为空", "CustomPropertyImport_22", "epm-eb-formplugin", new Object[0]);
        }

        if (!CheckStringsUtil.checkAllowNumStart(number_value)) {
            return ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试", "CustomPropertyEditPlugin_2", "epm-eb-formplugin", new Object[0]);
        }

        //校验换行符
        if(name_value.indexOf(ENTER) >= 0 || name_value.indexOf(LINE_FEED) >= 0) {
            return ResManager.loadKDString("名称存在换行符", "CustomPropertyImport_24", "epm-eb-formplugin", new Object[0]);
        }

        //校验长度
        if (number_value.length() > getPropertyDefaultLength("number")
                || name_value.length() > getPropertyDefaultLength("name")) {
            return ResManager.loadKDString("属性编码或名称过长", "CustomPropertyImport_25", "epm-eb-formplugin", new Object[0]);
        }

        if (addNew){
            for(CustomEntity customEntity : sysMember){
                if(number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())){
                    return ResManager.loadKDString("该属性编码在系统中已经存在", "CustomPropertyImport_26", "epm-eb-formplugin", new Object[0]);
                }
                if(name_value.equals(customEntity.getName()) && !number_value.equals(customEntity.getNumber())){
                    return ResManager.loadKDString("该属性名称在系统中已经存在", "CustomPropertyImport_27", "epm-eb-formplugin", new Object[0]);
                }
            }
            if(impMember != null){
                for (CustomEntity customEntity : impMember){
                    if(number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())){
                        return ResManager.loadKDString("该属性编码在引入文件中重复", "CustomPropertyImport_28", "epm-eb-formplugin", new Object[0]);
                    }
                    if(!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())){
                        return ResManager.loadKDString("该属性名称在引入文件中重复", "CustomPropertyImport_29", "epm-eb-formplugin", new Object[0]);
                    }
                }
            } else {
                impMember = new ArrayList<>(16);
            }
            return "";
        }
        else {
            for(CustomEntity customEntity : sysMember){
                if(!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())){
                    return ResManager.loadKDString("属性名称在系统中已经存在", "CustomPropertyImport_30", "epm-eb-formplugin", new Object[0]);
                }
                if(number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())){
                    return ResManager.loadKDString("属性编码在系统中已经存在", "CustomPropertyImport_31", "epm-eb-formplugin", new Object[0]);
                }
            }
            if(impMember != null){
                for(CustomEntity customEntity : impMember){
                    if(number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())){
                        return ResManager.loadKDString("该属性值编码在引入文件中重复", "CustomPropertyImport_32", "epm-eb-formplugin", new Object[0]);
                    }
                    if(!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())){
                        return ResManager.loadKDString("该属性值名称在引入文件中重复", "CustomPropertyImport_33", "epm-eb-formplugin", new Object[0]);
                    }
                }
            } else {
                impMember = new ArrayList<>(16);
            }
        }
        return "";
    }


    /**
     * 校验特殊编码内容
     * @param value 特殊字符
     * @return
     */
    private boolean checkSepcialNumber(String value) {
        return !NumberCheckUtils.checkNumber(value);
    }

    /**
     * 获取单元格类型
     * @param cell
     * @return
     */
    private CellType getCellTypeEnum(Cell cell) {
        // A missing cell is reported as STRING; getStringValue returns empty text for a null cell
        // anyway, so absent cells read as empty.
        if (cell != null) {
            return cell.getCellType();
        }else {
            return CellType.STRING;
        }
    }

    /**
     * 获取单元格的值
     * @param cell
     * @param cellType
     * @return
     */
    private String getStringValue(Cell cell, CellType cellType) {
        // Numeric cells go through NumberToTextConverter, which gives the form Excel displays:
        // 1001.0 becomes "1001", not "1001.0". Text is trimmed. Formula, boolean, blank and error
        // cells all read as empty, so a code entered as a formula counts as missing.
        if (cell == null) {
            return "";
        } else if (CellType.NUMERIC.equals(cellType)) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING.equals(cellType)) {
            return cell.getStringCellValue().trim();
        }
        return "";
    }

    /**
     * 复制导入文件的行到错误文件
     * @param uploadRow 导入文件当前行
     * @param errorRow 错误文件行
     * @param colNum 列数
     */
    private void copyRow(Row uploadRow, Row errorRow, int colNum) {
        // Copies the first colNum cells one column to the right. Numeric cells become text, and
        // cells of other types are left out, so the error file shows values as they were read.
        for (int i = 0; i < colNum; i++) {
            Cell uploadCell = uploadRow.getCell(i);
            if (uploadCell != null) {
                Cell errorCell = errorRow.createCell(i + 1);
                if (CellType.NUMERIC.equals(uploadCell.getCellType())){
                    errorCell.setCellValue(NumberToTextConverter.toText(uploadCell.getNumericCellValue()));
                }
                else if (CellType.STRING.equals(uploadCell.getCellType())){
                    errorCell.setCellValue(uploadCell.getStringCellValue());
                }
            }
        }
    }

    /**
     * 获取自定义属性属性值结构
     * @return
     */
    private List<CustomEntity> getStructOfMember() {
        // Loads every property of the current model and dimension, then queries the values of each
        // property separately, one query per property, and attaches them as that property's parent
        // list. Value entries carry their property id, which judgeUpdateCustomValue relies on.
        List<CustomEntity> customList = new LinkedList<>();
        DynamicObjectCollection query = selectCustomLeft();
        for(DynamicObject dynamicObject : query){
            CustomEntity entity = setCustomEntity(dynamicObject);
            customList.add(entity);
        }

        for(CustomEntity entity : customList){
            List<CustomEntity> parent = new LinkedList<>();
            DynamicObjectCollection objects = selectCustomFight(entity.getId());
            for(DynamicObject object : objects){
                CustomEntity customEntity = setSeconEntity(object);
                parent.add(customEntity);
            }
            entity.setParent(parent);
        }
        return customList;
    }

    /**
     * 自定义属性属性值赋值
     * @param object
     * @return
     */
    private CustomEntity setSeconEntity(DynamicObject object) {
        // Maps a value row; its property field holds the id of the owning property.
        CustomEntity customSeconEntity = new CustomEntity();
        customSeconEntity.setId(object.getLong("id"));
        customSeconEntity.setNumber(object.getString("number"));
        customSeconEntity.setName(object.getString("name"));
        customSeconEntity.setSource(object.getInt("source"));
        customSeconEntity.setProperty(object.getLong("property"));
        customSeconEntity.setDseq(object.getInt("dseq"));
        return customSeconEntity;
    }

    /**
     * 自定义属性赋值
     * @param dynamicObject
     * @return
     */
    private CustomEntity setCustomEntity(DynamicObject dynamicObject) {
        // Property rows have no property field, so that field stays unset on these entries.
        CustomEntity customEntity = new CustomEntity();
        customEntity.setId(dynamicObject.getLong("id"));
        customEntity.setNumber(dynamicObject.getString("number"));
        customEntity.setName(dynamicObject.getString("name"));
        customEntity.setSource(dynamicObject.getInt("source"));
        customEntity.setDseq(dynamicObject.getInt("dseq"));
        return customEntity;
    }

    /**
     * 获取eb_custompropertyvalue中数据
     * @param customId
     * @return
     */
    private DynamicObjectCollection selectCustomFight(Long customId) {
        QFilter qfDimensionLefa = new QFilter("property", "=", customId);
        return QueryServiceHelper.query("eb_custompropertyvalue", getSelectFieterDseq(), new QFilter[]{qfDimensionLefa});
    }

    /**
     * 获取eb_customproperty 中数据
     * @return
     */
    private DynamicObjectCollection selectCustomLeft() {
        // Properties are scoped to both the model and the dimension from the show parameter.
        QFilter qfModel = new QFilter("model", "=", getModelid());
        QFilter qfDimension = new QFilter("dimension" , "=",getDimensionId());
        return QueryServiceHelper.query("eb_customproperty", getSelectFieter(), new QFilter[]{qfModel, qfDimension});
    }

    // 查询字段
    private String getSelectFieterDseq() {
        // Value query fields, including the property and dseq that setSeconEntity reads.
        return "id,name,number,property,source,creater,modifier,createdate,modifydate,dseq";
    }

    // 查询字段
    private String getSelectFieter() {
        // Property query fields; updataCustomValue also passes this list when it loads value rows.
        return "id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq";
    }


    /**
     * 复制模板和说明信息到错误文件
     * @param errorBook
     * @param uploadBookSheet
     * @return
     */
    private Sheet getErrorBookSheet(Workbook errorBook, Sheet uploadBookSheet) {
        // Builds the heading of the error sheet. Rows 0 and 1 copy only column 0 (title and notes)
        // into column 1; row 2 puts the error caption in column 0 and the four headers in columns
        // 1 to 4.
        Sheet errorSheet = errorBook.createSheet();
        for(int i = 0 ; i < 3; i++ ){
            Row errorRow = errorSheet.createRow(i);
            if(i == 2) {
                errorRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "CustomPropertyImport_34", "epm-eb-formplugin", new Object[0]));
                int size = getHeaderInfo().size();
                copyRow(uploadBookSheet.getRow(i), errorRow, size);
            } else {
                copyRow(uploadBookSheet.getRow(i), errorRow, 1);
            }
        }
        return errorSheet;
    }

    /**
     * 检查导入文件特殊文件格式
     * @param uploadBooks
     * @return
     */
    private String checkFileFormat(List<Workbook> uploadBooks){
        // Every workbook must have a third row whose first four cells, trimmed, equal the template
        // headers in order. A missing or non-text cell throws inside the loop and is reported with
        // the same format message.
        try{
            for (Workbook uploadBook : uploadBooks) {
                Sheet uploadSheet = uploadBook.getSheetAt(0);
                Row row3 = uploadSheet.getRow(2);
                if(row3 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "CustomPropertyImport_35", "epm-eb-formplugin", new Object[0]);
                }
                List<String> headerInfo = getHeaderInfo();
                for (int i = 0; i < headerInfo.size(); i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo.get(i))) {
                        return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }catch (Exception e){
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 获取需要检查的表头信息
     * @return
     */
    private List<String> getHeaderInfo() {
        // Uses the same resource keys as getTemplateData, so a header written by the template
        // matches when both are loaded in the same language.
        return Arrays.asList(ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 获取导入文件输入流
     * @param inputStreams
     * @return
     */
    private List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        // WorkbookFactory detects the format from the stream, so both xls and xlsx files load; any
        // parse failure is reported as a format error for the whole upload.
        List<Workbook> workbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                Workbook wb = WorkbookFactory.create(inportStream);
                workbooks.add(wb);
            }
            return workbooks;
        } catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]));
        }
    }


    private String checkTemplate(List<InputStream> inportStreams) {
        // An empty stream list means no file is attached; click throws the returned message
        // through returnExceptionMessage.
        if(inportStreams.size() == 0){
            return ResManager.loadKDString("请先上传要导入的数据文件", "CustomPropertyImport_37", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    private boolean isAddnew() {
        // Compares the radio-group value with the IMPORTTYPE_NEW index; any other value, including
        // null, means update mode.
        return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(this.getModel().getValue("radiogroupfield"));
    }

    @Override
    public void upload(UploadEvent evt) {
        // Appends the URLs of newly uploaded files to the JSON list kept under file_url in the
        // page cache, so files from several upload events build up until the import runs. Each
        // event entry is a map whose url key holds the address.
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        for (Object url : evt.getUrls()) {
            Map<String, Object> map = (Map<String, Object>) url;
            urls.add((String) map.get("url"));
        }

        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of deleted attachments from the cached list; the list is written back
        // even when it becomes empty.
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            Map<String, Object> map = (Map<String, Object>) object;
            String url = (String) map.get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    /**
     * 获取导入文件输入流
     * @return
     */
    private List<InputStream> getInportStreams() {
        // Each cached URL points to an entry in the temp-file cache. Its query string is split
        // into key=value pairs, e.g. ?configKey=k&id=7 gives configKey k and id 7, which locate
        // the content whose stream is opened. Streams follow the order in which files were
        // uploaded.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>();
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    URL url1;
                    String[] reqParams = new String[0];
                    url1 = new URL(url);
                    reqParams = url1.getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException ignored) {
            }
        }
        return inputStreams;
    }
}
