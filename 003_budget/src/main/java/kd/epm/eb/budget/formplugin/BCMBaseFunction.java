/*
 * Shared form-plugin behaviour written as default methods, which reach the view, data model, page
 * cache and show parameter only through getPlugin(). bcmPreOpen checks the license when a form
 * opens, and getModelId finds the current model id from the model field, the page cache or a
 * custom param. The single-member F7 path is driven by getSingleMemberF7Handle: its handler first
 * calls setSingleF7Filter to build the member filters, then narrows the selection list by the
 * field being edited. When the implementer is also a DynamicPage, getValue, setValue, bcmProChange
 * and getBcmControl route values and controls through the Page elements it keeps, and store the
 * changed page back with setPage. The org query methods build a CslSchemeServiceHelper parameter
 * from form fields or custom params.
 */
package kd.epm.eb.budget.formplugin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.licence.BcmLicenceControl;
import kd.epm.eb.budget.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.budget.formplugin.report.ReportListPlugin;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.budget.formplugin.util.TemplateUtil;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.ebMembPerm.EbSwitchDimF7Util;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.page.model.Element;
import kd.epm.eb.ebBusiness.page.model.Page;
import kd.epm.eb.ebBusiness.serviceHelper.CslSchemeServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public interface BCMBaseFunction {

    /**
     * The only abstract member: every default method depends on it returning the plugin of the
     * form whose event is being handled.
     */
    public AbstractFormPlugin getPlugin();
    /**
     * Marks the show parameter as having the right before the license check, and cancels the open
     * with the license message only when a check ran and reports no license.
     */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);
        String formId = fs.getFormId();
        String appId = e.getFormShowParameter().getAppId();
        LicenseCheckResult re = null;
        // For EPM apps a bos_list form is checked under its bill form id; only "eb" and "bgc" have
        // a check here, so any other EPM app id leaves re null and the form opens.
        if (AppUtil.isEpmAppId(appId)) {
            if (formId.equals("bos_list")) {
             formId =   ((ListShowParameter)e.getSource()).getBillFormId();
            }

            if (appId.equals("eb")) {
                re = BcmLicenceControl.checkEB(appId, formId);
            } else if (appId.equals("bgc")) {
                re = BcmLicenceControl.checkcharacter( formId);
            }
        } else {
            re = BcmLicenceControl.check(appId, formId);
        }
        // A null result means no check applied, which is not treated as a failure.
        if (re != null &&!re.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
        }

    }
    /**
     * The lookup runs inside ThreadCache.get under the fixed key "getModelId". Order of sources: a
     * DynamicObject in the entity's "model" field, then page cache KEY_MODEL_ID, then the custom
     * param of the same key, and finally 0.
     */
    default Long getModelId(){
        return ThreadCache.get("getModelId", ()->{
            // If the model field exists but holds no DynamicObject (for example it is empty), the
            // lookup falls through to the cache and custom param.
            if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")){
                Object model = getPlugin().getView().getModel().getValue("model");
                if(model instanceof DynamicObject){
                    return ((DynamicObject)model).getLong("id");
                }
            }
            String modelId = getPlugin().getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isEmpty(modelId)) {
                // Any custom param object is turned into a string; Long.valueOf below throws
                // NumberFormatException if that string is not numeric.
                modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
            }
            // Writing "0" to cache and custom param makes a later lookup find "0" in the cache and
            // return 0 without reaching the custom param again.
            if ( StringUtils.isEmpty(modelId) ) {
                getPlugin().getPageCache().put("KEY_MODEL_ID", "0");
                getPlugin().getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID",0);
                return 0l;
            }
            return Long.valueOf( modelId);
        });
    }

    /**
     * Reads reporttype of the current model's epm_model row; no row (for example model id 0) gives
     * false, and only the CM enum index gives true.
     */
    default boolean isCMModel() {
        long modelId = getModelId();
        DynamicObject dy = QueryServiceHelper.queryOne("epm_model","reporttype",new QFilter[]{new QFilter("id", "=",modelId)});
        if (dy == null) {
            return false;
        }
        if (ApplicationTypeEnum.CM.getOIndex().equals(dy.getString("reporttype"))) {
            return true;
        }
        return false;
    }

    default long getUserId() {
        return UserUtils.getUserId();
    }


    default <T> T deSerializedBytes(String serial) {
        // A null string gives null; otherwise the cast to the caller's T is unchecked, so a wrong
        // type only fails as a ClassCastException where the result is assigned.
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    default String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }

    default <T> T getFormCustomParam(String key) {
        // Unchecked cast as well: the caller chooses T, and a mismatch fails at the caller's
        // assignment.
        return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    default void asMapF7toType(List<String>dimKeys,SingleF7TypeEnum type,Map<String,SingleF7TypeEnum>map) {
        // Mutates the caller's map in place; a key already present is overwritten with the new
        // type.
        dimKeys.forEach(k -> {
            map.put(k, type);
        });
    }

    /**
     * Registers every map key as a custom control and keeps the serialized key-to-type map in the
     * page cache under dimKeyMap2Type so later requests of the same page can read it back.
     */
    default void initSingleMemberF7(Map<String,SingleF7TypeEnum>map) {
        getPlugin().getView().addCustomControls(map.keySet().toArray(new String[0]));
        getPlugin().getPageCache().put("dimKeyMap2Type", toByteSerialized(map));
    }

    /**
     * dimKeys is used only to check whether a scenario key exists, which decides whether the
     * period field gets scenario-based period filtering.
     */
    default SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys){
        SingleMemberF7Util.ISingleMemberF7Handle handle = new SingleMemberF7Util.ISingleMemberF7Handle(){

            @Override
            public void beforeSingleMemberF7Select(BeforeF7SelectEvent event){
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("成员选择", "BCMBaseFunction_0", "epm-eb-budget", new Object[0]));
                long modelId = getModelId();
                // A model id of 0 means no model was found, and the exception stops the selection
                // with a prompt to choose one first.
                if( 0l == modelId ){
                    throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "epm-eb-budget", new Object[0]));
                }

                BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
                String f7Name = source.getFieldKey();
                // setSingleF7Filter replaces the source's filter list, so sourceqFilters is that
                // new list and the storage-type filter below is added to it.
                setSingleF7Filter(source);
                List<QFilter> sourceqFilters = source.getQFilters();
                if(source.getCustomData() != null) {
                    formShowParameter.getCustomParams().putAll(source.getCustomData());
                    Object isContainShare = formShowParameter.getCustomParam("isContainShare");
                    // Custom data is copied into the show parameters first; an explicit
                    // isContainShare of false then excludes members with storagetype 3.
                    if(isContainShare != null && !(boolean)isContainShare) {
                        sourceqFilters.add(QFilter.of("storagetype != ?", "3"));
                    }
                }
                if(getPeriodLogo().equals(f7Name)) {
                    if(dimKeys.contains("scenario")) {
                        // The scenario comes from the source's own model, or failing that from
                        // getValue, which for a DynamicPage may answer from the page element
                        // instead of the form model.
                        DynamicObject scenarioDy = (DynamicObject)source.getModel().getValue("scenario");
                        if(scenarioDy == null) {
                            scenarioDy = (DynamicObject)getValue("scenario");
                        }
                        // Scenario configuration is checked before the period filter and fuzzy
                        // search are built from the model id and scenario id.
                        DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), getPlugin().getView().getModel(), getPeriodLogo());
                        DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
                        DimensionServiceHelper.hazySearch(getModelId(), scenarioDy.getLong("id"), source);
                    }
                }
                String keyField = event.getProperty().toString();
                if(keyField !=null){
                    if ( formShowParameter instanceof ListShowParameter) {
                        ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        // An existing list filter is emptied and refilled with the source's
                        // filters, so field-specific filters below are added on top of the member
                        // filter.
                        if(listFilterParameter != null) {
                            List<QFilter> paramFilters = listFilterParameter.getQFilters();
                            paramFilters.clear();
                            paramFilters.addAll(source.getQFilters());
                        }
                    }
                    // Year lists leave out CurrentYear and LastYear, stay within the current
                    // model, and keep only leaf members.
                    if (MessageDigest.isEqual("year".getBytes(), keyField.getBytes())) {
                            if ( formShowParameter instanceof ListShowParameter) {
                                ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                                List<QFilter> qFilters = new ArrayList<>();
                                QFilter filter1 =new QFilter("number","<>","CurrentYear");
                                QFilter filter2=new QFilter("number","<>","LastYear");
                                QFilter filter3=new QFilter("model","=",getModelId());
                                QFilter isleaf = new QFilter("isleaf","=","1");
                                qFilters.add(filter1);
                                qFilters.add(filter2);
                                qFilters.add(filter3);
                                qFilters.add(isleaf);
                                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                                if(listFilterParameter != null){
                                    listFilterParameter.getQFilters().addAll(qFilters);
                                }
                                // If the list had no filter parameter, a new one holds only these
                                // field filters, without the source filters copied above.
                                showParameter.setListFilterParameter( listFilterParameter == null ? new ListFilterParameter(qFilters,(String) null) : listFilterParameter);
                            }

                    } else if(MessageDigest.isEqual(getPeriodLogo().getBytes(), keyField.getBytes())){
                            if ( formShowParameter instanceof ListShowParameter) {
                                ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                                List<QFilter> qFilters = new ArrayList<>();
                                QFilter filter1 =new QFilter("number","<>","CurrentPeriod");
                                QFilter filter2=new QFilter("number","<>","LastPeriod");
                                QFilter filter3=new QFilter("model","=",getModelId());
                                // The report list plugin may pick non-leaf periods; every other
                                // plugin is limited to leaf periods.
                                boolean isFromReportList = getPlugin() instanceof ReportListPlugin;
                                if( !isFromReportList ) {
                                    QFilter isleaf = new QFilter("isleaf", "=", "1");
                                    qFilters.add(isleaf);
                                }
                                qFilters.add(filter1);
                                qFilters.add(filter2);
                                qFilters.add(filter3);

                                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                                if(listFilterParameter != null){
                                    listFilterParameter.getQFilters().addAll(qFilters);
                                }
                                showParameter.setListFilterParameter( listFilterParameter == null ? new ListFilterParameter(qFilters,(String) null) : listFilterParameter);
                            }

                    }else if (MessageDigest.isEqual("version".getBytes(), keyField.getBytes())) {
                        if ( formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            QFilter filter3=new QFilter("model","=",getModelId());
                            qFilters.add(filter3);
                            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                            if(listFilterParameter != null){
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            showParameter.setListFilterParameter( listFilterParameter == null ? new ListFilterParameter(qFilters,(String) null) : listFilterParameter);
                        }

                    }
                }
                // Runs for every field after the filters are set, using the dimension id and
                // entity that setSingleF7Filter stored on the source.
                EbSwitchDimF7Util.switchDimF7(event, source.getDimId(), source.getEntity(), source.getModelId());
            }
        };
        return handle;
    }

    /**
     * Field key treated as the period dimension in both period checks of the F7 handler; override
     * it to use another key.
     */
    default String getPeriodLogo() {
        return "period";
    }

    /**
     * Builds one combined filter and replaces the edit's filter list with it. The dimension row is
     * looked up by model and by the number QueryDimensionServiceHelper returns for the edit's
     * dimension number. If no dimension row is found, only the model filter and the type filter
     * remain.
     */
    default void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit){
        boolean isTrue = true;
        boolean isFalse = false;
        QFilter modelFilter = null;
        modelFilter = new QFilter("model","=",bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number","=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(),bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name,dseq,membermodel",new QFilter[]{modelFilter,numberFilter});
        if(dimObj != null){
            // A found dimension fills the edit with its id, its dseq as the F7 value and its
            // membermodel as entity, which later steps read back.
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("membermodel"));
            QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(dimObj.getString("membermodel"), dimObj.getLong("id"),bdEdit.getModelId());
            ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter,dimObj.getString("membermodel"));
            if( permissonFilter != null){
                // Example: permission filter P gives P and model = m and dimension = id; with type
                // LEAF, isleaf = true is then added as well.
                modelFilter = permissonFilter.and(modelFilter);
            }
            modelFilter = modelFilter.and(QFilter.of("dimension = ?", bdEdit.getDimId()));
        }
        switch (bdEdit.getType()){
            case LEAF:
                modelFilter = modelFilter.and(new QFilter("isleaf","=", isTrue));
                break;
            case NOLEAF:
                modelFilter = modelFilter.and(new QFilter("isleaf","=", isFalse));
                break;
            // ROOT leaves out members at level 1; any type without a case adds no filter.
            case ROOT:
                modelFilter = modelFilter.and(new QFilter("level","!=",1));
                break;
            default:
                break;
        }
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(modelFilter);
        bdEdit.setQFilters(qfilters);
    }


     default void bcmInit(){
        // Only DynamicPage implementers take part. A changeable page first makes the model load
        // its data entity, then the page's control mapping is bound to the view.
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView() );
            if(  page != null ){
                if( page.isChangeable() ) {
                    getPlugin().getView().getModel().getDataEntity();
                }
                ((DynamicPage)this).getPage(getPlugin().getView() ).bindCtrlMapping(getPlugin().getView());
            }
        }
    }

    /**
     * Copies the first change's new value into the page element whose sign equals the property
     * name, then stores the page with setPage so later getPage calls see it.
     * BcmBasePluginUtil.propertyChanged runs in every case, DynamicPage or not.
     */
    default void bcmProChange(PropertyChangedArgs e){
        if(this instanceof DynamicPage){
            String propertyName = e.getProperty().getName();
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView() );
            if(  page != null ){
                Element ele = page.findElementBySign(propertyName);
                if( ele != null ){
                    ele.setValue(getPlugin().getPageCache(),e.getChangeSet()[0].getNewValue());
                    dp.setPage(getPlugin().getView(),page);
                }

            }
        }
        BcmBasePluginUtil.propertyChanged(getPlugin(),e);
    }

    /**
     * For a DynamicPage with a matching element, the element's cached value is returned instead of
     * the model's. Collection fields are rebuilt in place from that cached list: a list [A, B]
     * clears the model's collection and adds two rows whose fbasedataid is A and B. A null cached
     * list returns the model value unchanged.
     */
    default Object getValue(String sign){
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView() );
            Element ele = page.findElementBySign(sign);
            if( ele != null ){
                Object ori = getPlugin().getView().getModel().getValue(sign);
                if(ori instanceof DynamicObjectCollection){
                    List<DynamicObject> relist =  (List<DynamicObject> )ele.getValue(getPlugin().getPageCache());
                    if(relist == null){
                        return getPlugin().getView().getModel().getValue(sign);
                    }
                    DynamicObjectCollection result = (DynamicObjectCollection)ori;
                    result.clear();
                    for( DynamicObject oo:relist){
                        DynamicObject addnew = result.addNew();
                        addnew.set("fbasedataid",oo);
                    }
                    return result;
                }
                return ele.getValue(getPlugin().getPageCache());
            }
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    default void setValue(String sign,Object value){
        // The model is written first so the element then stores the value as the model holds it
        // rather than the raw argument, and the page is saved back with setPage.
        getPlugin().getView().getModel().setValue(sign,value);
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView() );
            Element ele = page.findElementBySign(sign);
            if( ele != null ){
                ele.setValue(getPlugin().getPageCache(),getPlugin().getView().getModel().getValue(sign));
                dp.setPage(getPlugin().getView(),page);
            }
        }
    }

    default void getBcmEntityType(GetEntityTypeEventArgs e){
        // DynamicPage implementers get a clone of the original entity type as the new type; a
        // CloneNotSupportedException is rethrown unchecked.
        if(this instanceof DynamicPage){
            try {
                e.setNewEntityType( (MainEntityType) e.getOriginalEntityType().clone());
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    default void getBcmControl(OnGetControlArgs e){
        // A page element matching the control key supplies the control; with no page or no match
        // the event is left as it was.
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView() );
            if(  page != null ){
                Element ele = page.findElementBySign(e.getKey());
                if( ele != null ){
                    e.setControl(ele.getControl(getPlugin().getView()));
                }
            }
        }
    }

    default boolean checkControlKeyPrefix(IFormView view ,String controlKey){
        return TemplateUtil.isCtrl(view ,controlKey);
    }

    /**
     * Fixed flags that implementers override to report their application kind.
     */
    default boolean isEPM(){
        return true;
    }
    default boolean isRPT(){
        return false;
    }
    default boolean isCM(){
        return false;
    }

    default boolean isTrueFlagInCache(String key) {
        // A missing or empty entry is false; otherwise Boolean.parseBoolean applies, so only
        // "true" in any letter case counts, and "1" is false.
        String str = getPlugin().getPageCache().get(key);
        return StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }
    /**
     * 获取实体的基础成员
     */
    default long getEntityBaseMemberId(Object id) {
        // The id goes through toString and Long.parseLong, so both 42L and "42" work and a
        // non-numeric id throws NumberFormatException.
        return TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(id.toString()));
    }

    default Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberIds(ids);
    }

 default    ApplicationTypeEnum getApplicationType() {
        return ModelUtil.queryApp(getPlugin().getView());
    }

 /**
  * Empty body: calling it has no effect unless an implementer overrides it.
  */
 default void     delOrgMenberPerm(DynamicObjectCollection doc,Object modelid){
    }

    default  DynamicObjectCollection getOrgDynamicObjectCollection( Object modelid, QFilter qFilter, Integer off, Integer len){
         // Same query with no extra filter builder.
         return getCustomOrgDynamicObjectCollection( modelid, null, qFilter,  off,  len);
    }

    /**
     * A null model id becomes an empty string, and both scheme filters are turned off. cslscheme,
     * year and period are then filled from the form (number, number and id) before the query runs
     * with the given filter, offset and length.
     */
    default  DynamicObjectCollection getCustomOrgDynamicObjectCollection( Object modelid, QFBuilder builder, QFilter qFilter, Integer off, Integer len) {
        String modelId = modelid == null ? "" : "" + modelid;
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        param.setBuilder(builder);
        param.setNeedSchemeFilter(false);
        param.setNeedSchemeModelFilter(false);
        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        buildQueryParam(param, properties, "cslscheme","number");
        buildQueryParam(param, properties, "year","number");
        buildQueryParam(param, properties, "period","id");
        DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection( param,  qFilter,  off,  len);
        return doc;
    }

    /**
     * A property of that name on the data entity is used first. Otherwise a custom param of the
     * form "<entity>&<id>" is loaded from cache by id; for example "x&42" loads id 42 of entity x.
     */
    default void buildQueryParam(CslSchemeServiceHelper.QueryOrgParam param ,DataEntityPropertyCollection properties,String field ,String propertyField){
        DynamicObject dyn =null;
        if( properties.containsKey(field) ) {
            dyn = (DynamicObject) getPlugin().getView().getModel().getValue(field);
        }else{
            // custom param format: "<entity>&<id>"
            String value = (String)getPlugin().getView().getFormShowParameter().getCustomParam(field);
            if( StringUtils.isNotEmpty(value)){
                String[] vs = value.split("&");
                dyn = BusinessDataServiceHelper.loadSingleFromCache( vs[0],"id,number",new QFilter[]{
                        new QFilter("id","=",IDUtils.toLong(vs[1]))
                });
            }
        }
        // If nothing is found, param is left unchanged for this field.
        if( dyn == null ){
            return;
        }
        if( dyn != null ){
            // cslscheme is stored as an (id, number) pair; other fields store the value of
            // propertyField read as a string.
            if( "cslscheme".equals(field) ) {
                param.setCslScheme(Pair.of(dyn.getLong("id"),dyn.getString("number")));
            }else {
                param.set(field,dyn.getString(propertyField));
            }
        }
    }


}
