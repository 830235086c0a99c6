/*
 * Implements a dialog that lists cells pasted into a report's float area and lets the user choose,
 * per cell, a handling mode: create a new dimension member under a parent (deal 1), pick an
 * existing member through an F7 form (deal 2), or drop the cell (deal 3). The paste records are
 * deserialized from the page cache or the show parameter, edited in place as the grid changes, and
 * re-cached after each edit. On OK the code runs validations, creates the deal-1 members in
 * batches per dimension, and writes any chosen property values. It then returns the serialized
 * list to the parent view. Access to the parent report's process and spread manager is rebuilt on
 * demand and fails if the parent was closed or its report version changed.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.MemberAddServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PluginInitHelper;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 浮动区域粘贴处理界面
 **/
public class FloatPasteCheckPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Prefix for the combo controls attribute1 to attribute10; a suffix is appended to form each
     * control key.
     */
    public static final String ATTRIBUTE="attribute";
    /**
     * Page-cache key holding the comma-separated keys of the attribute combos that setAttribute
     * actually filled, such as "attribute1,attribute2".
     */
    public static final String CACHHE_ATTRIBUTE="cache_attribute";
    /**
     * Page-cache key holding how many attribute combos were filled; it drives which combos are
     * shown and how many values insertAttribute reads per row.
     */
    public static final String ATTRIBUTE_NUM="attributeNum";
    /**
     * In-memory copy of the paste records, loaded lazily by getPasteInfos and mutated by grid
     * edits and by checkAddNewDimnums.
     */
    private List<FloatPasteInfo> floatPasteInfos;
    /**
     * Lazily resolved by getEbSpreadManager after the report-version check passes.
     */
    private IEbSpreadManager ebSpreadManager;
    /**
     * Reassigned to the helper's ThreadLocal after a batch add so the ids of the new members can
     * be read and then removed.
     */
    private static ThreadLocal<List<Long>> threadLocalId = new ThreadLocal<>();
    /**
     * Ids of the members created by the last batch add; insertAttribute uses them as the owning id
     * of each property-value row.
     */
    private List<Long> attributeIds;
    /**
     * Lazily read from the "modelid" show parameter by getModelId unless set explicitly.
     */
    Long modelId;

    /**
     * Lazily created per model by getModelCacheHelper; the setter allows supplying one directly.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Registers both buttons and the grid so cell clicks on the selectexist column reach
     * cellClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel","btn_ok");
        EntryGrid entryGrid =  this.getEntryGrid();
        entryGrid.addCellClickListener(this);
    }

    /**
     * Fills the entry grid with one row per paste record, with the selectexist column left empty.
     * Attribute combos are configured before the rows are added, so the count in ATTRIBUTE_NUM is
     * ready when unused combos are hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<FloatPasteInfo> floatPasteInfos=this.getPasteInfos();
        if(floatPasteInfos!=null&&floatPasteInfos.size()>0){
            TableValueSetter tableValueSetter=new TableValueSetter(new String[]{"cell","pastvalue",
                    "result","deal","selectexist","parent"});
           setAttribute(floatPasteInfos);
           for(FloatPasteInfo floatPasteInfo:floatPasteInfos){
                tableValueSetter.addRow(new  Object[]{
                        floatPasteInfo.getPosition(),floatPasteInfo.getPasteValue(),
                        floatPasteInfo.getCheckResult(),floatPasteInfo.getDeal(),null,
                        floatPasteInfo.getParentNumber()
                });
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity",tableValueSetter);
            TextEdit edit = (TextEdit)this.getView().getControl("pastvalue");
            LocaleString localeString=new LocaleString(ResManager.loadKDString("新增成员名称", "FloatPasteCheckPlugin_9", "epm-eb-formplugin", new Object[0]));
            edit.setCaption(localeString);
            // Combos after the filled ones are hidden; for example, with a count of 3, attribute4
            // to attribute10 are hidden. A missing count hides all ten.
            int num=0;
            String s=getPageCache().get(ATTRIBUTE_NUM);
            if(StringUtils.isNotEmpty(s)){
                num=Integer.parseInt(s);
            }
            for(int j=num;j<10;j++){
                this.getView().setVisible(false,ATTRIBUTE+(j+1));
            }
            // With a single row, selectexist is enabled only when that row is already set to pick
            // an existing member.
            if(floatPasteInfos.size()==1){
                this.getView().setEnable(floatPasteInfos.get(0).getDeal()==2,0,"selectexist");
            }
        }
    }

    /**
     * Configures the attribute combos from the first record's dimension and parent only. A
     * property gets a combo only if it belongs to the parent's dimension, is listed for this float
     * area in the template, and has at least one value. Combos are numbered from 1 in query order.
     * Each combo becomes mandatory, lists value names with their ids as values, and takes the
     * property name as caption.
     */
    private void  setAttribute(List<FloatPasteInfo> floatPasteInfos){
        FloatPasteInfo floatPaste= floatPasteInfos.get(0);
        String dimnumber=floatPaste.getDimNumber();
        String parentNumber=floatPaste.getParentNumber();
        if(StringUtils.isNotEmpty(dimnumber)&&StringUtils.isNotEmpty(parentNumber)){
            Member parentMember = getModelCacheHelper().getMember(dimnumber, floatPaste.getViewId(), parentNumber);
            if(parentMember!=null){
                DynamicObjectCollection properties= DimensionPropertyServiceHelper.getInstance()
                        .queryDimensionPropertys(this.getModelId(), parentMember.getDimension().getId(), "id,number,name");
                if(properties!=null&&properties.size()>0){
                    List<PropertyObj> areaPro = getAreaPro(floatPasteInfos.get(0),dimnumber);
                    if(areaPro!=null&&areaPro.size()>0){
                        Set<Long> proIdSet = areaPro.stream().map(x -> x.getId()).collect(Collectors.toSet());
                        int i=1;
                        StringBuilder sb = new StringBuilder();
                        for(DynamicObject property:properties){
                            // The area's property list is matched by id, so dimension properties
                            // not configured for this area are skipped.
                            if(proIdSet.contains(Long.parseLong(property.getString("id")))){
                            DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValuie(
                                    Long.parseLong(property.getString("id")), "id,number,name");
                            // A property with no values gets no combo and does not advance the
                            // counter, so the filled combos stay contiguous.
                            if(dynamicObjects.size()>0){
                                ComboEdit control = (ComboEdit)this.getControl(ATTRIBUTE+i);
                                sb.append(ATTRIBUTE).append(i).append(",");
                                List<ComboItem> items=new ArrayList<>();
                                for(DynamicObject dynamicObject:dynamicObjects){
                                    items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")),
                                            dynamicObject.get("id").toString())) ;
                                }
                                control.setMustInput(true);
                                control.setComboItems(items);
                                control.setComboInputable(true);
                                control.setCaption(new LocaleString(property.getString("name")));
                                i++;
                            }
                        }
                    }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                            getPageCache().put(CACHHE_ATTRIBUTE, sb.toString());
                        }
                    // i starts at 1 and is advanced after each filled combo, so i-1 is the number
                    // filled; for example, two filled combos give 2.
                    getPageCache().put(ATTRIBUTE_NUM,String.valueOf(i-1));
                }
            }
        }
     }
    }

    /**
     * Finds the template area whose range starts with this record's area index and returns that
     * area's configured properties for the dimension. Ranges without a colon are ignored, the
     * first match wins, and no match returns null.
     */
    private List<PropertyObj> getAreaPro( FloatPasteInfo floatPasteInfo,String dimNumber){
        if(floatPasteInfo==null){
            return null;
        }
        List<IMultiAreaSetting> areaRanges = this.getFixReportProcess().getTemplateModel().getAreaRanges();
        for(IMultiAreaSetting setting:areaRanges){
          String[]  split = setting.getAreaRange().split(":");
          if(split.length>1){
              if(split[0].equals(floatPasteInfo.getAreaIndex())){
                  return setting.getDimPropertys().get(dimNumber);
              }
          }
        }
        return null;
    }

    /**
     * The first close attempt is cancelled and replaced by a Yes/No confirmation. The "closed"
     * flag, set either on confirmation or after a successful OK, lets the next close through
     * without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(this.getPageCache().get("closed")==null){
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close", this);
            this.getView().showConfirm(ResManager.loadKDString("取消将不会对这些单元格做任何处理，是否确认取消？",
                        "FloatPasteCheckPlugin_0", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if("close".equals(key)&& MessageBoxResult.Yes == evt.getResult()){
            // The flag must be set before close() so beforeClosed does not cancel this close
            // again.
            this.getPageCache().put("closed","true");
            this.getView().close();
        }
    }

    /**
     * Checks the first record's parent member against the main/sub model control rule and throws
     * to stop the OK action when adding children under it is not allowed.
     */
    private void  mainSubModelCheck() {
        List<FloatPasteInfo> pasteInfoList = this.getPasteInfos();
        if(CollectionUtils.isNotEmpty(pasteInfoList)){
            String parentNumber=pasteInfoList.get(0).getParentNumber();
            String dimNumber=pasteInfoList.get(0).getDimNumber();
            Long viewId = pasteInfoList.get(0).getViewId();
            Member member = this.getModelCacheHelper().getMember(dimNumber, viewId, parentNumber);
            if(member!=null){
                boolean b = BgmdMainSubControlHelper.getInstance().validateDimControl(this.getModelId(), dimNumber, IDUtils.toLong(member.getId()));
                if(b){
                    throw new KDBizException(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * OK runs its checks in order: the main/sub control (which throws), mandatory attributes, and
     * per-cell consistency. Only then are members created. The dialog closes only when creation
     * returns a result, so a failed add-child check leaves it open.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Button) evt.getSource();
        String key = control.getKey();
        switch (key){
            case  "btn_ok":
                this.mainSubModelCheck();
                boolean isValid=this.validProperty();
                if(!isValid){
                    this.getView().showErrorNotification(ResManager.loadKDString("维度成员属性需必填。",
                            "FloatPasteCheckPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                boolean checkres=this.checkPasteInfosCorrect();
                if(checkres){
                    String pasteInfos=this.checkAddNewDimnums();
                    if(pasteInfos!=null){
                        this.getView().returnDataToParent(pasteInfos);
                        this.getPageCache().put("closed","true");
                        this.getView().close();
                    }
                }
                break;
            case "btn_cancel":
                // Goes through beforeClosed, so the user is asked to confirm the cancel.
                this.getView().close();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + key);

        }
    }

    /**
     * Returns false only when the deal value read without a row index is "1" and any combo listed
     * in CACHHE_ATTRIBUTE has no value; otherwise it returns true, including when no combos were
     * filled.
     */
    private boolean validProperty() {
        String deal = (String) this.getModel().getValue("deal");
        if(StringUtils.isNotEmpty(deal) && "1".equals(deal)){
            String attributes = getPageCache().get(CACHHE_ATTRIBUTE);
            if(StringUtils.isNotEmpty(attributes)){
                String[] split = attributes.split(",");
                for(String attribute:split){
                    Object value = this.getModel().getValue(attribute);
                    if(value==null){
                        return false;
                    }
                }
            }
        }
        return  true;
    }

    /**
     * Reads "modelid" from the show parameter once and keeps it in the field afterwards.
     */
    @Override
    public Long getModelId(){
        if(modelId==null){
            modelId=(Long)this.getView().getFormShowParameter().getCustomParam("modelid");
        }
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }


    /**
     * 新增子节点.
     */
    private String checkAddNewDimnums(){
        // Deal-3 records are removed from the cached list itself, so the returned serialization
        // holds only deal-1 and deal-2 records. Grid rows keep their original positions, which is
        // why insertAttribute locates rows by cell rather than by index.
        List<FloatPasteInfo> floatPasteInfos=getPasteInfos();
        Iterator<FloatPasteInfo> infoIterator=floatPasteInfos.iterator();
        Map<String,List<FloatPasteInfo>> dimfloatinfos=new HashMap<>(16);
        while (infoIterator.hasNext()){
            FloatPasteInfo floatPasteInfo=infoIterator.next();
            if(floatPasteInfo.getDeal()==3){
                infoIterator.remove();
            }else if(floatPasteInfo.getDeal()==1){
                // Groups deal-1 records by dimension number so each dimension's new members are
                // created in one newDimMember call.
                List<FloatPasteInfo> tempinfos=dimfloatinfos.get(floatPasteInfo.getDimNumber());
                if(tempinfos==null){
                    tempinfos=new ArrayList<>(16);
                    dimfloatinfos.put(floatPasteInfo.getDimNumber(),tempinfos);
                }
                tempinfos.add(floatPasteInfo);
            }
        }
        //按维度处理自动创建
        for(Map.Entry<String,List<FloatPasteInfo>> stringListEntry:dimfloatinfos.entrySet()){
            try {
                this.newDimMember(stringListEntry.getValue());
                // A "checkresult" entry means newDimMember stopped on a failed add-child check.
                // Null is returned so the dialog stays open, and no attribute values are written
                // for that dimension. The entry stays until a deal change clears it.
                if(getPageCache().get("checkresult")==null){
                    insertAttribute(stringListEntry);
                }else{
                        return null;
                   }
            }catch (Exception e){
                    // Any failure, including a business exception from member creation, is
                    // rethrown as a business exception carrying the extracted message.
                    throw new KDBizException(ThrowableHelper.getMessage(e));
            }
        }
        // The returned string carries the numbers assigned to new members and the numbers picked
        // through F7.
        return ObjectSerialUtil.toByteSerialized(floatPasteInfos);
    }


    /**
     * Writes the combo values of each new member as rows of t_eb_memberpropertyvalue. Each row
     * holds the new member id, the chosen value id, the combo number as sequence, and a fresh
     * global id. For example, with two combos where a row has attribute1 set to value 101 and
     * attribute2 empty, one row with sequence 1 and ids[0] is inserted. Nothing is written when
     * the count is 0 or all combos are empty.
     */
    private  void insertAttribute(Map.Entry<String, List<FloatPasteInfo>> stringListEntry){
        int size=stringListEntry.getValue().size();
        int num=0;
        String s=getPageCache().get(ATTRIBUTE_NUM);
        if(StringUtils.isNotEmpty(s)){
            num=Integer.parseInt(s);
        }
        if(num>=1){
            Integer attributeNum=num;
            List<Object[]> paramsUserList=new ArrayList<>();
            for(int i=0;i<size;i++){
                // One global id is reserved per combo for each record, even when some combos are
                // empty.
                long[] ids = GlobalIdUtil.genGlobalLongIds(attributeNum);
                // Records whose cell is no longer found in the grid are skipped.
                int row = getGridRow(stringListEntry.getValue().get(i));
                if (row < 0) {
                    continue;
                }
                for(int j=1;j<=attributeNum;j++){
                    // Values are read from the grid row whose cell matches the i-th new member and
                    // matched to attributeIds[i].
                    Object attribute = this.getModel().getValue(ATTRIBUTE + j, row);
                    if (attribute!=null&&!"".equals(attribute.toString())){
                            Long propertyValueId = Long.valueOf(attribute.toString());
                            Long seq = Long.valueOf(j);
                            Object[] params = {attributeIds.get(i), propertyValueId, seq,ids[j-1]};
                            paramsUserList.add(params);
                        }

                  }
            }
            // All rows for the dimension are inserted in a single batch on the "epm" route.
            String sql="INSERT into t_eb_memberpropertyvalue(fid,fpropertyvalueid,fseq,fentryid)  values (?,?,?,?)";
            if(!kd.bos.orm.util.CollectionUtils.isEmpty(paramsUserList)){
                DB.executeBatch(new DBRoute("epm"), sql, paramsUserList);
            }

        }

    }

    /**
     * Returns the first grid row whose cell column equals the record's position, comparing both as
     * strings, or -1 when there is none.
     */
    private int getGridRow(FloatPasteInfo info){
        int count=this.getModel().getEntryRowCount("entryentity");
        for(int r=0;r<count;r++){
            if(String.valueOf(info.getPosition()).equals(String.valueOf(this.getModel().getValue("cell",r)))){
                return r;
            }
        }
        return -1;
    }

    /**
     * 维度新增子节点.
     */
    public void newDimMember(List<FloatPasteInfo> floatPasteInfos){
        // Creates one child member per record under each record's parent, all of one dimension.
        // Parents and views are loaded once per id, each parent must be enabled and pass the
        // add-child action check, and a number is assigned before all children are added in one
        // batch call. If the action check fails, "checkresult" is set and the method returns
        // before adding any member from this call.
        if(floatPasteInfos==null||floatPasteInfos.size()==0){
            return;
        }
        // The counter is seeded with one past the largest numeric suffix in the dimension and is
        // shared by every generated number in this call.
        Recorder<Integer> maxnum=new Recorder<>(0);
        this.getMaxDimMemNumber(floatPasteInfos,maxnum);
        Map<Long, DynamicObject> parentObjects=new HashMap<>(16);
        Map<Long, DynamicObject> viewMaps=new HashMap<>(16);
        Map<DynamicObject,List<String[]>> parentChilds=new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        for(FloatPasteInfo floatPasteInfo:floatPasteInfos){
            String dimnumber=floatPasteInfo.getDimNumber();
            String parentNumber=floatPasteInfo.getParentNumber();
            Member parentMember = modelCacheHelper.getMember(dimnumber, floatPasteInfo.getViewId(), parentNumber);
            // Records sharing a parent reuse one loaded object, so they land in the same child
            // list of parentChilds.
            DynamicObject parent=parentObjects.computeIfAbsent(parentMember.getId(),f->{
                 DynamicObject view=viewMaps.computeIfAbsent(floatPasteInfo.getViewId(),v-> BusinessDataServiceHelper.loadSingleFromCache(floatPasteInfo.getViewId(),"eb_dimensionview","id,number,source"));
                 DynamicObject _parent;
                 // A view whose source is "1" reads the parent from the dimension's member entity;
                 // other views read it from eb_viewmember by view and member id.
                 if(view != null && "1".equals(view.getString("source"))){
                     _parent= BusinessDataServiceHelper.loadSingleFromCache(parentMember.getId(),SysDimensionEnum.getMemberTreemodelByNumber(dimnumber));
                 }else{
                     _parent= BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember",new QFilter[]{new QFilter("view", "=",floatPasteInfo.getViewId()), new QFilter("memberid", "=", parentMember.getId())});
                 }
                 return _parent;
            });
            if(parent.getBoolean("disable")){
                throw new KDBizException(ResManager.loadResFormat("新增成员的上级-%1已经禁用，不允许新增成员。",
                        "FloatPasteCheckPlugin_10", "epm-eb-formplugin", new Object[]{parent.getString("number")}));
            }
            /*************************新增成员校验****************************/
            if(this.getView()!=null){
                // Runs the standard add-child action pre-check for the parent so the same rules as
                // manual member creation apply.
                DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), parentMember.getDimension().getId(), parentMember.getId());
                IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                action.beforeAction();
                if(!action.isBeforeAction()){
                    getPageCache().put("checkresult","false");
                    return ;
                }
            }
            /**************************新增成员校验结果****************************/
            List<String[]> childNumsAndNames=parentChilds.computeIfAbsent(parent,f->new ArrayList<>(16));
            // A number from the dimension's coding rule is validated with doCheck and any message
            // is thrown. Without a rule, a number is generated from the dimension short number and
            // the shared counter.
            String number = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, dimnumber, parent, false);
            if(StringUtils.isEmpty(number)){
            number=this.getNumberByShortNumber(parentMember.getDimension().getShortNumber(),maxnum,parentMember.getDimension().getId(),dimnumber);

            } else {
                String msg = DimMemberNumberUtil.doCheck(number);
                if (msg != null) {
                    throw new KDBizException(msg);
                }
            }
            floatPasteInfo.setNumber(number);
            // Each child entry is a pair of generated number and pasted text, the latter used as
            // the member name.
            childNumsAndNames.add(new String[]{floatPasteInfo.getNumber(),floatPasteInfo.getPasteValue()});
        }
        if(parentChilds.size()>0){
            MemberAddServiceHelper.getInstance().batchAddMembers(parentChilds, this.getModelId());
            try {
                // The ids of the created members are read from the helper's ThreadLocal, and the
                // finally block removes them so they do not remain on the thread.
                FloatPasteCheckPlugin.threadLocalId = MemberAddServiceHelper.threadLocalId;
                attributeIds=threadLocalId.get();
            } finally {
                if(FloatPasteCheckPlugin.threadLocalId != null){
                    FloatPasteCheckPlugin.threadLocalId.remove();
                }
            }
        }
    }

    /**
     * Builds short number plus a counter left-padded with zeros to six digits; for example, "D"
     * and 42 give "D000042". The counter is raised until no member of the dimension has that
     * number, and raised once more afterwards so the next call in the same batch starts past it.
     * Counters over six digits are used unpadded.
     */
    private String getNumberByShortNumber(String shortnumber,Recorder<Integer> maxnum,Long dimid,
                                          String dimnumber){
        String ss=String.valueOf(maxnum.getRecord());
        for(int begin=ss.length();begin<6;begin++){
            ss=("0"+ss);
        }
        String number=(shortnumber+ss);
        while (checkNumberExist(dimid,dimnumber,number)){
            int record=maxnum.getRecord();
            record++;;
            maxnum.setRecord(record);
            ss=String.valueOf(maxnum.getRecord());
            for(int begin=ss.length();begin<6;begin++){
                ss=("0"+ss);
            }
            number=(shortnumber+ss);
        }
        int record=maxnum.getRecord();
        record++;;
        maxnum.setRecord(record);
        return number;
    }

    /**
     * Checks the dimension's member entity for a member with the given dimension id and number.
     */
    private boolean checkNumberExist(Long dimid,String dimnumber,String number){
        String memtree=SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        QFilter qFilter01=new QFilter("dimension","=",dimid);
        QFilter qFilter02=new QFilter("number","=",number);
        return QueryServiceHelper.exists(memtree,new QFilter[]{qFilter01,qFilter02});
    }

    /**
     * Scans all members of the first record's dimension for numbers starting with the short number
     * taken from the first member. Each remaining suffix is parsed as an integer, and the counter
     * is set to the largest plus one. For example, "D000012", "D3" and "Dabc" yield 13, since
     * "abc" does not parse.
     */
    private void getMaxDimMemNumber(List<FloatPasteInfo> floatPasteInfos,Recorder<Integer> maxnum){

        List<Member> members = this.getModelCacheHelper().getMembers(floatPasteInfos.get(0).getDimNumber());
        String shortnumber=members.get(0).getDimension().getShortNumber();
        int max=0;
        for(Member member:members){
            if(member.getNumber().startsWith(shortnumber)){
                String temp_maxnum=member.getNumber().substring(member.getDimension().getShortNumber().length());
                try {
                    // Suffixes that are not integers are skipped through the swallowed exception.
                    max= Math.max(max, Integer.parseInt(temp_maxnum));
                }catch (Exception e){ }
            }
        }
        max++;
        maxnum.setRecord(max);
    }

    /***
     * 检查所有的浮动区域的单元格是否填写正确.
     */
    private boolean checkPasteInfosCorrect(){
        // Collects one line per problem, then shows all of them at once and returns false. Deal 2
        // needs a chosen member number; deal 1 is refused for system dimensions and for records
        // without a parent number.
        StringBuilder sb=new StringBuilder();
       // The system dimensions are the numbers of every SysDimensionEnum constant; only other
       // dimensions allow automatic creation.
       Set<String> sysDims= Arrays.stream(SysDimensionEnum.values()).map(e-> e.getNumber()).collect(Collectors.toSet());
        for(FloatPasteInfo pasteInfo:getPasteInfos()){
            if(pasteInfo.getDeal()==2&&StringUtils.isEmpty(pasteInfo.getNumber())){
                sb.append(ResManager.loadKDString("单元格：", "FloatPasteCheckPlugin_1",
                        "epm-eb-formplugin", new Object[0]))
                        .append(pasteInfo.getPosition())
                        .append(ResManager.loadKDString(" 需要选择一个已存在的成员。",
                                "FloatPasteCheckPlugin_2", "epm-eb-formplugin",
                                new Object[0]))
                        .append("\r\n");
            }
            if(pasteInfo.getDeal()==1 ){
                if(sysDims.contains(pasteInfo.getDimNumber())){
                    sb.append(ResManager.loadKDString("单元格：", "FloatPasteCheckPlugin_1",
                            "epm-eb-formplugin", new Object[0]))
                            .append(pasteInfo.getPosition())
                            .append(ResManager.loadKDString(" 只有自定义维度支持自动新增成员并填充。",
                                    "FloatPasteCheckPlugin_3", "epm-eb-formplugin",
                                    new Object[0]))
                            .append("\r\n");
                }else if(pasteInfo.getParentNumber()==null){
                    sb.append(ResManager.loadKDString("单元格：", "FloatPasteCheckPlugin_1",
                                    "epm-eb-formplugin", new Object[0]))
                                    .append(pasteInfo.getPosition())
                            .append(ResManager.loadKDString(" 自动新增成员并填充未设置新增成员上级。",
                                    "FloatPasteCheckPlugin_4", "epm-eb-formplugin",
                                    new Object[0]))
                            .append("\r\n");
                }
            }
        }
        if(sb.length()>0){
            this.getView().showMessage(sb.toString());
            return false;
        }
        return true;
    }

    /**
     * Opens the parent report's member F7 for a deal-2 row, using the spread area at the row's
     * cell position. The selection comes back through closedCallBack under the "cellF7" action.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String key=cellClickEvent.getFieldKey();
        if("selectexist".equals(key)){
            int row = cellClickEvent.getRow();
                // Rows outside the paste list are ignored, since rows map to records by index
                // here.
                if(row<0||getPasteInfos()==null||row>=getPasteInfos().size()){
                    return ;
                }
                FloatPasteInfo floatPasteInfo=getPasteInfos().get(row);
                if(floatPasteInfo.getDeal()==2) {
                    // The cell position is converted to a point whose y is the row and x the
                    // column, matching getAreaInfoByRowCol.
                    Point point= ExcelUtils.pos2Point(floatPasteInfo.getPosition());
                    AreaInfo areaInfo= getEbSpreadManager().getAreaInfoByRowCol(point.y,point.x);
                    // The pasted text is stored in this view's page cache under "pasteValue"
                    // before the F7 form opens.
                    this.getView().getPageCache().put("pasteValue",floatPasteInfo.getPasteValue());
                    this.getFixReportProcess().openF7Form(areaInfo,false,this.getView());
                }
        }
    }

    /**
     * Double clicks behave like single clicks.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        this.cellClick(cellClickEvent);
    }

    /**
     * Keeps the record, the selectexist column and the attribute combos in step with the deal
     * chosen in a row, then re-caches the records so the change survives into later requests.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            case "deal":{
                // A deal change clears a previous add-child failure, so the next OK can finish.
                this.getPageCache().remove("checkresult");
                // The row is the grid's current focus row taken from its entry state, and it
                // indexes the record list directly.
                int entryrow=Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
                String newValue=String.valueOf(e.getChangeSet()[0].getNewValue());
                this.getView().setEnable("2".equals(newValue),entryrow,"selectexist");
                getPasteInfos().get(entryrow).setDeal(Integer.parseInt(newValue));
                // Leaving deal 2 drops any picked member number and clears the displayed
                // selection.
                if(!"2".equals(newValue)){
                    getPasteInfos().get(entryrow).setNumber(null);
                    updateCell("entryentity","selectexist","",entryrow);
                }
                // Combo visibility is per control, not per row, so the latest deal choice decides
                // for the whole form: any other value hides all ten, and "1" shows the filled
                // ones.
                if (!"1".equals(newValue)){
                    for(int i=1;i<=10;i++){
                        this.getView().setVisible(false,ATTRIBUTE+i);
                    }
                }
                int num=0;
                String s=getPageCache().get(ATTRIBUTE_NUM);
                if(StringUtils.isNotEmpty(s)){
                    num=Integer.parseInt(s);
                }
                if ("1".equals(newValue) && num>0){
                    for(int i=1;i<=num;i++){
                        this.getView().setVisible(true,ATTRIBUTE+i);
                    }
                }

                this.cachePasteInfos();
                break;
            }
            default:
                break;
        }
    }


    /**
     * Handles the F7 result for the focused row. The first selected row's key is taken as the
     * member id, the member is resolved in the record's dimension (an error is raised if it is
     * missing), and its number is stored on the record with "name number" shown in the cell.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key=closedCallBackEvent.getActionId();
        switch (key){
            case "cellF7":{
                Object returndata= closedCallBackEvent.getReturnData();
                if(returndata==null ){
                    return;
                }
                ListSelectedRowCollection rows= (ListSelectedRowCollection)returndata;
                if(rows.size()==0){
                    return;
                }
                int entryrow=Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
                FloatPasteInfo floatPasteInfo=getPasteInfos().get(entryrow);
                Long id = Long.valueOf(rows.get(0).getPrimaryKeyValue() + "");
                Member member = this.getModelCacheHelper().getMember(floatPasteInfo.getDimNumber(),id);
                if(member==null){
                    throw new KDBizException(ResManager.loadKDString("所选成员在对应维度中不存在。"
                            , "FloatPasteCheckPlugin_5", "epm-eb-formplugin", new Object[0]));
                }
                floatPasteInfo.setNumber(member.getNumber());
                updateCell("entryentity","selectexist",member.getName()+" "+member.getNumber(),entryrow);
                this.cachePasteInfos();
                break;
            }
            default:
                break;
        }
    }



    /**
     * Creates the model cache once from the "modelid" show parameter and reuses it.
     */
    private IModelCacheHelper getModelCacheHelper() {
        if(modelCacheHelper==null){
            Long modelid= (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
            modelCacheHelper= ModelCacheContext.getOrCreate(modelid);
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    /**
     * 获取新增维度成员处理结果.
     */
    private List<FloatPasteInfo> getPasteInfos(){
        // The page-cache copy, written by cachePasteInfos, takes precedence over the show
        // parameter so earlier deal and number changes are kept. If neither holds data, a business
        // error asks the user to reopen the dialog.
        if(floatPasteInfos!=null){
            return  floatPasteInfos;
        }
        String info=getPageCache().get("floatPasteInfos");
        if(StringUtils.isEmpty(info)){
            info=(String)this.getView().getFormShowParameter().getCustomParam("floatPasteInfos");
        }
        if(StringUtils.isEmpty(info)){
            throw new KDBizException(ResManager.loadKDString("传参失败，请关闭当前页面并重新填充浮动区域。",
                    "FloatPasteCheckPlugin_6", "epm-eb-formplugin", new Object[0]));
        }else{
            floatPasteInfos=ObjectSerialUtil.deSerializedBytes(info);
        }
        return floatPasteInfos;
    }

    /**
     * 新增浮动区域的数据，缓存在PageCache中.
     */
    private void cachePasteInfos(){
        // Does nothing if the records were never loaded, so an unloaded list never overwrites the
        // cache.
        if(this.floatPasteInfos==null){
            return ;
        }
        this.getPageCache().put("floatPasteInfos",ObjectSerialUtil.toByteSerialized(floatPasteInfos));
    }


    /**
     * Refuses to use the parent's spread manager when the parent's report version differs from the
     * "reportVersion" show parameter, because positions may no longer match the sheet.
     */
    private IEbSpreadManager getEbSpreadManager() {
        if(ebSpreadManager!=null){
            return ebSpreadManager;
        }
        FixReportProcess fixReportProcess=this.getFixReportProcess();
        if(! fixReportProcess.getReportVersion().equals(this.getView().getFormShowParameter().getCustomParam("reportVersion"))){
            throw new KDBizException(ResManager.loadKDString("父页面已经切换过报表，或者刷新过报表，请关闭当前页面并重新填充浮动区域。",
                    "FloatPasteCheckPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        ebSpreadManager=fixReportProcess.getSpreadManager();
        return ebSpreadManager;
    }


    /**
     * Builds a fresh report process bound to the parent view on every call, throwing when the
     * parent view is gone.
     */
    private FixReportProcess getFixReportProcess(){
        IFormView parentview=this.getView().getParentView();
        if(parentview==null){
            throw new KDBizException(ResManager.loadKDString("父页面已关闭，请关闭当前页面并重新填充浮动区域。",
                    "FloatPasteCheckPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
        FixReportProcess fixReportProcess=new FixReportProcess();
        PluginInitHelper initHelper = new PluginInitHelper(parentview);
        initHelper.initView(fixReportProcess);
        return fixReportProcess;
    }

    private EntryGrid getEntryGrid(){
       return (EntryGrid)this.getControl("entryentity");
    }

    /**
     * Sends a client "u" action carrying the entry key and one field state (row, value, field).
     * The displayed cell is updated without setting a model value.
     */
    private void updateCell(String entryKey, String propertyName, Object val, int row) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap(16);
        dataMap.put("k", entryKey);
        Map<String, Object> state = new HashMap(16);
        state.put("r", row);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }



}
