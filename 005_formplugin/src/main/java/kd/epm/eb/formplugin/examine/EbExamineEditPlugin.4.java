package kd.epm.eb.formplugin.examine;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 校验关系表单插件
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,IBillPlugin, CommonMethod, TabSelectListener,
		TreeNodeClickListener,MainPage,Serializable {
    

	private boolean notChange;
	
 
	/**
	 * Static field, so the set is shared by every instance of this plugin in the JVM rather than
	 * held per form; it is only read here, as the "in" filter when building the dimension list.
	 */
	private static Set<String> publicDimNumbers = new HashSet();// 可选公共维度列表
	
	/**
     * 将业务模型下数据集维度的编码-名称进行缓存
     */
    private void cacheUserdefinedDims() {
        // Keys are lower-cased so later lookups by dimension number do not depend on case; a
        // number seen in several dataset entries keeps the name of the last row read.
        Map<String,String> numberNameMap = new HashMap<>(16);
        QFilter qf = new QFilter("businessmodel","=",this.getBizModelId());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset","entryentity.datasetdim.number,entryentity.datasetdim.name",
                qf.toArray());
        if(datasets!=null){
            for (DynamicObject dataset : datasets) {
                String num = dataset.getString("entryentity.datasetdim.number");
                if(StringUtils.isNotBlank(num)){
                    numberNameMap.put(num.toLowerCase(),dataset.getString("entryentity.datasetdim.name"));
                }
            }
        }
        // The map is always written to the page cache, even when empty, so readers of
        // "bizmodelDims" find a value after this runs.
        this.getPageCache().put("bizmodelDims",SerializationUtils.serializeToBase64(numberNameMap));
    }
	
    /**
     * Fills "dimensionlist" with the model's public dimensions that no formula already uses.
     * Dimension numbers referenced by any formula's "dimNum" are excluded.
     */
    private void initDimensionList(Object modelId){
        Set<Object> hadDimNums = new HashSet<>(16);
        Map<String,ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        examineFormulaInfoMap.values().forEach(formulaInfo -> hadDimNums.addAll(formulaInfo.getDynamicInfoCollection().getAllValOfOneProp("dimNum")));
        QFilter qf = new QFilter("number","in",publicDimNumbers).and("model","=",modelId);
        qf.and("number","not in",hadDimNums);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension","id",qf.toArray());
        // If the query returns rows, the field is set to their ids in query order. An empty result
        // sets an empty array and clears the list.
        if(dims!=null){
            Object[] dimIds = new Object[dims.size()];
            for(int i =0;i<dims.size();i++){
                dimIds[i] = ((DynamicObject)dims.get(i)).getLong("id");
            }
            getModel().setValue("dimensionlist",dimIds);
        }
    }
    
    /**
     * Restores the saved dimension group of the open record by its primary key. When no rows exist
     * the field is left untouched rather than cleared.
     */
    private void initPublicDimensionList(){
        Long examineId = ConvertUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
        String sql ="select fbasedataid from t_eb_examine_dimgrop where fid="+examineId;
        try(DataSet ds = DB.queryDataSet("",DBRoute.of("epm"),sql,null)){
            List<Object> dimsIds = new ArrayList<>(16);
            while(ds!=null&&ds.hasNext()){
                Row row = ds.next();
                dimsIds.add(row.getLong("fbasedataid"));
            }
            if(!dimsIds.isEmpty()){
                getModel().setValue("dimensionlist",dimsIds.toArray(new Object[0]));
            }
        }
       
    }

    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		// Only the first change-set entry is read, so for a multi-row change the later rows' new
		// values are ignored here.
		Object newVal = e.getChangeSet()[0].getNewValue();
		//校验方式
		switch (propKey){
			case "failoverway":
				//重置容差值
				getModel().setValue("failoverval",null);
                updateFailoverVal(newVal);
				break;
			case "maindimension":
				//切换主维度需要给出提示
				if(notChange){
					return;
				}
				this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u7ef4\u5ea6\u4f1a\u6e05\u7a7a\u5f53\u524d\u7684\u516c\u5f0f\u53ca\u7ef4\u5ea6\u8303\u56f4\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "EbExamineEditPlugin_32", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(
						"changeDimenson", this));
				
				break;
            case "ebtemplates":
                // Tells the formula configuration page to reload its templates after the template
                // selection changes.
                CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config","initTemplate");
                sendMsg(this.getView(), com);
                break;
            default:
		}
	}
	
	/**
	 * Rebuilds the tolerance field's metadata at runtime. A required decimal with 10 places and
	 * zero shown.
	 */
	private void updateFailoverVal(Object newVal){
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("\u5bb9\u5dee\u503c", "EbExamineEditPlugin_0", "epm-eb-formplugin")));
        DecimalField field = new DecimalField();
        field.setKey("failoverval");
        fieldAp.setField(field);
        field.setMustInput(true);
        field.setScale(10);
        field.setZeroShow(true);
        // Method "A" allows an absolute tolerance from 0 to 9999999; every other method is limited
        // to [0,1]. A null value throws here, since equals is called on it.
        if(newVal.equals("A")){
            field.setDataScope("[0,9999999]");
        }else{
            field.setDataScope("[0,1]");
        }
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		 FormOperate formOperate = (FormOperate)args.getSource();
	        String opType = formOperate.getType();
	        if("save".equals(opType)){
	        	OperationStatus status = this.getView().getFormShowParameter().getStatus();
	    		
	    		if (OperationStatus.ADDNEW.equals(status)) {
	    			writeLog(ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u65b0\u589e", "ExamineListPlugin_50", "epm-eb-formplugin"),
	    					ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u65b0\u589e\u6210\u529f", "ExamineListPlugin_51", "epm-eb-formplugin"));
	    		} else {
	    			writeLog(ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u4fee\u6539", "ExamineListPlugin_50", "epm-eb-formplugin"),
	    					ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u4fee\u6539\u6210\u529f", "ExamineListPlugin_51", "epm-eb-formplugin"));
	    		}
	    		
	            // Resets the dirty flag after a successful save so later close checks do not treat
	            // the saved data as changed.
	            this.getPageCache().put("datachange","false");

	    		// The model's examine cache is dropped first so later checks read the rules just
	    		// saved.
	    		ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                // 保存完成之后，发起勾稽引用机制保存
                getNumberViewMap();

                    Long modelId = this.getModelId();

                    // After saving, member references are collected so the member-quote service
                    // records which members and variables this rule uses.
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // 维度
                    Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

                    List<MemberQuoteDao> quotes = Lists.newLinkedList();
                    MemberQuoteDao dao = null;
                    // The record id just saved becomes the resource id on each quote, tying the
                    // references to this rule.
                    Long resourceId = (Long) getModel().getValue("id");
                    // 先查维度范围的引用数据
                    String rangeStrs = (String) this.getModel().getValue("rangediminfo");
                    if (StringUtils.isNotBlank(rangeStrs)) {
                        // "rangediminfo" is a JSON map from dimension number to member conditions;
                        // each member found becomes one quote.
                        Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangeStrs,
                                new TypeReference<Map<String, List<MemberCondition>>>() {
                                }, new Feature[]{});

                        for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                            String dimensionNumber = dimMemberConditionEntry.getKey();
                            Dimension dimension = dimensionMap.get(dimensionNumber);

                            List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                            if (CollectionUtils.isNotEmpty(dimMemberCondition)){
                                for (MemberCondition memberCondition : dimMemberCondition) {
                                    String memberNumber = memberCondition.getNumber();
                                    // Variable members are not in the dimension cache, so they are
                                    // looked up in "eb_periodvariable" and quoted as VARIABLE
                                    // type. A variable with no matching row is skipped without
                                    // error.
                                    if(TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
                                        // 查出来存入
                                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=",modelId).and("dimension.id","=",dimension.getId()).and("number","=",memberNumber).toArray());
                                        if(dynamicObject != null){
                                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                                    dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                        }
                                    } else {
                                        Member member = dimension.getMember(memberNumber);
                                        // Members absent from the cached dimension are skipped, so
                                        // stale numbers do not stop the save.
                                        if (null != member) {
                                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                                    member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Formula members are quoted the same way as range members, so one save can
                    // add the same member more than once.
                    for (ExamineFormulaInfo examineFormulaInfo : getFormulaInfo().values()) {
                        for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                            String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
                            String memberNumber = (String) tempList.getValueByPropName("number");
                            Dimension dimension = dimensionMap.get(dimensionNumber);

                            if(TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())){
                                // 查出来存入
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=",modelId).and("dimension.id","=",dimension.getId()).and("number","=",memberNumber).toArray());
                                if(dynamicObject != null){
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                            dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }else {
                                Member member = dimension.getMember(memberNumber);
                                if (null != member) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                            member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }
                        }
                    }
                    // The quote service is called only when at least one reference was found.
                    if (!quotes.isEmpty()) {
                        DispatchServiceHelper.invokeBizService("epm", "eb",
                                "MemberQuoteService", "save", new Object[] { quotes });
                    }

            } else if ("new".equals(opType)) {
		    // After "new", the base information is shown again for the empty record.
		    showExamineBaseInfo();
        }
	}
	/**
	 * Maps dimension number to view id for the business model's view entries. The left join can
	 * give a null number for rows without a matching dimension.
	 */
	private Map<String,Long> getNumberViewMap(){
        Map<String,Long> numberViewMap = new HashMap<>(16);
        String sql="select t2.fnumber,t1.fviewid" +
                "  from t_eb_viewentry t1 " +
                " left join t_eb_dimension t2 on t1.fdimensionid=t2.fid " +
                " where t1.fid="+this.getBizModelId();
        try(DataSet ds =DB.queryDataSet("",DBRoute.of("epm"),sql)){
            if(ds!=null){
                while(ds.hasNext()){
                    Row row = ds.next();
                    numberViewMap.put(row.getString("fnumber"),row.getLong("fviewid"));
                }
            }
        }
        return numberViewMap;
    }
	
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Checks run only for Save; throwing here stops the save before any data is written.
        if(args.getSource() instanceof Save){
            Long modelId = this.getModelId();

            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

            String rangeStrs = (String) this.getModel().getValue("rangediminfo");
            if (StringUtils.isNotBlank(rangeStrs)) {
                Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangeStrs,
                        new TypeReference<Map<String, List<MemberCondition>>>() {
                        }, new Feature[]{});

                for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                    String dimensionNumber = dimMemberConditionEntry.getKey();

                    List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                    // Reset for each dimension; the dataset check is only applied when that
                    // dimension is Account.
                    Long datasetIdLong = null;
                    if (CollectionUtils.isNotEmpty(dimMemberCondition)){
                        for (MemberCondition memberCondition : dimMemberCondition) {
                            // 科目维度的所有成员必须属于同一个数据集
                            if(SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
                                // Every Account member in the range must resolve in the model
                                // cache; a missing number gives a null member and the next line
                                // fails.
                                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),memberCondition.getNumber());
                                Long itemDatasetIdLong = accountMember.getDatasetId() ;
                                // The first member sets the dataset and each later one must match
                                // it, for example members in datasets 5, 5, 7 fail on the third.
                                if (datasetIdLong == null) {
                                    datasetIdLong = itemDatasetIdLong;
                                } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                                    throw new KDBizException(ResManager.loadKDString("\u68c0\u67e5\u8303\u56f4\u4e2d\u2018\u79d1\u76ee\u2019\u7684\u6240\u6709\u6210\u5458\u9700\u8981\u540c\u5c5e\u4e8e\u4e00\u4e2a\u6570\u636e\u96c6\uff0c\u8bf7\u68c0\u67e5", "EbExamineEditPlugin_54", "epm-eb-formplugin"));
                               }
                           }
                            String memberNumber = memberCondition.getNumber();
                        }
                    }
                }
            }
        }
    }
}
