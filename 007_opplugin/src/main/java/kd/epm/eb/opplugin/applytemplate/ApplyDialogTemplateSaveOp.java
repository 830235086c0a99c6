/*
 * Saves an apply-template bill and keeps its physical tables and member references in step with
 * it. Inside the transaction, beginOperationTransaction reads the column-configuration JSON in
 * entrycfgjson_tag and validates every identifier. It then creates or extends one table per entity
 * key and writes the table names back into the JSON. It also collects member-quote records for all
 * bills and saves them in one service call. endOperationTransaction reads that JSON again and
 * replaces each table's rows for the bill with the bill's entry rows, using the table names
 * recorded earlier.
 */
package kd.epm.eb.opplugin.applytemplate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.template.ApplyTemplateHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applybill.ApplyTempStatusEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ApplyDialogTemplateSaveOp extends AbstractOperationServicePlugIn{
    /**
     * Entity key whose table holds the columns of category "h"; it also names the bill entry
     * collection copied into that table.
     */
    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    /**
     * Entity key whose table holds the columns of category "e"; it also names the bill entry
     * collection copied into that table.
     */
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";
    /**
     * Whitelist for any table or column name put into SQL text: one or more ASCII letters, digits
     * or underscores, so an empty string also fails.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // Quotes from every bill in the batch gather here and are sent together after the loop.
        List<MemberQuoteDao> quotes = new LinkedList<>();

        List<TempDimConfig> hideDimMap = null;
        IModelCacheHelper modelCache = null;
        BgApplyBillUtils.getInstance();
        //获取页面上的实体数据包  也就是注册配置流程表单data
        DynamicObject[] dataEntities = e.getDataEntities();
        //业务表配置json
        for(DynamicObject bill :dataEntities){
            Long resourceId = bill.getLong("id");

            DynamicObject refObject = bill.getDynamicObject("model");
            // A bill without a model reference gets a null id and is skipped by the next check.
            Long modelId = refObject != null ? refObject.getLong("id") : null;
            if(IDUtils.isNull(modelId))
                continue;
            // The model cache is kept across bills and rebuilt only when the model id changes, so
            // consecutive bills on the same model share one lookup.
            if(modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0){
                modelCache = ModelCacheContext.getOrCreate(modelId);
            }


            refObject = bill.getDynamicObject("dataset");
            Long datasetId = refObject != null ? refObject.getLong("id") : null;

            // hidedim 隐藏维度
            String hideDimData = bill.getString("cachedata_tag");
            if(StringUtils.isNotEmpty(hideDimData)){
                // The cached tag holds dimension configs for several panels; the removeIf below
                // keeps only those whose panel is HIDEDIM.
                hideDimMap = SerializationUtils.fromJsonStringToList(hideDimData, TempDimConfig.class);
                hideDimMap.removeIf(dimCofig -> !TempDimConfigType.HIDEDIM.getValue().equals(dimCofig.getPanel()));
            }

            //获取提交的列
            LargeTextProp entrycfgjson = (LargeTextProp)bill.getDataEntityType().getProperties().get("entrycfgjson");//获取业务表数据包
            int templateStatus = bill.getInt("templatestatus");//单据状态
            // The rest of the work runs only if the entity type defines entrycfgjson; the JSON
            // itself is read from its _tag field.
            if( entrycfgjson != null){
                //解析表配置数据
                String entrycfgjsonstr = (String)bill.get("entrycfgjson_tag");//获取业务表数据json包
                ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjsonstr, ColumnList.class);

                //获取从界面传递到后台的实体名称
                Map<String, String> entityinfomap = columnList.getEntityinfomap();
                Set<String> oldColumnKeys = getOldColumnKeys();
                // Validates every "h" and "e" column key before any table is created or altered.
                // One bad key throws KDBizException and aborts the whole operation before any DDL.
                columnList.getColumns().stream().filter(temp -> "h".equals(temp.getCategory()) || "e".equals(temp.getCategory())).forEach(temp -> checkIdentifier(temp.getKey()));
                for (Map.Entry entry : entityinfomap.entrySet()) {
                   // An empty table name means this entity has no table yet. A new one is created
                   // under a lower-cased short UUID, and createTable stores the resulting full
                   // name in the entry.
                   if(StringUtils.isEmpty(entry.getValue().toString())){
                       String tablename = Uuid8.generateShortUuid().toLowerCase();
                       createTable(entry, columnList, tablename);
                   } else {
                       checkIdentifier(entry.getValue().toString());
                       // When the template status is anything other than SAVE, the existing table
                       // is kept. Only columns whose keys are absent from oldColumnKeys are added
                       // to it.
                       if(ApplyTempStatusEnum.SAVE.getValue() != templateStatus) {
                           addColumnToTable(entry, columnList, oldColumnKeys);
                       } else {
                           // 重新建表，去掉原表名前9位作为新表名
                           String tablename = entry.getValue().toString().substring(9);
                           createTable(entry, columnList, tablename);
                       }
                   }
                }
                // Writes the column list back to the bill. endOperationTransaction later takes the
                // table names for its inserts from this same field.
                bill.set("entrycfgjson_tag", SerializationUtils.toJsonString(columnList));

                //保存模板引用
                quotes.addAll( saveMemberQuotes(modelId, datasetId, resourceId, columnList, hideDimMap, modelCache) );
            }
        }
        // 前面更新了实体数据包 这里重置
        e.setDataEntities(dataEntities);

        if( quotes.size() > 0){
            // Only called when at least one quote was collected. The whole list travels as the
            // single argument of the save method.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /*
    * 获取之前的列的key
    * */
    private Set<String> getOldColumnKeys() {
        // The previous column keys arrive as a JSON operation variable. When it is absent, an
        // empty set is returned, so every "h" and "e" column counts as new in addColumnToTable.
        String keysJson = getOption().getVariableValue("oldColumnKeys");
        if(keysJson == null){
            return new HashSet<>(16);
        }
        return (Set<String>) SerializationUtils.fromJsonString(keysJson, HashSet.class);
    }

    private void addColumnToTable(Map.Entry entry, ColumnList columnList,Set<String> oldColumnKeys) {
        Collection<BaseColumn> columns = columnList.getColumns();
        String tableName = entry.getValue().toString();
        // Entries whose key is neither entity constant are ignored, so no table is altered for
        // them.
        if(KEY_MAINENTRYENTITY.equals(entry.getKey().toString())){
            // Example: columns a, b and c of category "h", with oldColumnKeys {a}, pass b and c to
            // be added.
            List<BaseColumn> collect = columns.stream().filter(temp -> "h".equals(temp.getCategory()) && !oldColumnKeys.contains(temp.getKey())).collect(Collectors.toList());
            ApplyTemplateHelper.addColumnsToEntryTable(collect, tableName);
        }else if(KEY_BIZMAINENTRYENTITY.equals(entry.getKey().toString())){
            List<BaseColumn> collect = columns.stream().filter(temp -> "e".equals(temp.getCategory())&& !oldColumnKeys.contains(temp.getKey())).collect(Collectors.toList());
            ApplyTemplateHelper.addColumnsToEntryTable(collect, tableName);
        }
    }

    /**
     * Builds the full column set of the entity's category, creates the table, and replaces the
     * entry value with the full table name returned by the helper. Entries with other keys keep
     * their value.
     */
    private void createTable(Map.Entry entry, ColumnList columnList,String tablename) {
        List<BaseColumn> collect = null;
        Collection<BaseColumn> columns = columnList.getColumns();
        if(KEY_MAINENTRYENTITY.equals(entry.getKey().toString())){
            collect = columns.stream().filter(temp -> "h".equals(temp.getCategory())).collect(Collectors.toList());
            String fulltablename = ApplyTemplateHelper.createBillEntityTable(collect,tablename);
            entry.setValue(fulltablename);
        }else if(KEY_BIZMAINENTRYENTITY.equals(entry.getKey().toString())){
            collect = columns.stream().filter(temp -> "e".equals(temp.getCategory())).collect(Collectors.toList());
            String fulltablename = ApplyTemplateHelper.createBillEntityTable(collect,tablename);
            entry.setValue(fulltablename);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs after the DDL and quote saving in the same transaction. For each bill, it refreshes
        // both entity tables from the bill's entry collections.
        for(DynamicObject bill :dataEntities){
            Object pkValue = bill.getPkValue();
            LargeTextProp entrycfgjson = (LargeTextProp)bill.getDataEntityType().getProperties().get("entrycfgjson");//获取业务表数据包
            if( entrycfgjson != null){
                //解析表配置数据
                String entrycfgjsonstr = (String)bill.get("entrycfgjson_tag");//获取业务表数据json包
                ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjsonstr, ColumnList.class);
                //获取从界面传递到后台的实体名称
                Map<String, String> entityinfomap = columnList.getEntityinfomap();
                for (Map.Entry entry : entityinfomap.entrySet()) {
                    Collection<BaseColumn> columns = columnList.getColumns();
                    List<BaseColumn> collect = null;
                    // The "h" columns go to the mainentryentity table and the "e" columns to the
                    // bizentryentity table. Each is filled from the entry collection of the same
                    // name.
                    if(KEY_MAINENTRYENTITY.equals(entry.getKey().toString())){
                        collect = columns.stream().filter(temp -> "h".equals(temp.getCategory())).collect(Collectors.toList());
                        String fulltablename = (String)entry.getValue();
                        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection(KEY_MAINENTRYENTITY);
                        insertDefaultData(pkValue, collect, fulltablename, dynamicObjectCollection);
                    }else if(KEY_BIZMAINENTRYENTITY.equals(entry.getKey().toString())){
                        collect = columns.stream().filter(temp -> "e".equals(temp.getCategory())).collect(Collectors.toList());
                        String fulltablename = (String)entry.getValue();
                        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection(KEY_BIZMAINENTRYENTITY);
                        insertDefaultData(pkValue, collect, fulltablename, dynamicObjectCollection);
                    }
                }
            }
        }
    }
    /**
     * Replaces all rows of one bill in one table. Rows keyed by the bill's fid are deleted first,
     * then one row is inserted per entry row, so repeated saves leave no duplicate rows.
     */
    private void insertDefaultData(Object pkValue, List<BaseColumn> collect, String fulltablename, DynamicObjectCollection dynamicObjectCollection) {
        // checkIdentifier validates the table name here, before the delete. The inserts below
        // reuse the same name.
        DB.execute(BgBaseConstant.epm,"delete from "+checkIdentifier(fulltablename)+" where fid = ?",new Object[]{pkValue});
        for(DynamicObject entryinfo : dynamicObjectCollection){
            // Example: columns with keys amt and name give "insert into T(famt,fname,fid,fentryid)
            // values(?,?,?,?)" with four parameters.
            StringBuilder sql = new StringBuilder();
            sql.append("insert into ");
            sql.append(fulltablename);
            sql.append("(");
            StringBuilder paramsstr = new StringBuilder();
            List<Object> params = new ArrayList<>();
            for(BaseColumn bs : collect){
                //拼参数
                sql.append("f");
                sql.append(checkIdentifier(bs.getKey()));
                sql.append(",");
                Object value = entryinfo.get(bs.getKey());
                switch (bs.getFieldtype()){
                    case TextField:
                        paramsstr.append("?,");
                        params.add(value.toString());
                        break;
                    case NumberField:
                        paramsstr.append("?,");
                        // Number values are read as BigDecimal and bound as double.
                        params.add(((BigDecimal)value).doubleValue());
                        break;
                    case BaseDataField:
                        paramsstr.append("?,");
                        // A missing base-data reference is stored as 0. Otherwise the referenced
                        // object's primary key is stored.
                        params.add(value == null ? 0L : ((DynamicObject) value).getPkValue());
                        break;
                    case Date:
                        if(value != null) {
                            long millis = ((Date)value).getTime();
                            paramsstr.append("?,");
                            // Truncates to whole seconds. Example: 1 500 ms gives 1 000. floorMod
                            // keeps negative values rounding down too, so -1 500 gives -2 000.
                            params.add(new Timestamp(millis - Math.floorMod(millis, 1000L)));
                        } else {
                            // A null date is written as a literal null, so no parameter is added
                            // and the placeholders still line up with params.
                            paramsstr.append("null,");
                        }
                        break;
                    case EnumField:
                        paramsstr.append("?,");
                        // A null enum value is stored as an empty string.
                        params.add(value == null ? "" : value.toString());
                        break;
                    default:
                        // Any other field type aborts the save with a KDBizException naming the
                        // type.
                        throw new KDBizException(ResManager.loadResFormat("不支持插入(%1)数据类型数据。", "ApplyDialogTemplateSaveOp_0", "epm-eb-opplugin", new Object[] { bs.getFieldtype() }));
                }
            }
            // The bill key and a new entry id close every column list. Their two placeholders are
            // appended to match.
            sql.append("fid,fentryid)");
            paramsstr.append("?,?");
            params.add(pkValue);
            // Each inserted row gets a freshly generated global id, not the id of the bill entry
            // row it was copied from.
            params.add(DBServiceHelper.genGlobalLongId());
            executeOrBatch(sql, paramsstr, params);
        }
    }
    private void executeOrBatch(StringBuilder sql, StringBuilder paramsstr) {
        executeOrBatch(sql, paramsstr, Collections.emptyList());
    }

    private void executeOrBatch(StringBuilder sql, StringBuilder paramsstr, List<Object> params) {
        // Joins the column list and the placeholder list into one INSERT and runs it at once on
        // the epm route.
        DB.execute(BgBaseConstant.epm, sql+" values("+paramsstr+")", params.toArray());
    }

    /**
     * Returns the name unchanged so it can be used inline while building SQL. A null or
     * non-matching name throws KDBizException.
     */
    private String checkIdentifier(String name) {
        if (name == null || !IDENTIFIER_PATTERN.matcher(name).matches()) {
            throw new KDBizException(ResManager.loadResFormat("不支持的表名或字段名(%1)。", "ApplyDialogTemplateSaveOp_1", "epm-eb-opplugin", new Object[] { name }));
        }
        return name;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject object : dataEntities){
        }
    }


    /**
     * 收集表模板与成员的引用关系
     * */
    private List<MemberQuoteDao> saveMemberQuotes(Long modelId, Long datasetId, Long resourceId, ColumnList columns, List<TempDimConfig> hideDimMap, IModelCacheHelper modelCache) {
        // Without a model id, a resource id or a model cache, no quotes can be built, so an empty
        // list is returned.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(resourceId) || modelCache == null){
            return Collections.emptyList();
        }

        List<MemberQuoteDao> quotes = new LinkedList<>();
        // These two sets are reused for each dimension column and cleared before use. The linked
        // sets drop duplicate ids and keep the first-seen order.
        Set<Long> memberIds = Sets.newLinkedHashSet();
        Set<Long> varIds = Sets.newLinkedHashSet();

        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();

        // 业务数据集合
        if(IDUtils.isNotNull(datasetId)){
            // The dataset itself is recorded as a DATASET quote, using 0 as the dimension id.
            quotes.add(new MemberQuoteDao( modelId,  datasetId,  0l,  datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
        }

        if(columns != null){
            for( BaseColumn column: columns.getColumns()){
                if( column instanceof DimensionColumn){
                    DimensionColumn dimCol = (DimensionColumn)column;
                    // 用Number
                    Dimension dimension = dimensionMap.get(dimCol.getDimNumber());
                    if( dimCol.getDimensionMemberRanges() != null){
                        // 维度成员
                        memberIds.clear();
                        varIds.clear();
                        for(DimensionMemberRange member: dimCol.getDimensionMemberRanges()){
                            if(member.isVar()){
                                // Range ids are parsed with Long.valueOf, so a non-numeric id
                                // throws NumberFormatException. Example: ranges 1, 2 and variable
                                // 9 give one member quote for {1,2} and one variable quote for
                                // {9}.
                                varIds.add( Long.valueOf(member.getId()) );
                            }else{
                                memberIds.add( Long.valueOf(member.getId()) );
                            }
                        }

                        if(memberIds.size() >0){
                            // Member quotes carry the dataset id; the variable quote just below
                            // uses 0 for the dataset.
                            quotes.add(new MemberQuoteDao( modelId,  datasetId,  dimension.getId(),  memberIds, MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                        }
                        if(varIds.size() >0){
                            quotes.add(new MemberQuoteDao( modelId,  0l,  dimension.getId(),  varIds, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                        }
                    }
                } else if( column instanceof MeasureColumn){
                    MeasureColumn meaCol = (MeasureColumn)column;
                    if( meaCol.getDataMapDimensions() != null){
                        // 维度成员
                        for(DataMapDimension member: meaCol.getDataMapDimensions()){
                            if(member.isVar()){
                                quotes.add(new MemberQuoteDao( modelId,  0l,  member.getDimensionId(), member.getDimensionRememberId(), MemberTypeEnum.VARIABLE,
                                        MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                            }else{
                                quotes.add(new MemberQuoteDao( modelId,  datasetId,  member.getDimensionId(), member.getDimensionRememberId(),
                                        MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                            }
                        }
                    }

                }
            }
        }

        if( hideDimMap != null){
            // Each hidden-dimension config yields one quote. Its dimension and member ids are
            // converted with IDUtils.toLong, and isVar decides between a variable quote and a
            // dataset-bound member quote.
            for(TempDimConfig dimConfig: hideDimMap){
                // 维度成员
                Long dimensionId = IDUtils.toLong(dimConfig.getDimensionId());
                Long membId = IDUtils.toLong(dimConfig.getMemberId());
                if(dimConfig.isVar()){
                    quotes.add(new MemberQuoteDao( modelId,  0l,  dimensionId, membId, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                }else{
                    quotes.add(new MemberQuoteDao( modelId,  datasetId,  dimensionId, membId, MemberQuoteResourceEnum.ApplyTemplate, resourceId) );
                }
            }
        }

        return quotes;
    }

}
