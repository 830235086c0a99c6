/*
 * Imports dimension member mapping rows from the first sheet of an Excel file into a saved mapping
 * record and its entryentity collection. importByStream drives the flow in a fixed order. It
 * normalizes the config map, checks the header row, copies the sheet into an error workbook, and
 * parses rows with ItemMapping.loadRowData and check. It then resolves base data ids in
 * dealImportRangeAndName and dimension members in checkMember, and calls update only when no data
 * row carries a message. One ItemImportConfig is the shared state of an import: row checks put
 * placeholder keys into its bizNumberMap and memberMap, the later queries fill them, and its error
 * sheet collects per-row messages in column 0. A free-type mapping record switches to a
 * four-column layout in which only the row checks and the save run.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.DimMappingIsContainEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员映射导入工具类
 */
public class DimMappingImportUtils {
    
    private static final Log log = LogFactory.getLog(DimMappingImportUtils.class);
    
    /**
     * Keys read from importConfigMap: the main and assist base data entity numbers, and the three
     * flags that the hasUse methods parse with Boolean.parseBoolean, where a missing key counts as
     * false.
     */
    public static final String BUSINESS_BASE_DATA = "businessbasedata";
    public static final String BUSINESS_BASE_EXT_DATA = "businessbasedataext";
    public static final String USE_ASSIST_DATA = "useassistdata";
    public static final String USE_MORE_DATA = "usemorebussdata";
    public static final String USE_MORE_ASSIST_DATA = "usemoreassistdata";
    
    /**
     * More importConfigMap keys. importByStream parses the model, business model and view ids as
     * longs, using 0 for a missing model or business model id and null for a missing view id.
     */
    public static final String MODEL_ID = "modelId";
    public static final String BUS_MODEL_ID = "busModelId";
    public static final String VIEW_ID = "viewId";
    public static final String DIMENSION_NUMBER = "dimnumber";
    
    /**
     * Organization entity numbers and their structure entities. dealEntityNumber maps the first of
     * each pair to the second, and getOrgView picks the view type for either one.
     */
    public static final String BOS_ORG = "bos_org";
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    public static final String ADMIN_ORG = "bos_adminorg";
    public static final String ADMIN_ORG_STRUCTURE = "bos_adminorg_structure";
    
    /**
     * Positions in the Object[] values of bizNumberMap: id at 0 and name at 1. In
     * dealImportRangeAndName the same constants also index query rows of the form id, number,
     * name, so there INDEX_NAME reads the number column and INDEX_NAME + 1 reads the name.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_NAME = 1;
    
    /**
     * Returns a fresh instance on each call; the class keeps no instance fields, and all
     * per-import state lives in the ItemImportConfig built inside importByStream.
     */
    public static DimMappingImportUtils get() {
        return new DimMappingImportUtils();
    }
    
    /**
         * 功能：从文件流中导入
         *
     * @param view 导入插件所在页面对象
     * @param dataModel 导入插件所在页面实体模型
     * @param content 业务导入信息
     * @param importConfigMap
     * @param errorMsg 错误导入消息
     * @param bussModelIds
     * @return boolean 是否成功导入
     */
    @SuppressWarnings("resource")
    public boolean importByStream(@NotNull IFormView view, @NotNull IDataModel dataModel,
            @NotNull TempFileCacheDownloadable.Content content, @NotNull Map<String, String> importConfigMap,
    		StringBuilder errorMsg, Set<Long> bussModelIds) {
        // Receives a copy of the data sheet further down. Column 0 of that copy collects per-row
        // error text, and the workbook is offered for download only when some row failed.
        Workbook errorBook = new XSSFWorkbook();
        boolean result = false;
        
        // Runs first because it rewrites the caller's map in place, so a main entity number of
        // bos_org is read below as bos_org_structure.
        dealImportConfigMap(importConfigMap);

        // 参数加载
        String _modelId = importConfigMap.get(MODEL_ID);
        String _busModelId = importConfigMap.get(BUS_MODEL_ID);
        String _viewId = importConfigMap.get(VIEW_ID);
        
        ItemImportConfig config = new ItemImportConfig();
        // 接口参数
        config.bizAppId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
        // bizAppId and bizEntityNumber are read only by writeLog after a successful save.
        config.bizEntityNumber = dataModel.getDataEntityType().getName();
        
        // An empty id string becomes 0 for both model ids. A non-numeric one makes Long.parseLong
        // throw NumberFormatException, which is not caught here.
        config.modelId = StringUtils.isNotEmpty(_modelId) ? Long.parseLong(_modelId) : 0;
        config.busModelId = StringUtils.isNotEmpty(_busModelId) ? Long.parseLong(_busModelId) : 0;
        config.dimNumber = importConfigMap.get(DIMENSION_NUMBER);
        config.viewId = StringUtils.isNotEmpty(_viewId) ? Long.parseLong(_viewId) : null;
        
        // 主数据
		config.itemMappingId = Long.valueOf(importConfigMap.get("primaryKeyValue"));
		
        config.entityNumber = importConfigMap.get(BUSINESS_BASE_DATA);
        config.extEntityNumber = importConfigMap.get(BUSINESS_BASE_EXT_DATA);
		// A gl_org assist entity is stored as bos_org. checkMapping and dealImportRangeAndName
		// pass it through dealEntityNumber, so lookups use bos_org_structure while bizNumberMap
		// keeps the key bos_org.
		if("gl_org".equals(config.extEntityNumber)) config.extEntityNumber = BOS_ORG;
        config.hasMoreData = hasUseMoreBizData(importConfigMap);
        config.hasAssistData = hasUseAssistData(importConfigMap);
        config.hasMoreAssistData = hasUseMoreAssistBizData(importConfigMap);
        
        // Loads the whole mapping record with its entry collection; update later edits and saves
        // this same object, and a null result stops the import here.
        DynamicObject itemMapping = getItemMapping(config.itemMappingId);
        if (itemMapping == null) {
        	throw new KDBizException(ResManager.loadResFormat("文件%1导入的维度成员映射记录不存在，请检查。", "DimMappingImportUtils_0", "epm-eb-formplugin",content.getFilename()));
        }
        // A free-type record switches to the four-column layout of getHeadInfo and loadRowData,
        // and makes dealImportRangeAndName and checkMember return at once.
        config.hasItemMapping = !itemMapping.getBoolean("isfreetype");
        
        Workbook dataBook;
		try {
			// Any failure while opening the stream, not only a file that is not Excel, is reported
			// with the not-Excel message.
			dataBook = WorkbookFactory.create(content.getInputStream());
		} catch (Exception ex) {
			throw new KDBizException(ResManager.loadResFormat("文件%1不是excel格式，请检查", "DimMappingImportPlugin_2", "epm-eb-formplugin", content.getFilename()));
		}
        
        // Only the first sheet is read, and the header is checked before the copy, so a malformed
        // file fails before the error sheet is filled.
        Sheet sheet = dataBook.getSheetAt(0);
        checkStyle(config, sheet, content.getFilename());
        POIUtils.POIConfig poiConfig = new POIUtils.POIConfig();
        poiConfig.getSheetConfig(0).COPY_ColBeginIndex = 1;
        POIUtils.get().copyBook(dataBook, errorBook, poiConfig);
        Sheet errorSheet = errorBook.getSheetAt(0);
        config.errorBook = errorBook;
        config.errorSheet = errorSheet;
        
        // Cover mode drops all saved entries in update and does not seed wildcard keys from saved
        // entries in getImportData.
        boolean hasCover = hasCover(dataModel);
        // Rows that fail their own check are left out of the list. They already carry a message in
        // the error sheet, though, so checkErrorInfo still fails the import.
        List<ItemMapping> mappings = getImportData(config, sheet, itemMapping, hasCover);
        
        // Must run after getImportData, whose checks put the numbers to look up into bizNumberMap
        // and memberMap, and before checkMember, which reads the bizId set here.
        dealImportRangeAndName(config, mappings);
        checkMember(config, mappings);
        
        // Saving is all or nothing: a single message in any data row skips update, and the
        // annotated copy is sent to the user instead.
        if (checkErrorInfo(config)) {
        	result = update(itemMapping, config, mappings, hasCover);
        	
        	// The business model id is handed back through bussModelIds only for the Entity
        	// dimension; the caller supplies the set and uses it.
        	if (SysDimensionEnum.Entity.getNumber().equals(config.dimNumber)) {
        		bussModelIds.add(config.busModelId);
        	}
        	
        } else {
            POIUtils.downloadFile(view, config.errorBook);
			// errorMsg may already hold messages from earlier files, so a line break separates
			// them.
			if (errorMsg.length() > 0) {
				errorMsg.append("\r\n");
			}
			errorMsg.append(
					ResManager.loadResFormat("文件%1导入失败，请查看失败详情。",
							"TaskDispatchImportPlugin_2", "epm-eb-formplugin",
							content.getFilename()));
        }
  
        // False when validation failed; update itself returns true or throws.
        return result;
    }
    
