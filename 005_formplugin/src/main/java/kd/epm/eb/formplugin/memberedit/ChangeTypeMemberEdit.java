/*
 * Backs the edit form for one member of the change-type dimension. It shows, hides and locks
 * fields depending on whether isBGMD or isEB holds, and it narrows the F7 lookups for the parent
 * field and for changetype1 to changetype10. For data type "6" it builds an enum combo and stores
 * the combo-index-to-id map in the page cache, so later property events can resolve the chosen
 * item. After a successful save or addcontinue under BGMD it sends the parent and its direct
 * children to the OLAP cube, and the "up" toolbar item upgrades the structure of every EB model
 * inside one transaction.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.ChangeTypeUpUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class ChangeTypeMemberEdit extends DimensionMemberBaseEdit{

    /**
     * Member numbers that setParentFilter removes from the parent F7 list.
     */
    private static String[] notaddsubStr = {"EndingBalance", "CurrentPeriod", "BOP", "YTD"};
    private static final String FORMULA_PANEL="formulapanel";
    private static final String INDEXTOIDS="indexToIds";
    public static final String AGG_OPRT = "aggoprt";
    /**
     * Maps combo values "1", "2", … to epm_enumitem ids. Only getValueItemIdMap fills it, by
     * reading the page cache, so any read must come after that call.
     */
    private Map<String, Long> indexToIds;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers changetype1 to changetype10 for F7 events, so that beforeF7Select can add its
        // filters to them.
        addF7SelectListener(this,getBaseDataKeys("changetype"));
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides formularight1 to formularight10 on a new member.
        this.getView().setVisible(Boolean.FALSE, getBaseDataKeys("formularight"));
        this.getModel().setValue("view", getViewId());
        hiddenAndShow();
        IDataModel iDataModel = this.getModel();
        // Resets the changed flag, so the values set above do not count as unsaved user edits.
        iDataModel.setDataChanged(false);
        // 设置实际变动的默认聚合方式
        setActualChangesLeafAggOprt();
    }

    /**
     * Under BGMD, when the parent's number is in the list that getAllChildrenSort returns for
     * ActualChanges, forces aggoprt to the ADD sign and locks the field. Nothing changes when the
     * model cache has no ActualChanges member or when the parent is null.
     */
    private void setActualChangesLeafAggOprt() {
        // 当进入本编辑页点+ 会默认带入上级parent
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        Long modelId = getModelId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = cacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
        if (member != null) {
            List<String> allChildrenNumber = cacheHelper.getAllChildrenSort(member, true).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            boolean actualChangesParentFlag = (parent != null && allChildrenNumber.contains(parent.getString("number")));
            if (isBGMD() && actualChangesParentFlag) {
                this.getModel().setValue("aggoprt", AggOprtEnum.ADD.getSign());
                this.getView().setEnable(false, AGG_OPRT);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        hiddenAndShow();
        // toString needs datatype to be non-null. When it is empty the model gets "0", but the
        // local keeps the empty string, which setAggoprtStatus handles like any type other than
        // "4".
        String dataTypeValue =  this.getModel().getValue("datatype").toString();
        if (StringUtils.isEmpty(dataTypeValue)) {
            this.getModel().setValue("datatype","0");
        }
        if (isBGMD()) {
            this.getView().setVisible(Boolean.FALSE, getBaseDataKeys("formularight"));
        } else if (isEB()) {
            setAggoprtStatus(dataTypeValue);
            setDisableFeilds();
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            this.getView().setVisible(Boolean.FALSE, "isperioddistribution");
        }
        setSysMemberVisible();
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
        setActualChangesLeafAggOprt();
    }

    @Override
    protected String getTreeModelType() {
        return "epm_changetypemembertree";
    }

    /**
     * 监听点击事件
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("up".equals(key)) {
            upChangeTypeDim();
        }
    }

    public  void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("name".equals(key)) {
            // Keeps changetype0 equal to the member name whenever the name changes.
            this.getModel().setValue("changetype0", this.getModel().getValue("name").toString());
        }
       if ( isEB()) {
           switch (key) {
               case "value": {
                   if (getModel().getValue("value")!=null) {
                       // Reloads the map from the page cache, then turns the chosen combo index
                       // (for example "2") into its enum item id for enumitem.
                       getValueItemIdMap();
                       this.getModel().setValue("enumitem",indexToIds.get(getModel().getValue("value")));
                   }
                   break;
               }
               case "datatype": {
                   String  dataTypeValue = (String) this.getModel().getValue("datatype");
                   setAggoprtStatus(dataTypeValue);
                   // Data type "6" means an enumerated value. Example: the dimension has enum
                   // items A (id 101) and B (id 102). The combo gets "1"→A and "2"→B, the map is
                   // {"1":101,"2":102}, value becomes "1" and enumitem becomes 101.
                   if(dataTypeValue.equals("6")){
                       Long dimensionId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
                       QFilter filter = new QFilter("dimension", "=", dimensionId);
                       QFilter[] filters = {filter};
                       DynamicObjectCollection dcs = QueryServiceHelper.query("epm_enumitem", "id,name", filters);
                       // This local map is separate from the field of the same name; the field is
                       // filled from the page cache at the getValueItemIdMap call below.
                       Map<String, Long> indexToIds=new HashMap<>();
                       if(dcs != null && dcs.size() > 0) {
                           int i=1;
                           ComboEdit comboEdit = (ComboEdit) this.getControl("value");
                           List<ComboItem> items = new ArrayList<>();

                           // 提供自定义 ComboItem
                           for (DynamicObject dynamicObject : dcs) {
                               String name = dynamicObject.get("name").toString();
                               items.add(new ComboItem(new LocaleString(name),String.valueOf(i)));
                               indexToIds.put(String.valueOf(i),dynamicObject.getLong("id"));
                               i++;
                           }

                           // 设置 ComboEdit 的选项
                           comboEdit.setComboItems(items);
                           comboEdit.setMustInput(true);
                           // Serialises the map into the page cache, so the "value" case can
                           // rebuild it on a later request.
                           getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
                           this.getView().setEnable(Boolean.valueOf(true), new String[]{ "value"});
                           this.getView().setVisible(true,new String[]{"value"});
                           this.getModel().setValue("value","1");
                           getValueItemIdMap();
                           this.getModel().setValue("enumitem",indexToIds.get("1"));
                       }else {
                           this.getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "ChangeTypeMemberEdit_0",
                                   "epm-eb-formplugin", new Object[0]), 3000);
                           // With no enum items, each change record puts datatype back to its old
                           // value, then the handler returns without touching value or enumitem.
                           ChangeData[] dataArray = e.getChangeSet();
                           for (ChangeData changeData : dataArray) {
                               this.getModel().setValue("datatype",changeData.getOldValue());
                           }
                           return;
                       }
                   }else{
                       // beginInit/endInit clear value and enumitem in init mode, so the "value"
                       // case above does not run for the cleared field.
                       this.getModel().beginInit();
                       this.getModel().setValue("value","");
                       this.getModel().setValue("enumitem","");
                       this.getModel().endInit();;
                       this.getView().setEnable(Boolean.valueOf(false), new String[]{ "value"});
                       setAggoprtStatus(dataTypeValue);
                   }
                   break;
               }
           }
       }

    }

    @Override
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);
        // Carries changeway over from the previous record when adding continuously.
        this.getModel().setValue("changeway", temp.get("changeway"));
    }

    @Override
    protected  void setParentFilter(BeforeF7SelectEvent evt){
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        //指定默认屏蔽的设置，可以设置过滤类型
        QFilter qfNumber = new QFilter("number", "not in", notaddsubStr);
        qFilters.add(qfNumber);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();

        // 条件增加特定过滤
        if (key.startsWith("changetype") && isTrue(key.substring("changetype".length()))) {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            //过滤View
            qFilters.add(new QFilter("view", "=", getViewId()).or("view", "=", 0L));
            //模型范围内
            qFilters.add(new QFilter("number", "!=", this.getModel().getValue("number").toString()));
            qFilters.add(new QFilter("model", "=", this.getModelId()));
            //排除掉顶层变动 不能选择顶层变动
            qFilters.add(new QFilter("number", "!=", "ChangeType"));
            // Collects the member's own id, when it has been saved and is therefore non-zero, plus
            // each id already picked in changetype1 to changetype10. Example: for a new member
            // with changetype2 and changetype5 filled, ids holds two ids, and both are filtered
            // out so the same member cannot be picked twice.
            List<Long> ids = new ArrayList<>(11);
            long id =(Long) this.getModel().getValue("id");
            if(id!=0){
                ids.add(id);
            }
            DynamicObject dataEntity =this.getModel().getDataEntity();
            for(int i=1;i<11;i++){
                DynamicObject dynamicObject = dataEntity.getDynamicObject("changetype"+i);
                if(dynamicObject!=null){
                    ids.add(dynamicObject.getLong("id"));
                }
            }
            if(ids.size()>0){
                //过滤掉成员自身未保存，成员已选
                qFilters.add(new QFilter("id", "not in", ids));
            }

        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Syncs to OLAP only for save or addcontinue, only when validation succeeded, and only
        // under BGMD.
        if(("save".equalsIgnoreCase(operateKey) || "addcontinue".equalsIgnoreCase(operateKey)) && issuccess && isBGMD()){
            syncOlapData();
        }
    }

    /**
     * 保存变动成功后同步olap，将父节点及其下级成员传输到olap中
     */
    private void syncOlapData() {
        //获取当前模型下的所有数据集
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(getModelId());
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
        //查询父
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // Reloads the parent as a full epm_changetypemembertree record, because the form value may
        // not carry every field Member.of reads.
        parent = BusinessDataServiceHelper.loadSingle(parent.get("id"), "epm_changetypemembertree");

        //查询子
        QFilter qFilter = new QFilter("parent", "=", parent.get("id"));
        // Loads only the parent's direct children, with the fields named in selectFields.
        DynamicObject[] childrenArr = BusinessDataServiceHelper.load("epm_changetypemembertree", selectFields, qFilter.toArray());
        Set<DynamicObject> children = Stream.of(childrenArr).collect(Collectors.toSet());

        //获取模型
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "epm_model");
        // When the Shrek OLAP service is not started, no cube member is updated.
        if(ShrekOlapServiceHelper.isStartShrek()){
            ShrekOlapServiceHelper.updateCubeMember(Model.of(model), datasets, SysDimensionEnum.ChangeType.getNumber(), Member.of(parent, children), ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    /**
     * 判断单别序号是否为不大于10的数字
     * 设置成员选项时前端也是设置前10个单别选项
     * @param singNum 单别序号
     * @return 是否为有效的单别序号
     */
    private boolean isTrue(String singNum){
        // Examples: "7" gives true, "12" gives false, "a1" gives false. A digit string too long
        // for an int makes parseInt throw NumberFormatException.
        Pattern pattern = Pattern.compile("^[0-9]+$");
        if (pattern.matcher(singNum).matches() && Integer.parseInt(singNum)<=10){
            return  true;
        }else {
            return  false;
        }
    }

    /**
     * 获取动态单别key值，共10个
     * @param prefix changetype
     * @return key
     */
    private String[] getBaseDataKeys(String prefix){
        // For prefix "changetype" this returns changetype1 through changetype10, in that order.
        String[] keys = new String[10];
        for(int i=0;i<10;i++){
            keys[i] = prefix+(i+1);
        }
        return keys;
    }

    private void setSysMemberVisible(){
        String membersource = this.getModel().getValue("membersource").toString();
        // A membersource of "1" locks name and aggoprt against editing.
        if("1".equals(membersource)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"name", "aggoprt"});
        }
    }

    private void setDisableFeilds(){
        String number = (String) this.getModel().getValue("number");
        if(!StringUtils.isEmpty(number)){
            // Locks changeway, isyearendchargeagaint and ismerge for the member numbered BFLY.
            if("BFLY".equals(number)){
                this.getView().setEnable(false, "changeway", "isyearendchargeagaint", "ismerge");
            }
        }
    }

    protected void setAggoprtStatus(String dataTypeValue){
        // Data type "4" sets aggoprt to 5 and locks it. Any other type re-enables aggoprt unless
        // the parent's storage type equals SHARE's OIndex, in which case its enabled state stays
        // as it was.
        if(dataTypeValue.equals("4")){
            this.getModel().setValue("aggoprt",5);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{ "aggoprt"});
        } else if(!StorageTypeEnum.SHARE.getOIndex().equals(this.getParentStoragetype())){
            this.getView().setEnable(Boolean.valueOf(true), new String[]{ "aggoprt"});
        }
    }
    private String  getParentStoragetype(){
        // Reads only the storagetype of the parent record and returns "" when no record exists for
        // that id.
        long id = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(id, this.getTreeModelType(), "storagetype");
        if(parent!=null) {
            return BusinessDataServiceHelper.loadSingle(id, this.getTreeModelType(), "storagetype").getString("storagetype");
        }else{
            return "";
        }
    }

    private void hiddenAndShow(){
        if(isEB()){
            // EB hides the formula panel and the add-level button. Other products hide the EB-only
            // fields such as storagetype, datatype and changeway.
            this.getView().setVisible(Boolean.FALSE,FORMULA_PANEL,"baritemaddlevel");
        }else{
            this.getView().setVisible(Boolean.FALSE, "storagetype", "datatype", "changeway", "isyearendchargeagaint","ismerge","datafrom","isexchange");
        }
    }

    /**
     * 获取枚举内码
     */
    private void getValueItemIdMap(){
        // Leaves the field unchanged when nothing has been cached yet.
        if (this.getPageCache().get(INDEXTOIDS) !=null) {
            indexToIds = (Map<String,Long>)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(INDEXTOIDS));
        }
    }
    //升级变动维度
    private void upChangeTypeDim() {


        // Batches for the upgrade: list holds new structure rows, updateList holds reparenting
        // parameters, and insertLaList holds the zh_CN name rows for the new members.
        List<Object[]> list = new ArrayList<>(16);
        List<Object[]> updateList = new ArrayList<>(16);
        List<Object[]> insertLaList = new ArrayList<>(16);
        String number_c = "ControlChanges";
        Date now = TimeServiceHelper.now();
        // 维度
        Dimension dimension = null;
        String tableName = "t_eb_structofchangetype";
        String tableName_l = "t_eb_structofchangetype_l";
        String occNumber = "Occupation",exeNumber = "Execute";
        // Every database write below runs in this transaction. Any exception in the inner try
        // marks it for rollback, shows the failure message and returns.
        try (TXHandle tx = TX.required("EbChangeTypeInsertMemUpServiceImpl")){
            try {
                Map<String, String> allEbModel = ChangeTypeUpUtils.getAllEbModel();
                for (Map.Entry<String, String> map : allEbModel.entrySet()) {
                    Long userId = IDUtils.toLong(map.getValue());
                    // Each key starts with the model id before "!!", and the value is the user id.
                    // getParentMem returns an "id!!number" string, which is split into parentId
                    // and parentNumber.
                    Long modelId = IDUtils.toLong( map.getKey().split("!!")[0] );
					dimension = ChangeTypeUpUtils.getDimension(modelId,SysDimensionEnum.ChangeType.getNumber());
                    String parent = ChangeTypeUpUtils.getParentMem(modelId,"EBChanges");
                    String parentId = parent.split("!!")[0];
                    String parentNumber = parent.split("!!")[1];
                    if(dimension == null){
						continue;
					}                    //controlChanges
                    // An id is generated for each model, but it is used only when ControlChanges
                    // does not exist yet.
                    Long id=  DBServiceHelper.genGlobalLongId();
                    String controlChanges = ChangeTypeUpUtils.getParentMem(modelId,number_c);
                    String[] idLa = DBServiceHelper.genStringIds("t_eb_structofchangetype_l", 1);
                    if (controlChanges == null) {
                        // Row values follow the column order of ChangeTypeUpUtils.getFiled. The
                        // long number is built as the parent's number, then "!", then
                        // ControlChanges.
                        list.add(new Object[]{id,number_c,parentNumber+"!"+number_c,modelId,parentId,dimension.getId(),"1","C",userId,now,userId,now,"3","0","5","0","1","4","1"});
                        insertLaList.add(new Object[]{idLa[0],id,"zh_CN", ResManager.loadKDString("预算控制", "EbChangeTypeInsertMemUpServiceImpl_0", "epm-eb-mservice", new Object[0])});
                        // Builds the same "id!!number" form for the new member, so the updates
                        // below can point Occupation and Execute at it.
                        controlChanges = id+"!!"+ parentNumber+"!"+number_c;
                    }

                    // Each update sets a new long number, a parent id, the member number and the
                    // model id. Example: for "100!!X!ControlChanges", Occupation gets
                    // "X!ControlChanges!Occupation" under parent 100.
                    updateList.add(new Object[]{controlChanges.split("!!")[1]+"!"+occNumber,controlChanges.split("!!")[0] ,occNumber,modelId});
                    updateList.add(new Object[]{controlChanges.split("!!")[1]+"!"+exeNumber,controlChanges.split("!!")[0],exeNumber,modelId});

                    // As for ControlChanges, ActualChanges gets a structure row and a zh_CN name
                    // row only when the model does not already have it.
                    long id1=  DBServiceHelper.genGlobalLongId();
                    String actureChanges = ChangeTypeUpUtils.getParentMem(modelId,"ActualChanges");
                    String[] idLa1 = DBServiceHelper.genStringIds("t_eb_structofchangetype_l", 1);
                    if (actureChanges==null) {
                        list.add(new Object[]{id1,"ActualChanges",parentNumber+"!"+"ActualChanges",modelId,parentId,dimension.getId(),"2","C",userId,now,userId,now,"3","1","5","0","1","4","1"});
                        insertLaList.add(new Object[]{idLa1[0],id1,"zh_CN",ResManager.loadKDString("实际数初始化", "EbChangeTypeInsertMemUpServiceImpl_1", "epm-eb-mservice", new Object[0])});
                    }
                }
                // Only the old 'ActuerChanges' rows are deleted from the structure table; the
                // members built above are inserted and Occupation/Execute moved under ControlChanges.
                ChangeTypeUpUtils.deleteRows(tableName);
                // Runs inside the transaction after the delete: structure rows first, then their
                // name rows, then the reparenting updates.
                ChangeTypeUpUtils.insertRows(ChangeTypeUpUtils.getFiled(),tableName,list);
                ChangeTypeUpUtils.insertLaRows(ChangeTypeUpUtils.getLaFiled(),tableName_l,insertLaList);
                ChangeTypeUpUtils.updateRows(tableName,updateList);


                // Creates ControlChanges and ActualChanges in OLAP for each model, using the key's
                // part after "!!". It reuses the dimension from the first loop unless that is
                // null, and catches each failure separately so one model does not stop the others.
                for (Map.Entry<String, String> map : allEbModel.entrySet()) {
                    String modelMessage = map.getKey();
                    if(dimension == null){
						Long modelId = IDUtils.toLong( map.getKey().split("!!")[0] );
						dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
                    }
					try {
						OlapServiceHelper.createMember(modelMessage.split("!!")[1],dimension.getNumber(),number_c);
					}catch (Exception e){

					}
					try {
						OlapServiceHelper.createMember(modelMessage.split("!!")[1],dimension.getNumber(),"ActualChanges");
					}catch (Exception e){

					}
                }
            }catch (Exception e){
                tx.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("升级失败", "ChangeTypeMemberEdit_2",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // The success message is shown only when the upgrade was not rolled back.
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "ChangeTypeMemberEdit_1",
                "epm-eb-formplugin", new Object[0]));
        return;
    }
}
