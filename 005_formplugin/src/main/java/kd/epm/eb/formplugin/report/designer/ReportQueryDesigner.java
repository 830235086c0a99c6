/*
 * Lets the user place a dataset's dimensions into page, row and column areas, pick members for
 * each area and for each row or column partition tab, and turn the result into a template model
 * for the parent report-query page. Nearly all state is kept as JSON in the page cache: the
 * "allPoint" map from control key to dimension info, one member list per control-and-partition
 * key, view ids under keys ending in "viewId", and partition tab lists keyed by dataset id. On
 * open, afterCreateNewData loads either dataset defaults or a passed template, fills the controls,
 * then simulates an OK click so returnTemplateModelData sends a "dimdesigner" command to the
 * parent. Clicks, F7 callbacks, drag-and-drop and tab switches update the cache, and dealMsg
 * handles commands sent from the parent. Control fields are added to the entity type at runtime;
 * bindCtrlMapping rebuilds them from "allPoint" during initialize and after each drop.
 */
package kd.epm.eb.formplugin.report.designer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.SubPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.partition.TimeOffset;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 维度选择设计及权限控制
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements EbMembPerm, CommonMethod, DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant {
    /**
     * 所有维度列表
     */
    private List<IDimension> allDims = new ArrayList<>( 16 );

    /**
     * Runtime entity metadata of this form. It is read once and then reused, and each
     * bindCtrlMapping pass appends new text fields to its item list.
     */
    private EntityMetadata entityMeta = null;

    /**
     * Filled lazily by getModelCacheHelper for the model id held in the page cache. Code that must
     * not depend on earlier calls should go through that getter rather than read the field.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Runs before data is created. It restores the dimension list from the cache where possible,
     * then adds the dynamic F7 properties and controls described by "allPoint".
     */
    @Override
    public void initialize() {
        super.initialize();

        setAllDims( false );

        bindCtrlMapping();

    }

    /**
     * Empties the property collection of the entity type, which getEntityType has cloned for this
     * form, and adds one property and control per entry in "allPoint". Keys ending in "row" or
     * "col" get text fields in the row or column panel. Keys ending in "page" get base-data F7
     * fields in the page panel, and any other key gets nothing.
     */
    private void bindCtrlMapping() {

        // 构建动态字段
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        if (entityMeta == null) { // 只创建一次，重新初始化会清空之前添加字段对应的值
            // The form metadata is found by the entity type's name, and its entity id then gives
            // the runtime entity metadata that the text fields are attached to.
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta( MetadataDao.getIdByNumber( mainEntityType.getName(), MetaCategory.Form ), MetaCategory.Form );
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta( formMeta.getEntityId(), MetaCategory.Entity );
        }
        // Clearing first means a control that was dragged to another area keeps no stale property
        // under its old key, because only the current "allPoint" keys are added back.
        props.clear();

        Map<String,Map<String, String>>  pointEntry = getPointEntry();
        pointEntry.values().forEach( dimInfo -> {
            String f7Key = dimInfo.get( "sign" );
            // The control key suffix decides the kind of field, for example "ebf7_metric_row"
            // becomes a text field in "rowdimpanel". Row and column controls show joined member
            // names, while page controls hold one base-data value.
            if (f7Key.endsWith( "row" ) || f7Key.endsWith( "col" )) {
                String panel = f7Key.endsWith( "row" ) ? "rowdimpanel" : "coldimpanel";
                addTextFieldToMainEntity( (Container) this.getControl( panel ),mainEntityType,entityMeta, f7Key, this.getModel(), this.getView() );
            } else if (f7Key.endsWith( "page" )) {
                DataEntityUtils.addBasedataF7ToMainEntity( (Container) this.getControl( "pagedimpanel" ), mainEntityType, f7Key, dimInfo.get( "entity" ), this.getModel(), this.getView() );
            }
        } );

    }

    /**
     * Registers fieldKey in three places so the dynamic field can be bound and shown: as a
     * TextProp on the entity type, as a TextField in the entity metadata, and as a runtime control
     * appended to the target container. All three use the same key, which must match the "sign"
     * stored in "allPoint".
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {

        TextProp fieldprop = new TextProp();
        fieldprop.setName( fieldKey );
        targetEntity.addProperty( fieldprop );
        // When the container is an entry grid, the property also goes onto the entry's row type so
        // the grid's rows can carry the value.
        if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get( targContainer.getKey() );
            entryProp._collectionItemPropertyType.addProperty( fieldprop );
        }

        FieldAp field = new FieldAp();
        field.setName( new LocaleString( fieldKey ) );
        field.setKey( fieldKey );

        TextField textFiled = new TextField();
        textFiled.setKey( fieldKey );
        textFiled.setEntityMetadata( entityMeta );
        // Adding the field to the metadata items ties the control built below to a real field
        // definition.
        entityMeta.getItems().add( textFiled );

        field.setField( (Field) textFiled );

        // The control is built from the FieldAp and bound to this form's model and view before it
        // is appended, so that value changes reach propertyChanged.
        Control control = field.buildRuntimeControl();
        control.setModel( model );
        control.setView( view );
        targContainer.getItems().add( control );

    }

    /**
     * Saves the tab and tree-node id passed by the opener into the page cache, then builds the
     * whole page and submits it once via refreshPage.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData( e );

        //缓存标签页
        setCache( "cache_tab", (String) getFormCustomParam( "cache_tab" ) );
        // The node cache key is derived from "cache_tab", so the tab must be cached in the line
        // above first, otherwise getCurNodeCacheName throws.
        setCache( getCurNodeCacheName(), (String) getFormCustomParam( getCurNodeCacheName() ) );

        //初始化页面信息
        refreshPage( );

    }

    /**
     * Chooses the source of the initial layout. Without a "TemplateModel" form parameter it builds
     * defaults from the dataset and the user's saved query scheme; with one it rebuilds the areas
     * and partitions from that template.
     */
    private void loadPageInfo() {
        boolean isNeedInitData = isNeedInitData();

        if (isNeedInitData) {
            //数据集维度信息初始化
            loadDatasetDimData();
        } else {
            //通过传递的模板信息初始化维度页面信息
            ITemplateModel templateModel = getTemplateModelFromShowParam();
            loadPageInfoByTemplateModel( templateModel );
        }
    }

    /**
     * 通过页面模板信息加载页面维度面板
     *
     * @param templateModel
     */
    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel) {
        // A template is only accepted when it has at least one row partition and at least one
        // column partition. Otherwise the exception below stops the form from opening.
        if (templateModel != null && templateModel.getPartitionSetting() != null
                && templateModel.getPartitionSetting().getColPartition().size() != 0
                && templateModel.getPartitionSetting().getRowPartition().size() != 0) {

            //缓存行列分区、页面维度集合为模板信息中的
            buildPartitionInfo( templateModel, true );
            buildPartitionInfo( templateModel, false );

            // Called only after both partition sets have been cached from the template.
            ReportQueryDesignerHelper.getInstance().checkDimensionisAll( templateModel );

            //构建界面页面维度信息
            List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
            buildPageDimPanelInfo( templateModel, pageDimList );

            // The tab controls are redrawn from the partition keys cached by buildPartitionInfo,
            // so this must follow both of those calls.
            toAddNewTab();

        } else {
            // Thrown for a null template, a missing partition setting, or an empty row or column
            // partition list, with a localized message.
            throw new KDBizException( ResManager.loadKDString( "\u6a21\u677f\u672a\u8bbe\u7f6e\u884c\u5206\u533a\u6216\u8005\u5217\u5206\u533a\uff0c\u4e0d\u53ef\u6253\u5f00\u62a5\u8868\u3002", "ReportQueryDesigner_0", "epm-eb-formplugin" ) );
        }
    }

    /**
     * 根据行列分区tab key 渲染tab标签组件
     */
    protected void toAddNewTab() {
        //构建标签页组件

        toAddNewTab( getRowColPartTabKeys( true ), true );
        // Rebuilds the row tab control and then the column tab control from their cached key
        // lists. Each call also selects the last key of its list.
        toAddNewTab( getRowColPartTabKeys( false ), false );
    }

    /**
     * 页面初始数据填充
     */
    private void initPageData() {
        //数据集维度面板数据加载
        loadDimPanelData();

        //行列分区数据加载(缓存中取)
        loadPartitionData();

        //维度锁定
        executeLock();
    }

    /**
     * 指标设计器具体锁定逻辑功能实现
     */
    private void executeLock() {

        // Only in the target-designer case, and only when a lock set was cached, each dimension
        // control is disabled if its dimension number is in that set and enabled otherwise.
        // Outside that case the enabled state is left unchanged.
        Set<String> needLockDims = getNeedLockDims();
        if (isFromTargetCusReport() && needLockDims!=null) {

            Map<String,Map<String, String>>  pointEntry = getPointEntry();
            Iterator<Map.Entry<String, Map<String, String>>> iterator = pointEntry.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iterator.next();
                Map<String, String> dimInfo = entry.getValue();
                String dimNumber = dimInfo.get( "number" );
                // Comparison uses the "number" field of the entry, which is case-sensitive, so the
                // lock set must hold numbers in the same case as "allPoint".
                getView().setEnable( !needLockDims.contains( dimNumber ), dimInfo.get( "sign" ) );
            }

        }
    }

    /**
     * 构建界面页面维度信息
     *
     * @param templateModel
     * @param pageDimList
     */
    private void buildPageDimPanelInfo(ITemplateModel templateModel, List<IPageDimensionEntry> pageDimList) {
        // Caches one single-member selection per page dimension from the template, under that
        // dimension's page control key, in the same JSON form that setSingleF7Cache writes. Only
        // the first member of each entry is used. Entries with no members are skipped, as are
        // members without read permission and members missing from the model cache.
        if (CollectionUtils.isEmpty( pageDimList )) {
            return;
        }
        Long modelId = getModelId();
        Long dataSetId = getDataSetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // The business model comes from the dataset, and it scopes the read-permission lookup done
        // for each dimension below.
        Long bizModelId = modelCacheHelper.getBusModelByDataSet( dataSetId );

        // This map holds both directions, control key to number and number to control key, so it
        // is looked up here by dimension number to get the F7 key.
        Map<String, String> allF7Map = getAllDimF7KeyMap();

        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        for (IPageDimensionEntry pageDimensionEntry : pageDimList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();//维度编码

            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String f7Key = allF7Map.get( dimNumber );
            //页面维度均为单选,且只取一个成员信息
            if (CollectionUtils.isNotEmpty( members ) && members.size() > 0) {
                IDimensionMember member = members.get( 0 );
                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds( dimNumber, modelId, bizModelId, true );
                // A null permission set is treated as no restriction; otherwise a member outside
                // the set is dropped without any message.
                if (permMemIds != null && permMemIds.contains( member.getId() ) == false) {
                    // 无读取权限的成员跳过
                    continue;
                }
                // Members already deleted from the model are skipped, so the page control starts
                // empty rather than pointing at a missing id.
                if (modelCacheHelper.getMember( dimNumber, members.get( 0 ).getId() ) == null) {
                    continue;
                }
                Map<String, String> map = new LinkedHashMap<>( 16 );
                map.put( "id", member.getId().toString() );
                map.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
                map.put( "number", member.getNumber() );
                map.put( "name", member.getName() );
                map.put( "pid", "" );
                // Scope is fixed to the single-member range, and pid is left empty because page
                // controls take exactly one member.
                setCache( f7Key, SerializationUtils.toJsonString( map ) );//缓存
                Long viewId = dimemsionViews.get( dimNumber );
                cacheCurPartDimViewId( f7Key, viewId );
            } else {
                continue;
            }
        }

    }

    /**
     * 构建行列分区
     *
     * @param templateModel 模板
     * @param isRowPart     true行分区，false列分区
     */
    private void buildPartitionInfo(ITemplateModel templateModel, boolean isRowPart) {

        // Turns the template's row partitions (isRowPart true) or column partitions into cache
        // entries. Partition n gets tab key "rowpart" + n or "colpart" + n, and each dimension's
        // filtered member list is cached under control key + "_" + tab key. The list of those keys
        // is stored per partition and the tab key list is stored per area. Metric members are
        // cached only for the area that holds the metric.
        Long modelId = templateModel.getModelId();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();

        List<RowColPartition> rowColPartitions = templateModel.getPartitionSetting().getColPartition();
        String rowCol = isRowPart ? "row" : "col";
        if (isRowPart) {
            rowColPartitions = templateModel.getPartitionSetting().getRowPartition();
        }
        // Guard for an empty partition list: a tip is shown and nothing is cached for that area.
        if (rowColPartitions.size() < 1) {
            this.getView().showTipNotification( ResManager.loadKDString( "\u83b7\u53d6\u884c\u5217\u5206\u533a\u4fe1\u606f\u5931\u8d25", "ReportQueryDesigner_1", "epm-eb-formplugin" ) );
            return;
        }
        List<String> rowColTabKeys = new ArrayList<>( 10 );
        String pre_part = isRowPart ? "rowpart" : "colpart";
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        // Counter starting at 1, giving "rowpart1", "rowpart2" and so on. The zero-based form i -
        // 1 is used further down for the view tag.
        int i = 0;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i++;
            // The tab key is added even when its partition holds no dimension entries, so the tab
            // list always has one key per template partition.
            String rowColPartTabKey = pre_part + i;
            rowColTabKeys.add( rowColPartTabKey );
            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
            if (CollectionUtils.isEmpty( rowColDimensionEntries )) {
                continue;
            }

            List<String> curPartCacheF7Keys = new ArrayList<>( 10 );
            //非指标维度构造
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColDimensionEntries) {

                IDimension dimension = iRowColDimensionEntry.getDimension();
                String dimNumber = dimension.getNumber();//维度编码
                //过滤指标维度
                if ("Metric".equals( dimNumber )) {
                    // The metric dimension is skipped in this loop because its members sit in
                    // getMetricDimMmebers and are cached separately below.
                    continue;
                }
                List<IDimensionMember> members = new ArrayList<>( 10 );
                if (CollectionUtils.isNotEmpty( iRowColDimensionEntry.getMembers() )) {
                    members = iRowColDimensionEntry.getMembers();
                }

                // 权限过滤,过滤无查看权限的成员，过滤mdl上无效的成员(单据等)
                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds( dimNumber, modelId, bizModel, true );
                // Only entries of the member type are filtered; an entry with an empty type counts
                // as a member. Entries of any other type, such as property-based selections, are
                // kept as they are.
                Iterator<IDimensionMember> iterator = members.iterator();
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate( getModelId() );
                while (iterator.hasNext()) {
                    IDimensionMember next = iterator.next();
                    String type = RangeF7PropertyCataEnum.Member.getIndex();
                    // The cast assumes every member in the template is a DefaultDimMember.
                    if (StringUtils.isNotEmpty( ((DefaultDimMember) next).getType() )) {
                        type = ((DefaultDimMember) next).getType();
                    }
                    // A member is removed when the user lacks read permission or when the model no
                    // longer has a member with that number. Here the lookup is by number, whereas
                    // buildPageDimPanelInfo looks members up by id.
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals( type )) {
                        if ((permMemIds != null && permMemIds.contains( next.getId() ) == false)
                                || orCreate.getMember( dimNumber, next.getNumber() ) == null) {
                            iterator.remove();
                        }
                    }
                }

                // Example: for "ebf7_metric_row" in "rowpart2" the cache key is
                // "ebf7_metric_row_rowpart2", which is the key that switchRowColPart and
                // fillDimInfo later read.
                String f7Key = allF7Map.get( dimNumber );
                //缓存当前分区F7控件信息
                String curPartCacheF7Key = getCurPartF7Key( f7Key, rowColPartTabKey );
                // The filtered list is stored even when it is empty, so the partition key exists
                // and createTemplateModel reports the missing members.
                setCache( curPartCacheF7Key, SerializationUtils.toJsonString( members ) );

                curPartCacheF7Keys.add( curPartCacheF7Key );

                // The view tag is "r" or "c" plus the zero-based partition index, so "rowpart1"
                // gives "r0". createTemplateModel appends the same tag to the dimension number
                // when it writes the views back.
                Long viewId = DimensionViewServiceHelper.getViewId( templateModel.getDimemsionViews(),
                        dimNumber, isRowPart ? "r" + (i - 1) : "c" + (i - 1) );
                cacheCurPartDimViewId( curPartCacheF7Key, viewId );
            }
            //缓存指标成员到对应F7Key
            if (metricInRow != null && metricInRow.equals( isRowPart )) {
                // The metric key is built from the area and tab key instead of from "allPoint",
                // e.g. "ebf7_metric_col_colpart1".
                String curPartCacheF7Key = "ebf7_metric_" + rowCol + "_" + rowColPartTabKey;
                curPartCacheF7Keys.add( curPartCacheF7Key );
                if (metricDimMmebers.size() > 0) {
                    // 指标权限过滤，过滤无查看权限的成员，过滤mdl上无效的成员(单据等)
                    Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds( "Metric", modelId, bizModel, true );
                    if (permMemIds != null) {
                        // Metric members without read permission are dropped first, then those no
                        // longer in the model. The filtered list is cached only when the partition
                        // had metric members at all.
                        metricDimMmebers.removeIf( e -> !permMemIds.contains( e.getId() ) );
                    }
                    metricDimMmebers.removeIf( e -> getModelCacheHelper().getMember( "Metric", e.getId() ) == null );
                    setCache( curPartCacheF7Key, SerializationUtils.toJsonString( metricDimMmebers ) );
                }
            }
            // This records which control keys belong to the partition. initRowColDimData,
            // clearCurPartCache and updateRowColPartAfterAddPart rely on this list.
            cacheCurPartF7Keys( rowColPartTabKey, curPartCacheF7Keys );
        }


        // Stored under a key that includes the dataset id, so designers for different datasets in
        // the same page cache keep separate partition lists.
        cachePartTabKeys( isRowPart, rowColTabKeys );
    }

    /**
     * Builds one map that works in both directions: control key to dimension number, and dimension
     * number to control key. Lookups assume that no dimension number equals a control key.
     */
    private Map<String, String> getAllDimF7KeyMap() {
        Map<String, String> f7KeyMap = new LinkedHashMap<>( 16 );
        Map<String,Map<String, String>>  pointEntry = getPointEntry();
        pointEntry.forEach( ( f7key, dimInfo ) -> {
            f7KeyMap.put( f7key, dimInfo.get( "number" ) );
            f7KeyMap.put( dimInfo.get( "number" ), f7key );
        } );
        return f7KeyMap;
    }

    /**
     * @return 从界面获取的页面模板信息
     */
    private ITemplateModel getTemplateModelFromShowParam() {
        // The template JSON is read from the page cache first and otherwise from the form
        // parameter, which is then cached. The JSON is parsed again on every call, so each caller
        // gets its own model object.
        String customParam = getCache( "TemplateModel" );
        if (customParam == null) {
            customParam = (String) getView().getFormShowParameter().getCustomParam( "TemplateModel" );
            setCache( "TemplateModel", customParam );
        }
        if (customParam == null) {
            return null;
        }
        return TemplateModelJSONUtil.parseITemplateModel( customParam );
    }

    /**
     * 是否需要初始化数据
     *
     * @return true 页面模板参数为空时需要初始化，false需要构造模板参数
     */
    private boolean isNeedInitData() {
        // Only the form parameter is checked here, not the cache, so the choice stays the same
        // when refreshPage runs again.
        Object customParam = getFormCustomParam( "TemplateModel" );
        return customParam == null;
    }

    /**
     * After binding, the floating-panel area is shown only when the form was opened in floating
     * style, and then each dimension's visibility is applied from the share setting.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData( e );
        //根据配置信息设置界面中维度是否可见
        getView().setVisible( isFloatShow(), "eb_dopanel" );
        setPanelDimVisible();
    }

    private void setPanelDimVisible() {
        // Without a "querysetting" form parameter, nothing is hidden and the parent page is not
        // messaged. The check reads the form parameter, not the cache that updateDimPanelVisible
        // fills.
        if (StringUtils.isEmpty((String) getFormCustomParam( "querysetting" ))) {
            return;
        }
        //配置信息
        ShareSettingDto shareSetting = getShareSetting();
        Map<String, String> dimVisible = shareSetting.getDimVisible();
        //维度面板0隐藏1显示
        boolean isNoVisibleRowDim = setPanelDimVisible( "row", dimVisible );
        boolean isNoVisibleColDim = setPanelDimVisible( "col", dimVisible );
        boolean isNoVisiblePageDim = setPanelDimVisible( "page", dimVisible );
        
        // In floating mode the visibility changes above are the only effect; the parent page is
        // not messaged.
        if (isFloatShow()) {
            return;
        }
        // If all three areas are empty the parent is told to close the designer, otherwise to show
        // it. This keeps the parent's panel in step with the visible content.
        if (isNoVisibleRowDim && isNoVisibleColDim && isNoVisiblePageDim) {//全部隐藏
            CommandParam commandParam = new CommandParam( "eb_rptquerydesigner", "eb_reportqueryprocess", "close_designer" );
            sendMsg( getView(), commandParam );
        } else {
            CommandParam commandParam = new CommandParam( "eb_rptquerydesigner", "eb_reportqueryprocess", "show_designer" );
            sendMsg( getView(), commandParam );
        }
    }
    
    private boolean isMyShareNode() {
         return (boolean) getFormCustomParam( "isMyShareNode" );
    }

    /**
     * Hides each control whose dimension number maps to "0" in dimVisible and shows every other
     * one, including numbers missing from the map. The area's parent panel is hidden when nothing
     * stays visible, and in that case the method returns true.
     */
    private boolean setPanelDimVisible(String panel, Map<String, String> dimVisible) {
        boolean isNoVisibleDim = false;

        List<Map<String, String>> panelDimInfo = getPointEntry( panel );
        int visibleDimCount = 0;
        for(final Map<String, String> dimInfo:panelDimInfo){
            String sign = dimInfo.get( "sign" );
            String number = dimInfo.get( "number" );
            // Only the exact string "0" hides a control; any other value, or none, shows it.
            if ("0".equals( dimVisible.get( number ) )) {
                getView().setVisible( false, sign );
            } else {
                visibleDimCount++;
                getView().setVisible( true, sign );
            }
        }

        // Example: a row area with two controls, both set to "0", hides "rowdimpanel1" and returns
        // true.
        if (visibleDimCount == 0) {
            getView().setVisible( false, getDimParentPanelKey( panel ) );
            isNoVisibleDim = true;
        } else {
            getView().setVisible( true, getDimParentPanelKey( panel ) );
        }
        return isNoVisibleDim;
    }

    /**
     * Any panel name other than "row" or "col" maps to the page parent panel.
     */
    private String getDimParentPanelKey(String panel) {
        if (panel.equals( "row" )) {
            return "rowdimpanel1";
        } else if (panel.equals( "col" )) {
            return "coldimpanel1";
        }
        return "pagedimpanel1";
    }

    /**
     * 获取配置
     *
     * @return ShareSettingDto
     */
    private ShareSettingDto getShareSetting() {
        // The cached setting wins over the form parameter, because updateDimPanelVisible replaces
        // the cache when the parent sends a new setting. Without either, an empty ShareSettingDto
        // is returned.
        ShareSettingDto shareSettingDto = new ShareSettingDto();
        String querysetting = getCache( "querysetting" );
        if (querysetting == null) {
            querysetting = (String) getFormCustomParam( "querysetting" );
        }
        if (querysetting != null) {
            shareSettingDto = SerializationUtils.fromJsonString( querysetting,
                    ShareSettingDto.class );
            // The cache is written back after parsing so later calls skip the form parameter.
            setCache( "querysetting", querysetting );
        }
        return shareSettingDto;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener( e );

        // Buttons and the floating and list switch keys are registered here; row and column text
        // controls get their click listener in onGetControl.
        List<String> clickCtrKeys = Arrays.asList( "btn_addrowpart", "btn_addcolpart", "designer_float", "designer_switchlist", "btn_ok", "btn_cancel" );
        addClickListeners( clickCtrKeys.toArray( new String[0] ) );

        Set<String> allF7Keys = getAllF7Keys();
        // Only page controls open a base-data F7 and need the beforeF7Select hook. Removing keys
        // affects only the returned key set, because "allPoint" itself is cached as a JSON string.
        allF7Keys.removeIf( key -> !key.endsWith( "page" ) );

        addF7SelectListener( this, allF7Keys.toArray( new String[0] ) );

        addTabListeners();
    }

    private void addTabListeners() {
        Tab designer_row_tab = this.getControl( "rowtabap" );
        Tab designer_col_tab = this.getControl( "coltabap" );

        // Both tab controls share one handler, and switchRowColPart tells row from column by
        // whether the tab key contains "row".
        designer_row_tab.addTabSelectListener( this::designerTabSelected );
        designer_col_tab.addTabSelectListener( this::designerTabSelected );

    }

    private void designerTabSelected(TabSelectEvent tabSelectEvent) {
        switchRowColPart( tabSelectEvent.getTabKey() );
    }

    /**
     * Returns the key set of a newly built map, so callers may change it without touching the
     * cache.
     */
    private Set<String> getAllF7Keys() {
        Map<String,Map<String, String>>  pointEntry = getPointEntry();
        return pointEntry.keySet();
    }

    @Override
    public void customEvent(final CustomEventArgs e ) {
        super.customEvent( e );

        // The "drop" event comes from dragging a dimension control. "closeTab" and "closeTabs"
        // come from closing one or several partition tabs, and e.getKey() says whether the tab
        // control was the row one.
        String name = e.getEventName();

        if ("drop".equals( name )) {
            this.doDropEvent( e );
        } else if ("closeTab".equals( name )) {
            delRowColPart( "rowtabap".equals( e.getKey() ), e.getEventArgs() );
        } else if ("closeTabs".equals( name )) { // 批量删除
            delMultiRowColPart("rowtabap".equals( e.getKey() ), e.getEventArgs());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click( evt );

        // The default branch handles the dynamic dimension controls, whose keys
        // ReportQueryHelper.checkControlKey recognizes.
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "btn_ok":
                returnTemplateModelData( true, "refreshReport", true, false );
                break;
            case "btn_addrowpart":
                this.addRowColPart( true );
                break;
            case "btn_addcolpart":
                this.addRowColPart( false );
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                // The Entity dimension opens a range F7 that can also select by property; every
                // other dimension opens the general multi-select range F7.
                boolean doStr = ReportQueryHelper.checkControlKey( key );
                if (doStr) {
                    String dimNumByCtrlKey = getDimNumByCtrlKey( key );
                    if( SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) ) {
                        showOrgSelect( evt );
                        break;
                    }
                    this.doDimMulSelectClick( evt );
                }
        }

    }

    /**
     * Reloads the layout and cache from the form parameters, redraws the controls, and then
     * submits as if OK were clicked. The parent's "designer_cancel" command uses the same path to
     * throw away unsaved edits.
     */
    private void refreshPage() {
        loadPageInfo();
        initPageData();
        // Simulating the OK click makes the parent receive a "refreshReport" template right after
        // loading, with validation and tips turned on.
        click( new ClickEvent( getControl( "btn_ok" ) ) );
    }

    /**
     * Opens the range F7 for the organization dimension. It is filtered by model and, in the
     * target-designer case, by mapped long numbers. The closed callback returns to fillOrgSelect
     * with the control key as action id.
     */
    private void showOrgSelect(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        List<QFilter> qFilters = new ArrayList<>( 16 );
        qFilters.add( new QFilter( "model", "=", getModelId() ) );
        addTargetDataFilter(SysDimensionEnum.Entity.getNumber(), qFilters);

        // Row controls are recognized by the "_row" suffix. The sign sent to the F7 is the
        // partition cache key, e.g. "<key>_rowpart1".
        String cacheCurTabF7Key = getCurPartF7Key( key, getCurRowColTabKey( key.endsWith( "_row" ) ) );
        //未设置type的成员默认为member
        String content = getPageCache().get( cacheCurTabF7Key );
        // Entries cached without a "type" are given the member type before the F7 opens, so that
        // F7 and fillDimInfo treat old entries as plain members.
        if(StringUtils.isNotEmpty( content )) {
            List<Map<String, String>> membColl =  ( List<Map<String, String>>) SerializationUtils.fromJsonString( content, List.class );
            for(Map<String, String> stringMap:membColl){
                String type = stringMap.get( "type" );
                if (StringUtils.isEmpty( type )) {
                    stringMap.put( "type", RangeF7PropertyCataEnum.Member.getIndex() );
                }
            }
            setCache( cacheCurTabF7Key, SerializationUtils.toJsonString( membColl ) );
        }


        CloseCallBack closeCallBack = new CloseCallBack( this, key );
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack( closeCallBack );
        param.setOpenProperty( true );
        param.setqFilters( qFilters );
        param.setSign( cacheCurTabF7Key );
        // The view cannot be switched when the designer was opened from the target designer.
        param.setEnableView( !isFromTargetCusReport() ); //来自指标设计器时不允许切换视图

        // Decompose relations can be queried and permission is checked in the F7 for organization
        // selection.
        param.setQueryDecompose(true);
        param.setNeedPermCheck(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter( formShowParameter );

        Long dataSetId = getDataSetId();
        // The business model is taken from the dataset, as in doDimMulSelectClick.
        param.setBizModelId( getModelCacheHelper().getBusModelByDataSet( dataSetId ) );

        // Uses the view cached for this partition key, or the dataset's view when none is cached.
        Long viewId = getDimViewId( cacheCurTabF7Key, SysDimensionEnum.Entity.getNumber(), dataSetId );
        CustomF7utils.openCustomF7Range( getModelId(), SysDimensionEnum.Entity.getNumber(), viewId, this.getView(), param );
    }

    /**
     * 用以判断是否是来源于指标设计器
     */
    private boolean isFromTargetCusReport() {
        // True only when a "targetPkId" parameter is present and the cached tab is "tab_dimset".
        // Both conditions are needed, so the same parameter on another tab changes nothing.
        return  StringUtils.isNotEmpty(getPkIdFromTargetData()) && "tab_dimset".equals( getCache( "cache_tab" ) );
    }

    /**
     * Handles commands from the parent report-query page. Most of them build a template through
     * returnTemplateModelData with different flags (show tips, stop on the first failure, skip
     * member-value checks) and send it back under the same operation name.
     */
    public void dealMsg(CommandParam com) {
        switch (com.getOperation()) {
            case "openFloatDesigner": // 切换到浮动维度设计器
                // The template is sent without tips or validation so the floating designer can
                // open with whatever is selected, and this view then closes.
                returnTemplateModelData( false, "openFloatDesigner", false, false );
                this.getView().close();
                break;
            case "openFloatDesignerShare": // 从分享页签切换到浮动维度设计器
                returnTemplateModelData( false, "openFloatDesignerShare", false, false );
                this.getView().close();
                break;
            case "checkExistRptTarScheme": // 判断是否存在指标分解方案
                returnTemplateModelData( false, "checkExistRptTarScheme", false, false );
                break;
            case "checkBeforeInterst": // 收藏之前检查是否维度都选择有成员
                returnTemplateModelData( true, "checkBeforeInterst", true, false );
                break;
            case "checkBeforeSaveInterest": // 保存收藏之前检验
                returnTemplateModelData( true, "checkBeforeSaveInterest", true, false );
                break;
            case "checkBeforeShare": // 分享之前检验
                returnTemplateModelData( true, "checkBeforeShare", true, false );
                break;
            case "openDesignerListPage": // 打开我的查询页面，不校验成员值
                // Opening the query list keeps the checks but skips missing-member messages, so
                // the current layout can be listed even when some partitions are empty.
                returnTemplateModelData( true, "openDesignerListPage", true, true );
                break;
            case "loadReport": // 加载报表
                returnTemplateModelData( false, "loadReport", true, false );
                break;
            case "loadFixReport": // 加载固定报表
                returnTemplateModelData( false, "loadFixReport", true, false );
                break;
            case "updateDimPanelVisible": // 更新显示的维度
                updateDimPanelVisible(com);
                break;
            case "designer_cancel":
                // Cancel reloads the page from the original parameters, which drops drag and
                // selection changes held only in the cache.
                refreshPage( );
                break;
            case "designer_ok":
                returnTemplateModelData( true, "refreshReport", true, false );
                break;
            default:

                break;
        }
    }

    private void updateDimPanelVisible(CommandParam com) {

        // Expects the share setting JSON as the first parameter and ignores the command when no
        // parameter is given.
        List<Object> param = com.getParam();
        if (param.size() < 1) {
            return;
        }

        //获取共享设置信息，并保存到缓存中
        String shareSettingDtoCache = (String) param.get( 0 );
        // Caching the setting first matters because getShareSetting prefers the cache. The
        // visibility pass below only runs when the form was opened with a "querysetting"
        // parameter.
        setCache( "querysetting", shareSettingDtoCache );
        //执行隐藏维度
        setPanelDimVisible();
    }

    /**
     * Returns the cached template JSON, or shows a tip and returns null when none has been cached
     * yet.
     */
    public String getCacheTemplateModel() {
        String templateModelCache = getCache( "TemplateModel" );
        if(!StringUtils.isEmpty(templateModelCache)){
            return templateModelCache;
        }
        getView().showTipNotification( ResManager.loadKDString( "\u8bf7\u5148\u6784\u5efa\u62a5\u8868\u6a21\u677f", "ReportQueryDesigner_2", "epm-eb-formplugin" ) );
        return null;
    }

    /**
     * dialog关闭回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack( evt );

        // Callbacks come back with the control key as action id. Keys starting with "rowdim" or
        // "coldim" are accepted as well.
        String actionId = evt.getActionId();

        // The Entity dimension goes to fillOrgSelect, which keeps the type of each entry. The
        // others go through range expansion in callBackDimMulSelectClick.
        if (ReportQueryHelper.checkControlKey( actionId ) || ((actionId != null) && (actionId.startsWith( "rowdim" ) || actionId.startsWith( "coldim" )))) {//已选维度回调
            String dimNumByCtrlKey = getDimNumByCtrlKey( actionId );
            if( SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) ) {
                fillOrgSelect( evt );
                return;
            }
            callBackDimMulSelectClick( evt );
        }
    }

    private void fillOrgSelect(ClosedCallBackEvent evt) {

        // Stores the organization range F7 result for the current partition without expanding
        // ranges. Each entry keeps its scope, pid and type, so property-based selections survive
        // until fillDimInfo resolves them.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }

        String actionId = evt.getActionId();
        List<Map<String, String>> list = new ArrayList<>( 16 );
        for (DynamicObject returnDatum : returnData) {
            int scope = returnDatum.getInt( "scope" );
            String pid = returnDatum.getString( "pid" );
            String type = returnDatum.getString( "type" );
            String number = returnDatum.getString( "number" );
            String name = returnDatum.getString( "name" );

            Map<String, String> map = new HashMap<>( 6 );
            // The member id is read from the "mid" field of the returned rows, not from "id".
            map.put( "id", returnDatum.getString( "mid" ) );
            map.put( "scope", String.valueOf( scope ) );
            map.put( "number", number );
            map.put( "name", name );
            map.put( "pid", pid );
            map.put( "type", type );
            list.add( map );
        }

        // View ids chosen in the F7 are copied to the parent page before the selection is cached.
        cacheViewId();

        List<String> names = list.stream().map( memMap -> memMap.get( "name" ) ).collect( Collectors.toList() );
        String nameText = String.join( ",", names );
        this.getModel().setValue( actionId, nameText );

        // The current tab is read for the row or column tab control, chosen by the "_row" suffix,
        // so the selection goes to the partition the user is looking at.
        String curPartTabKey = getCurRowColTabKey( actionId.endsWith( "_row" ) );
        String cacheF7ValueKey = getCurPartF7Key( actionId, curPartTabKey );
        setCache( cacheF7ValueKey, SerializationUtils.toJsonString( list ) );

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged( e );

        String key = e.getProperty().getName();
        // Only dynamic dimension controls, whose keys start with "ebf7_", keep a cache entry in
        // step with their value.
        if (key.startsWith( "ebf7_" )) {
            setSingleF7Cache( e );
        }
    }

    private void setSingleF7Cache(PropertyChangedArgs e) {

        // Page controls cache their single member as a JSON map. For row and column controls only
        // clearing matters, because their members are cached by the F7 callbacks.
        String ctrlKey = e.getProperty().getName();
        if (ctrlKey.endsWith( "page" )) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A cleared page control removes its cache entry. createTemplateModel then reports the
            // missing member, unless the entry is marked hidden with a value other than "1".
            if (newValue == null) {
                clearCache( ctrlKey );
                return;
            }
            Map<String, String> map = new LinkedHashMap<>( 16 );
            map.put( "id", newValue.getString( "id" ) );
            map.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
            map.put( "number", newValue.getString( "number" ) );
            map.put( "name", newValue.getString( "name" ) );
            map.put( "pid", "" );

            setCache( ctrlKey, SerializationUtils.toJsonString( map ) );
        } else if (ctrlKey.endsWith( "row" ) || ctrlKey.endsWith( "col" )) {

            // Row and column text is read back from the data entity. An empty value means the user
            // cleared the box, so the current partition's list is dropped.
            String value = this.getModel().getDataEntity().getString( ctrlKey );

            String curRowColTabKey = getCurRowColTabKey( ctrlKey.endsWith( "row" ) );
            if (StringUtils.isEmpty( value )) {
                clearCache( getCurPartF7Key( ctrlKey, curRowColTabKey ) );
            }
        }
    }

    private void callBackDimMulSelectClick(ClosedCallBackEvent evt) {
        //多维成员选择回调数据
        String actionId = evt.getActionId();
        // Handles the multi-select F7 result for row and column controls. Both return shapes are
        // turned into maps with id, scope, number, name and pid. After view ids are synced to the
        // parent, analyseRange expands the ranges and caches the result.
        if (evt.getReturnData() == null) {
            return;
        }
        if (ReportQueryHelper.checkControlKey( actionId ) || ((actionId != null) && actionId.startsWith( "ebf7_" ))) {//已选维度回调
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>( 16 );

            // A DynamicObjectCollection keeps each row's scope and pid. In a
            // ListSelectedRowCollection every row is taken as a single member with its parentId as
            // pid.
            if (evt.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        Map<String, String> map = new HashMap<>( 16 );
                        map.put( "id", rows.get( i ).getString( "memberid" ) );
                        map.put( "scope", rows.get( i ).getString( "scope" ) );
                        map.put( "number", rows.get( i ).getString( "number" ) );
                        map.put( "name", rows.get( i ).getString( "name" ) );
                        map.put( "pid", rows.get( i ).getString( "pid" ) );
                        buildMultiSelectF7ReturnValue( sb, rows.get( i ).getString( "name" ), rows.size(), i );
                        list.add( map );
                    }
                }

            } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {

                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        String name = rows.get( i ).getDataMap().get( "name" ).toString();
                        Map<String, String> map = new HashMap<>( 16 );
                        map.put( "id", rows.get( i ).getDataMap().get( "memberid" ).toString() );
                        // List selections carry no range, so the scope is fixed to the
                        // single-member value.
                        map.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
                        map.put( "number", rows.get( i ).getDataMap().get( "number" ).toString() );
                        map.put( "name", name );
                        map.put( "pid", rows.get( i ).getDataMap().get( "parentId" ).toString() );
                        buildMultiSelectF7ReturnValue( sb, name, rows.size(), i );
                        list.add( map );
                    }
                }

            }
            // View ids are synced before analyseRange, which reads the cached view id of the
            // current partition.
            cacheViewId();
            analyseRange( actionId, list );
        }
    }

    private void cacheViewId() {
        // Copies every page-cache entry whose key ends in "viewId" to the parent view's page
        // cache. Nothing is copied when there is no such entry or no parent view.
        Map<String, String> cachedViewIds = new HashMap<>( 16 );
        getPageCache().getAll().forEach( ( k, v ) -> {
            if (k.endsWith( "viewId" )) {
                cachedViewIds.put( k, v );
            }
        } );
        //将viewId同步到父页面缓存
        IFormView view = null;
        // The parent view is fetched inside the condition, so the copy is skipped when there is no
        // parent view.
        if (cachedViewIds.size() > 0 && ( view = getView().getParentView()) != null) {
            view.getPageCache().put( cachedViewIds );
        }
    }

    /**
     * Appends the name and adds a comma after every element except the last, e.g. "A", "B", "C"
     * becomes "A,B,C".
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int size, int index) {
        if (index == size - 1) {
            sb.append( name );
        } else {
            sb.append( name ).append( "," );
        }
    }

    /**
     * 对多选F7返回值进行处理
     * 按范围展开所选成员并去重
     *
     * @param list
     * @param actionId
     * @return
     */
    private List<Map<String, String>> getMultiSelectF7ReturnValue(List<Map<String, String>> list, String actionId) {

        // Expands each selected member by its scope within the partition's view and returns
        // single-scope entries with no duplicates. Each selected member is placed ahead of its
        // range members, and ids already seen are skipped. Example: A chosen with a scope holding
        // A1 and A2, plus A1 chosen again, gives A, A1, A2 and then A1, which becomes A, A1, A2.
        // An unknown control key gives an empty list.
        List<Map<String, String>> listNew = new ArrayList<>( 16 );
        List<Member> tempMemberList = new ArrayList<>( 16 );

        String number = getDimNumByCtrlKey( actionId );
        if (StringUtils.isEmpty( number )) {
            return listNew;
        }

        String curRowColTabKey = getCurRowColTabKey( actionId.endsWith( "row" ) );
        String curPartF7Key = getCurPartF7Key( actionId, curRowColTabKey );
        // The view comes from the current partition's cache entry, or from the dataset when that
        // entry is missing, so expansion follows the view the user picked in the F7.
        long viewId = getDimViewId( curPartF7Key, number, getDataSetId() );

        for (Map<String, String> map : list) {
            List<Member> curDimMems = new ArrayList<>( 16 );
            // The scope must be an integer string; Integer.parseInt throws for anything else.
            List<Member> members = ModelCacheServiceHelper.getMember( getModelCacheHelper().getModelobj(),
                    number, viewId, map.get( "number" ), Integer.parseInt( map.get( "scope" ) ) );
            Member selMemMap = null;
            for (Member member : members) {
                if (map.get( "number" ).equals( member.getNumber() )) {
                    selMemMap = member;
                } else {
                    curDimMems.add( member );
                }
            }
            // 所选成员排在最前
            if (selMemMap != null) {
                tempMemberList.add( selMemMap );
            }
            // 范围成员添加到临时集合后面
            tempMemberList.addAll( curDimMems );
        }
        // 集合中再无数据 直接返回空集合
        if (!tempMemberList.isEmpty()) {
            // 防止范围成员和单个成员之间的重复
            Set<Long> selectIdSet = new LinkedHashSet<>( 16 );
            // LinkedHashSet.add returns false for an id already seen, which removes duplicates and
            // keeps first-seen order.
            for (Member selMember : tempMemberList) {
                Long selMemberId = selMember.getId();
                if (selectIdSet.add( selMemberId )) {
                    // Members not found in this view are dropped, so an id that is valid in the
                    // model but outside the view is discarded.
                    Member member = getModelCacheHelper().getMember( number, viewId, selMemberId );
                    if (member == null) {
                        continue;
                    }
                    Map<String, String> memberMap = new HashMap<>( 16 );

                    memberMap.put( "id", member.getId().toString() );
                    // Every output entry is single scope, because its range has already been
                    // expanded.
                    memberMap.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
                    memberMap.put( "number", member.getNumber() );
                    memberMap.put( "name", member.getName() );
                    memberMap.put( "pid", member.getParentId().toString() );
                    listNew.add( memberMap );
                }
            }
        }

        return listNew;
    }

    private long getMulSelViewId(String actionId) {
        // Reads the view id cached under actionId + "viewId" and returns 0 when nothing is cached.
        long viewId = 0L;
        String viewIdStr = getCache( actionId + "viewId" );
        if (!StringUtils.isEmpty( viewIdStr )) {
            viewId = Long.parseLong( viewIdStr );
        }
        return viewId;
    }


    /**
     * Returns the property name of the F7 field as the control key; it is protected so subclasses
     * can map the key in another way.
     */
    protected String getBeforeF7Key(BeforeF7SelectEvent e) {
        return e.getProperty().getName();
    }

    /**
     * F7 选择前监听：打开带成员权限控制的单选F7，并追加列表过滤
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // For page controls whose dimension is known, this replaces the standard list with a
        // single-select member F7 for that dimension. The F7 is bound to the dataset's business
        // model and uses the control's cached view, and the same filters as the range F7 are
        // added. The custom-dimension list filter is applied whether or not a dimension was found.
        String key = getBeforeF7Key( e );
        String dimNumber = getDimNumByCtrlKey( key );
        if (StringUtils.isNotEmpty( dimNumber )) {
            e.getFormShowParameter().getCustomParams().put( "sign", key );
            Long modelId = getModelId();
            // The return class is ListSelectedRow, so the selection comes back through the
            // base-data field's normal value change and propertyChanged.
            MemberF7Parameter f7Param = NewF7Utils.singleF7( modelId, NewF7Utils.getDimension( modelId, dimNumber ), ListSelectedRow.class.getName() );

            Long dataSetId = getDataSetId();
            f7Param.setDatasetId( dataSetId );
            f7Param.setBusModelId( ReportQueryHelper.getDataModelByDataSetId( dataSetId ) );

            // The control key itself is the cache key for a page control's view, since page
            // dimensions have no partitions.
            Long viewId = getDimViewId( key, dimNumber, dataSetId );
            f7Param.setViewId( viewId );
            f7Param.setEnableView( !isFromTargetCusReport() ); //来自指标设计器时不允许切换视图

            List<QFilter> qFilterList = new ArrayList<>( 10 );

            // Offset-entry organizations are hidden from the page organization F7.
            if ("Entity".equals( dimNumber )) {
                qFilterList.add( new QFilter( "isoffsetentry", "=", false ) );
            }
            addTargetDataFilter(dimNumber, qFilterList);
            f7Param.addCustomFilter( qFilterList );
            f7Param.setHideDecompose(false);
            NewF7Utils.openF7( e, f7Param );
        }
        //按自定义维度过滤条件限制F7列表
        setListShowFilter( e );
    }
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a control key to its dimension number for callers that implement the interface, and
        // returns "" for unknown keys.
        return getDimNumByCtrlKey(controlKey);
    }

    private void setListShowFilter(BeforeF7SelectEvent e) {
        // Does nothing unless a "customdimfielter" map is cached, which maps a dimension number to
        // the member numbers allowed for it.
        if (StringUtils.isEmpty( getCache( "customdimfielter" ) )) {
            return;
        }
        String f7Kkey = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Both maps are rebuilt from the cache, so this can run before getPointEntry has been
        // called in this request.
        Map<String, Map<String, String>> allMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString( getCache( "allPoint" ), Map.class );
        Map<String, List<String>> customMap = (Map<String, List<String>>) SerializationUtils.fromJsonString( getCache( "customdimfielter" ), Map.class );
        // The first dimension key matching the control's dimension number, ignoring case, adds a
        // "number in" filter to the list parameters; later keys are ignored.
        if (allMap.containsKey( f7Kkey )) {
            String f7Entity = allMap.get( f7Kkey ).get( "number" );
            //customMap键为维度,值为过滤对象number
            for (Map.Entry<String, List<String>> entity : customMap.entrySet()) {
                if (entity.getKey().equalsIgnoreCase( f7Entity )) {
                    // The cast to ListShowParameter above assumes the F7 opens a list form.
                    listShowParameter.getListFilterParameter().getQFilters().add( new QFilter( "number", "in", entity.getValue() ) );
                    break;
                }
            }
        }
    }

    private void doDimMulSelectClick(EventObject evt) {

        // Opens the range F7 for a row or column control. It is filtered by model and by target
        // mappings, uses the partition's view, and returns to closedCallBack with the control key
        // as action id.
        String key = ((Control) evt.getSource()).getKey();
        String number = getDimNumByCtrlKey( key );
        if (StringUtils.isEmpty( number )) {
            return;
        }
        Long modelId = getModelId();
        Long dataSetId = getDataSetId();
        Long bizModel = getModelCacheHelper().getBusModelByDataSet( dataSetId );

        List<QFilter> qFilters = new ArrayList<>( 16 );
        qFilters.add( new QFilter( "model", "=", modelId ) );
        addTargetDataFilter(number, qFilters);

        // Row or column is decided by "row" appearing anywhere in the key, whereas other methods
        // check the suffix.
        String curRowColTabKey = getCurRowColTabKey( key.contains( "row" ) );
        String cacheCurTabF7Key = key + "_" + curRowColTabKey;

        // The cache key "<control>_<tab>" is the same as getCurPartF7Key and is the sign passed to
        // the F7.
        long viewId = getDimViewId( cacheCurTabF7Key, number, dataSetId );
        String value = this.getModel().getDataEntity().getString( key );
        // When the text box has been emptied, the partition cache is removed before the F7 opens,
        // so cleared members are not kept.
        if (StringUtils.isEmpty( value )) {//文本框值清空时，删除缓存
            getView().getPageCache().remove( cacheCurTabF7Key );
        }

        RangeF7Param param = new RangeF7Param();
        param.setBizModelId( bizModel );
        param.setDatasetId( dataSetId );
        param.setCloseCallBack( new CloseCallBack( this, key ) );
        param.setqFilters( qFilters );
        // The sign tells the F7 which partition cache entry belongs to this control.
        param.setSign( cacheCurTabF7Key );
        param.setEnableView( !isFromTargetCusReport() ); //来自指标设计器时不允许切换视图
        param.setNeedPermCheck( true );

        //可查询分解关系
        param.setQueryDecompose(true);

        CustomF7utils.openCustomF7Range( modelId, number, viewId, this.getView(), param );

    }

    private void addTargetDataFilter(String number, List<QFilter> qFilters) {
        // 来自指标设计器时按映射成员长编码过滤
        if(isFromTargetCusReport()) {
            // In the target-designer case this restricts members to the mapped subtrees. Each long
            // number cached under "cache_tar_<dim>" becomes a prefix match on longnumber, and the
            // matches are OR'ed together. Example: cached ["A","B"] gives longnumber like "A%" or
            // longnumber like "B%". Without that cache or outside the target case no filter is
            // added.
            String tarCacheKey = "cache_tar_"+number;
            String tarCache = getCache(tarCacheKey);
            if(StringUtils.isNotEmpty(tarCache) ) {
                List<String> longNumbers = (List<String>) SerializationUtils.fromJsonString( tarCache, List.class );
                if(CollectionUtils.isNotEmpty(longNumbers)) {
                    // The first prefix starts the filter and each further one is OR'ed in, so one
                    // added QFilter covers all mapped subtrees.
                    QFilter qFilter = new QFilter("longnumber", "like", longNumbers.get(0)+ "%");
                    if(longNumbers.size()>1){
                        for (int i = 1; i < longNumbers.size(); i++) {
                            qFilter.or(new QFilter("longnumber", "like", longNumbers.get(i)+ "%"));
                        }
                    }
                    qFilters.add(qFilter);
                }
            }
        }

    }

    /**
     * Returns the view id cached under sign + "viewId". A missing sign, a missing entry or a
     * cached 0 falls back to the dataset's view for the dimension, so the result is the dataset
     * view whenever nothing else was chosen.
     */
    protected long getDimViewId(String sign, String dimNumber, long dataSetId) {
        long viewId = 0L;
        if (sign != null && getPageCache().get( sign + "viewId" ) != null) {
            viewId = Long.parseLong( getPageCache().get( sign + "viewId" ) );
        }
        // 缓存中无视图时取数据集的视图
        if (viewId == 0) {
            // A cached "0" also falls back to the dataset view.
            viewId = ReportQueryHelper.getDimViewId( dataSetId, dimNumber, true );
        }
        return viewId;
    }

    /**
     * 拖拽事件
     *
     * @param e
     */
    private void doDropEvent(CustomEventArgs e) {

        // Handles a drop of one dimension control onto a panel or onto another control. After the
        // "allPoint" map has been rearranged, the dynamic fields are rebuilt and the panels
        // redrawn from the cache.
        String eventArgs = e.getEventArgs();
        String[] msg = translateMessage( eventArgs );
        String target = msg[0];
        String source = msg[1];

        //过滤已选维度拖动事件
        if (ReportQueryHelper.checkControlKey( source )) {

            // A drag whose source is not a dimension control is ignored.
            interChange( target, source );

            this.getModel().getDataEntity();

            // The control keys change when a dimension moves between areas (e.g. "_row" becomes
            // "_col"), so the entity properties have to be rebuilt before the redraw.
            bindCtrlMapping();

            // Redraws the panels and reloads values, and reapplies dimension locks in the target
            // case.
            initPageData();

        }

    }

    private void interChange(String target, String source) {

        // Moves dimension source into area target and updates "allPoint", the field lists and the
        // member caches. A move inside an area only reorders. A move into the page area keeps the
        // first member of the current partition. A move from page to row or column copies the page
        // member into every partition of the new area. A move between row and column copies the
        // current partition's list into every target partition.
        String sourcePanel = "";
        //所有维度集合
        Map<String,Map<String, String>>  dimMap = getPointEntry();
        if (dimMap.containsKey( source )) {
            sourcePanel = dimMap.get( source ).get( "panel" );
        }

        long dataSetId = getDataSetId();

        boolean targetIsF7Control = target.startsWith( "ebf7" );
        String targetControl = targetIsF7Control ? target : null;

        // When the drop lands on a control, target becomes that control's panel and the control is
        // kept as the insertion point. The control is then expected to exist in "allPoint".
        target = targetIsF7Control ? dimMap.get( target ).get( "panel" ) : target;

        // An unknown source or an empty target leaves the order as it is, but the map and field
        // lists are still cached again.
        if (StringUtils.isEmpty( sourcePanel ) || StringUtils.isEmpty( target )) {
            setAllDimCtrlCache( dimMap );
            setAllDimCache( dimMap );
            return;
        }
        // The source's area comes from its key suffix, e.g. "_row" gives "rowdimpanel". It is
        // compared below with the "panel" values, which end in "1".
        String sourceOwner = getParentPanel( source );
        //判断拖拽目标是否与源相同
        if (sourcePanel.equals( target )) {
            // A move inside the same area keeps all member caches and only changes the order.
            Map<String, String> sourceF7Key = dimMap.get( source );
            Map<String,Map<String, String> > newDimMap = new LinkedHashMap<>( 16 );
            if (targetControl == null) {
                // Putting an existing key into a LinkedHashMap keeps its place, so a drop onto the
                // area itself leaves the order as it was.
                dimMap.put( source, sourceF7Key );
            } else {
                // The map is rebuilt with the source placed just before the target control and
                // removed from its old place.
                dimMap.forEach( ( dim, dimInfo ) -> {
                    if (targetControl.equals( dim )) {
                        newDimMap.put( source, sourceF7Key );
                    }
                    if (!dim.equals( source )) {
                        newDimMap.put( dim, dimInfo );
                    }
                } );
                dimMap.clear();
                dimMap.putAll( newDimMap );
            }
        } else if ("pagedimpanel1".equals( target )) {

            // The new key is the source's base key plus "_page". updataDimMap moves the info entry
            // to that key and points its panel and sign at the page area.
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix( source );
            String f7Key = baseF7Key + "_page";
            updataDimMap( f7Key, source, target, dimMap, targetControl );
            //拖拽到页面维度时,将该维度当前分区缓存的第一个成员传递到页面维度中
            String sourceCacheF7Key = source + "_" + getCurRowColTabKey( "rowdimpanel1".equals( sourcePanel ) );
            // Reads the source's member list for the partition currently shown in the area it is
            // leaving.
            String dimIdStr = getCache( sourceCacheF7Key );
            if (!StringUtils.isEmpty( dimIdStr )) {//不为空则替换
                long sourceDimViewId = getDimViewId( sourceCacheF7Key, getDimNumByCtrlKey( f7Key ), dataSetId );
                List<Map<String, String>> curDimMap = (List<Map<String, String>>) SerializationUtils.fromJsonString( dimIdStr, List.class );
                if (curDimMap.size() > 0) {
                    // Only the first member is kept, because a page control holds one member; its
                    // view id moves with it.
                    setCache( f7Key, SerializationUtils.toJsonString( curDimMap.get( 0 ) ) );
                    cacheCurPartDimViewId( f7Key, sourceDimViewId );
                }
            }
            //从各分区中移除源维度及其缓存
            updateRowColPartAfterMoveOut( source );
            //移动页面维度到行列维度
        } else if ("pagedimpanel".equals( sourceOwner ) && ("rowdimpanel1".equals( target ) || "coldimpanel1".equals( target ))) {

            // Page to row or column: the new control key gets the target area's suffix.
            String suffix = "rowdimpanel1".equals( target ) ? "row" : "col";
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix( source );
            String f7Key = baseF7Key + "_" + suffix;
            updataDimMap( f7Key, source, target, dimMap, targetControl );
            //维度移动到行列分区,将该维度的页面维度缓存传递到所有行列分区中

            if (getCache( source ) != null) {
                // The page selection becomes a one-element list that is cached for every partition
                // of the target area, together with the page's view id.
                Map<String, String> curDimMap = (Map<String, String>) SerializationUtils.fromJsonString( getCache( source ), Map.class );
                if (curDimMap != null) {
                    long dimViewId = getDimViewId( source, getDimNumByCtrlKey( f7Key ), dataSetId );
                    List<Map<String, String>> list = new ArrayList<>( 10 );
                    list.add( curDimMap );
                    // The target area's partition list decides how many copies are written.
                    List<String> tabKeys = getRowColPartTabKeys( "rowdimpanel1".equals( target ) );
                    for (String tabKey : tabKeys) {
                        String cutPartF7Key = getCurPartF7Key( f7Key, tabKey );
                        setCache( cutPartF7Key, SerializationUtils.toJsonString( list ) );
                        cacheCurPartDimViewId( cutPartF7Key, dimViewId );
                    }
                }
            }
            //清除页面维度缓存，并加入各行列分区
            clearCache( source );
            // The page control's own cache and view id are removed, and the new key is added to
            // every partition's key list of the target area.
            clearCurPartDimViewId( source );
            updateRowColPartAfterMoveIn( f7Key );
            //行列之间拖拽
        } else if (("rowdimpanel".equals( sourceOwner ) && "coldimpanel1".equals( target ))
                || ("coldimpanel".equals( sourceOwner ) && "rowdimpanel1".equals( target )) ) {

            String suffix = "rowdimpanel1".equals( target ) ? "row" : "col";
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix( source );
            String f7Key = baseF7Key + "_" + suffix;
            updataDimMap( f7Key, source, target, dimMap, targetControl );
            //当前分区缓存f7值传递到目标的所有分区中

            String sourceCacheF7Key = getCurPartF7Key( source, getCurRowColTabKey( "rowdimpanel".equals( sourceOwner ) ) );
            // Row to column or column to row: the list comes from the tab currently selected in
            // the source area.
            String dimsStr = getCache( sourceCacheF7Key );
            if (!StringUtils.isEmpty( dimsStr )) {//不为空则传递
                // The same member list and view id go to every partition of the target area.
                List<String> tabKeys = getRowColPartTabKeys( "rowdimpanel1".equals( target ) );
                long sourceDimViewId = getDimViewId( sourceCacheF7Key, getDimNumByCtrlKey( f7Key ), dataSetId );
                for (String tabKey : tabKeys) {
                    String cutPartF7Key = getCurPartF7Key( f7Key, tabKey );
                    setCache( cutPartF7Key, dimsStr );
                    cacheCurPartDimViewId( cutPartF7Key, sourceDimViewId );
                }

            }
            //行列拖拽到行列,更新各分区的维度缓存
            updateRowColPartAfterSwitch( f7Key, source );
        }
        // Both the raw map and the per-area field lists are cached again, so later reads see the
        // new layout.
        setAllDimCtrlCache( dimMap );
        setAllDimCache( dimMap );
    }

    /**
     * 设置所有维度集合
     *
     */
    private void setAllDimCtrlCache(Map<String,Map<String, String> > ctlsMap) {
        // Writing "allPoint" also refreshes the base-key mapping, so both caches stay in step.
        getPageCache().put( "allPoint", SerializationUtils.toJsonString( ctlsMap ) );
        setBaseF7Mapping( ctlsMap );
    }

    private void setBaseF7Mapping(Map<String,Map<String, String> > allDimMap) {
        //获取有效控件
        Map<String, String> allDimCtrlMap = new LinkedHashMap<>( 16 );

        // Maps each control's base key (its prefix, from ReportQueryHelper) to the current full
        // key, so a dimension can be found whichever area it is in now.
        Set<String> f7CtrlSet = allDimMap.keySet();
        for (String f7Ctrl : f7CtrlSet) {
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix( f7Ctrl );
            allDimCtrlMap.put( baseF7Key, f7Ctrl );
        }
        setCache( "f7_basemapping_cache", SerializationUtils.toJsonString( allDimCtrlMap ) );
    }


    private void updataDimMap(String f7Key, String sourceF7, String target, Map<String,Map<String, String> >  dimMap, String targetControl) {

        // The entry is moved to its new key and the old key is then removed. Inserting first keeps
        // the position chosen when a target control is given.
        addDimMap( f7Key, sourceF7, target, dimMap, targetControl );
        dimMap.remove( sourceF7 );
    }

    private void addDimMap(String f7Key, String sourceF7, String target, Map<String,Map<String, String> >  dimMap, String targetControl) {

        // The source's info map is changed in place, so the old and new keys share one map until
        // the old key is removed.
        Map<String, String> map = dimMap.get( sourceF7 );
        map.put( "panel", target );
        map.put( "sign", f7Key );

        // Without a target control, the new key goes to the end of the map.
        if (targetControl == null) {
            dimMap.put( f7Key, map );
        } else {
            // With a target control, the new key is placed just before it by rebuilding the map in
            // order.
            Map<String,Map<String, String> >  newDimMap = new LinkedHashMap<>( 16 );
            dimMap.forEach( ( dim, dimInfo ) -> {
                if (targetControl.equals( dim )) {
                    newDimMap.put( f7Key, map );
                }

                newDimMap.put( dim, dimInfo );
            } );
            dimMap.clear();
            dimMap.putAll( newDimMap );
        }

    }

    /**
     * 获取f7控件父面板标识
     *
     * @param source
     * @return
     */
    private String getParentPanel(String source) {

        // Maps a control key's suffix to its area panel, ignoring case, e.g. "page" gives
        // "pagedimpanel". An empty key or an unknown suffix gives "".
        String result = "";
        if (StringUtils.isEmpty( source )) {
            return result;
        }


        String suffix = ReportQueryHelper.getCtrlKeySuffix( source );
        if (suffix.equalsIgnoreCase( "page" )) {
            result = "pagedimpanel";
        } else if (suffix.equalsIgnoreCase( "row" )) {
            result = "rowdimpanel";
        } else if (suffix.equalsIgnoreCase( "col" )) {
            result = "coldimpanel";
        }

        return result;
    }

    /**
     * 对移动事件传出的数据进行处理
     *
     * @param text
     * @return
     */
    private String[] translateMessage(String text) {
        //去掉中括号
        text = text.substring( 1, (text.length() - 1) );

        //以逗号分隔
        String[] msg = text.split( "," );
        //去掉每项首尾的引号
        for (int i = 0; i < msg.length; i++) {
            // Removes the first and last character of every item. Example: ["a","b"] has its
            // brackets removed to give "a","b", is split at commas and loses the quotes to give
            // target a and source b. Items that themselves contain commas would be split wrongly.
            msg[i] = msg[i].substring( 1, msg[i].length() - 1 );
        }
        return msg;
    }

    /**
     * 加载数据集维度
     */
    protected void loadDatasetDimData() {

        //model信息
        Long modelId = getModelId();
        //数据集信息
        Long datasetId = getDataSetId();

        //数据集与维度关联关系Map
        Map<String, List<DynamicObject>> dataSetDimDysMap = getDataSetDimDysMap(modelId, datasetId);

        //初始化默认维度参数
        initDefaultPanelDims( dataSetDimDysMap, modelId, datasetId );

    }

    /**
     * 加载面板维度数据
     */
    private void loadDimPanelData() {

        // Builds one dynamic page with row, column and page areas from "allPoint", in the order
        // the map holds. It sends the page to the client and then sets drag and drop for the
        // current tab.
        Page page = new Page();

        //所有行维度集合
        buildUpdateAreaPanel( getPointEntry( "row" ), page, "rowdimpanel" );
        //所有列维度集合
        buildUpdateAreaPanel( getPointEntry( "col" ), page, "coldimpanel" );
        //所有页面维度集合
        buildUpdateAreaPanel( getPointEntry( "page" ), page, "pagedimpanel" );

        // The page is sent with setPage before updatePage, and controls are marked draggable only
        // after that.
        setPage( getView(), page );
        page.updatePage( this.getView() );
        // Drag and drop is enabled only on the "tab_dimset" tab.
        allDrag( getView(), page );
    }

    public void buildUpdateAreaPanel(List<Map<String, String>> pageDimList, Page page, String areaPanel) {

        // 设置所有已选维度
        Area area = new Area( areaPanel );
        // Every element shares one style object with a left margin only, and has a fixed height,
        // width and font size and a vertical label.
        Element f7;
        Style sl = getStyle();

        for (Map<String, String> dimInfo : pageDimList) {
            if (dimInfo != null) {
                String number = dimInfo.get( "number" );
                String name = dimInfo.get( "name" );
                String sign = dimInfo.get( "sign" );
                // Page areas show a base-data editor that displays names. Row and column areas
                // show a text editor that also carries the dimension number.
                if ("pagedimpanel".equals( areaPanel ) || "listpagedimpanel".equals( areaPanel )) {
                    f7 = new BaseEditElement( name, sign, SysDimensionEnum.getMemberTreemodelByNumber( number ) );
                    ((BaseEditElement) f7).setDisplayProp( "name" );
                } else {
                    f7 = new TextEditElement( name, sign, SysDimensionEnum.getMemberTreemodelByNumber( number ) );
                    ((TextEditElement) f7).setNumber( number );
                }
                // The "memList" entry starts as null and "id" gets the dimension id from the info
                // map.
                f7.addUserObject( "memList", null );
                f7.addUserObject( "id", dimInfo.get( "id" ) );
                // Height and width are fixed, so long member lists are not shown in full.
                f7.setHeight( new LocaleString( "45px" ) );
                f7.setStyle( sl );
                f7.setWidth( new LocaleString( "220px" ) );
                f7.setFontSize( 12 );
                f7.setFieldTextAlign( "left" );
                f7.setLabelDirection( "v" );
                area.addElement( f7 );
            }
        }

        page.addArea( area );
    }

    private Style getStyle() {
        // Sets only a 10px left margin and zero on the other sides.
        Style sl = new Style();//组件样式
        Margin mg = new Margin();//边距
        mg.setTop( "0" );
        mg.setBottom( "0" );
        mg.setRight( "0" );
        mg.setLeft( "10px" );
        sl.setMargin( mg );
        return sl;
    }

    /**
     * 加载分区数据
     */
    private void loadPartitionData() {

        //所有页面维度集合
        List<Map<String, String>> pageDimList = getPointEntry( "page" );
        //行列维度加载

        initRowColDimData( true );
        // Row text is filled first, then column text, then each page control's base-data value
        // from its cached single member.
        initRowColDimData( false );
        // Page controls without a cached member keep whatever value they already have.
        for (Map<String, String> dimInfo : pageDimList) {
            String sign = dimInfo.get( "sign" );
            String cache = getCache( sign );
            if (StringUtils.isEmpty( cache )) {
                continue;
            }

            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString( cache, Map.class );
            // The cached id string is turned into a long for the base-data field, which loads the
            // member by id.
            getModel().setValue( sign, IDUtils.toLong( map.get( "id" ) ) );
        }

        getView().updateView( "pagedimpanel" );
    }

    /**
     * 初始化页签维度数据
     *
     * @param isRow
     */

    private void initRowColDimData(boolean isRow) {

        // Shows the member names cached for the tab currently selected. For each control key of
        // that partition it joins the cached names into the text box, or empties the box when
        // nothing is cached. Nothing is written when no tab is selected.
        Tab tab = (Tab) this.getControl( isRow ? "rowtabap" : "coltabap" );
        String currentTab = tab.getCurrentTab();

        if (currentTab != null) {
            List<String> curPartF7Keys = getCurPartF7Keys( currentTab );
            for (String curPartF7Key : curPartF7Keys) {
                String cache = getCache( curPartF7Key );

                // The control key is found by removing "_" + tab key from the cache key, e.g.
                // "ebf7_metric_row_rowpart1" gives "ebf7_metric_row".
                String f7Key = curPartF7Key.replace( "_" + currentTab, "" );
                if(cache!=null && StringUtils.isNotEmpty( cache )) {

                    List<Map<String, String>> map = (List<Map<String, String>>) SerializationUtils.fromJsonString( cache, List.class );
                    List<String> names = map.stream().map( e -> e.get( "name" ) ).collect( Collectors.toList() );

                    getModel().setValue( f7Key, String.join( ",", names ) );
                } else {
                    // An empty value keeps the previous partition's names from being shown on a
                    // partition that has none.
                    getModel().setValue( f7Key, "" );
                }


            }

        }

        getView().updateView( isRow ? "rowdimpanel" : "coldimpanel" );
    }

    private void returnTemplateModelData(boolean isNeedShowTips, String operationKey, boolean isCheck, boolean noCheckMemberValue) {
        // Builds a template from the cache and sends it to the parent with operationKey. Nothing
        // is sent unless the tab is "tab_dimset" or "tab_myinterest", or when createTemplateModel
        // returns null after a failed check.
        ITemplateModel templateModel = null;
        String tab = getCache( "cache_tab" );
        if (tab == null) {
            tab = (String) getFormCustomParam( "cache_tab" );
        }
        // The tab is read from the cache and otherwise from the form parameter, and one of the two
        // is expected to be present.
        if (tab.equalsIgnoreCase( "tab_dimset" ) || tab.equalsIgnoreCase( "tab_myinterest" )) {
            Long dataSetId = getDataSetId();
            templateModel = createTemplateModel( dataSetId, isNeedShowTips, isCheck, noCheckMemberValue );
        }
        if (templateModel == null) {
            return;
        }


        // The parameters go in this order: current node id, operation key, template JSON,
        // "allPoint" JSON, and in the target case the lock set as Base64.
        List<Object> params = new ArrayList<>();
        params.add( getCurNodeId() );
        params.add( operationKey );
        params.add( TemplateModelJSONUtil.toJSONString( templateModel ) );
        //所有维度集合,追加缓存信息
        params.add( SerializationUtils.toJsonString( this.getPointEntry() ) );
        // The locked dimensions are sent only in the target-designer case.
        if (isFromTargetCusReport()) {//追加锁定维度
            params.add( getCache( "needLockDim" ) );
        }

        // Sent from "eb_rptquerydesigner" to "eb_reportqueryprocess" with the operation
        // "dimdesigner".
        CommandParam commandParam = new CommandParam( "eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner" );
        commandParam.setParam( params );
        sendMsg( getView(), commandParam );
    }

    private boolean isFromShare() {

        // True when a share record exists for the current user as receiver, with status "A", the
        // current model, and the number of the current tree node. The node is found in the cached
        // tree, and a missing tree, node or node data gives false.
        QFilter qFilter1 = new QFilter( "receiver", "=", ReportQueryHelper.getUserId() );
        QFilter qFilter2 = new QFilter( "sharestatus", "=", "A" );
        QFilter qFilter3 = new QFilter( "modelid", "=", getModelId() );

        String curTreeNodId = getCurNodeId();
        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return false;
        }
        // The node is searched for in the tree that was passed in as a form parameter.
        TreeNode curNode = root.getTreeNode( curTreeNodId, 10 );
        if (curNode == null) {
            return false;
        }
        Map<?, ?> dataMap = (Map<?, ?>) curNode.getData();
        if (dataMap == null) {
            return false;
        }
        QFilter qFilter4 = new QFilter( "number", "=", dataMap.get( "number" ) );
        QFilter qfilter = qFilter1.and( qFilter2 ).and( qFilter3 ).and( qFilter4 );
        // Only the existence of such a record is checked; no row is loaded.
        return QueryServiceHelper.exists( "eb_reportshare", qfilter.toArray() );

    }

    private TreeNode getCacheTreeNode() {
        // The tree arrives as a JSON form parameter and is parsed again on each call. Without it
        // the result is null.
        Object formCustomParam = getFormCustomParam( "cache_tree_node" );
        if (formCustomParam != null) {
            return SerializationUtils.fromJsonString( formCustomParam.toString(), TreeNode.class );
        }
        return null;
    }

    private String getReportQueryId() {

        // Reads the "reportqueryid" form parameter, which is assumed to be a string.
        String reportqueryId = (String) getFormCustomParam( "reportqueryid" );
        return reportqueryId;
    }

    private String getCurNodeId() {

        // Reads the "cur_node_id" form parameter, which becomes the first command parameter sent
        // to the parent.
        String reportqueryId = (String) getFormCustomParam( "cur_node_id" );
        return reportqueryId;
    }

    private ITemplateModel createTemplateModel(Long dataSetId, Boolean isNeedShowTips, Boolean isCheck, Boolean noCheckMemberValue) {

        // Builds a temporary template from the cache. Page dimensions get one member each, row and
        // column partitions get their member lists with metric members in the metric's area, and
        // fixed partition and header settings plus hidden default dimensions are added. Validation
        // is driven by the flags. isCheck returns null on the first failure, isNeedShowTips shows
        // tips, and noCheckMemberValue skips empty-partition errors. Permission failures in
        // fillDimInfo always return null.
        Long modelId = getModelId();
        Long bizModelId = getModelCacheHelper().getBusModelByDataSet( dataSetId );

        ITemplateModel templateModel = newTemplateModel( dataSetId, null );
        //页面维度
        List<Map<String, String>> page = new ArrayList<>( 16 );
        List<Map<String, String>> row = new ArrayList<>( 16 );
        List<Map<String, String>> rank = new ArrayList<>( 16 );
        // The entry lists are emptied so that only the layout in the cache ends up in the
        // template.
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();

        // Records whether Currency was placed in an area. If it was not, Currency is added as a
        // hidden dimension with its default member.
        boolean hasCurrency = false;

        Map<String,Map<String, String>>  allDimMap = getPointEntry();
        //所有维度集合
        List<Map<String, String>> valueList = new ArrayList<>( allDimMap.values() );
        Map<String, String> metricDimMap = null;//指标维度

        // Partition key lists are read once and used both for validation and for writing view ids.
        List<String> curRowTabKeys = getRowColPartTabKeys( true );
        List<String> curColTabKeys = getRowColPartTabKeys( false );
        for (Map<String, String> map : valueList) {

            // The metric entry is found by its sign prefix, so the metric partition can be read in
            // fillDimInfo.
            if (map.get( "sign" ) != null && map.get( "sign" ).startsWith( "ebf7_metric" )) {
                metricDimMap = map;
            }

            if ("pagedimpanel1".equals( map.get( "panel" ) )) {
                String value = getCache(map.get( "sign" ));//页面
                // A page dimension is reported as missing when it has no "hide" key or hide is "1"
                // and nothing is cached, or when the cached value is "{}". The "{}" case is what
                // setDefaultSingleDim caches when no permitted member is found. A dimension whose
                // hide value is anything else may stay empty.
                if ((((!map.containsKey("hide") || map.get("hide").equalsIgnoreCase("1")) && (value == null || StringUtils.isEmpty( value ))) || "{}".equals( value ))) {
                    // The modelCacheHelper field is used directly here; it is set by earlier
                    // getModelCacheHelper calls, such as the one at the start of this method.
                    if (noCheckMemberValue == false) {
                        Dimension dimension = modelCacheHelper.getDimension( map.get( "number" ) );
                        String dimName = dimension != null ? dimension.getName() : "";
                        String resFormat = ResManager.loadResFormat( "\u8bf7\u9009\u62e9\u9875\u9762\u7ef4[%1]\u6210\u5458\u3002", "ReportQueryDesigner_4", "epm-eb-formplugin",
                                dimName );
                        showViewMsg( resFormat, isNeedShowTips );

                        if (isCheck) {
                            return null;
                        }
                    }

                }

                page.add( map );
            } else if ("coldimpanel1".equals( map.get( "panel" ) )) {
                int i = 0;
                for (String partKey : curColTabKeys) {
                    i++;
                    String partF7Key = map.get( "sign" ) + "_" + partKey;
                    // A partition passes when its cache holds a non-empty JSON list. Otherwise its
                    // number goes into the message, and the number is left out when the area has
                    // only one partition.
                    if (getCache( partF7Key ) != null && !StringUtils.isEmpty( getCache( partF7Key ) ) && ((List<Map<String, String>>) SerializationUtils.fromJsonString( getCache( partF7Key ), List.class )).size() != 0) {
                        continue;
                    } else {
                        if (noCheckMemberValue) {
                            continue;
                        }
                        // Example: with three column partitions an empty second one is reported as
                        // partition 2; with a single partition no number is shown.
                        String partIndex = curColTabKeys.size() == 1 ? "" : String.valueOf( i );

                        String resFormat = ResManager.loadResFormat( "\u8bf7\u9009\u62e9[\u5217\u533a%1]\u7684[%2]\u6210\u5458\u3002", "ReportQueryDesigner_5", "epm-eb-formplugin", partIndex, map.get( "name" ) );
                        showViewMsg( resFormat, isNeedShowTips );
                        if (isCheck) {
                            return null;
                        }
                    }
                }
                rank.add( map );
            } else if ("rowdimpanel1".equals( map.get( "panel" ) )) {
                int i = 0;
                for (String partKey : curRowTabKeys) {
                    i++;
                    String partF7Key = map.get( "sign" ) + "_" + partKey;

                    String value = getCache( partF7Key );

                    // Same check as for columns, except the cached value is read into a variable
                    // before being parsed.
                    if (value == null || StringUtils.isEmpty( value ) || ((List<Map<String, String>>) SerializationUtils.fromJsonString( getCache( partF7Key ), List.class )).size() == 0) {
                        if (noCheckMemberValue) {
                            continue;
                        }

                        String partIndex = curRowTabKeys.size() == 1 ? "" : String.valueOf( i );
                        String resFormat = ResManager.loadResFormat( "\u8bf7\u9009\u62e9[\u884c\u533a%1]\u7684[%2]\u6210\u5458\u3002", "ReportQueryDesigner_6", "epm-eb-formplugin", partIndex, map.get( "name" ) );
                        showViewMsg( resFormat, isNeedShowTips );

                        if (isCheck) {
                            return null;
                        }
                    }
                }
                row.add( map );
            }

            // Currency counts as used in whichever area it is placed.
            if (map.get( "number" ).equals( SysDimensionEnum.Currency.getNumber() )) {
                hasCurrency = true;
            }
        }


        // 行、列维度至少含有一个非指标维度
        if (row.size() < 1 || (row.size() == 1 && "ebf7_metric_row".equals( row.get( 0 ).get( "sign" ) ))) {
            // A row area holding only the metric dimension is rejected, as is an empty one.
            // Without isCheck only the tip is shown and building goes on.
            showViewMsg( ResManager.loadKDString( "\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u884c\u7ef4\u5ea6\uff0c\u884c\u7ef4\u5ea6\u81f3\u5c11\u542b\u6709\u4e00\u4e2a\u4e0d\u662f\u5ea6\u91cf\u7684\u7ef4\u5ea6\u3002", "ReportQueryDesigner_7", "epm-eb-formplugin" ), isNeedShowTips );
            // The failure only stops building when isCheck is true; with isCheck false the
            // template is still returned.
            if (isCheck) {
                return null;
            }
        }
        if (rank.size() < 1 || (rank.size() == 1 && "ebf7_metric_col".equals( rank.get( 0 ).get( "sign" ) ))) {
            showViewMsg( ResManager.loadKDString( "\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u5217\u7ef4\u5ea6\uff0c\u5217\u7ef4\u5ea6\u81f3\u5c11\u542b\u6709\u4e00\u4e2a\u4e0d\u662f\u5ea6\u91cf\u7684\u7ef4\u5ea6\u3002", "ReportQueryDesigner_8", "epm-eb-formplugin" ), isNeedShowTips );
            if (isCheck) {
                return null;
            }
        }

        //填充页面维度
        for (Map<String, String> entry : page) {
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            dimensionEntry.setDimension( new DefaultDimension( Long.valueOf( entry.get( "id" ) + "" ), entry.get( "name" ), entry.get( "number" ), Integer.valueOf( entry.get( "seq" ) ) ) );

            // A page dimension with nothing cached is left out of the template rather than
            // rejected, since validation above has already run.
            String cacheValue = getCache( entry.get( "sign" ) );
            if (cacheValue == null) {
                continue;
            }

            Map<String, Object> valueDy = (Map<String, Object>) SerializationUtils.fromJsonString( cacheValue, Map.class );
            String memName = (String) valueDy.get( "name" );
            Long memId = IDUtils.toLong(valueDy.get( "id" ));

            Set<Long> hasPermMemberIds = DimMembPermHelper.getReadPermMembIds( entry.get( "number" ), modelId, bizModelId, true );
            // A permission check here blocks only when isCheck is true; without it the member is
            // added anyway.
            if (hasPermMemberIds != null && !hasPermMemberIds.contains( memId )) {
                if (isCheck) {
                    getView().showErrorNotification(ResManager.loadResFormat( "\u5f53\u524d\u7528\u6237\u6ca1\u6709\u3010%1\u3011\u7ef4\u5ea6\uff08%2\uff09\u7684\u6210\u5458\u8bfb\u53d6\u6743\u9650","ReportQueryDesigner_9", "epm-eb-formplugin",entry.get( "name" ) ,memName ));
                    return null;
                }

            }
            dimensionEntry.addOneMember( new DefaultDimMember( IDUtils.toLong( valueDy.get( "id" ) ), valueDy.get( "name" ) + "",
                    valueDy.get( "number" ) + "", RangeEnum.ONLY.getIndex() ) );

            templateModel.addPagemembentry( dimensionEntry );
            // Views are stored only for page dimensions whose member tree is an entity or
            // user-defined tree, as setDimensionViews decides.
            setDimensionViews(templateModel,entry.get( "entity" ), entry.get( "number" ),getDimViewId( entry.get( "sign" ), entry.get( "number" ), dataSetId ));
        }

        //行列分区
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();

        // The metric's area is taken from which metric key is in "allPoint"; null when there is
        // none.
        Boolean isInRow = getMetricPosition();
        dimensionEntry.setMetricInRow( isInRow );

        // Property definitions for the row and column dimensions are loaded once and passed to
        // fillDimInfo for each member.
        Map<Long, List<PropertyObj>> dimPropertys = TemplateModelHelper.getDimensionPropertys( templateModel.getModelId(), row, rank );
        //存入行维度
        for (Map<String, String> entry : row) {
            DefaultDimension dimEntity = new DefaultDimension( Long.valueOf( entry.get( "id" ) + "" ), entry.get( "name" ), entry.get( "number" ), Integer.valueOf( entry.get( "seq" ) ) );
            dimensionEntry.addRowdimension( dimEntity );
            for (int i = 0; i < curRowTabKeys.size(); i++) {
                // The view key is the dimension number plus "_r" and a zero-based index, e.g.
                // "Account_r0" for the first row partition. buildPartitionInfo reads the same tag.
                setDimensionViews(templateModel,entry.get( "entity" ),entry.get( "number" ) + "_" + "r" + i,
                        this.getDimViewId( getCurPartF7Key( entry.get( "sign" ), curRowTabKeys.get( i ) ), entry.get( "number" ), dataSetId ));
            }
        }
        //存入列维度
        for (Map<String, String> entry : rank) {
            DefaultDimension dimEntity = new DefaultDimension( Long.valueOf( entry.get( "id" ) + "" ), entry.get( "name" ), entry.get( "number" ), Integer.valueOf( entry.get( "seq" ) ) );
            dimensionEntry.addColdimension( dimEntity );
            for (int i = 0; i < curColTabKeys.size(); i++) {
                setDimensionViews(templateModel,entry.get( "entity" ),entry.get( "number" ) + "_" + "c" + i,
                        this.getDimViewId( getCurPartF7Key( entry.get( "sign" ), curColTabKeys.get( i ) ), entry.get( "number" ), dataSetId ));
            }
        }

        //分区设置
        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        templateModel.setPartitionSetting( partitionSetting );

        // The partition start cell and time offset are fixed values here, as the parsed strings
        // show.
        String fg = "A1";
        String tf = "0";
        String tfc = "10";
        PartitionInfo partitionInfo = new PartitionInfo( fg, null );//行列分区配置
        partitionInfo.setTimeOffset( new TimeOffset( Integer.parseInt( tf ), Integer.parseInt( tfc ) ) );

        // "actdata" in the form "partition.row.N" or "partition.rank.N" marks partition N of the
        // rows or the columns as holding actual data. Example: "partition.rank.2" gives column
        // partition 2.
        String actdata = getCache( "actdata" );
        if (actdata != null) {
            if (actdata.startsWith( "partition.row" )) {
                partitionInfo.setActualDataInRow( true );
                // The part after the prefix must be an integer, otherwise parseInt throws.
                int intStr = Integer.parseInt( actdata.substring( "partition.row.".length() ) );
                partitionInfo.setActualDataPartitionNumber( intStr );
            } else if (actdata.startsWith( "partition.rank" )) {
                partitionInfo.setActualDataInRow( false );
                int intStr = Integer.parseInt( actdata.substring( "partition.rank.".length() ) );
                partitionInfo.setActualDataPartitionNumber( intStr );
            }
        }

        partitionSetting.setPartitionInfo( partitionInfo );
        //表头设置
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>( 16 );
        headerAreaSetting.setHeaderTable( headerTable );
        headerAreaSetting.setHeaderAreaInfo( headerAreaInfo );
        templateModel.setHeadAreaSetting( headerAreaSetting );

        // Columns are filled before rows, and each call replaces its area's partition list on
        // partitionSetting.
        boolean existError1 = fillDimInfo( partitionSetting, "coldimpanel1", rank, metricDimMap, dimPropertys, modelId, bizModelId, isCheck );
        boolean existError2 = fillDimInfo( partitionSetting, "rowdimpanel1", row, metricDimMap, dimPropertys, modelId, bizModelId, isCheck );
        // fillDimInfo has already shown its error, so null is returned without another tip.
        if (existError1 || existError2) {
            return null;
        }

        // 重建隐藏维度
        templateModel.getHidedimentry().clear();
        // The hidden list is rebuilt from the cached dimension list on every call.
        for (IDimension d : allDims) {
            // Kept as hidden: Scenario, Process, and Currency when no area holds it. Example: a
            // layout without Currency gives three hidden dimensions, each with the default member
            // number from getDefaultDimMember.
            if (d.getNumber().equals( SysDimensionEnum.Scenario.getNumber() ) == false
                    && d.getNumber().equals( SysDimensionEnum.Process.getNumber() ) == false
                    && (hasCurrency || d.getNumber().equals( SysDimensionEnum.Currency.getNumber() ) == false)) {
                continue;
            }
            IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
            dimEntry.setDimension( new DefaultDimension( d.getId(), d.getName(), d.getNumber(), d.getDSeq() ) );
            dimEntry.setMember( new DefaultDimMember( null, null, getDefaultDimMember( d.getNumber() ), 0 ) );
            templateModel.addHidedimentry( dimEntry );
        }



        return templateModel;
    }

    /**
     * 初始化并缓存所有维度列表
     */
    private void setAllDims(Boolean forceRefresh) {
        // With no model id nothing is loaded or cached, and allDims stays as it was.
        if (getModelId() == 0) {
            return;
        }
        // Unless a refresh is forced, the serialized list in the cache is reused; otherwise it is
        // rebuilt from the model cache.
        if (forceRefresh == false && getCache( "cache_alldims" ) != null) {
            allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes( getCache( "cache_alldims" ) );
        } else {
            List<Dimension> dims = getModelCacheHelper().getDimensionList();
            allDims = new ArrayList<>( 16 );
            dims.forEach( ( d )->{
                IDimension dim = new DefaultDimension();
                dim.setId( d.getId() );
                dim.setNumber( d.getNumber() );
                dim.setName( d.getName() );
                dim.setDSeq( d.getSeq() );
                dim.setMemberModel( d.getMemberModel() );
                dim.setFieldMapped( d.getFieldMapped() );
                allDims.add( dim );
            } );
        }

        // The list is cached again on both paths, so the cache always holds the current list.
        setCache( "cache_alldims", ObjectSerialUtil.toByteSerialized( allDims ) );
    }
    /**
     * 获取默认成员
     */
    private String getDefaultDimMember(String dimNumber) {
        // Returns the fixed default member number for a set of system dimensions, and null for any
        // other dimension.
        String defaltDimMember = null;
        if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
            defaltDimMember = "NoScenario";
        }else if (dimNumber.equals(SysDimensionEnum.Process.getNumber())) {
            defaltDimMember = "IRpt";
        }else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            defaltDimMember = "EntityInput";
        }else if(dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
            defaltDimMember = "Budget";
        }else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
            defaltDimMember = "CNone";
        }else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {
            defaltDimMember = "ICNone";
        } else if (dimNumber.equals( SysDimensionEnum.ChangeType.getNumber() )) {
            defaltDimMember = "CurrentPeriod";
        }
        return defaltDimMember;
    }

    private boolean fillDimInfo(IPartitionSetting partitionSetting, String panel, List<Map<String, String>> dimtypeMap, Map<String, String> metricDim, Map<Long, List<PropertyObj>> dimPropertys, Long modelId, Long bizModelId, boolean isCheck) {

        // Fills one area's partitions on partitionSetting. Each tab key gets one partition, with
        // one entry for each non-metric dimension holding its cached members, plus the metric
        // members when the metric is in this area. Returns true after showing an error when
        // permission or resolution fails, so the caller gives up. Returns false otherwise.
        List<RowColPartition> rowColPartition = new ArrayList<>( 10 );
        if (panel.equals( "rowdimpanel1" )) {
            partitionSetting.setRowPartition( rowColPartition );
        } else {
            partitionSetting.setColPartition( rowColPartition );
        }

        // The number of partitions follows the cached tab list of the area, not the template that
        // was loaded.
        List<String> tabKeys = getRowColPartTabKeys( panel.equals( "rowdimpanel1" ) );
        getDataSetId();
        for (String tabKey : tabKeys) {
            RowColPartition p = new RowColPartition();
            rowColPartition.add( p );

            List<IRowColDimensionEntry> pe = new ArrayList<>( 16 );
            p.setRowColDimensionEntries( pe );

            for (Map<String, String> dimtype : dimtypeMap) {

                String key = dimtype.get( "sign" );

                // The metric control never becomes a normal dimension entry, because its members
                // go into the partition's metric list below.
                if (key.equals( "ebf7_metric_row" ) || key.equals( "ebf7_metric_col" )) {
                    continue;
                }
                IRowColDimensionEntry rcde = new DefaultRowColDimensionEntry();
                pe.add( rcde );

                String number = dimtype.get( "number" );

                DefaultDimension dimEntity = new DefaultDimension( Long.valueOf( dimtype.get( "id" ) + "" ), dimtype.get( "name" ), number, Integer.valueOf( dimtype.get( "seq" ) ) );
                rcde.setDimension( dimEntity );
                List<IDimensionMember> members = new ArrayList<>( 16 );
                rcde.setMembers( members );

                String curPartF7Key = getCurPartF7Key( key, tabKey );
                // Dimensions with nothing cached in this partition still get an entry with an
                // empty member list.
                if (getCache( curPartF7Key ) != null && StringUtils.isNotEmpty( getCache( curPartF7Key ) )) {
                    List<Map<String, Object>> dimMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonString( getCache( curPartF7Key ), List.class );
                    List<Long> memIds = new ArrayList<>( 10 );
                    String memModel = dimtype.get( "entity" )+"";
                    // 是否组织维度
                    boolean isEntity = SysDimensionEnum.Entity.getNumber().equals( number );
                    // The permission set is read once per dimension and partition; null means no
                    // restriction.
                    Set<Long> permMemIds = DimMembPermHelper.getPermMembIds( number, modelId, bizModelId, DataPermTypeEnum.READ, true );
                    // The custom-property query runs with the ids of all cached members.
                    Map<Long, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties( dimMaps.stream().map( mem -> IDUtils.toLong( mem.get( "id" ) ) ).collect( Collectors.toList() ), memModel );
                    // Organization entries are handled one by one because they can be property
                    // selections, which must be turned into real members before permission can be
                    // judged.
                    if (isEntity) {
                        StringBuilder errorMsg = new StringBuilder();
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate( modelId );
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );
                        for (Map<String, Object> map : dimMaps) {
                            String type = map.get( "type" )+"";
                            long id = IDUtils.toLong(map.get( "id" ));
                            String name = map.get( "name" )+"";
                            String dimNumber=map.get( "number" )+"";
                            // Entries without a type count as plain members, as in showOrgSelect.
                            if(StringUtils.isEmpty( type )){
                                type = RangeF7PropertyCataEnum.Member.getIndex();
                            }
                            boolean valid=true;
                            DefaultDimMember dimMember ;
                            if (RangeF7PropertyCataEnum.Member.getIndex().equals( type )) {
                                // With isCheck, a member without permission is named in the error
                                // text and left out. Without isCheck it is kept.
                                if (isCheck) {
                                    if ( permMemIds != null && permMemIds.contains( id ) == false) {
                                        errorMsg.append(name).append("\u3001");
                                        continue;
                                    }
                                }
                                memIds.add( id );
                                dimMember= new DefaultDimMember( IDUtils.toLong( map.get( "id" ) + "" ),
                                        map.get( "name" ) + "", map.get( "number" ) + "", Integer.parseInt( map.get( "scope" ) + "" ) );
                            }    else {
                                Long propId = IDUtils.toLong(map.get( "id" ));
                                // For a property entry, members are looked up by the property
                                // value id. If there are none, the id is taken as a property and
                                // looked up again through its value for the entry's number.
                                if ( RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                                    List<Member> propertyMemberSort = memberPropCache.getMembersByPropValuesNotWithCosmic( modelCacheHelper.getDimension( SysDimensionEnum.Entity.getNumber() ).getId(), propId );
                                    // Example: a property value matching no organization is tried
                                    // once more through its property. If that still gives nothing,
                                    // the entry is invalid and named in the error text.
                                    if (CollectionUtils.isEmpty( propertyMemberSort )) {
                                        CustomProperty property = memberPropCache.getProperty(propId);
                                        if (property != null) {
                                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue( SysDimensionEnum.Entity.getNumber(),property.getNumber(),dimNumber );
                                            propertyMemberSort=memberPropCache.getMembersByPropValuesNotWithCosmic( modelCacheHelper.getDimension( SysDimensionEnum.Entity.getNumber() ).getId(),propertyValue.getId());
                                        }
                                    }
                                    //propId转成memId
                                    if (CollectionUtils.isNotEmpty( propertyMemberSort )) {
                                        // Property members without permission are removed. If none
                                        // remain the entry becomes invalid, although the entry is
                                        // still added to the partition.
                                        if (permMemIds != null) {
                                            // 有查看权限的成员
                                            propertyMemberSort.removeIf( member -> !permMemIds.contains( member.getId() ) );
                                            if (CollectionUtils.isEmpty( propertyMemberSort )) {
                                                errorMsg.append( name ).append( "\u3001" );
                                                valid=false;
                                            }
                                        }
                                    } else {//没有值
                                        errorMsg.append(name).append("\u3001");
                                        valid=false;
                                    }
                                }
                                // A property entry keeps the property id as its member id and its
                                // scope, and is resolved again when the report runs.
                                dimMember= new DefaultDimMember( propId, map.get( "name" ) + "", map.get( "number" ) + "", Integer.parseInt( map.get( "scope" ) + "" ) );
                            }
                            dimMember.setType( type );
                            TemplateModelHelper.setMemProperty( dimMember, memEntitys, rcde.getDimension().getPropertyEntries() );
                            members.add( dimMember );
                            // Only valid entries add an id to memIds; the area fails only when
                            // memIds ends up empty.
                            if (valid) {
                                memIds.add( id );
                            }
                        }
                        // The error is reported when no organization entry survived, even when
                        // isCheck is false.
                        if (memIds.isEmpty() ) {
                            getView().showErrorNotification( ResManager.loadResFormat( "\u5f53\u524d\u7528\u6237\u6ca1\u6709\uff08%1\uff09\u7ef4\u5ea6\u7684\u6210\u5458\u8bfb\u53d6\u6743\u9650\u3002", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get( "name" ) ) );
                            return true;
                        }
                    } else {
                        // For other dimensions all cached ids are checked at once; one id without
                        // permission fails the area, but only with isCheck.
                        memIds = dimMaps.stream().map( mem ->IDUtils.toLong( mem.get( "id" ))).collect( Collectors.toList() );
                        // Without isCheck, members without permission still go into the template.
                        if ( permMemIds != null && permMemIds.containsAll( memIds ) == false && isCheck) {
                            getView().showErrorNotification( ResManager.loadResFormat( "\u5f53\u524d\u7528\u6237\u6ca1\u6709\uff08%1\uff09\u7ef4\u5ea6\u7684\u6210\u5458\u8bfb\u53d6\u6743\u9650\u3002", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get( "name" ) ) );
                            return true;
                        }

                        for (Map<String, Object> map : dimMaps) {
                            DefaultDimMember dimMember = new DefaultDimMember( IDUtils.toLong( map.get( "id" ) + "" ), map.get( "name" ) + "", map.get( "number" ) + "",
                                    Integer.parseInt( map.get( "scope" ) + "" ) );
                            TemplateModelHelper.setMemProperty( dimMember, memEntitys, rcde.getDimension().getPropertyEntries() );
                            members.add( dimMember );
                        }
                    }
                }


                // The metric position is read again for each dimension entry; the code below runs
                // only when the metric sits in this panel's area.
                Boolean isMetricInRow = getMetricPosition();
                if (isMetricInRow == null
                        || (!(isMetricInRow == true && panel.equalsIgnoreCase( "rowdimpanel1" )) && !(isMetricInRow == false && panel.equalsIgnoreCase( "coldimpanel1" ))))
                {
                    continue;
                }


                // This runs once for each non-metric dimension entry, and each pass replaces the
                // partition's metric list with one built fresh from the same cache.
                List<IMetricDimMmeber> metricmembers = new ArrayList<>(16);
                p.setMetricDimMmebers(metricmembers);


                // The metric cache key is the metric sign plus "_" and the tab key, e.g.
                // "ebf7_metric_row_rowpart1". Nothing is set when the key is missing.
                String cacheValue=getCache(metricDim.get("sign")+"_"+tabKey);//指标维度过滤
                if (cacheValue == null) {
                    continue;
                }
                List<Map<String, Object>> metricMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonString( cacheValue, List.class );
                List<Long> memIds = metricMaps.stream().map( mem -> IDUtils.toLong( mem.get( "id" ))).collect( Collectors.toList() );

                Set<Long> permMemIds = DimMembPermHelper.getPermMembIds( "Metric", modelId, bizModelId, DataPermTypeEnum.READ, true );
                // Any metric member without permission fails the whole build when isCheck is true,
                // with a tip instead of an error.
                if ( permMemIds != null && permMemIds.containsAll( memIds ) == false && isCheck) {
                    getView().showTipNotification( ResManager.loadResFormat( "\u5f53\u524d\u7528\u6237\u6ca1\u6709\uff08%1\uff09\u7ef4\u5ea6\u7684\u6210\u5458\u8bfb\u53d6\u6743\u9650", "ReportQueryDesigner_11", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName() ) );
                    return true;
                }
                for (Map<String, Object> map : metricMaps) {
                    IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
                    metricmem.setId( Long.valueOf( map.get( "id" ) + "" ) );
                    metricmem.setNumber( map.get( "number" ) + "" );
                    metricmem.setName( map.get( "name" ) + "" );

                    // A missing "decimalnum" becomes "2".
                    String decimalnum = map.get( "decimalnum" ) == null ? "2" : map.get( "decimalnum" ) + "";
                    metricmem.setDecimalnum( decimalnum );

                    metricmembers.add( metricmem );
                }
            }
        }
        // False means every partition of the area was filled without a blocking error.
        return false;
    }
    private Boolean getMetricPosition() {

        // Returns true when "allPoint" has "ebf7_metric_row", false when it has "ebf7_metric_col",
        // and null when the map is empty or holds neither.
        Map<String,Map<String, String> > pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            return null;
        }
        Set<String> f7Keys = pointEntry.keySet();
        if (f7Keys.contains( "ebf7_metric_row" )) {
            return true;
        }
        if (f7Keys.contains( "ebf7_metric_col" )) {
            return false;
        }
        return null;
    }

    private void setDimensionViews(ITemplateModel templateModel,String memberTree, String sign, Long viewId){
        // Records or removes a view id on the template under sign. This only happens for entity
        // and user-defined member trees; for other trees nothing changes.
        if(templateModel==null || sign==null){
            return;
        }
        // A non-empty view id is stored and an empty one removes the key, so a view reset to none
        // does not stay in the template.
        if("epm_entitymembertree".equals( memberTree ) || "epm_userdefinedmembertree".equals( memberTree)){
            if (IDUtils.isNotEmptyLong( viewId ) ) {
                templateModel.getDimemsionViews().put( sign, viewId);
            }else {
                templateModel.getDimemsionViews().remove( sign);
            }

        }
    }

    private void showViewMsg(String msg, Boolean isShow) {
        if (isShow) {
            getView().showTipNotification( msg );
        }
    }

    private ITemplateModel newTemplateModel(Long dataSetId, DynamicObject rptDy) {
        // Builds a dynamic template base. Given a report row, it copies that row's fields. Given
        // null, as createTemplateModel passes, it creates a temporary id, name and number from the
        // current system time.
        DefaultTemplateModel model = new DefaultTemplateModel();

        BgTemplate templateBaseInfo = new BgTemplate();
        long modelId;
        if (rptDy != null) {
            templateBaseInfo.setId( rptDy.getLong( "id" ) );
            templateBaseInfo.setName( rptDy.getString( "name" ) );
            templateBaseInfo.setNumber( rptDy.getString( "number" ) );
            templateBaseInfo.setDataunit( rptDy.getString( "dataunit" ) );
            modelId = rptDy.getLong( "model_id" );
            templateBaseInfo.setModelID( modelId );
            templateBaseInfo.setCatalog( rptDy.getLong( "reportCatalog_id" ) );
            templateBaseInfo.setVarBase( (String) rptDy.get( "varbaseforeb" ) );
            templateBaseInfo.setDatasetID( dataSetId );
            templateBaseInfo.setBizModel( getModelCacheHelper().getBusModelByDataSet( dataSetId ) );
            templateBaseInfo.setTemplatetype( Integer.parseInt( BgTemplateTypeEnum.DYNAMIC.getNumber() ) );
        } else {
            // The 17-digit timestamp fits in a long and is also used as the name and the number,
            // so two builds in the same millisecond get the same id.
            SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
            Date nowDate = TimeServiceHelper.getCurrentSystemTime();
            String tempId = format.format( nowDate );
            // 生成临时模板id、名称、编码
            templateBaseInfo.setId( Long.parseLong( tempId ) );
            templateBaseInfo.setName( tempId );
            templateBaseInfo.setNumber( tempId );
            templateBaseInfo.setDataunit( "0" );
            modelId = getModelId();
            templateBaseInfo.setModelID( modelId );
            templateBaseInfo.setCatalog( 0L );
            templateBaseInfo.setVarBase( "" );
            templateBaseInfo.setDatasetID( dataSetId );
            templateBaseInfo.setBizModel( getModelCacheHelper().getBusModelByDataSet( dataSetId ) );
            templateBaseInfo.setTemplatetype( Integer.parseInt( BgTemplateTypeEnum.DYNAMIC.getNumber() ) );
        }
        model.setTemplateBaseInfo( templateBaseInfo );
        model.setModelId( modelId );
        return model;
    }

    protected boolean isWebScheme(DynamicObject querySchemeDy) {
        return true;
    }

    private void initDefaultPanelDims(Map<String, List<DynamicObject>> dataSetDimDysMap, Long modelId, Long dataSetId) {
        // Works out the default layout and members. If the user's saved scheme has a template JSON
        // and the call is not from the target designer, that template is loaded and the method
        // returns. Otherwise each dataset dimension is put into the row, column or page area, and
        // controls and default members are cached for each. Target-designer mappings, when
        // present, replace the saved defaults and decide which dimensions get locked.
        IModelCacheHelper modelCache = getModelCacheHelper();

        //用户当前模型下设置方案
        DynamicObject querySchemeDy = ReportQueryHelper.getUserQuerySchemeDy( getUserId(),  modelId, dataSetId, false);

        Map<String,Map<String, String> > userQueryScheme = new HashMap<>( 16 );
        if (querySchemeDy != null) {
            String templateModelJson = querySchemeDy.getString( "templatemodel" );
            String dataJson = querySchemeDy.getString( "data" );
            // The saved template is ignored in the target case, so mapped members are used there
            // rather than the user's layout.
            if (StringUtils.isNotEmpty( templateModelJson ) && isFromTargetCusReport() == false) {
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel( templateModelJson );
                ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
                Map<String,Map<String, String> >  pointEntry = instance.getPointEntryFromTemplateModel( templateModel, getDataSetId() );
                setCache("allPoint",SerializationUtils.toJsonString(pointEntry));
                loadPageInfoByTemplateModel(templateModel);

                return;
            }
            // The "data" JSON maps a dimension number to settings such as "mem" (comma-separated
            // member ids) and "pos".
            if (StringUtils.isNotEmpty( dataJson )) {
                userQueryScheme = (Map<String,Map<String, String> >) SerializationUtils.fromJsonString( dataJson, Map.class );
            }
        }

        //缓存指标维度字段分组维度成员信息
        setMetricGroupField( userQueryScheme );

        List<String> initRowDim, initColDim;

        // The target case fixes the rows to Entity and Account and the columns to BudgetPeriod, in
        // lower case to match the dataset keys.
        if (isFromTargetCusReport()) {
            initRowDim = getDefaultDimsByTargetData( "rowdim", true );
            initColDim = getDefaultDimsByTargetData( "coldim", true );

        } else {
            //1.获取默认维度列表
            initRowDim = ReportQueryHelper.getDimsByQueryScheme( "rowdim", userQueryScheme, true );
            initColDim = ReportQueryHelper.getDimsByQueryScheme( "coldim", userQueryScheme, true );
        }

        //2.按rowdim，coldim的维度顺序排序
        List<String> rowColDims = new ArrayList<>( 16 );
        rowColDims.addAll( initRowDim );
        rowColDims.addAll( initColDim );
        // Dimensions are reordered to follow the row list and then the column list, so the
        // controls appear in that order.
        dataSetDimDysMap = ReportQueryHelper.orderMapByQuery( dataSetDimDysMap, rowColDims );

        List<String> rowCtrlKeys = new ArrayList<>( 16 );
        List<String> colCtrlKeys = new ArrayList<>( 16 );
        List<String> pageCtrlKeys = new ArrayList<>( 16 );
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey( "pagedimpanel" );
        Map<String,Map<String, String> >  ctlsMap = new LinkedHashMap<>();
        // A dimension that is in neither default list goes to the page area, and empty groups are
        // skipped.
        if (dataSetDimDysMap.size() > 0) {

            for (Map.Entry<String, List<DynamicObject>> entity : dataSetDimDysMap.entrySet()) {

                if (entity.getValue() == null || entity.getValue().size() == 0) {
                    continue;
                }

                String suffix;
                List<String> ctrlKeys;
                DynamicObject dimDy = entity.getValue().get( 0 );
                // The number is lower-cased to match the default lists, which are lower case as
                // well.
                String dimNumber = dimDy.getString( "dimnum" ).toLowerCase();
                if (initRowDim.contains( dimNumber )) {
                    suffix = "row";
                    ctrlKeys = rowCtrlKeys;
                } else if (initColDim.contains( dimNumber )) {
                    suffix = "col";
                    ctrlKeys = colCtrlKeys;
                } else {
                    suffix = "page";
                    ctrlKeys = pageCtrlKeys;
                }

                // Each dimension gets one control; a key that is already present is not added
                // again.
                String ctrKey = ReportQueryDesignerHelper.getInstance().getControlKeyByDimNum( getModelId(), getDataSetId(), dimNumber, suffix );
                if (!ctlsMap.containsKey( ctrKey )) {
                    Map<String, String> map = getMapByDy( dimDy, suffix );
                    // The metric's info also carries the grouping position cached by
                    // setMetricGroupField.
                    if (dimNumber.equalsIgnoreCase( "metric" )) {
                        map.put( "pos", getCache( "metrigroupfield" ) );
                    }
                    ctlsMap.put( ctrKey, map );
                    ctrlKeys.add( ctrKey );
                }
            }
        }
        // "allPoint" is cached here before the defaults below are worked out, because
        // getDimNumByCtrlKey and other lookups read it.
        setCache( "allPoint", SerializationUtils.toJsonString( ctlsMap ) );

        //从用户默认方案Entry表列表中检索 默认方案成员
        Long busModelId = ReportQueryHelper.getDataModelByDataSetId(dataSetId);
        //维度、视图信息Map
        Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel( busModelId );
        // The dataset's view per dimension decides whether defaults come from a custom tree
        // (source "0") or from the permission tree.
        Map<Long, DynamicObject> dimViewMap = ReportQueryHelper.getViewByDataSet(dataSetId);

        Map<String, List<Long>> mappingMap = new HashMap<>( 16 );

        // 如果是指标设计器中
        TargetSchemeService instance = TargetSchemeService.getInstance();
        long pkId = IDUtils.toLong(getPkIdFromTargetData());
        String targetFlag = getTargetFlag();
        // Opened from a target scheme: each mapped member number is turned into an id through the
        // source model's cache, and numbers it doesn't find are dropped.
        if("scheme".equalsIgnoreCase( targetFlag )) {

            DynamicObject targetScheme = BusinessDataServiceHelper.loadSingle(pkId, "bgm_targetscheme");
            DynamicObject srcModel = targetScheme.getDynamicObject( "model" );
            long srcModelId = srcModel.getLong( "id" );
            IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate( srcModelId );
            // The mapping is read with the source model of the scheme, which may be a different
            // model from the current one.
            Map<String, List<String>> mappingNumberMap = instance.getMappingMapByTargetScheme(targetScheme, srcModel, srcModelId, srcModelCache, dataSetId, false);
            for (Map.Entry<String, List<String>> entry : mappingNumberMap.entrySet()) {
                String dimNumber = entry.getKey();
                List<String> memberNumbers = entry.getValue();
                List<Long> memberNumberIds = new ArrayList<>(memberNumbers.size());
                for (String memberNumber : memberNumbers) {
                    Member member = srcModelCache.getMember(dimNumber, memberNumber);
                    if(member!=null) {
                        memberNumberIds.add(member.getId());
                    }
                }
                mappingMap.put(dimNumber,memberNumberIds);
            }

        } else if("record".equalsIgnoreCase( targetFlag )){
           // Opened from a target record: the ids come straight from the record mapping.
           mappingMap = instance.getMappingByTargetRecord(pkId,dataSetId);
        }

        // 记录需要锁定的维度
        Set<String> needLockDim = new HashSet<>( 16 );
        //填充页面维度默认值
        if (rowCtrlKeys.size() > 0) {

            //填充页面维度默认选中值
            for (String f7CtlKey : pageCtrlKeys) {
                // Page defaults are only filled when at least one row control exists. Each page
                // control takes the first mapped or saved id, or 0 when there is none.
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(f7CtlKey, mappingMap, userQueryScheme, needLockDim);
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(f7CtlKey, userQueryScheme);
                }
                // An empty list gives 0, which makes setDefaultSingleDim choose a default member
                // for the dimension.
                Long defaultValue = defaultValues.size() == 0 ? Long.valueOf( 0L ) : defaultValues.get(0);
                setDefaultSingleDim(modelId, busModelId, f7CtlKey,
                        Long.parseLong(ctlsMap.get(f7CtlKey).get("id")),
                        ctlsMap.get(f7CtlKey).get("number"), dimViewMap, defaultValue);
            }
        }


        //填充行维度默认选中值
        if (rowCtrlKeys.size() > 0) {
            for (String rowCtrlKey : rowCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(rowCtrlKey, mappingMap, userQueryScheme, needLockDim);
                    String dimNum = getDimNumByCtrlKey( rowCtrlKey );
                    // In the target case, non-leaf row members are swapped for their descendants,
                    // skipping offset entries.
                    getLeafMembers( modelCache, defaultValues, viewsByBusModel, dimNum );
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey( rowCtrlKey, userQueryScheme );
                }
                // The defaults are written to the first partition of the area, together with the
                // display names in the control's info.
                cacheCtrlDefValue(busModelId,  rowCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }

        }

        //填充列维度默认选中值
        if (colCtrlKeys.size() > 0) {
            for (String colCtrlKey : colCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey( colCtrlKey, mappingMap, userQueryScheme,needLockDim );


                    String dimNum = getDimNumByCtrlKey( colCtrlKey );
                    // 从指标记录进入且分解方案未处于保存状态时，期间展开为末级成员
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals( dimNum ) && "record".equals( getTargetFlag() )) {
                        // Only the first decompose scheme of the record is checked. Its period
                        // members are expanded unless the scheme is in the saved state.
                        DynamicObjectCollection tarDecSchemes = QueryServiceHelper.query( "eb_decompose_scheme", "id,number,status", new QFilter( "targetrecord", "=", pkId ).toArray() );
                        if(CollectionUtils.isNotEmpty(tarDecSchemes)) {
                            String schemeStatus = tarDecSchemes.get(0).getString("status");
                            if (!DecomposeSchemeStatus.SAVE.getNumber().equals(schemeStatus)) {
                                getLeafMembers( modelCache, defaultValues, viewsByBusModel, dimNum );
                            }
                        }
                    }
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey( colCtrlKey, userQueryScheme );
                }
                cacheCtrlDefValue(busModelId,  colCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }
        }



        // 缓存
        setAllDimCache( ctlsMap );
        // The dimension lists and the first partition of each area are cached only after all
        // defaults have been written into ctlsMap.
        setInitPartInfo();

        // The lock set is cached only in the target case.
        cacheNeedLockDims( needLockDim );
    }

    private void cacheNeedLockDims(Set<String> needLockDim) {
        // Stored as Base64 of the serialized set, which getNeedLockDims reads back and
        // returnTemplateModelData sends on.
        if (isFromTargetCusReport()) {
            setCache( "needLockDim", SerializationUtils.serializeToBase64( needLockDim ) );
        }
    }

    private Set<String> getNeedLockDims() {
        // Reads the cache first, then the form parameter, which is cached again. Returns null when
        // both are missing.
        String cache = getCache( "needLockDim" );
        if (cache == null) {
            cache = (String) getFormCustomParam( "needLockDim" );
            setCache( "needLockDim", cache );
        }
        if (cache != null) {
            return (Set<String>) SerializationUtils.deSerializeFromBase64( cache );
        }
        return null;
    }

    private void setInitPartInfo() {
        // Starts with one partition per area, "rowpart1" and "colpart1", and registers every row
        // or column control under it. cacheCtrlDefValue writes its defaults under the same keys.
        cachePartTabKeys(true, Collections.singletonList( "rowpart1" ) );
        cachePartTabKeys(false, Collections.singletonList( "colpart1" ) );

        List<Map<String, String>> row = getPointEntry( "row" );
        List<Map<String, String>> col = getPointEntry( "col" );
        List<String> rowCacheF7Keys = new ArrayList<>( 10 );
        List<String> colCacheF7Keys = new ArrayList<>( 10 );
        if (row.size() > 0) {
            for (Map<String, String> dimInfo : row) {
                String curPartF7Key = getCurPartF7Key( dimInfo.get( "sign" ), "rowpart1" );
                rowCacheF7Keys.add( curPartF7Key );
            }
        }
        if (col.size() > 0) {
            for (Map<String, String> dimInfo : col) {
                String curPartF7Key = getCurPartF7Key( dimInfo.get( "sign" ), "colpart1" );
                colCacheF7Keys.add( curPartF7Key );
            }
        }

        // With these lists cached, initRowColDimData can show the defaults for the tab selected at
        // open.
        cacheCurPartF7Keys("rowpart1", rowCacheF7Keys );
        cacheCurPartF7Keys("colpart1", colCacheF7Keys );
    }

    private void setAllDimCache(Map<String,Map<String, String> > allDimMap) {

        // Splits the control keys into page, row, column and metric-position lists by their suffix
        // and caches each one, which clears a list that is now empty.
        List<String> pageFields = new ArrayList<>( 16 );
        List<String> rowFields = new ArrayList<>( 16 );
        List<String> colFields = new ArrayList<>( 16 );
        List<String> metricFields = new ArrayList<>( 16 );

        for (Map.Entry<String,Map<String, String> > entry : allDimMap.entrySet()) {

            Map<String, String> map = entry.getValue();
            String f7Key = map.get( "sign" );
            String suffix = ReportQueryHelper.getCtrlKeySuffix( f7Key );

            switch (suffix) {
                case "page":
                    pageFields.add( f7Key );
                    break;
                case "row":
                    rowFields.add( f7Key );
                    break;
                case "col":
                    colFields.add( f7Key );
                    break;
                // Keys with the "position" suffix go into the metric list; any other suffix is
                // ignored.
                case "position":
                    metricFields.add( f7Key );
                    break;
                default:
                    break;
            }
        }

        // The keys are "coldimFields", "rowdimFields", "pagedimFields" and "metricdimFields".
        setFieldCache( "coldim", colFields );
        setFieldCache( "rowdim", rowFields );
        setFieldCache( "pagedim", pageFields );
        setFieldCache( "metricdim", metricFields );

    }

    private void setFieldCache(String type, List<String> fields) {

        // An empty list removes the key instead of caching "[]".
        if (fields.size() > 0) {
            String fieldsJson = SerializationUtils.toJsonString( fields );
            setCache( type + "Fields", fieldsJson );
        } else {
            clearCache( type + "Fields" );
        }


    }

    //缓存各区域控件默认选中值
    private void cacheCtrlDefValue(Long busModelId,  String ctrlKey, Map<String, Map<String, String>> ctlsMap, Map<Long, DynamicObject> dimViewMap, List<Long> defaultValues) {
        // Works out a control's default members, stores their names and JSON in the control's info
        // map, and caches the JSON under the first partition of its area. When there are no
        // defaults, "" is stored in both places.
        Map<String, String> defValueMap = getDefaultMulDim( busModelId, ctrlKey, Long.parseLong( ctlsMap.get( ctrlKey ).get( "id" ) ), ctlsMap.get( ctrlKey ).get( "number" ), dimViewMap, defaultValues );
        String namesStr = "";
        String valuesStr = "";
        if (defValueMap != null) {
            namesStr = defValueMap.get( "name" );
            valuesStr = defValueMap.get( "value" );
        }
        ctlsMap.get( ctrlKey ).put( "defvalue", valuesStr );
        ctlsMap.get( ctrlKey ).put( "defname", namesStr );
        // Any area other than the row area counts as columns, so "colpart1" is used.
        String cachePartF7key = getCurPartF7Key( ctrlKey, "rowdimpanel1".equals( ctlsMap.get( ctrlKey ).get( "panel" ) ) ? "rowpart1" : "colpart1" );
        setCache( cachePartF7key, valuesStr );
    }

    /**
     * 获取缺省前端选择多维
     *
     * @param businessmodelId 业务模型id
     * @param ctrlKey f7控件key值
     * @param dimId 维度id
     * @param dimNum 维度编码
     * @param dimViewMap 数据集维度和视图映射信息
     * @param defaultValues 默认成员列表
     * @return 选择的成员名称和成员信息
     */
    private Map<String, String> getDefaultMulDim(Long businessmodelId, String ctrlKey, long dimId, String dimNum, Map<Long, DynamicObject> dimViewMap, List<Long> defaultValues) {
        // Picks the default members of a row or column control and returns their joined names and
        // JSON list, or null when there are none. A custom tree (source "0") uses the dataset's
        // default records. Any other tree uses view members the user may access, ordered by the
        // root's children.
        Map<String, Map<String, String>> sortedDimMems = new LinkedHashMap<>( 16 );
        List<Long> defMemIds;
        // Custom-tree path: the view's default records give both the candidates and their order.
        if (dimViewMap.containsKey( dimId ) && "0".equals( dimViewMap.get( dimId ).getString( "source" ) )) {//自定义树
            Map<Long, DynamicObject> memDysMap = ReportQueryHelper.getMemsByDataSet( dimViewMap.get( dimId ).getLong( "viewId" ), dimId );
            List<DynamicObject> DefDys = ReportQueryHelper.getDefDys( memDysMap );
            //取要设置的缺省值
            List<Long> memIds = DefDys.stream().map( defDy ->defDy.getLong( "memid" )).collect( Collectors.toList() );
            //将前端缓存缺省值添加到默认成员中调整顺序
            defMemIds = memIds.stream().filter( defaultValues::contains ).collect( Collectors.toList() );
            // Saved ids that are among the defaults are used, in the defaults' order. If none
            // match, up to the first five default records are taken.
            if (defMemIds.size() == 0) {
                //默认选取数据集维度缺省值的前5个
                for (int i = 0; i < 5 && i < DefDys.size(); i++) {
                    defMemIds.add( DefDys.get( i ).getLong( "memid" ) );
                }
            }
        } else {//其他树结构
            //获取实际设置缺省值的视图权限(模型权限内的成员)
            Set<Long> memIds = getMemByDimView( dimNum, dimViewMap );
            List<Long> hasPermMembIds = new ArrayList<>( 16 );
            // Fills hasPermMembIds as a side effect and returns the permission tree root; no tree
            // means no default.
            DimMembPermTreeNode permTreeNode = getPermTreeNode( businessmodelId, dimNum, hasPermMembIds );
            if (permTreeNode == null) {
                return null;
            }
            // Children are sorted by dseq so that "first five" follows the tree order.
            permTreeNode.getChildren().sort( Comparator.comparingInt( DimMembPermTreeNode::getDseq ) );
            Set<Long> curPermMemIds = new HashSet<>( memIds );
            // Only members that are both in the dataset view and permitted can be defaults.
            curPermMemIds.retainAll( hasPermMembIds );

            //将前端缓存缺省值添加到默认成员中调整顺序
            defMemIds = defaultValues.stream().filter( curPermMemIds::contains ).collect( Collectors.toList() );
            // Saved ids that are still allowed are kept in their saved order.
            if (defMemIds.size() == 0) {
                if (!"metric".equalsIgnoreCase( dimNum )) {
                    //默认选取根成员下前5个有权限的子成员，无子成员时取根成员
                    if (permTreeNode.getChildren().size() > 0) {
                        int limitCount = 0;
                        // Takes up to five permitted children in dseq order. Example: children C1
                        // to C7 where C2 isn't permitted gives C1, C3, C4, C5, C6.
                        for (DimMembPermTreeNode child : permTreeNode.getChildren()) {
                            if (limitCount >= 5) {
                                break;
                            }
                            long temMemId = child.getMembId();
                            if (curPermMemIds.contains( temMemId )) {
                                defMemIds.add( child.getMembId() );
                                limitCount++;
                            }
                        }
                    } else {
                        if (curPermMemIds.contains( permTreeNode.getMembId() )) {
                            defMemIds.add( permTreeNode.getMembId() );
                        }
                    }
                } else {
                    // For the metric, a root without children gives no default.
                    if (permTreeNode.getChildren().size() > 0) {
                        // 存在科目维度且Money有权限时取Money，否则取第一个有权限的子成员
                        Map<String, Map<String, String>> allDims = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString( getCache("allPoint"), Map.class );
                        // "Money" is preferred only when an Account dimension is in the layout and
                        // the user may access Money; otherwise the first permitted child is used.
                        boolean isAccount = allDims.values().stream().anyMatch( map -> map.get( "number" ).equalsIgnoreCase( "Account" ) );
                        DimMembPermTreeNode money = permTreeNode.getChildren().stream().filter( node -> node.getMembNumber().equalsIgnoreCase( "Money" ) ).findAny().orElse( null );
                        DimMembPermTreeNode perNode = null;
                        // hasPermMembIds is checked here, and curPermMemIds is checked again just
                        // below.
                        if (isAccount && money != null && hasPermMembIds.contains( money.getMembId() )) {
                            perNode = money;
                        } else {
                            Optional<DimMembPermTreeNode> findFirst = permTreeNode.getChildren().stream().filter( tem -> curPermMemIds.contains( tem.getMembId() ) ).findFirst();
                            if (findFirst.isPresent()) {
                                perNode = findFirst.get();
                            }
                        }
                        if (perNode != null) {
                            if (curPermMemIds.contains( perNode.getMembId() )) {
                                defMemIds.add( perNode.getMembId() );
                            }
                        }
                    } else {
                        return null;//无子成员时无缺省值
                    }
                }
            }
        }
        // No default ids gives null, and cacheCtrlDefValue then writes empty values.
        if (defMemIds.size() == 0) {
            return null;
        }
        //根据id查询出name
        for (Long memId : defMemIds) {
            Member member = this.getModelCacheHelper().getMember( dimNum, memId );
            // Results are keyed by member name, so two members with the same name leave one entry,
            // in the first one's position with the later one's data.
            sortedDimMems.put( member.getName(), ReportQueryHelper.getDimMap( member.getId(), member.getNumber(), member.getName(), ctrlKey ) );
        }
        // The names are joined with commas for the text box, and the values become a JSON list of
        // member maps.
        String dimNameStr = String.join( ",", sortedDimMems.keySet() );
        Map<String, String> result = new HashMap<>( 16 );
        result.put( "name", dimNameStr );
        result.put( "value", SerializationUtils.toJsonString( sortedDimMems.values() ) );
        return result;
    }


    private void getLeafMembers( IModelCacheHelper modelCache, List<Long> defaultValues, Map<String, Long> viewsByBusModel, String dimNum) {
        // Replaces each non-leaf member in defaultValues with all members from getAllMembers,
        // skipping numbers that contain "offsetentry". Leaves stay as they are. The list passed in
        // is changed in place.
        List<Long> defaultValuesNew = new ArrayList<>( 16 );
        for (Long memberId : defaultValues) {
            Member member = modelCache.getMember( dimNum, viewsByBusModel.get( dimNum ), memberId );
            if (!member.isLeaf()) {
                List<Member> memberList = member.getAllMembers();
                for (Member mem : memberList) {
                    // Offset-entry members are dropped only when a parent is expanded, not when
                    // they are passed directly.
                    if (!mem.getNumber().contains( "offsetentry" )) {
                        defaultValuesNew.add( mem.getId() );
                    }
                }
            } else {
                defaultValuesNew.add( memberId );
            }
        }
        // The list is cleared and refilled rather than replaced, so the caller's reference sees
        // the expanded ids.
        defaultValues.clear();
        defaultValues.addAll( defaultValuesNew );
    }

    private void setDefaultSingleDim(Long modelId, Long busModelId, String ctrlKey, long dimId, String dimNum, Map<Long, DynamicObject> dimViewMap, Long defaultValue) {
        // Picks one default member for a page control and caches it as a JSON map under the
        // control key. A non-zero saved id wins. Otherwise fixed member numbers are used for some
        // system dimensions, the first sorted organization for Entity, and the none member for
        // dimensions that are not system dimensions. The remaining cases use the overload below.
        // Without permission, the first id of the permitted set is used.
        Long memId = 0L;
        Member member = null;
        // A saved id is used as it is, even when the model no longer has that member; the member
        // is then null and "{}" is cached.
        if (IDUtils.isNotEmptyLong( defaultValue )) {
            memId = defaultValue;
            member = this.getModelCacheHelper().getMember( dimNum, memId );
        } else {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            // 审计，变动类型，货币，数据类别，版本等使用缺省成员。
            if ("AuditTrail".equalsIgnoreCase( dimNum )) { // 录入
                member = modelCacheHelper.getMember( dimNum, "EntityInput" );
            } else if ("ChangeType".equalsIgnoreCase( dimNum )) {
                member = modelCacheHelper.getMember( dimNum, "CurrentPeriod" );
            } else if ("Currency".equalsIgnoreCase( dimNum )) {
                member = modelCacheHelper.getMember( dimNum, "CNY" );
            } else if ("DataType".equalsIgnoreCase( dimNum )) {
                member = modelCacheHelper.getMember( dimNum, "Budget" );
            } else if ("Version".equalsIgnoreCase( dimNum )) {
                member = modelCacheHelper.getMember( dimNum, "VNone" );
            } else if ("Entity".equalsIgnoreCase( dimNum )) {
                long orgViewId = 0L;
                DynamicObject object = dimViewMap.get( dimId );
                if (object != null) {
                    orgViewId = object.getLong( "viewId" );
                }
                // Organizations are sorted within the dataset's organization view, or view 0 when
                // there is none, and the first one is taken.
                List<Member> members = getModelCacheHelper().getMemberSort( dimNum, orgViewId, "Entity", 20 );
                if (CollectionUtils.isNotEmpty( members )) {
                    member = members.get( 0 );
                }
            } else if (SysDimensionEnum.include( dimNum, true ) == false) {
                // Dimensions outside the system set use their configured none member.
                Dimension dimension = modelCacheHelper.getDimension( dimNum );
                String noneNumber = dimension.getNoneNumber();
                member = modelCacheHelper.getMember( dimNum, noneNumber );
            } else {
                // Other system dimensions take the view-based choice of the overload.
                member = setDefaultSingleDim( busModelId, dimId, dimNum, dimViewMap, defaultValue );
            }
        }
        Map<String, String> map = new LinkedHashMap<>( 16 );
        if (member != null) {

            // A null permission set means no restriction, and the member is cached as it is.
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds( dimNum, modelId, busModelId, true );

            if ( permMemIds != null && permMemIds.contains( member.getId() ) == false) {
                // 无权限时取第一个有权限的成员
                if( permMemIds.size()>0 ) {
                    // The first id from the permitted set replaces a member the user cannot see.
                    // An empty set leaves the map empty.
                    member = this.getModelCacheHelper().getMember( dimNum,
                            permMemIds.iterator().next());
                    map.put( "id", member.getId().toString() );
                    map.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
                    map.put( "number", member.getNumber() );
                    map.put( "name", member.getName() );
                    map.put( "pid", "" );
                }

            }else {
                map.put( "id", member.getId().toString() );
                map.put( "scope", String.valueOf( RangeEnum.ONLY.getIndex() ) );
                map.put( "number", member.getNumber() );
                map.put( "name", member.getName() );
                map.put( "pid", "" );
            }
        }

        // An empty map is cached as "{}", which createTemplateModel reports as a missing page
        // member.
        setCache( ctrlKey, SerializationUtils.toJsonString( map ) );
    }

    private Member setDefaultSingleDim(Long busModelId, long dimId, String dimNum, Map<Long, DynamicObject> dimViewMap, Long defaultValue) {
        // Chooses one member id for a dimension and returns the model member for it. The saved
        // default is used when allowed, otherwise the first default record on a custom tree, or
        // the first permitted child or the root on other trees. Returns null when there is no
        // permission tree.
        Long memId = 0L;
        Map<Long, DynamicObject> memDysMap = null;
        if (dimViewMap.containsKey( dimId ) && "0".equals( dimViewMap.get( dimId ).getString( "source" ) )) {//自定义树
            memDysMap = ReportQueryHelper.getMemsByDataSet( dimViewMap.get( dimId ).getLong( "viewId" ), dimId );
            List<DynamicObject> DefDys = ReportQueryHelper.getDefDys( memDysMap );
            //取要设置的缺省值
            List<Long> memIds = DefDys.stream().map( defDy ->defDy.getLong( "memid" )).collect( Collectors.toList() );
            // On a custom tree the saved value is used only when it is one of the default records.
            if (memIds.contains( defaultValue )) {//设置前端缓存的缺省值
                memId = defaultValue;
            } else {//默认选取默认记录中第一个
                if (memIds.size() > 0) {
                    memId = memIds.get( 0 );
                }
            }

        } else {//其他树结构
            //获取实际设置缺省值的视图权限(模型权限内的成员)
            Set<Long> memIds = getMemByDimView( dimNum, dimViewMap );
            List<Long> hasPermMembIds = new ArrayList<>( 16 );
            DimMembPermTreeNode permTreeNode = getPermTreeNode( busModelId, dimNum, hasPermMembIds );
            if (permTreeNode == null) {
                return null;
            }
            Set<Long> curPermMemIds = new HashSet<>( memIds );
            curPermMemIds.retainAll( hasPermMembIds );
            // On other trees the saved value must be both in the view and permitted.
            if (curPermMemIds.contains( defaultValue )) {//设置前端缓存的缺省值
                memId = defaultValue;
            } else {//默认选取第一个有权限的子成员，无子成员时取根成员
                if (permTreeNode.getChildren().size() > 0) {
                    if (curPermMemIds.size() > 0) {
                        // Children keep their tree order here; unlike getDefaultMulDim, they are
                        // not sorted by dseq.
                        DimMembPermTreeNode child = permTreeNode.getChildren().stream().filter( tem -> curPermMemIds.contains( tem.getMembId() ) ).findFirst().orElse( null );
                        if (child != null) {
                            memId = child.getMembId();
                        }
                    }
                } else {
                    if (curPermMemIds.contains( permTreeNode.getMembId() )) {
                        memId = permTreeNode.getMembId();
                    }
                }
            }
        }
        return this.getModelCacheHelper().getMember( dimNum, memId );
    }


    private DimMembPermTreeNode getPermTreeNode(Long busModelId, String dimNum, List<Long> hasPermMembIds) {
        // Gets the permission tree for the dimension and fills hasPermMembIds. On the "tab_dimset"
        // tab, the account dimension's permitted ids are also narrowed to the accounts of the node
        // whose id is cached under "<tab>_nodeid".
        Long modelId = getModelId();
        DimMembPermTreeNode permTreeNode = ReportQueryHelper.getPermTreeNode( dimNum, hasPermMembIds, busModelId, modelId );
        //设置科目参数特有权限
        String tab = getCache( "cache_tab" );
        String account = "account";
        // Example: the tab "tab_dimset" gives the node key "tab_dimset_nodeid", and its cached id
        // is parsed as the dataset node for the account lookup.
        if (dimNum.equalsIgnoreCase( account ) && tab.equalsIgnoreCase( "tab_dimset" )) {
            String curCacheNodeKey = getCurNodeCacheName();
            String nodeId = getCache( curCacheNodeKey );
            List<Long> accountIds = ReportQueryHelper.getAccountByDataSet( Long.parseLong( nodeId ) );
            hasPermMembIds.retainAll( accountIds );
        }
        return permTreeNode;
    }

    protected String getCurNodeCacheName() {
        // Builds the cache key of the current node id from the cached tab.
        String tabKey = getCache( "cache_tab" );
        String curNodeCacheName = getCurNodeCacheName( tabKey );
        return curNodeCacheName;
    }

    private String getCurNodeCacheName(String tabKey) {

        // An empty tab key stops with a localized error instead of producing a key like "_nodeid".
        if (StringUtils.isEmpty( tabKey )) {
            throw new KDBizException( ResManager.loadKDString( "\u67e5\u770b\u9879\u4e3a\u7a7a", "ReportQueryDesigner_12", "epm-eb-formplugin" ) );
        }
        String result = "";


        // Example: "tab_myinterest" gives "tab_myinterest_nodeid".
        result = tabKey + "_nodeid";

        return result;
    }

    /**
     * 获取维度视图中成员
     *
     * @param dimNum     维度编码
     * @param dimViewMap 维度视图信息
     * @return
     */
    private Set<Long> getMemByDimView(String dimNum, Map<Long, DynamicObject> dimViewMap) {

        // Returns the ids of the members in the dataset view of dimNum. An empty view map gives an
        // empty set, and a dimension without a view entry uses view 0.
        Set<Long> result = new HashSet<>( 16 );

        if (dimViewMap == null || dimViewMap.size() == 0) {
            return result;
        }
        long viewId = 0L;
        //获取当前维度对应的视图id
        Optional<DynamicObject> findFirst = dimViewMap.values().stream().filter( dim -> dim.getString( "dimnum" ).equals( dimNum ) ).findFirst();
        // The first entry whose "dimnum" matches exactly gives the view; matching is
        // case-sensitive.
        if (findFirst.isPresent()) {
            viewId = findFirst.get().getLong( "viewId" );
        }
        //获取视图中的成员
        List<Member> members = this.getModelCacheHelper().getMembers( viewId, dimNum );
        // Only the ids are kept, as a set, for intersecting with permission lists.
        result = members.stream().map( BaseCache::getId ).collect( Collectors.toSet() );

        return result;
    }


    /**
     * 从用户默认方案Entry表列表中检索 默认方案成员
     *
     * @param ctrlKey         f7控件key
     * @param userQueryScheme 用户缺省方案维度成员列表
     * @return 已选维度缺省成员
     */
    private List<Long> getQueryMemIdsByCtrlKey(String ctrlKey,  Map<String,Map<String, String> >  userQueryScheme) {

        // Reads the member ids saved in the user's scheme for the control's dimension. They are
        // stored as a comma-separated "mem" string, e.g. "101,102" gives [101, 102]. An unknown
        // control, a missing dimension entry or an empty string gives an empty list.
        List<Long> memIds = new ArrayList<>( 16 );

        String dimNum = getDimNumByCtrlKey( ctrlKey );
        if (StringUtils.isEmpty( dimNum )) {
            return memIds;
        }
        if (userQueryScheme != null && userQueryScheme.containsKey( dimNum )) {

            if (userQueryScheme.get( dimNum ).size() > 0) {
                if (StringUtils.isEmpty( userQueryScheme.get( dimNum ).get( "mem" ) )) {
                    return memIds;
                }
                // Each part must be a long, otherwise Long.parseLong throws.
                List<String> memIdStrs = Arrays.asList( userQueryScheme.get( dimNum ).get( "mem" ).split( "," ) );

                memIds = memIdStrs.stream().map( Long::parseLong ).collect( Collectors.toList() );
            }
        }

        return memIds;
    }

    //根据控件key获控件维度编码
    private String getDimNumByCtrlKey(String ctrlKey){

        // Looks up the dimension number through the control's base key, which is the same whether
        // the control is in the row, column or page area. An unknown key gives "".
        String dimNum = "";
        Map<String,String>  baseKeyMap = ReportQueryDesignerHelper.getInstance().getAllF7Map(getModelId(),getDataSetId(),true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey( ctrlKey );
        if (baseKeyMap.containsKey( baseCtrlKey )) {
            dimNum = baseKeyMap.get( baseCtrlKey );
        }
        return dimNum;
    }


    private List<Long> getTargetMappingMemIdsByCtrlKey(String ctrlKey, Map<String, List<Long>> mappingMap, Map<String, Map<String, String>> userQueryScheme, Set<String> needLockDim) {

        // Works out a control's default ids from the target mappings and records the filter and
        // lock data on the way. Returns an empty list when the dimension is not mapped.
        List<Long> memIds = new ArrayList<>( 16 );
        String dimNum = getDimNumByCtrlKey( ctrlKey );
        if (StringUtils.isEmpty( dimNum )) {
            return memIds;
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate( getModelId() );
        // Only mapped dimensions get defaults here; an unmapped one gets an empty list and then
        // falls back to the normal default choice.
        if (mappingMap.containsKey( dimNum )) {
            if (SysDimensionEnum.Entity.getNumber().equals( dimNum )) {// 组织
                // 设置组织缓存临时查询条件
                // 从指标方案进入时取方案记录上的组织，没有记录时取用户方案上的组织
                if (isFromTargetCusReport()) {
                    if ("scheme".equals( getTargetFlag() )) {
                        String pkId = getPkIdFromTargetData();
                        // Opened from a scheme: organizations come from the "entity" field of each
                        // scheme record, a comma-separated list of member numbers. Numbers not
                        // found in the model are dropped.
                        DynamicObjectCollection records = QueryServiceHelper.query( "bgm_targetschemerecord", "id,number,entity",
                                new QFilter( "targetscheme", "=", IDUtils.toLong(pkId) ).toArray() );
                        if (CollectionUtils.isNotEmpty( records )) {
                            for (DynamicObject record : records) {
                                String srcEntity = record.getString( "entity" );
                                // Example: "E1,E2" gives two numbers, each looked up by number in
                                // the current model.
                                List<String> entityMembers = Arrays.stream( srcEntity.split( "," ) ).collect( Collectors.toList() );

                                for (String number : entityMembers) {
                                    Member member = cacheHelper.getMember( dimNum, number );
                                    if (member != null) {
                                        memIds.add( member.getId() );
                                    }
                                }
                            }

                        } else {
                            memIds = getQueryMemIdsByCtrlKey( ctrlKey, userQueryScheme );
                        }

                    } else if ("record".equals( getTargetFlag() )) {//从记录进入时取映射的组织
                        // Opened from a record: the mapped organization ids are used as they are.
                        memIds = mappingMap.get( dimNum );

                    }
                } else {
                    memIds = getQueryMemIdsByCtrlKey( ctrlKey, userQueryScheme );
                }

                // The organization long numbers are always cached, so the organization F7 is
                // limited to those subtrees.
                setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper);

            } else {
                memIds = mappingMap.get( dimNum );
                if (CollectionUtils.isNotEmpty( memIds )) {
                    Member member;
                    // Several mapped members give a subtree filter. A single leaf locks the
                    // dimension, and a single non-leaf gives a filter below it.
                    if (memIds.size() > 1) {
                        setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper);
                    } else {
                        member = cacheHelper.getMember( dimNum, memIds.get( 0 ) );
                        // A single mapped member is expected to exist in the current model.
                        if (member.isLeaf()) {
                            needLockDim.add( dimNum );
                        } else {
                            setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper);
                        }
                    }
                }
            }
        }
        return memIds;
    }

    private void setTarDimMemberLongNumberCache(List<Long> memIds, String dimNum, IModelCacheHelper cacheHelper) {
        Member member;
        // Caches the long numbers of the given members under "cache_tar_<dim>", which
        // addTargetDataFilter turns into prefix filters. Each id is expected to exist in the model
        // cache.
        List<String> longNumbers = new ArrayList<>( memIds.size() );
        String tarCacheKey = "cache_tar_" + dimNum;
        for(Long memId:memIds) {
            member = cacheHelper.getMember( dimNum, memId );
            longNumbers.add(member.getLongNumber());
        }
        setCache( tarCacheKey, SerializationUtils.toJsonString( longNumbers ) );

    }


    private Map<String, String> getMapByDy(DynamicObject dimDy, String suffix) {

        // Builds a control's info map from a dataset dimension row: dimension id, number, name,
        // sequence, member tree, control key, and the parent panel that matches the suffix.
        String panelParent = getCtrlPanelBySuffix( suffix );

        String memberTreeModel = dimDy.getString( "membermodel" );

        String dimNumber = dimDy.getString( "dimnum" );
        // The control key is worked out again from the dimension number and suffix, as it is in
        // initDefaultPanelDims.
        String ctrKey = ReportQueryDesignerHelper.getInstance().getControlKeyByDimNum( getModelId(), getDataSetId(), dimNumber, suffix );

        return ReportQueryHelper.getDimMap( dimDy.getLong( "dimid" ), dimNumber, dimDy.getString( "dimname" ), dimDy.getInt( "dseq" ), memberTreeModel, ctrKey, panelParent );
    }

    private String getCtrlPanelBySuffix(String suffix) {
        // Turns a suffix into its parent panel key, ignoring case. An unknown suffix gives "".
        String panelParent = "";
        if (suffix.equalsIgnoreCase( "page" )) {
            panelParent = "pagedimpanel1";
        } else if (suffix.equalsIgnoreCase( "row" )) {
            panelParent = "rowdimpanel1";
        } else if (suffix.equalsIgnoreCase( "col" )) {
            panelParent = "coldimpanel1";
        }

        return panelParent;
    }

    /*
     * 指标设计器中的缺省维度
     * 行：组织、科目，列：预算期间
     */
    private List<String> getDefaultDimsByTargetData(String sign, boolean isLower) {
        // Default target-designer layout: rows are Entity and Account and columns are
        // BudgetPeriod. Any other sign gives an empty list. isLower turns the numbers into lower
        // case.
        List<String> dimList = new ArrayList<>( 16 );

        if (sign.equals( "rowdim" )) {
            dimList.add( SysDimensionEnum.Entity.getNumber() );//组织
            dimList.add( SysDimensionEnum.Account.getNumber() );//科目

        } else if (sign.equals( "coldim" )) {
            dimList.add( SysDimensionEnum.BudgetPeriod.getNumber() );//预算期间

        }

        if (isLower) {
            // The dataset dimension keys are lower case, so the lists are too when they are
            // compared with them.
            dimList = dimList.stream().map( String::toLowerCase ).collect( Collectors.toList() );
        }

        return dimList;
    }


    private String getPkIdFromTargetData() {
        // Reads the target primary key from the show parameters; it is a string and is turned into
        // a long where it is used.
        return (String) getView().getFormShowParameter().getCustomParam( "targetPkId" );
    }

    private String getTargetFlag() {
        // "scheme" or "record" says which target object the pk id belongs to.
        return (String) getView().getFormShowParameter().getCustomParam( "targetFlag" );
    }


    /**
     * 从查询默认表中获取指标分组字段信息缺省值并缓存
     */
    private void setMetricGroupField(Map<String, Map<String, String>> userQueryScheme) {

        // Caches the metric grouping position: the saved "pos" of the Metric entry, or "2" when it
        // is missing or empty. initDefaultPanelDims copies it into the metric's info.
        String posVal = "2";


        if (userQueryScheme != null && userQueryScheme.containsKey( SysDimensionEnum.Metric.getNumber() )) {
            String pos = userQueryScheme.get( SysDimensionEnum.Metric.getNumber() ).get( "pos" );
            if (!StringUtils.isEmpty( pos )) {
                posVal = pos;
            }
        }
        // 取Metric上的pos，为空时默认为2
        setCache( "metrigroupfield", posVal );
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Created once for the current model id; later model id changes are not picked up.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate( getModelId() );
        }
        return modelCacheHelper;
    }

    private void allDrag(IFormView view, Page page) {
        // Only the "tab_dimset" tab allows dragging. On other tabs the three area panels refuse
        // drops and each element can be neither dragged nor dropped on.
        String tab = getCache( "cache_tab" );
        boolean isDrop = tab.equalsIgnoreCase( "tab_dimset" );

        this.<Control>getControl( "pagedimpanel1" ).setDroppable( isDrop );
        this.<Control>getControl( "rowdimpanel1" ).setDroppable( isDrop );
        this.<Control>getControl( "coldimpanel1" ).setDroppable( isDrop );

        // Each element's key is its control sign, so the flags apply to the dynamic controls just
        // sent.
        for (Area a : page.getAreaList()) {
            a.getElementListList().forEach( e -> {
                view.<Control>getControl( e.getSign() ).setDroppable( isDrop );
                view.<Control>getControl( e.getSign() ).setDraggable( isDrop );
            } );
        }


    }

    protected Map<String, Map<String, String>> getPointEntry() {

        // Returns the control-key to dimension-info map. It is read from the "allPoint" cache,
        // then the form parameter, and otherwise derived from the template parameter. Whatever
        // source is used is written back to the cache. With none of them, an empty map is
        // returned.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();

        String pointEntry = getCache("allPoint");

        // The form parameter is used only when the cache is empty; once cached, drag changes are
        // not overwritten.
        if (pointEntry == null) {
            pointEntry = (String) getFormCustomParam( "allPoint" );
        }

        // The template is parsed twice here, once in the condition and once for the conversion.
        if (pointEntry == null && getTemplateModelFromShowParam() != null) {

            ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
            result = instance.getPointEntryFromTemplateModel( getTemplateModelFromShowParam(), getDataSetId() );

            //缓存当前值到缓存中
            setCache( "allPoint", SerializationUtils.toJsonString( result ) );

            return result;
        }

        // The string is written back so later calls skip the form parameter.
        if (!StringUtils.isEmpty( pointEntry )) {
            result = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString( pointEntry, Map.class );
            //缓存当前值到缓存中
            setCache( "allPoint", pointEntry );
        }

        return result;
    }

    private List<Map<String, String>> getPointEntry(String panel) {

        // Returns the info maps whose control key ends with panel ("row", "col" or "page"), in map
        // order. An empty "allPoint" stops with a localized error.
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            throw new KDBizException( ResManager.loadKDString( "\u83b7\u53d6\u9762\u677f\u7ef4\u5ea6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u8be5\u9875\u9762\u3002", "ReportQueryDesigner_13", "epm-eb-formplugin" ) );
        }
        List<Map<String, String>> dimList = new ArrayList<>( 10 );
        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();

            // Matching is by key suffix, so the word "page" selects every "..._page" control.
            if (key.endsWith( panel )) {
                dimList.add( dimInfo );
            }
        }

        return dimList;
    }

    private Map<String, List<DynamicObject>> getDataSetDimDysMap(Long modelId, Long dataSetId) {
        // 与数据集关联维度信息
        QFilter dimFilter = new QFilter( "id", "=", dataSetId );
        // The aliases (dimid, dimnum, dimname, membermodel, version, dseq) are the ones that
        // getMapByDy reads, and the fallback query below uses them too.
        String dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum,entryentity.datasetdim.name as dimname" +
                ",entryentity.datasetdim.membermodel as membermodel,entryentity.datasetdim.version as version,entryentity.datasetdim.dseq as dseq";

        // 数据集维度DyArray
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query( "eb_dataset",
                dimFields,
                new QFilter[]{dimFilter} );

        if (dataSetDimDys == null || dataSetDimDys.size() == 0) {
            throw new KDBizException( ResManager.loadKDString( "\u6570\u636e\u96c6\u7ef4\u5ea6\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\uff01", "ReportQueryDesigner_14", "epm-eb-formplugin" ) );
        }

        // Rows are grouped by lower-case dimension number, so for example "Account" becomes the
        // key "account".
        Map<String, List<DynamicObject>> dataSetDimDysMap = dataSetDimDys.stream().collect( Collectors.groupingBy( dimDy -> dimDy.getString( "dimnum" ).toLowerCase() ) );

        String account = "account";
        // When either Account or Metric is missing from the dataset, both are loaded from the
        // model's enabled dimensions in status "C".
        if (!dataSetDimDysMap.containsKey( account )||!dataSetDimDysMap.containsKey( "metric" ) ) {

            List<QFilter> filters = new ArrayList<>( 16 );
            List<String> dimList =  new ArrayList<>( 16 );
            dimList.add( "Account" );
            dimList.add( "Metric" );
            filters.add( new QFilter( "number", "in", dimList ) );
            filters.add( new QFilter( "status", "=", "C" ) );
            filters.add( new QFilter( "enable", "=", "1" ) );
            filters.add( new QFilter( "model", "=", modelId ) );
            // The fallback supplies an empty version so its rows have the same fields as the
            // dataset rows.
            String accountFields = "id as dimid,number as dimnum,name as dimname,dseq,membermodel as membermodel,'' as version ";
            // 科目或度量不存在时从模型维度中获取
            DynamicObjectCollection otherDimDys = QueryServiceHelper.query( "epm_dimension", accountFields, filters.toArray( new QFilter[0] ) );
            Map<String, List<DynamicObject>> otherDimDysMap = otherDimDys.stream().collect( Collectors.groupingBy( dimDy -> dimDy.getString( "dimnum" ).toLowerCase() ) );
            // Both keys are overwritten, even the one the dataset already had. A dimension missing
            // from the model gives a null value, which initDefaultPanelDims skips.
            dataSetDimDysMap.put( account, otherDimDysMap.get( account ) );
            dataSetDimDysMap.put( "metric", otherDimDysMap.get( "metric" ) );

        }

        return dataSetDimDysMap;
    }

    /**
     * 克隆实体类型，以便动态添加字段
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        // The entity type is cloned so this form can add dynamic properties without changing the
        // shared type. A clone failure is rethrown as unchecked.
        try {
            e.setNewEntityType( (MainEntityType) e.getOriginalEntityType().clone() );
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException( ex );
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl( e );
        // Builds controls for dynamic keys that are not in the metadata. "ebf7" keys ending in row
        // or col become text edits, and those ending in page become base-data edits.
        String key = e.getKey();

        if (key.startsWith( "ebf7" )) {
            if (key.endsWith( "row" ) || key.endsWith( "col" )) {
                TextEdit edit = new TextEdit();
                edit.setKey( e.getKey() );
                edit.setModel( this.getModel() );
                edit.setView( this.getView() );
                // Only text edits get a click listener, which sends clicks to click and from there
                // to the range F7s.
                edit.addClickListener( this );//响应融入到事件处理机制中
                e.setControl( edit );
            } else if (key.endsWith( "page" )) {
                BasedataEdit edit = new BasedataEdit();
                edit.setKey( e.getKey() );
                edit.setModel( this.getModel() );
                edit.setView( this.getView() );
                e.setControl( edit );
            }
        }

    }

    private void setCache(String key, String value) {
        getPageCache().put( key, value );
    }

    protected String getCache(String key) {
        return getPageCache().get( key );
    }

    private void clearCache(String cacheKey){
        getPageCache().remove( cacheKey );
    }

    @Override
    public Long getModelId() {
        // The model id is cached from the "model" show parameter on first use; it must be present,
        // since toString is called on it.
        String modelId = getCache( "model" );
        if (modelId == null) {
            modelId = getView().getFormShowParameter().getCustomParam( "model" ).toString();
            setCache( "model", modelId );
        }
        return IDUtils.toLong( modelId );
    }

    protected Long getDataSetId() {
        String dataset = getCache( "dataset" );
        if (dataset == null) {
            // Same as getModelId for the "dataset" parameter.
            dataset = getView().getFormShowParameter().getCustomParam( "dataset" ).toString();
            setCache( "dataset", dataset );
        }
        return IDUtils.toLong( dataset );
    }

    @Override
    public void cachePartTabKeys(boolean isRow, List<String> tabKeys) {
        // Saves an area's tab key list under "all_row_part_keys" or "all_col_part_keys" followed
        // by the dataset id.
        Long dataSetId = getDataSetId();
        if (isRow) {
            setCache( "all_row_part_keys" + dataSetId, SerializationUtils.toJsonString( tabKeys ) );
        } else {
            setCache( "all_col_part_keys" + dataSetId, SerializationUtils.toJsonString( tabKeys ) );
        }
    }

    @Override
    public void cacheCurPartF7Keys(String partTabKey, List<String> curPartF7Keys) {
        Long dataSetId = getDataSetId();
        // Saves the control cache keys of one partition under the tab key followed by the dataset
        // id, e.g. "rowpart1" and id 5 give "rowpart15".
        setCache( partTabKey + dataSetId, SerializationUtils.toJsonString( curPartF7Keys ) );
    }

    @Override
    public List<String> getCurPartF7Keys(String partTabKey) {
        Long dataSetId = getDataSetId();
        // A missing entry gives a new empty list, so callers can add to it and save it.
        String cache = getCache( partTabKey + dataSetId );
        if (cache != null) {
            return (List<String>) SerializationUtils.fromJsonString( cache, List.class );
        }
        return new ArrayList<>( 10 );
    }

    @Override
    public void updateRowColPartAfterMoveOut(String F7Key) {
        // Removes the control's key from every partition of its old area and deletes its cached
        // members and view ids. The area is taken from the "_row" suffix.
        boolean isRow = F7Key.endsWith( "_row" );
        List<String> tabKeys = getRowColPartTabKeys( isRow );
        for (String tabKey : tabKeys) {
            List<String> curPartF7Keys = getCurPartF7Keys( tabKey );
            String curPartF7Key = getCurPartF7Key( F7Key, tabKey );
            // Only the exact "<control>_<tab>" key is removed from each partition's list.
            curPartF7Keys.removeIf( e -> e.equals( curPartF7Key ) );
            cacheCurPartF7Keys( tabKey, curPartF7Keys );
            //清除移出分区缓存
            clearCache( curPartF7Key );
            clearCurPartDimViewId( curPartF7Key );
        }
    }

    @Override
    public void updateRowColPartAfterMoveIn(String F7Key) {

        // Adds "<control>_<tab>" to every partition list of the new area; members are copied by
        // interChange, not here.
        boolean isRow = F7Key.endsWith( "_row" );
        List<String> tabKeys = getRowColPartTabKeys( isRow );
        for (String tabKey : tabKeys) {
            String newPartF7Key = getCurPartF7Key( F7Key, tabKey );
            List<String> curPartF7Keys = getCurPartF7Keys( tabKey );
            // The key is added without checking whether it is already there, so calling this twice
            // lists the key twice.
            curPartF7Keys.add( newPartF7Key );
            cacheCurPartF7Keys( tabKey, curPartF7Keys );
        }

    }

    /**
     * 分区删除
     *
     * @param isRowPart     是否行分区
     * @param toDelPartKey
     */
    @Override
    public void delRowColPart(boolean isRowPart, String toDelPartKey) {
        // Closes one partition tab and drops its cache. Keys without "part" only show a tip, and
        // nothing is closed when the area would fall to getPartMinSize() or below.
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = getRowColPartTabKeys( isRowPart );

        Tab tab = this.getControl( tabControlKey );

        // The key must contain "part", e.g. "rowpart2".
        if (StringUtil.isEmptyString( toDelPartKey ) == false && toDelPartKey.contains( "part" )) {
            // Example: with two tabs, closing one is allowed only when getPartMinSize() is below
            // 2.
            if (tabKeys.size() <= getPartMinSize()) {
                getView().showTipNotification( ResManager.loadResFormat( "\u81f3\u5c11\u4fdd\u7559%1\u4e2a\u5206\u533a\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5173\u95ed\u3002", "ReportQueryDesigner_16", "epm-eb-formplugin", getPartMinSize() ) );

                return;
            }
            // The tab page is removed on the client first, then from the list, and toAddNewTab
            // redraws the tabs and selects the last one.
            tab.deleteControls( toDelPartKey );
            tabKeys.remove( toDelPartKey );
            toAddNewTab( tabKeys, isRowPart );

            // The partition's key list is read before its cache is cleared, so the member caches
            // of its controls are removed too.
            clearCurPartCache( toDelPartKey );
            cachePartTabKeys( isRowPart, tabKeys );
            return;
        } else {
            getView().showTipNotification( ResManager.loadKDString( "\u8bf7\u9009\u62e9\u5206\u533a\u540e\u518d\u64cd\u4f5c\u3002", "ReportQueryDesigner_15", "epm-eb-formplugin" ) );
        }

    }

    /**
     * 分区批量删除 
     * @param isRowPart 是否删除行分区选项卡
     * @param toDelPartKeysJson 需要删除的分区信息 json为"[{id:parK1,closable:true},{id:parK4,closable:true}] "
     */
    public void delMultiRowColPart( boolean isRowPart,String toDelPartKeysJson ) {
        // Closes several partition tabs at once. Only entries whose "closable" is true are taken,
        // and nothing is closed when fewer than getPartMinSize() tabs would be left.
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = getRowColPartTabKeys( isRowPart );

        Tab tab = this.getControl( tabControlKey );
        List<String> toDelPartKeys = new ArrayList<>( 10 );
        List<Map<String, Object>> toDelPartTabs = (List<Map<String, Object>>) SerializationUtils.fromJsonString( toDelPartKeysJson, List.class );

        if (toDelPartTabs == null||toDelPartTabs.size()<=0) {
            return;
        }

        for (Map<String, Object> toDelPartTab : toDelPartTabs) {
            Object closable = toDelPartTab.get( "closable" );
            // "closable" must be a real boolean true; strings or missing values are skipped.
            if (closable instanceof Boolean && (Boolean)closable) {
                toDelPartKeys.add( (String) toDelPartTab.get( "id" ) );
            }
        }
        if (toDelPartKeys.size() == 0) {
            return;
        }

        // Example: four tabs with three closable gives one left, which is compared with
        // getPartMinSize().
        if ( (tabKeys.size()-toDelPartKeys.size())  < getPartMinSize()) {
            getView().showTipNotification( ResManager.loadResFormat( "\u81f3\u5c11\u4fdd\u7559%1\u4e2a\u5206\u533a\uff0c\u65e0\u6cd5\u5168\u90e8\u5173\u95ed\u3002", "ReportQueryDesigner_18", "epm-eb-formplugin", getPartMinSize() ) );

            return;
        }
        // Client tabs, the key list and each partition's cache are all updated, and the remaining
        // tabs are redrawn.
        tab.deleteControls( toDelPartKeys.toArray( new String[0] ) );
        tabKeys.removeAll( toDelPartKeys );
        toAddNewTab( tabKeys, isRowPart );

        for (String toDelPartKey : toDelPartKeys) {
            clearCurPartCache( toDelPartKey );
        }
        cachePartTabKeys( isRowPart, tabKeys );

    }

    /**
     * 添加新的行列分区
     *
     * @param isRow
     */
    @Override
    public void addRowColPart(boolean isRow) {
        //分区最大值控制
        List<String> allRowOrColTabKeys = getRowColPartTabKeys( isRow );
        // Adds a partition after the last one and fills it from that one. Nothing is added when
        // the area already has getPartMaxSize() tabs.
        if (allRowOrColTabKeys.size() >= getPartMaxSize()) {
            getView().showTipNotification( ResManager.loadResFormat( "\u6700\u591a\u53ef\u4ee5\u589e\u52a0%1\u4e2a\u5206\u533a\u3002", "ReportQueryDesigner_17", "epm-eb-formplugin", getPartMaxSize() ) );
            return;
        }

        String lastPartKey = allRowOrColTabKeys.get( allRowOrColTabKeys.size() - 1 );
        //行/列
        String lastPartIndex = lastPartKey.substring( 7 );
        String pre_rowColPart = isRow ? "rowpart" : "colpart";
        // The index is the text after the 7-character prefix, so "rowpart3" gives "rowpart4". It
        // assumes the list isn't empty and that keys follow this pattern.
        String newPartKey = pre_rowColPart + (Integer.parseInt( lastPartIndex ) + 1);
        allRowOrColTabKeys.add( newPartKey );

        // The tabs are redrawn and the key list saved before values are copied.
        toAddNewTab( allRowOrColTabKeys, isRow );
        //缓存所有分区key
        cachePartTabKeys( isRow, allRowOrColTabKeys );
        //分区增加后,用上一分区的值初始化新分区
        updateRowColPartAfterAddPart( isRow, newPartKey, lastPartKey );

    }

    /**
     * 分区增加后,用上一分区的值初始化新分区
     *
     * @param isRowPart
     * @param newPartKey
     * @param lastPartKey
     */
    @Override
    public void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey) {

        // Copies every control's cached members and view id from the last partition to the new
        // one, and updates the text boxes, whose text is the copied names.
        List<String> lastPartF7Keys = getCurPartF7Keys( lastPartKey );

        List<String> newPartF7Keys = new ArrayList<>( 10 );

        String rowColPartPanel = isRowPart ? "rowdimpanel1" : "coldimpanel1";

        long dataSetId = getDataSetId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String lastPartF7Key : lastPartF7Keys) {
            // Example: "ebf7_metric_row_rowpart1" becomes "ebf7_metric_row_rowpart2" and its
            // control key is "ebf7_metric_row".
            String newPartF7Key = lastPartF7Key.replace( lastPartKey, newPartKey );
            String f7Key = lastPartF7Key.replace( "_" + lastPartKey, "" );

            newPartF7Keys.add( newPartF7Key );
            String cacheValue = getCache( lastPartF7Key );
            if (StringUtils.isNotEmpty( cacheValue )) {

                List<Map<String, String>> dimMaps = (List<Map<String, String>>) SerializationUtils.fromJsonString( cacheValue, List.class );
                List<String> memNames = dimMaps.stream().map( mem -> mem.get( "name" ) ).collect( Collectors.toList() );
                // The text box shows the copied names, which matches the new tab selected by
                // toAddNewTab.
                dataEntity.set( f7Key, String.join( ",", memNames ) );
                setCache( newPartF7Key, cacheValue );
            }
            // A view is always cached for the new partition, since getDimViewId falls back to the
            // dataset view.
            Long dimViewId = this.getDimViewId( lastPartF7Key, getDimNumByCtrlKey( f7Key ), dataSetId );
            cacheCurPartDimViewId( newPartF7Key, dimViewId );
        }

        getView().updateView( rowColPartPanel );

        cacheCurPartF7Keys( newPartKey, newPartF7Keys );
    }

    private void toAddNewTab(List<String> rowColPartTabKeys, boolean isRowPart) {
        // Rebuilds all tab pages of the row or column tab control from the key list and sends them
        // to the client. Then it selects the last key and marks tabs closable only when there is
        // more than one. The list must not be empty.
        Tab tabEdit =  this.getControl( "coltabap" );
        if (isRowPart) {
            tabEdit = this.getControl( "rowtabap" );
        }
        TabAp tabap = new TabAp();
        tabap.setKey( tabEdit.getKey() );
        tabap.setGrow( 0 );
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {
            String tabKey = rowColPartTabKeys.get( i );
            TabPageAp page = createNewTabPageAp( tabKey, isRowPart, i + 1, rowColPartTabKeys.size() );
            tabap.getItems().add( page );
        }
        // A busy tip is attached to the control features before they are sent.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>( 1 );
        busyTips.put( "zh_CN", ResManager.loadKDString( "\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "ReportQueryDesigner_18", "epm-eb-formplugin" ) );

        features.put( "busyTip", busyTips );

        // The whole tab control is replaced on the client, so pages not in the list are gone.
        getView().updateControlMetadata( tabap.getKey(), features );

        // Selecting and activating the last tab makes it the current one for getCurRowColTabKey.
        tabEdit.selectTab( rowColPartTabKeys.get( rowColPartTabKeys.size() - 1 ) );
        tabEdit.activeTab( rowColPartTabKeys.get( rowColPartTabKeys.size() - 1 ) );

        Map<String, Object> closeMap = new HashMap<>( 16 );
        // With one tab, closable is false for that tab; with more, every tab can be closed.
        closeMap.put( "closable", rowColPartTabKeys.size() > 1 );

        rowColPartTabKeys.forEach( key -> {
            getView().updateControlMetadata( key, closeMap );
        } );
    }

    /**
     * 切换行列分区
     *
     * @param selectedPartKey
     */
    @Override
    public void switchRowColPart(String selectedPartKey) {

        // Shows the members of the selected partition in every control of its area that has a
        // property. Empty text is shown when nothing is cached. Row or column is taken from the
        // tab key containing "row".
        String rowColPanel = selectedPartKey.contains( "row" ) ? "rowdimpanel1" : "coldimpanel1";
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String,Map<String, String> > allDimMap = getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>( allDimMap.values() );
        DataEntityPropertyCollection propertyCollection = dataEntity.getDataEntityType().getProperties();
        for (Map<String, String> map : valueList) {
            String key = map.get( "sign" );
            // Controls not yet added to the entity type are skipped, since setting them would
            // fail.
            if (!propertyCollection.containsKey( key )) {
                continue;
            }
            String curPartF7Key = key + "_" + selectedPartKey;
            if (rowColPanel.equals( map.get( "panel" ) )) {
                List<String> memNames = new ArrayList<>( 10 );
                if (StringUtils.isNotEmpty( getCache( curPartF7Key ) )) {
                    List<Map<String, String>> dimMaps = (List<Map<String, String>>) SerializationUtils.fromJsonString( getCache( curPartF7Key ), List.class );
                    memNames = dimMaps.stream().map( mem -> mem.get( "name" ) ).collect( Collectors.toList() );
                }
                // The names are joined with commas, in the order they were cached.
                dataEntity.set( key, kd.epm.eb.common.utils.StringUtils.join( memNames, "," ) );
            }
        }

        getView().updateView( rowColPanel );
    }

    @Override
    public String getCurPartF7Key(String key, String tabKey) {
        // Example: "ebf7_metric_col" and "colpart2" give "ebf7_metric_col_colpart2".
        return key + "_" + tabKey;
    }

    @Override
    public String getCurRowColTabKey(boolean isRowPartTab) {
        // Returns the key of the tab selected in the row or column tab control, which may be null
        // before any tab exists.
        if (isRowPartTab) {
            Tab tab = this.getControl( "rowtabap" );
            return tab.getCurrentTab();
        } else {
            Tab tab = this.getControl( "coltabap" );
            return tab.getCurrentTab();
        }
    }

    @Override
    public void clearCurPartCache(String currentTab) {
        // Removes the member caches of a partition's controls, but not the key list entry or the
        // view ids.
        List<String> curPartF7Keys = getCurPartF7Keys( currentTab );
        getPageCache().batchRemove( curPartF7Keys );
    }

    @Override
    public List<String> getRowColPartTabKeys(boolean isRow) {

        // Reads the cached tab keys of an area, or an empty list when none are cached yet.
        Long dataSetId = getDataSetId();
        List<String> allTabKeys = new ArrayList<>( 10 );

        String allPartTabKeys = getCache( "all_col_part_keys" + dataSetId );
        if (isRow) {
            allPartTabKeys = getCache( "all_row_part_keys" + dataSetId );
        }
        if (allPartTabKeys != null) {
            allTabKeys = (List<String>) SerializationUtils.fromJsonString( allPartTabKeys, List.class );
        }
        return allTabKeys;
    }

    private void analyseRange(String actionId, List<Map<String, String>> list) {
        // Expands the chosen ranges, then writes the joined names to the control and caches the
        // list for the current partition. Action ids that are not dimension controls are expanded
        // but not stored.
        List<Map<String, String>> multiSelectF7ReturnValue = getMultiSelectF7ReturnValue( list, actionId );
        // A "_row" suffix picks the row tab, otherwise the column tab is used.
        if (ReportQueryHelper.checkControlKey( actionId )) {
            //textEdit 框模式
            List<String> names = multiSelectF7ReturnValue.stream().map( memMap -> memMap.get( "name" ) ).collect( Collectors.toList() );
            String nameText = String.join( ",", names );
            this.getModel().setValue( actionId, nameText );
            String curPartTabKey = getCurRowColTabKey( actionId.endsWith( "_row" ) );
            String cacheF7ValueKey = getCurPartF7Key( actionId, curPartTabKey );
            setCache( cacheF7ValueKey, SerializationUtils.toJsonString( multiSelectF7ReturnValue ) );
        }
    }

    private void cacheCurPartDimViewId(String curPartCacheF7Key, Object viewId) {
        // A null view id leaves any earlier cached view in place instead of clearing it.
        if (viewId != null) {
            setCache( curPartCacheF7Key + "viewId", String.valueOf( viewId ) );
        }
    }

    private void clearCurPartDimViewId(String curPartCacheF7Key){
        // Removes the "<key>viewId" entry, so getDimViewId falls back to the dataset view.
        clearCache( curPartCacheF7Key + "viewId" );
    }

    private boolean isFloatShow() {
        // True only when the form was opened in floating style.
        return ShowType.Floating==getView().getFormShowParameter().getOpenStyle().getShowType();
    }


}