    /**
     * 处理导入的范围和名称信息
     * 
     * @param config
     * @param mappings
     */
    private void dealImportRangeAndName(ItemImportConfig config, List<ItemMapping> mappings) {
    	// In free-type mode checkMapping never runs, so bizNumberMap is empty and there is nothing
    	// to resolve.
    	if (!config.hasItemMapping) {
    		return;
    	}
    	
        QFBuilder builder = new QFBuilder();
        // bizIds gathers the found ids of every entity number visited so far, not only the current
        // one, and noLeafIds likewise gathers parent ids across all entity numbers.
        Set<Long> bizIds = Sets.newLinkedHashSet();
        Set<Long> noLeafIds = Sets.newLinkedHashSet();
        // Keys are entity numbers as written by checkMapping. Each value maps a base data number
        // to null until the query below replaces it with {id, name}. Numbers the query does not
        // find stay mapped to null.
        for (Map.Entry<String, Map<String, Object[]>> entry : config.getBizNumberMap().entrySet()) {
            // Organization entities are queried through their structure entity, whose rows reach
            // id, number and name through the org reference.
            String entityNumber = dealEntityNumber(entry.getKey());
            Map<String, Object[]> bizNumbers = entry.getValue();
            String fields = "id,number,name";
            builder.clear();
            builder.add(new QFilter("number", "in", bizNumbers.keySet()));
            
			// Structure rows are limited to the view type that matches the entity and to rows
			// whose isfreeze is the char '0'.
			if (BOS_ORG_STRUCTURE.equalsIgnoreCase(entityNumber) || ADMIN_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)) {
				fields = "org.id,org.number,org.name";
				builder.clear();
				builder.add(new QFilter("org.number", "in", bizNumbers.keySet()));
				builder.add(new QFilter("view", "=", getOrgView(entityNumber)));
				builder.add(new QFilter("isfreeze", "=", '0'));
			}

        	// Null when the entity has no stored parent or parentid field; that skips the non-leaf
        	// query below.
        	String pField = hasLevel(entityNumber);
            try (DataSet ds = QueryServiceHelper.queryDataSet(entityNumber, entityNumber, fields, builder.toArrays(), null)) {
                if (ds != null) {
                	for (Row row : ds) {
                        // Replaces the null placeholder for the number with {id, name}. If two
                        // rows share a number, the later one wins.
                        bizNumbers.put(row.getString(INDEX_NAME), new Object[] {row.getLong(INDEX_ID), row.getString(INDEX_NAME + 1)});
                        bizIds.add(row.getLong(INDEX_ID));
                    }
                }
            } catch (Exception ex) {
            	// Any query failure is logged and turned into a business exception that names the
            	// entity, which ends the import.
            	log.error(ex);
                throw new KDBizException(ResManager.loadResFormat("多类别业务基础资料(%1)的编码查询失败。",
                    "DimMappingImportPlugin_45", "epm-eb-formplugin", entityNumber));
            }
            
    		// A found id counts as non-leaf when some row of the entity names it in the parent
    		// field; for structure entities the view and freeze filters apply again. For example,
    		// if number 1001 resolves to id 5 and another row has parent 5, then 5 enters
    		// noLeafIds.
    		if (StringUtils.isNotEmpty(pField) && !bizIds.isEmpty()) {
	            builder.clear();
	            builder.add(new QFilter(pField, "in", bizIds));
	
				if (BOS_ORG_STRUCTURE.equalsIgnoreCase(entityNumber) || ADMIN_ORG_STRUCTURE.equalsIgnoreCase(entityNumber)) {
					builder.add(new QFilter("view", "=", getOrgView(entityNumber)));
					builder.add(new QFilter("isfreeze", "=", '0'));
				}

	            try (DataSet ds = QueryServiceHelper.queryDataSet(entityNumber, entityNumber, pField, builder.toArrays(), null)) {
	                if (ds != null) {
	                    for (Row row : ds) {
	                        noLeafIds.add(row.getLong(pField));
	                    }
	                }
	            } catch (Exception ex) {
	            	log.error(ex);
	                throw new KDBizException(ResManager.loadResFormat("多类别业务基础资料(%1)的编码查询失败。",
	                    "DimMappingImportPlugin_45", "epm-eb-formplugin", entityNumber));
	            }
    		}
        }
        
        for (ItemMapping item : mappings) {
        	// With multi-category data each row names its own entity; otherwise all rows share
        	// config.entityNumber.
        	String entityNumber = config.hasMoreData ? item.entityNumber : config.entityNumber;
            Map<String, Object[]> bizNumbers = config.getBizNumberMap().get(entityNumber);
            Object[] bizObj = bizNumbers != null ? bizNumbers.get(item.bizNumber) : null;
            // A row whose number was not found keeps the default bizId of 0L and the name read
            // from the sheet.
            if (bizObj != null && bizObj.length > 0) {
                item.bizId = (Long) bizObj[INDEX_ID];
                item.bizName = (String) bizObj[INDEX_NAME];
            }
            // A wildcard number stores no range. Multi-category data and leaf members always get
            // ONLY. A non-leaf member keeps the range parsed from the sheet, and an empty one
            // becomes ALL_EXCLUDE. So number 1001, resolved to non-leaf id 5 with an empty range
            // cell, is stored with the ALL_EXCLUDE index.
            if (item.wildcard) {
                item.range = "";
            } else if (item.wildcard || config.hasMoreData || !noLeafIds.contains(item.bizId)) {
            	item.range = String.valueOf(RangeEnum.ONLY.getIndex());
            } else {
            	if (StringUtils.isEmpty(item.range)) {
            		item.range = String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex());
            	}
            }
            
            // The assist number is resolved the same way, using the row's own assist entity when
            // multi-category assist data is on.
            if (config.hasAssistData) {
                entityNumber = config.hasMoreAssistData ? item.extEntityNumber : config.extEntityNumber;
                bizNumbers = config.getBizNumberMap().get(entityNumber);
                bizObj = bizNumbers != null ? bizNumbers.get(item.extBizNumber) : null;
                if (bizObj != null && bizObj.length > 0) {
                    item.extBizId = (Long) bizObj[INDEX_ID];
                    item.extBizName = (String) bizObj[INDEX_NAME];
                }
            }
            
		}
    }

    /**
     * True only when the radiogroupfield value maps to IMPORTTYPE_COVER; any other result means
     * the rows are appended to the saved entries.
     */
    protected boolean hasCover(@NotNull IDataModel dataModel) {
        ImportEnum importType = ImportEnum.getEnum(getImportType(dataModel));
        return ImportEnum.IMPORTTYPE_COVER.equals(importType);
    }
    
    /**
     * 检查导入的固定格式的数据格式是否正确
     * 
     * @param config 导入配置
     * @param sheet 执行导入的sheet
     * @param fileName 导入的文件名，用于异常处理
     */
    protected void checkStyle(@NotNull ItemImportConfig config, @NotNull Sheet sheet, String fileName) {
        // Every exception inside this block is rethrown as the single data-format message for the
        // file. That includes the business exceptions thrown by the checks and a failure to read a
        // non-text cell as a string.
        try {
            // 导入模板标题校验
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(0);
            Cell cell = row != null ? row.getCell(0): null;
            if (cell != null) {
                final String title = "";
                String head = cell.getStringCellValue();
                if (!head.contains(title)) {
                }
            }
            
            // 导入模板字段校验
            row = sheet.getRow(2);
            // Row index 2 holds the column headers and data begins at row index 3, the same
            // offsets that getImportData and checkErrorInfo use.
            if (row == null) {
            	throw new KDBizException(ResManager.loadResFormat("文件%1没有获取到表头行，请检查数据", "DimMappingImportPlugin_26", "epm-eb-formplugin", fileName));
            }
            
            // A header row with more cells than expected headers is rejected; fewer cells pass
            // this test. For the default layout, without multi-category or assist data, eight
            // headers are expected.
            String[] heads = getHeadInfo(config);
            if(row.getLastCellNum() > heads.length) {
            	throw new KDBizException(ResManager.loadResFormat("文件%1导入的数据格式不正确", "DimMappingImportPlugin_25", "epm-eb-formplugin", fileName));
            }
            
            // Each header cell that is present, except the last, must contain its expected text.
            // Missing cells and the last column are not compared, and containment instead of
            // equality lets a cell hold extra text around the label.
            for (int i = 0; i < heads.length; i ++ ) {
            	cell = row.getCell(i);
            	if (i == heads.length - 1 || cell == null || cell.getStringCellValue().contains(heads[i])) {
            		continue;
            	}
            	cell = row.getCell(i);
                if (cell == null || !cell.getStringCellValue().contains(heads[i])) {
                	throw new KDBizException(ResManager.loadResFormat("文件%1导入的数据格式不正确", "DimMappingImportPlugin_25", "epm-eb-formplugin", fileName));
                }
            }
        } catch (Exception e) {
        	throw new KDBizException(ResManager.loadResFormat("文件%1导入的数据格式不正确", "DimMappingImportPlugin_25", "epm-eb-formplugin", fileName));
		}
    }
    
    /**
     * 处理导入参数，组织实体编号统一转换为对应的组织结构实体编号
     * 
     * @param importConfigMap 导入的配置参数
     */
    protected void dealImportConfigMap(@NotNull Map<String, String> importConfigMap) {
        // The test ignores case, but the value written back is always the structure entity number
        // returned by dealEntityNumber.
        String entityNumber = importConfigMap.get(BUSINESS_BASE_DATA);
        if (BOS_ORG.equalsIgnoreCase(entityNumber)) {
            importConfigMap.put(BUSINESS_BASE_DATA, dealEntityNumber(BOS_ORG));
        }
    }
    
    /**
     * 处理数据实体编号：组织实体编号转换为对应的组织结构实体编号
     * 
     * @param entityNumber 数据实体编号
     * @return 标准数据实体编码
     */
    public static String dealEntityNumber(String entityNumber) {
    	// Null becomes an empty string, which the switch could not take. bos_org gives
    	// bos_org_structure and bos_adminorg gives bos_adminorg_structure; any other number,
    	// including one already converted, comes back unchanged.
    	if (entityNumber == null) {
    		return "";
    	}
    	
        switch (entityNumber) {
			case BOS_ORG:
			    return BOS_ORG_STRUCTURE;
			case ADMIN_ORG:
			    return ADMIN_ORG_STRUCTURE;
			default:
			    return entityNumber;
		}
    }
    
	/**
	 * Finds the hierarchy field by building an empty object of the entity and inspecting its type.
	 * parent is preferred and parentid is the fallback; a property counts only when its alias, the
	 * stored column, is non-empty.
	 */
	private String hasLevel(String entityNumber) {
		if (StringUtils.isEmpty(entityNumber)) {
			return null;
		}
		
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
		IDataEntityProperty parent = properties.get("parent");
		IDataEntityProperty parentId = properties.get("parentid");
		String field = null;
		
		if (parent != null && !parent.getAlias().isEmpty()) {
			field = "parent";
		} else if (parentId != null && !parentId.getAlias().isEmpty()) {
			field = "parentid";
		}

		return field;

	}
    
    /**
     * 是否存在导入辅助多类别业务基础资料。
     * 
     * @param importConfigMap
     * @return boolean
     */
    protected boolean hasUseAssistData(@NotNull Map<String, String> importConfigMap) {
        // Boolean.parseBoolean returns true only for the text true in any letter case, so a
        // missing key or any other text gives false.
        return Boolean.parseBoolean(importConfigMap.get(USE_ASSIST_DATA));
    }
    
    /**
     * 是否存在导入多类别业务基础资料。
     * 
     * @param importConfigMap
     * @return boolean
     */
    protected boolean hasUseMoreBizData(@NotNull Map<String, String> importConfigMap) {
        return Boolean.parseBoolean(importConfigMap.get(USE_MORE_DATA));
    }
    
    /**
     * 是否导入多类别辅助基础资料。
     * 
     * @param importConfigMap
     * @return boolean
     */
    private boolean hasUseMoreAssistBizData(@NotNull Map<String, String> importConfigMap) {
        return Boolean.parseBoolean(importConfigMap.get(USE_MORE_ASSIST_DATA));
    }
    
    /**
     * Read by hasCover; the value is the key of the import type chosen in the form's radio group.
     */
    protected String getImportType(@NotNull IDataModel model) {
        return (String) model.getValue("radiogroupfield");

    }

    /**
     * 获取导入文件的表头
     * 
     * @return String[]
     */
    protected static String[] getHeadInfo(@NotNull ItemImportConfig config) {
    	List<String> heads = Lists.newLinkedList();
        
        if (config.hasItemMapping) {
	        if (config.hasMoreData) {
	        	heads.add(ResManager.loadKDString("多类别业务基础资料名称", "DimMemberMappingListPlugin_36", "epm-eb-formplugin"));
	        	heads.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37", "epm-eb-formplugin"));
	        }
	        heads.add(ResManager.loadKDString("业务基础资料名称", "DimMappingImportPlugin_39", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("业务基础资料编码*", "DimMappingImportPlugin_40", "epm-eb-formplugin"));
	        if (!config.hasMoreData) {
	        	heads.add(ResManager.loadKDString("范围", "DimMemberMappingListPlugin_47", "epm-eb-formplugin"));
	        }
	        heads.add(ResManager.loadKDString("实际数维度成员名称", "DimMemberMappingListPlugin_38", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("实际数维度成员编码", "DimMemberMappingListPlugin_39", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("预算数维度成员名称", "DimMemberMappingListPlugin_40", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("预算数维度成员编码", "DimMemberMappingListPlugin_41", "epm-eb-formplugin"));

            if (config.hasAssistData) {
    	        if (config.hasMoreAssistData) {
    	        	heads.add(ResManager.loadKDString("多类别辅助业务基础资料名称", "DimMappingImportUtils_7", "epm-eb-formplugin"));
    	        	heads.add(ResManager.loadKDString("多类别辅助业务基础资料编码", "DimMappingImportUtils_8", "epm-eb-formplugin"));
    	        }
    	        heads.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMappingImportUtils_9", "epm-eb-formplugin"));
    	        heads.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMappingImportUtils_10", "epm-eb-formplugin"));
            }
            heads.add(ResManager.loadKDString("预实映射成员关系", "DimMappingImportUtils_11", "epm-eb-formplugin"));
        } else {
        	heads.add(ResManager.loadKDString("业务基础资料名称", "DimMappingImportPlugin_39", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("业务基础资料编码*", "DimMappingImportPlugin_40", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMappingImportUtils_9", "epm-eb-formplugin"));
	        heads.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMappingImportUtils_10", "epm-eb-formplugin"));
        }
        
        return heads.toArray(new String[0]);
    }
    
	/**
	 * Returns null for any entity other than the four organization numbers; dealImportRangeAndName
	 * calls it only for the two structure entities.
	 */
	public static Integer getOrgView(@NotNull String entityNumber) {
		Integer orgView = null;
		switch (entityNumber) {
			case BOS_ORG:
			case BOS_ORG_STRUCTURE:
				orgView = Integer.valueOf(OrgViewTypeEnum.IS_ORGUNIT.getViewType());
				break;
	
			case ADMIN_ORG:
			case ADMIN_ORG_STRUCTURE:
				orgView = Integer.valueOf(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());
				break;
	
			default:
				break;
		}
	
		return orgView;
	}
    
    /**
     * 检查和赋值维度成员的名称
     * 
     * @param config 导入配置参数
     * @param mappings 获取的导入数据列表
     */
    protected void checkMember(@NotNull ItemImportConfig config, @NotNull List<ItemMapping> mappings) {
    	// A free-type import carries no dimension members, so nothing is checked.
    	if (!config.hasItemMapping) {
    		return;
    	}
    	
        // Part1.1：模型校验
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, shownumber",
                new QFilter[] {new QFilter("id", "=", config.modelId)});
        if (model == null) {
        	throw new KDBizException(ResManager.loadKDString("当前体系不存在，请检查。", "DimMappingImportUtils_3", "epm-eb-formplugin"));
        }
        // The model cache supplies the dimension and, for the account case, tells whether the
        // model is of the EB kind.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(config.modelId);
        
        // Part1.2：维度校验
        Dimension dimension = modelCache.getDimension(config.dimNumber);
        if (dimension == null) {
        	throw new KDBizException(ResManager.loadResFormat("指定编码(%1)的维度不存在，请检查。",
                    "DimMappingImportUtils_4", "epm-eb-formplugin", config.dimNumber));
        }
        // Members come from the dimension's own member entity, unless a view id is given and that
        // view's source is "0"; then they come from eb_viewmember filtered by the view.
        boolean isBase = true;
        QFBuilder builder = new QFBuilder();
        if (IDUtils.isNotNull(config.viewId)) {
            builder.add(new QFilter("id", "=", config.viewId));
            DynamicObject view =
                    QueryServiceHelper.queryOne("eb_dimensionview", "id, source, usage", builder.toArrays());
            if (view != null && "0".equals(view.getString("source"))) {
                isBase = false;
            }
        }

        // Part2：缓存基础维度成员，用于后续校验
        boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(config.dimNumber);
        Set<String> busModelNum =  Sets.newLinkedHashSet();
        // Account members also carry their dataset id, so they can be matched against the datasets
        // of the business model.
        String fields = hasAccount ? "id,number,name,parent,dataset.id" : "id,number,name,parent";
        builder.clear();
        String memberModel;
        if (isBase) {
            memberModel = dimension.getMemberModel();
            // Queries only the numbers that checkMapping registered in memberMap, all still mapped
            // to null at this point.
            addQueryDimMemberBuilder(config, dimension, builder);
        } else {
            // 非基础视图时从视图成员中查询
            memberModel = "eb_viewmember";
            builder.add(new QFilter("view", "=", config.viewId));
            
            addQueryDimMemberBuilder(config, dimension, builder);
        }
        Object[] acmember = new Object[0],bgmember = new Object[0];
        Set<Long> memberIds = Sets.newLinkedHashSet();
        Set<Long> noLeafIds = Sets.newLinkedHashSet();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimMember", memberModel, fields, builder.toArrays(), null)) {
            if (ds != null) {
            	// For an account dimension in a model that is not an EB model, a member whose
            	// dataset is outside the business model's datasets stays out of memberMap. It goes
            	// into busModelNum instead, which later gives a more specific message than
            	// not-found. The stored values are {id, name, parent}, with parent read as a
            	// string.
            	if (hasAccount&& !modelCache.getModelobj().isModelByEB()) {
            		
					Set<Long> datasetIds = new HashSet<>(BusinessModelServiceHelper.getInstance().queryDataSetIds(config.busModelId));
            		while (ds.hasNext()) {
            			Row row = ds.next();
	            		if(datasetIds.contains(row.getLong("dataset.id"))) {
	            			  config.getMemberMap().put(row.getString("number"), new Object[] {row.getLong("id"), row.getString("name"),row.getString("parent")});
	            			  memberIds.add(row.getLong("id"));
	            		}else {
		            		busModelNum.add(row.getString("number"));
	            		}

	                }
				} else {
	                for (Row row1 : ds) {
	                    config.getMemberMap().put(row1.getString("number"), new Object[] {row1.getLong("id"), row1.getString("name"),row1.getString("parent")});
	                    memberIds.add(row1.getLong("id"));
	                }
				}
            }
        } catch (Exception ex) {
        	// A failure is logged and reported against the dimension number.
        	log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("指定编码(%1)的维度成员编码查询失败。",
                "DimMappingImportUtils_5", "epm-eb-formplugin", dimension.getNumber()));
        }
        // A second query finds the children of the found members; every parent id seen marks that
        // member as non-leaf. In the view case the query also filters by view and dimension.
        builder.clear();
        if (isBase) {
            addQueryDimMemberBuilderByParent(config, builder, memberIds);
        } else {
            builder.add(new QFilter("view", "=", config.viewId));
            builder.add(new QFilter("dimension", "=", dimension.getId()));
            addQueryDimMemberBuilderByParent(config, builder, memberIds);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimMember", memberModel, "parent.id", builder.toArrays(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    noLeafIds.add(row.getLong("parent.id"));
                }
            }
        } catch (Exception ex) {
        	log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("指定编码(%1)的维度成员编码查询失败。",
                    "DimMappingImportUtils_5", "epm-eb-formplugin", dimension.getNumber()));
        }
        
        // Part3：校验导入的维度成员类型
        StringBuilder msg = new StringBuilder();
        
        // Part3.0：校验未匹配到业务基础资料的数据：重复映射、已填编码但名称为空
        List<ItemMapping> noExistItems = mappings.stream().filter(e -> IDUtils.isEmptyLong(e.bizId))
				.collect(Collectors.toList());
        // Rows whose base data number resolved to no id are checked for repeats among themselves.
        // The key joins number, range and assist number with no separator, so number A01, range 2
        // and assist B1 give A012B1. The second row with an equal key gets a duplicate message.
        if (CollectionUtils.isNotEmpty(noExistItems)) {
        	Set<String> bizMemberRangeSet = new HashSet<>(noExistItems.size());
        	for (ItemMapping itemMapping : noExistItems) {
        		// The buffer is shared with the next part and reset for each row.
        		// handleErrorMessageCell appends to it, so it must be cleared before reuse.
        		msg.setLength(0);
        		String bizMemberRangeKey = itemMapping.bizNumber + itemMapping.range;
        		if(config.hasAssistData && StringUtils.isNotEmpty(itemMapping.extBizNumber))
        			bizMemberRangeKey += itemMapping.extBizNumber;
        		if(bizMemberRangeSet.contains(bizMemberRangeKey)) {
        			if(StringUtils.isNotEmpty(itemMapping.extBizNumber))
    					msg.append(ResManager.loadResFormat("业务基础资料编码和辅助业务基础资料编码映射存在重复。", "DimMappingImportUtils_1",
    		                    "epm-eb-formplugin", itemMapping.bizNumber, itemMapping.extBizNumber));
    				else
    					msg.append(ResManager.loadResFormat("业务基础资料编码映射存在重复。", "DimMappingImportUtils_11", "epm-eb-formplugin", itemMapping.bizNumber));
        		}
        		else {
        			bizMemberRangeSet.add(bizMemberRangeKey);
        		}
        		
        		// Reported when the number found no base data record and the name cell was also
        		// empty.
        		if (StringUtils.isNotEmpty(itemMapping.bizNumber) && StringUtils.isEmpty(itemMapping.bizName)) {
					msg.append(ResManager.loadResFormat(
							"业务基础资料(%1)已填编码,名称不能为空;",
							"DimMappingImportUtils_18", "epm-eb-formplugin", itemMapping.bizNumber));
				}
        		
        		// 处理单元格信息
                handleErrorMessageCell(config, msg, itemMapping);
        	}
        }
        
        // Part3.1：校验维度成员类型是否正确
        Set<String> notSelRootDimSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber());
        // acmember and bgmember are declared outside the loop and keep the previous row's values
        // when a row leaves that number empty. They are read below only when both numbers are
        // present, and then both were just reassigned.
        for (ItemMapping item : mappings) {
        	msg.setLength(0);
        	// A name without a number cannot be resolved, so it is reported.
        	if (item.acName != null && item.acNumber == null) {
                msg.append(ResManager.loadResFormat("名称为(%1)的实际数维度成员编码不能为空", "DimMappingImportUtils_16",
                    "epm-eb-formplugin", item.acName));
            }
        	if (item.bgName != null && item.bgNumber == null) {
                msg.append(ResManager.loadResFormat("名称为(%1)的预算数维度成员编码不能为空", "DimMappingImportUtils_17",
                    "epm-eb-formplugin", item.bgName));
            }
        	
        	// An acNumber must name an existing leaf member. A number missing from memberMap is
        	// reported as outside the business model if the dataset filter removed it, otherwise
        	// as not existing. A member with children is rejected. A valid member sets acMemberId
        	// and replaces acName with the stored name.
        	if (StringUtils.isNotEmpty(item.acNumber)) {
        		acmember = config.getMemberMap().get(item.acNumber);
	            if (acmember == null) {
	            	if(busModelNum.contains(item.acNumber)) {
	    				msg.append(ResManager.loadResFormat("科目(%1)不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12",
	   		                    "epm-eb-formplugin",item.acNumber));
	    			}else {
	    				msg.append(ResManager.loadResFormat("编码为(%1)的维度成员不存在。", "DimMappingImportUtils_6",
	   		                    "epm-eb-formplugin",item.acNumber));
	    			}
	    			msg.append("\r\n");
	            } else if (noLeafIds.contains(acmember[0])) {
	            	msg.append(ResManager.loadKDString("引入的实际数维度成员不是明细成员", "DimMappingImportPlugin_52", "epm-eb-formplugin"));
					msg.append("\r\n");
				} else {
					item.acMemberId = (Long) acmember[0];
					item.acName = (String) acmember[1];
				}
        	}
        	
	        // bgNumber is checked for existence, and for Entity and Account it may not be the
	        // root, recognised as a member whose number equals the dimension number. Unlike
	        // acNumber, it may be a non-leaf member.
	        if (StringUtils.isNotEmpty(item.bgNumber)) {
	        	bgmember = config.getMemberMap().get(item.bgNumber);
	            if (bgmember == null) {
	            	if(busModelNum.contains(item.bgNumber)) {
	    				msg.append(ResManager.loadResFormat("科目(%1)不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12",
	   		                    "epm-eb-formplugin",item.bgNumber));
	    			}else {
	    				msg.append(ResManager.loadResFormat("编码为(%1)的维度成员不存在。", "DimMappingImportUtils_6",
	   		                    "epm-eb-formplugin",item.bgNumber));
	    			}
	    			msg.append("\r\n");
	            } else if (notSelRootDimSet.contains(config.dimNumber) 
	            		&& item.bgNumber.equals(config.dimNumber)) {
	            	msg.append(ResManager.loadResFormat("维度(%1)引入的预算数维度成员不能是根成员。", "DimMappingImportUtils_19", "epm-eb-formplugin", dimension.getName()));
				} else {
					item.bgMemberId = (Long) bgmember[0];
					item.bgName = (String) bgmember[1];
				}
	        }
	        
	        // Part3.2：校验辅助基础资料，填写名称时编码必填
	        if (item.extBizName != null && item.extBizNumber == null) {
	            msg.append(ResManager.loadResFormat("名称为(%1)的基础资料成员编码不能为空", "DimMappingImportUtils_15",
			                    "epm-eb-formplugin", item.extBizName));
	        }

    		// The relation is derived only when both members resolved with no message so far, and
    		// it replaces any value read from the relation column. It is "0" when the acNumber
    		// member's parent is the bgNumber member or both are the same member, else "1". For
    		// example, member 11 with parent 10 mapped to member 10 gives "0", and mapped to
    		// member 7 gives "1".
    		if (StringUtils.isNotEmpty(item.acNumber) && StringUtils.isNotEmpty(item.bgNumber)
					&& StringUtils.isEmpty(msg.toString())) {
    			Long parent = null;
    			if (acmember != null && acmember.length > 2)
    				parent = IDUtils.toLong(acmember[2]);
    			Long acMemberId = null;
    			if (acmember != null && acmember.length > 0)
    				acMemberId = IDUtils.toLong(acmember[0]);
    			Long bgMemberId = null;
    			if (bgmember != null && bgmember.length > 0)
    				bgMemberId = IDUtils.toLong(bgmember[0]);

    			if ((parent != null && parent.equals(bgMemberId)) || (acMemberId != null && acMemberId.equals(bgMemberId))) {
    				item.isContain = "0";
    			} else {
    				item.isContain = "1";
    			}
    		}
	        
            // 处理单元格信息
            handleErrorMessageCell(config, msg, item);
        }
    }

	/**
	 * Matches rows of the same model whose parent is one of the given member ids.
	 */
	private void addQueryDimMemberBuilderByParent(@NotNull ItemImportConfig config, QFBuilder builder, Set<Long> memberIds) {
		builder.add(new QFilter("model", "=", config.modelId));
		builder.add(new QFilter("parent", "in", memberIds));
	}
    
	/**
	 * Limits the member query to this model, this dimension and the numbers collected in
	 * memberMap.
	 */
	private void addQueryDimMemberBuilder(@NotNull ItemImportConfig config, Dimension dimension, QFBuilder builder) {
		builder.add(new QFilter("model", "=", config.modelId));
		builder.add(new QFilter("dimension", "=", dimension.getId()));
		builder.add(new QFilter("number", "in", config.getMemberMap().keySet()));
	}
    
    /**
     * Writes only when there is a message. Text already in the cell is appended after the new
     * message, and the red style is applied only when the cell was empty. The passed buffer itself
     * is changed by the append.
     */
    private void handleErrorMessageCell(@NotNull ItemImportConfig config, StringBuilder msg, ItemMapping itemMapping) {
        if (msg.length() > 0) {
            Cell cell =  POIUtils.getCell(config.errorSheet, itemMapping.rowIndex, 0);
            String _msg = POIUtils.getStringValue(cell);
            if (StringUtils.isNotEmpty(_msg)) {
                msg.append(_msg);
            } else {
                POIUtils.setCellStyleOfRed(cell);
            }
            
            cell.setCellValue(msg.toString());
        }
    }
    
    /**
     * 校验是否存在错误信息
     * 
     * @param config
     * @return boolean 是否不存在错误信息
     */
    protected boolean checkErrorInfo(@NotNull ItemImportConfig config ) {
        // Header rows 0 to 2 are skipped. The first data row with text in column 0 ends the scan
        // with false; rows that do not exist in the sheet are not visited.
        Sheet errorSheet = config.errorSheet;
        for (Iterator<org.apache.poi.ss.usermodel.Row> rows = errorSheet.rowIterator(); rows.hasNext();) {
            org.apache.poi.ss.usermodel.Row row = rows.next();
            if (row.getRowNum() < 3) {
                continue;
            }
            String error = POIUtils.getStringValue(row.getCell(0));
            if (StringUtils.isNotEmpty(error)) {
                return false;
            }
        }
        
        return true;
    }
    

    /**
     * 获取所有的导入数据
     * 
     * @param config 导入配置参数
     * @param dataSheet
     * @param itemMapping 维度成员映射记录
     * @param hasCover 是否覆盖导入
     * @return List<ItemMapping>
     */
    protected List<ItemMapping> getImportData(@NotNull ItemImportConfig config, @NotNull Sheet dataSheet, @NotNull DynamicObject itemMapping, boolean hasCover) {
    	// sourceKey tracks duplicates within this file only. In append mode wildcardKeys and
    	// extWildcardKeys start out holding the saved wildcard entries, so new wildcards are also
    	// checked against what is already stored.
    	List<ItemMapping> mappings = Lists.newLinkedList();
		Map<String, String> sourceKey = Maps.newLinkedHashMap();
		Map<String, Set<String>> wildcardKeys = Maps.newLinkedHashMap();
		Map<String, Set<String>> extWildcardKeys = Maps.newLinkedHashMap();

		if (!hasCover) {
			DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection("entryentity");
			for (DynamicObject _entry : _entries) {
				// The trailing '%' of a saved wildcard number is dropped for the main key, while
				// assist prefixes are grouped under the saved biznumber exactly as stored.
				if (isWildcardstatus(_entry)) {
					String bizNumber = _entry.getString("biznumber");
					if (StringUtils.isNotEmpty(bizNumber)) {
						char _wildcard = bizNumber.charAt(bizNumber.length() - 1);
						if ('%' == _wildcard) {
							wildcardKeys.put(bizNumber.substring(0, bizNumber.length() - 1), null);
						}
					}

					String extBizNumber = _entry.getString("biznumberext");
					if (StringUtils.isNotEmpty(extBizNumber)) {
						char _wildcard = extBizNumber.charAt(extBizNumber.length() - 1);
						if ('%' == _wildcard) {
							Set<String> tmpSet;
							tmpSet = extWildcardKeys.computeIfAbsent(bizNumber, f -> Sets.newLinkedHashSet());
							tmpSet.add(extBizNumber.substring(0, extBizNumber.length() - 1));
						}
					}
				}
			}
		}

		// Reading stops at the first blank row or after row index 100000, so rows below a blank
		// row are never imported.
		int rowMax = 100000;
        for (Iterator<org.apache.poi.ss.usermodel.Row> rows = dataSheet.rowIterator(); rows.hasNext();) {
        	org.apache.poi.ss.usermodel.Row row = rows.next();
            if (row.getRowNum() < 3) {
                continue;
            }
            if (row.getRowNum() > rowMax || isEmptyRow(row)) {
            	break;
            }
            
            // createItemMapping lets a subclass supply its own row type, and check writes any
            // message for the row into the error sheet.
            ItemMapping mapping = createItemMapping();
            mapping.loadRowData(row, config);
            if (mapping.check(row.getRowNum(), config, sourceKey, wildcardKeys, extWildcardKeys)) {
            	mappings.add(mapping);
            }
        }

        return mappings;
    }
    
    /**
     * A row counts as empty when it has no physical cells or when every cell up to the last one
     * reads as empty text.
     */
    protected boolean isEmptyRow(org.apache.poi.ss.usermodel.Row row) {
        if (row == null || row.getPhysicalNumberOfCells() == 0) {
            return true;
        }
        
        int colCount = row.getLastCellNum() ;
		for (int colIndex = 0; colIndex < colCount; colIndex++) {
			Cell cell = row.getCell(colIndex);
			String value = POIUtils.getStringValue(cell);
			if (StringUtils.isNotEmpty(value)) {
				return false;
			}
		}
        
        return true;
    }
    
    /**
     * Reads the saved wildcard flag of an entry; used when seeding the keys in append mode.
     */
    protected boolean isWildcardstatus(DynamicObject _entry) {
        return _entry.getBoolean("wildcardstatus");
    }
    
    // -----------------------------------------------------------------
    // 子类扩展用方法
    // -----------------------------------------------------------------
    protected ItemMapping createItemMapping() {
    	// The hooks from here on let a subclass change the row type, how the record is loaded and
    	// which mapping entity is used.
    	return new ItemMapping();
    }
    
    /**
     * Loads by id from the entity named by getMappingEntityNumber; importByStream rejects a null
     * result.
     */
    protected DynamicObject getItemMapping(@NotNull Long itemMappingId) {
        return BusinessDataServiceHelper.loadSingle(itemMappingId, getMappingEntityNumber());
    }
    
    protected String getMappingEntityNumber() {
    	return "eb_dimmembermapping";
    }
    
    /**
     * In cover mode every saved entry is dropped first. Otherwise saved entries are indexed by
     * getEntryKey: a row whose getKey matches one overwrites it in place, and an unmatched row
     * adds a new entry. For example, number 1001 with range 2 and no assist number has key 1001#2
     * and updates a saved entry with biznumber 1001 and range 2.
     */
    protected boolean update(@NotNull DynamicObject itemMapping, @NotNull ItemImportConfig config, @NotNull List<ItemMapping> mappings, boolean hasCover) {
		DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection("entryentity");

		Map<String, DynamicObject> entryKeys = Maps.newHashMapWithExpectedSize(_entries.size());
		if (hasCover) {
	        _entries.clear();
		} else {
			for (DynamicObject entry : _entries) {
				entryKeys.put(getEntryKey(entry, config), entry);
			}
		}
        for (ItemMapping item : mappings) {
        	DynamicObject _entry = entryKeys.get(item.getKey(config));
        	if (_entry == null) {
        		_entry = _entries.addNew();
        	}
        	
        	// 被导入赋值字段
        	_entry.set("morebussdata", item.entityNumber);
        	_entry.set("showbizmember", item.bizName);
        	// Wildcard numbers are stored with their '%' restored, which is the form getImportData
        	// and getEntryKey expect when they read them back.
        	_entry.set("biznumber", item.wildcard ? item.bizNumber + '%' : item.bizNumber);
        	_entry.set("bizmember", item.bizId);
        	_entry.set("range", item.getRange());
        	
        	_entry.set("assistmorebussdata", item.extEntityNumber);
        	_entry.set("showbizmemberext", item.extBizName);
        	_entry.set("biznumberext", item.extWildcard ? item.extBizNumber + '%' : item.extBizNumber);
        	_entry.set("bizmemberext", item.extBizId);

        	// 未导入辅助资料类别时清空辅助资料字段
            if (StringUtils.isEmpty(item.extEntityNumber) && config.hasMoreAssistData) {
            	// With multi-category assist data, a row that names no assist category has its
            	// assist fields cleared, whatever was read from the sheet.
            	_entry.set("showbizmemberext", null);
            	_entry.set("biznumberext", null);
            	_entry.set("bizmemberext", 0L);
            }
            
            _entry.set("dimmember", item.acMemberId);
            _entry.set("dimmemnumber", item.acNumber);
        	_entry.set("showdimmember", item.acName);
        	_entry.set("budimmember", item.bgMemberId);
        	_entry.set("budimmemnumber", item.bgNumber);
        	_entry.set("bushowdimmember", item.bgName);
        	_entry.set("iscontain", item.getIsContain());
        	             
        	// wildcardstatus becomes '1' when either the main or the assist number is a wildcard.
        	_entry.set("wildcardstatus", item.getWildcard());
        	_entry.set("entrystatus", '1');
        }
        
        // 排序后重新生成序号
        Comparator<String> keyComparator = Comparator.nullsFirst(Comparator.naturalOrder());
        // All entries are sorted, untouched saved ones included, with nulls first. The first key
        // is category and number with multi-category data, else the number alone. Ties go to the
        // assist category and number when assist data is on, and then to dimmemnumber.
        _entries.sort((o1,o2) -> {
			String key1;
			String key2;
			if (config.hasMoreData) {
				key1 = o1.getString("morebussdata") + '@' + o1.getString("biznumber");
				key2 = o2.getString("morebussdata") + '@' + o2.getString("biznumber");
			} else {
				key1 = o1.getString("biznumber");
				key2 = o2.getString("biznumber");
			}
			int re = keyComparator.compare(key1, key2);
			if (re == 0) {
				if (config.hasAssistData) {
					if (config.hasMoreAssistData) {
						key1 = o1.getString("assistmorebussdata") + '@' + o1.getString("biznumberext");
						key2 = o2.getString("assistmorebussdata") + '@' + o2.getString("biznumberext");
					} else {
						key1 = o1.getString("biznumberext");
						key2 = o2.getString("biznumberext");
					}
					re = keyComparator.compare(key1, key2);
				}
				if (re == 0) {
					re = keyComparator.compare(o1.getString("dimmemnumber"), o2.getString("dimmemnumber"));
				}
			}
			return re;
		});
        // seq is rewritten from 0 in the new order, so the sequence numbers saved before an import
        // do not survive it.
        int in = _entries.size();
        
        for(int i = 0; i < in; i++) {
        	_entries.get(i).set("seq", i);
        }
        
        // Saves the whole record in one call. Exceptions propagate to importByStream's caller, so
        // the method only ever returns true.
        SaveServiceHelper.save(new DynamicObject[] {itemMapping});
        
        // 记录日志
        writeLog(config.bizAppId, config.bizEntityNumber);
        
        return true;
    }
    
	/**
	 * Must give the same text as ItemMapping.getKey for the same entry, because update matches
	 * saved entries to imported rows by comparing the two. The stored biznumber already ends with
	 * '%' for a wildcard, while getKey appends that sign itself.
	 */
	protected String getEntryKey(DynamicObject entry, @NotNull ItemImportConfig config) {
		if (entry == null) {
			return null;
		}
		
		StringBuilder entryKey = new StringBuilder();
		entryKey.append(entry.getString("biznumber")).append('#').append(entry.getString("range"));

		if (config.hasAssistData && StringUtils.isNotEmpty(entry.getString("biznumberext"))) {
			entryKey.append('#').append(entry.getString("biznumberext"));
		}

		return entryKey.toString();
	}
    
    /**
     * Writes a save operation with a fixed success description to the operation log for the app
     * and form entity.
     */
    protected void writeLog(@NotNull String bizAppId, @NotNull String bizEntityNumber) {
        String operation =
                ResManager.loadKDString("保存", "DimMappingImportPlugin_17", "epm-eb-formplugin");
        String description =
                ResManager.loadKDString("导入数据保存成功", "DimMappingImportPlugin_18", "epm-eb-formplugin");
        OperationLogUtil.log(bizAppId, bizEntityNumber, operation, description);
    }
    
    /**
     * 业务导入配置类
     *
     */
    protected static class ItemImportConfig {
    	// 接口参数
    	public boolean hasItemMapping = true;
    	
        public String bizAppId = null;
        public String bizEntityNumber = null;
        /**
         * itemMappingId names the record that getItemMapping loads. importByStream overwrites
         * these defaults, setting a missing busModelId to 0 rather than leaving it null.
         */
        public Long itemMappingId = 0L;
        public Long modelId = 0L;
        public Long busModelId = null;
        public String dimNumber = null;
        public Long viewId = null;
        
        // 基础资料查询参数
        public String entityNumber = null;
        public String extEntityNumber = null;
        public boolean hasMoreData = false;
        public boolean hasAssistData = false;
        public boolean hasMoreAssistData = false;

        // 后续的处理过程中使用的临时参数
        public Workbook errorBook = null;
        /**
         * Set by importByStream after the copy; every check writes its row messages into column 0
         * of errorSheet.
         */
        public Sheet errorSheet = null;
        /**
         * Entity number to a map of base data number to {id, name}. checkMapping adds numbers with
         * null values, and dealImportRangeAndName fills them, leaving null for numbers it did not
         * find.
         */
        private Map<String, Map<String, Object[]>> bizNumberMap = Maps.newLinkedHashMap();
        
        public Map<String, Map<String, Object[]>> getBizNumberMap() {
			return bizNumberMap;
		}

        /**
         * The table is loaded once per import configuration. The load of eb_registmappingbill is
         * shared by every row of that import.
         */
        private Map<String, DynamicObject> types = null;
        
        /**
         * Loaded on first use by checkMapping. Keys are normalized with dealEntityNumber, so
         * callers must normalize too, and bos_org and bos_org_structure are both found under
         * bos_org_structure.
         */
        public Map<String, DynamicObject> getTypes() {
        	if (types == null) {
        		types = getAllType();
        	}
        	
        	return types;
        }
        
        /**
         * Member number to {id, name, parent}. checkMapping adds each acNumber and bgNumber with a
         * null value, and checkMember's query fills the ones found; numbers not found or filtered
         * out by dataset keep null.
         */
        private Map<String, Object[]> memberMap = Maps.newLinkedHashMap();
        
        public Map<String, Object[]> getMemberMap() {
			return memberMap;
		}
        
        /**
         * Queries every registered mapping type with no filter. When two rows normalize to the
         * same entity number, the later one replaces the earlier.
         */
        private Map<String, DynamicObject> getAllType() {
        	Map<String, DynamicObject> types = Maps.newLinkedHashMap();
            DynamicObjectCollection colls = QueryServiceHelper.query("eb_registmappingbill", "id,basedatafield,basename", null);
            if (colls != null) {
            	colls.forEach(d->{
            		String entityNumber = dealEntityNumber(d.getString("basedatafield"));
            		types.put(entityNumber, d);
            	});
            }
            
        	return types;
        }
    }
    
    /**
     * 业务导入行数据类
     *
     */
    protected static class ItemMapping {
    	/**
    	 * Sheet row index of the row. loadRowData sets it only in mapping mode, and
    	 * handleErrorMessageCell uses it to find the error cell.
    	 */
    	protected int rowIndex = 0;
    	
    	/**
    	 * bizId stays 0 until dealImportRangeAndName finds the number.
    	 */
    	public Long bizId = 0L;
    	public String entityNumber = null;
    	public String bizNumber = null;
    	public String bizName = null;
    	public boolean wildcard = false;
    	/**
    	 * Defaults to the ONLY index. loadRowData overwrites it in mapping mode, and free-type
    	 * rows keep it.
    	 */
    	public String range = String.valueOf(RangeEnum.ONLY.getIndex());

        public Long extBizId = 0L;
        public String extEntityNumber = null;
        public String extBizNumber = null;
        public String extBizName = null;
        public boolean extWildcard = false;
        
        /**
         * Member ids stay 0 until checkMember resolves the numbers; update stores them as they
         * are.
         */
        public Long bgMemberId = 0L;
        public String bgNumber = null;
        public String bgName = null;
         
        public Long acMemberId = 0L;
        public String acNumber = null;
        public String acName = null;
        
        /**
         * Null unless read from the relation column or derived in checkMember; update stores it
         * unchanged.
         */
        public String isContain = null;

        /**
         * Builds the match key used by update: the number with '%' for a wildcard, then '#' and
         * the range, then '#' and the assist number with its '%' when assist data is on and an
         * assist number exists. A wildcard row for 10 with empty range and no assist number gives
         * 10%#.
         */
        public String getKey(@NotNull ItemImportConfig config) {
        	StringBuilder itemKey = new StringBuilder();
        	itemKey.append(bizNumber);
        	if (wildcard) {
        		itemKey.append('%');
        	}
        	itemKey.append('#').append(range);
        	
        	if (config.hasAssistData && StringUtils.isNotEmpty(extBizNumber)) {
        		itemKey.append('#').append(extBizNumber);
            	if (extWildcard) {
            		itemKey.append('%');
            	}
        	}
        	
        	return itemKey.toString();
        }
        
        /**
         * '1' when either number is a wildcard, '0' otherwise.
         */
        public char getWildcard() {
            return !wildcard && !extWildcard ? '0' : '1';
        }
        
        /**
         * A wildcard row never stores a range, even if range was set after loading.
         */
        public String getRange() {
            return wildcard ? "" : range;
        }
        
        public String getIsContain() {
        	return isContain;
        }

        /**
         * Reads cells by a running column index, so the read order must follow getHeadInfo; each
         * optional column group shifts the index of every column after it.
         */
        public void loadRowData(@NotNull org.apache.poi.ss.usermodel.Row row, @NotNull ItemImportConfig config) {
        	int colIndex = 0;
            
        	if (config.hasItemMapping) {
	        	this.rowIndex = row.getRowNum();
	        	
	        	// The multi-category name column is skipped, and only its code is read.
	        	if (config.hasMoreData) {
	        		colIndex ++;
	        		this.entityNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	        	}
	        	
	            this.bizName = POIUtils.getStringValue(row.getCell(colIndex++));
	            this.bizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	            // A trailing '%' marks a wildcard: the sign is removed, no range is kept, and the
	            // range column is skipped so the later columns stay aligned. That column exists
	            // only without multi-category data. For example, 10% becomes number 10 with
	            // wildcard set.
	            if (this.bizNumber != null 
	            		&& this.bizNumber.length() > 0 
	            		&& '%' == this.bizNumber.charAt(this.bizNumber.length() - 1)) {
	                this.wildcard = true;
	                this.bizNumber = this.bizNumber.substring(0, this.bizNumber.length() - 1);
	                this.range = "";
	        		if (!config.hasMoreData) {
	        			colIndex ++;
	        		}
	            } else  {
	        		// The range cell is matched by display name. An empty cell or an unknown name
	        		// leaves the range empty, which dealImportRangeAndName later turns into ONLY
	        		// or ALL_EXCLUDE.
	        		if (!config.hasMoreData) {
	        			this.range = "";
	        			String rangeStr = POIUtils.getStringValue(row.getCell(colIndex++));
	        			if(StringUtils.isEmpty(rangeStr))
	        				;
	        			else {
	        				RangeMappingEnum r = RangeMappingEnum.getRangeByName(rangeStr);
	        				if(r != null) {
	        					this.range = r.getIndStr();
	        				}
	        			}
		            }
	            }
	            
	            this.acName = POIUtils.getStringValue(row.getCell(colIndex++));
	            this.acNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	            this.bgName = POIUtils.getStringValue(row.getCell(colIndex++));
	            this.bgNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	            
	            // Without a bgNumber the name is dropped, so checkMember's name-without-number
	            // check never fires for the bgNumber columns.
	            if (StringUtils.isEmpty(this.bgNumber)) {
	            	this.bgName = null;
	            }
	
	            if (config.hasAssistData) {
	                if ( config.hasMoreAssistData) {
	                	// Skips the multi-category assist name column and reads its code.
	                	colIndex ++;
	                	this.extEntityNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	                }
	            	
	                this.extBizName = POIUtils.getStringValue(row.getCell(colIndex++));
	                this.extBizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
	                // A trailing '%' on the assist number marks an assist wildcard and is removed;
	                // the range is not affected.
	                if (this.extBizNumber!= null 
	                		&& this.extBizNumber.length() > 0 
	                		&& '%' == this.extBizNumber.charAt(this.extBizNumber.length() - 1)) {
	                	this.extWildcard = true;
	                	this.extBizNumber = this.extBizNumber.substring(0, this.extBizNumber.length() - 1);
	                }
	            }

	            // The relation column comes after the last column read. The PARALLEL_STRUCTURE
	            // display name selects its index, and any other non-empty text selects
	            // UPPER_AND_LOWER_STRUCTURE; checkMember may still overwrite the result.
	            String isContainCellValue = POIUtils.getStringValue(row.getCell(colIndex));
				if (StringUtils.isNotEmpty(isContainCellValue)) {
					isContain = DimMappingIsContainEnum.PARALLEL_STRUCTURE.getName().equals(isContainCellValue)
							? DimMappingIsContainEnum.PARALLEL_STRUCTURE.getIndex()
							: DimMappingIsContainEnum.UPPER_AND_LOWER_STRUCTURE.getIndex();
				}
        	} else {
        		// Free-type layout: base data name and number, then assist name and number, in
        		// fixed columns 0 to 3. An assist name without an assist number is dropped.
        		this.bizName = POIUtils.getStringValue(row.getCell(colIndex++));
            	this.bizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
            	this.extBizName = POIUtils.getStringValue(row.getCell(colIndex++));
                this.extBizNumber = POIUtils.getStringValue(row.getCell(colIndex));
                if (StringUtils.isEmpty(this.extBizNumber)) {
                	this.extBizName = null;
                }
        	}
        }

        /**
         * Picks the check for the layout. Both variants write their own message into the error
         * sheet and return whether the row passed.
         */
        public boolean check(int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys, @NotNull Map<String, Set<String>> wildcardKeys, @NotNull Map<String, Set<String>> extWildcardKeys) {
        	if (config.hasItemMapping) {
        		return checkMapping(rowIndex, config, sourceKeys, wildcardKeys, extWildcardKeys);
        	} else {
        		return checkWhiteSet(rowIndex, config, sourceKeys);
        	}
        }
        
        /**
         * Collects all problems of the row into one message before writing it, so a row can report
         * several errors at once.
         */
        public boolean checkMapping(int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys, @NotNull Map<String, Set<String>> wildcardKeys, @NotNull Map<String, Set<String>> extWildcardKeys) {
            StringBuilder msg = new StringBuilder();
            String _entityNumber = null, _extEntityNumber = null;
            
            // 基础资料编码
            _entityNumber = config.hasMoreData ? entityNumber : config.entityNumber;
            // The row's category, or the file-wide one, must be non-empty and registered in
            // eb_registmappingbill after normalization.
            if(StringUtils.isEmpty(_entityNumber)) {
            	msg.append(ResManager.loadResFormat("多类别业务基础资料编码不能为空;",
	                    "DimMappingImportPlugin_30", "epm-eb-formplugin", _entityNumber)).append("\r\n");
            } else if (!config.getTypes().containsKey(dealEntityNumber(_entityNumber))) {
                msg.append(ResManager.loadResFormat("不存在相应的多类别业务基础资料编码(%1);",
                    "DimMappingImportPlugin_5", "epm-eb-formplugin", _entityNumber)).append("\r\n");
            }
            
            // A carriage return (0x0D) or line feed (0x0A) inside the number is rejected.
            if (StringUtils.isEmpty(this.bizNumber)) {
                msg.append(ResManager.loadKDString("业务基础资料编码不能为空;",
                    "DimMappingImportPlugin_3", "epm-eb-formplugin"));
                msg.append("\r\n");
            } else if (this.bizNumber.indexOf(0x0D) >= 0 || this.bizNumber.indexOf(0x0A) >= 0) {
                msg.append(ResManager.loadKDString("业务基础资料编码存在换行符;",
                    "DimMappingImportPlugin_33", "epm-eb-formplugin"));
                msg.append("\r\n");
            }
            
            // 基础辅助资料编码
            if (config.hasAssistData) {
                // An assist category, if given, must be registered and must differ from the main
                // category, and an assist number with no assist category is an error.
                _extEntityNumber = config.hasMoreAssistData ? extEntityNumber : config.extEntityNumber;
                if (StringUtils.isNotEmpty(_extEntityNumber) && !config.getTypes().containsKey(dealEntityNumber(_extEntityNumber))) {
                    msg.append(ResManager.loadResFormat("不存在相应的多类别辅助业务基础资料编码(%1);",
                        "DimMappingImportPlugin_61", "epm-eb-formplugin", _extEntityNumber));
                    msg.append("\r\n");
                }
                
                if (_entityNumber != null && _entityNumber.equals(_extEntityNumber)) {
                	msg.append(ResManager.loadKDString("业务基础资料类别编码与辅助业务基础资料类别编码不允许相同;",
                    "DimMappingImportPlugin_66", "epm-eb-formplugin"));
                    msg.append("\r\n");
                }
                
                if (StringUtils.isNotEmpty(_extEntityNumber)) {
	                if (StringUtils.isNotEmpty(extBizNumber)
	                		&& (extBizNumber.indexOf(0x0D) >= 0 || extBizNumber.indexOf(0x0A) >= 0)) {
	                    msg.append(ResManager.loadKDString("辅助业务基础资料编码存在换行符;",
	                        "DimMappingImportPlugin_62", "epm-eb-formplugin"));
	                    msg.append("\r\n");
	                }
                } else {
	                if (StringUtils.isNotEmpty(extBizNumber)) {
	                    msg.append(ResManager.loadKDString("辅助业务基础资料编码不为空，辅助业务基础资料类别编码为空。",
	                        "DimMappingImportUtils_13", "epm-eb-formplugin"));
	                    msg.append("\r\n");
	                }
                }
            }

            // Within the file, duplicates are keyed on number@range plus @assist number, with the
            // first row's acNumber as the value. A repeat with the same acNumber is a duplicate
            // mapping; a different acNumber means one base data item mapped to several members.
            // For example, 1001@2 mapped to A1 and then 1001@2 mapped to A2 fails on the second
            // row.
            if (StringUtils.isNotEmpty(this.bizNumber)) {
	            String sourceKey = this.bizNumber;
	            if (hasRange()) {
	            	sourceKey += '@' + this.range;
        		}
	            if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
	            	sourceKey += '@' + this.extBizNumber;
	            }
	            String _oldDistKey = sourceKeys.get(sourceKey);
	            if (_oldDistKey != null) {
	            	if (_oldDistKey.equals(this.acNumber)) {
	            		if (config.hasAssistData) {
		                    msg.append(ResManager.loadKDString("业务基础资料编码和辅助业务基础资料编码映射存在重复。",
		                        "DimMappingImportUtils_1", "epm-eb-formplugin"));
	            		} else {
		                    msg.append(ResManager.loadKDString("业务基础资料编码映射存在重复。",
		                        "DimMappingImportUtils_11", "epm-eb-formplugin"));
	            		}
	            	} else {
	                    msg.append(ResManager.loadKDString("一个业务基础资料不允许映射多个实际数维度成员。",
	                        "DimMappingImportPlugin_34", "epm-eb-formplugin"));
	            	}
                    msg.append("\r\n");
	            } else {
	                sourceKeys.put(sourceKey, this.acNumber);
	            }
            }
            
            // 业务基础资料编码存在包含关系时校验
            if (wildcard) {
            	// Wildcard prefixes may not contain one another: a stored key that is a prefix of
            	// the number, or has the number as a prefix, is reported. An equal key is handled
            	// after the loop and is reported as well. So 10% clashes with an earlier 100%, a
            	// second 10% also fails, and a passing prefix is kept for later rows.
            	boolean _wildcardCheck = true;
            	for (String _wildcardKey : wildcardKeys.keySet()) {
            		if (bizNumber.equals(_wildcardKey) || (!bizNumber.startsWith(_wildcardKey) && !_wildcardKey.startsWith(bizNumber))) {
            			continue;
            		}
            		_wildcardCheck = false;
            		msg.append(ResManager.loadResFormat(
            				"基础资料编码%1与%2存在包含的关系，有匹配符的场景下基础资料编码不允许存在包含的关系。",
            				 "DimMappingImportUtils_14", "epm-eb-formplugin",
            				new Object[] { bizNumber + '%', _wildcardKey + '%' }));
            		msg.append("\r\n");
            	}
            	
            	if (_wildcardCheck) {
            		if (wildcardKeys.containsKey(bizNumber)) {
                		msg.append(ResManager.loadResFormat(
                				"基础资料编码%1与%2存在包含的关系，有匹配符的场景下基础资料编码不允许存在包含的关系。",
                				 "DimMappingImportUtils_14", "epm-eb-formplugin",
                				new Object[] { bizNumber + '%', bizNumber + '%' }));
                		msg.append("\r\n");
            		} else {
            			wildcardKeys.put(bizNumber, null);
            		}
            	}
            }

            // 辅助业务基础资料编码存在包含关系时校验
            if (config.hasAssistData && extWildcard) {
            	// Assist wildcards are compared only with the assist prefixes recorded under the
            	// same base number, and only strict containment is reported, not an equal prefix.
            	boolean _wildcardCheck = true;
            	Set<String> _extWildcardKeys = extWildcardKeys.computeIfAbsent(bizNumber, f -> Sets.newLinkedHashSet());
            	for (String _wildcardKey : _extWildcardKeys) {
            		if (extBizNumber.equals(_wildcardKey) || (!extBizNumber.startsWith(_wildcardKey) && !_wildcardKey.startsWith(extBizNumber))) {
            			continue;
            		}
            		_wildcardCheck = false;
            		msg.append(ResManager.loadResFormat("基础资料编码%1与%2存在包含的关系，有匹配符的场景下基础资料编码不允许存在包含的关系。",
            				 "DimMappingImportUtils_14", "epm-eb-formplugin",
            				new Object[] { extBizNumber + '%', _wildcardKey + '%' }));
            		msg.append("\r\n");
            	}
            	
            	if (_wildcardCheck) {
            		_extWildcardKeys.add(extBizNumber);
            	}
            }
            
            // A failing row gets its message in red in column 0. Only a passing row registers its
            // numbers in bizNumberMap and memberMap, so the later lookups cover valid rows only.
            if (msg.length() > 0) {
                Cell cell = POIUtils.getCell(config.errorSheet, rowIndex, 0);
                POIUtils.setCellStyleOfRed(cell);
                cell.setCellValue(msg.toString());
            } else {
            	// 只有不存在错误信息时，才参与后续处理
            	if (_entityNumber != null) {
	            	Map<String, Object[]> bizNumbers = config.getBizNumberMap().computeIfAbsent(_entityNumber, f -> Maps.newLinkedHashMap());
	                bizNumbers.put(this.bizNumber, null);
            	}
            	
            	if (config.hasAssistData && StringUtils.isNotEmpty(_extEntityNumber)) {
                	Map<String, Object[]> bizNumbers = config.getBizNumberMap().computeIfAbsent(_extEntityNumber, f -> Maps.newLinkedHashMap());
                    bizNumbers.put(this.extBizNumber, null);
            	}

                if (StringUtils.isNotEmpty(this.acNumber)) {
                    config.getMemberMap().put(this.acNumber, null);
                }
                if (StringUtils.isNotEmpty(this.bgNumber)) {
                    config.getMemberMap().put(this.bgNumber, null);
                }
            }

            return msg.length() == 0;
        }
        
        /**
         * 基础资料和辅助基础资料是否存在范围
         * @return boolean
         */
        protected boolean hasRange() {
        	// A subclass may return false to leave range out of the duplicate key; rows that
        	// differ only by range then count as duplicates.
        	return true; // 基础资料存在范围，需要作为key的一部分
        }
        
        /**
         * Free-type check: the number must be non-empty and free of line breaks, the assist number
         * must be free of line breaks, and number plus assist number may not repeat within the
         * file. Nothing is registered for later lookups.
         */
        public boolean checkWhiteSet(int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys) {
            StringBuilder msg = new StringBuilder();
            if (StringUtils.isEmpty(this.bizNumber)) {
                msg.append(ResManager.loadKDString("业务基础资料编码不能为空;",
                    "DimMappingImportPlugin_3", "epm-eb-formplugin"));
                msg.append("\r\n");
            } else if (this.bizNumber.indexOf(0x0D) >= 0 || this.bizNumber.indexOf(0x0A) >= 0) {
                msg.append(ResManager.loadKDString("业务基础资料编码存在换行符;",
                    "DimMappingImportPlugin_33", "epm-eb-formplugin"));
                msg.append("\r\n");
            }

            // 基础辅助资料编码
            if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
				if (this.extBizNumber.indexOf(0x0D) >= 0 || this.extBizNumber.indexOf(0x0A) >= 0) {
					msg.append(ResManager.loadKDString("辅助业务基础资料编码存在换行符;", "DimMappingImportPlugin_62", "epm-eb-formplugin"));
					msg.append("\r\n");
				}
            }

            if (StringUtils.isNotEmpty(this.bizNumber)) {
	            String sourceKey = this.bizNumber;
	            if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
	            	sourceKey += '@' + this.extBizNumber;
	            }
	            if (sourceKeys.containsKey(sourceKey)) {

            		if (config.hasAssistData) {
	                    msg.append(ResManager.loadKDString("业务基础资料编码和辅助业务基础资料编码映射存在重复。",
	                        "DimMappingImportUtils_1", "epm-eb-formplugin"));
            		} else {
	                    msg.append(ResManager.loadKDString("业务基础资料编码映射存在重复。",
	                        "DimMappingImportUtils_11", "epm-eb-formplugin"));
            		}
            		
                    msg.append("\r\n");
	            } else {
	                sourceKeys.put(sourceKey, null);
	            }
            }

            if (msg.length() > 0) {
                Cell cell = POIUtils.getCell(config.errorSheet, rowIndex, 0);
                POIUtils.setCellStyleOfRed(cell);
                cell.setCellValue(msg.toString());
            }

            return msg.length() == 0;
        }
    }
}
