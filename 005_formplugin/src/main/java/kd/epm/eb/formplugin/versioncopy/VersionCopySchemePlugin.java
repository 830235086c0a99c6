/*
 * Backs the form that creates or edits a version-copy scheme within one model: it fills the form,
 * drives the member pickers and checks the input before saving. The model id always comes from the
 * form's "model" custom parameter. A "pkid" parameter marks the edit of a stored scheme, which
 * afterCreateNewData loads into the form. Each multi-member picker writes its choice both to an
 * entry collection and to a comma-joined text field, and the save path reads both.
 * beforeDoOperation runs the checks and saves an edited scheme itself; for a new scheme it lets
 * the platform save, and afterDoOperation then closes the form, using the shared flag field.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopySchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field list used both to load a stored scheme for editing and to query other schemes in
     * checkEffectiveRule. It includes the entry collections and their member references so that
     * setDefaultValue can read names and ids from the loaded rows.
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,effectivedate,expirationdate,"
            + "businessmodel,srcversion,tarversion,datalock,schemenum,billstatus,model,"
            + "ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,"
            + "ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,orgview";

    private static final String SCHEME_TYPE = "schemetype";//方案类型
    private static final String SCHEME_NAME = "schemename";//方案名称
    private static final String EFFECTIVE_DATE = "effectivedate";//生效日期
    private static final String EXPRIATION_DATE = "expirationdate";//失效日期
    private static final String BUSINESS_MODEL = "businessmodel";//业务模型
    private static final String SRC_VERSION = "srcversion";//源版本
    private static final String TAR_VERSION = "tarversion";//目标版本
    private static final String DATA_LOCK = "datalock";//数据锁定
    private static final String SCHEME_NUM = "schemenum";//方案编码
    private static final String ENT_PERIOD = "ent_period";//业务期间分录
    private static final String PERIOD = "period";//期间
    private static final String PERIOD_NAME = "periodname";
    private static final String ENT_SRC_TRIAL = "ent_srctrial";//源线索分录
    private static final String SRC_TRIAL = "srctrial";
    private static final String SRC_TRIAL_NAME = "srctrialname";
    private static final String ENT_TAR_TRIAL = "ent_tartrial";//目标线索分录
    private static final String TAR_TRIAL = "tartrial";
    private static final String TAR_TRIAL_NAME = "tartrialname";
    private static final String ENT_DATATYPE = "ent_datatype";//数据类型分录
    private static final String DATATYPE = "datatype";
    private static final String DATATYPE_NAME = "datatypename";
    private static final String BILL_STATUS = "billstatus";
    private static final String MODEL = "model";             //体系
    private static final String SAVE_BTN = "savebtn";   //保存按钮

    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";
    private static final String ORG_VIEW = "orgview";
    /**
     * Carries the result of the last checks in beforeDoOperation to afterDoOperation, which logs
     * and closes the form only while it is true. It starts true and is only reassigned inside
     * beforeDoOperation when a scheme type is set.
     */
    private boolean flag = true;

    /**
     * Wires the pickers: the business model field gets this class as its before-F7 listener, and
     * so do the two version fields and the org view field. The four text fields and the save
     * button get click listeners, so clicking a text field opens a multi-select member picker (see
     * click).
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizmodel = (BasedataEdit) this.getControl(BUSINESS_MODEL);
        bizmodel.addBeforeF7SelectListener(this);//业务模型
        this.addClickListeners(DATATYPE_NAME, PERIOD_NAME, SRC_TRIAL_NAME, TAR_TRIAL_NAME,SAVE_BTN);
        this.addF7SelectListener(this, SRC_VERSION, TAR_VERSION,ORG_VIEW);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The branch is chosen by the property key. Business model, source and target version, and
        // org view each get their own filtering before the picker opens.
        String key = e.getProperty().getName();
        if (BUSINESS_MODEL.equals(key)) {
            this.bizmoelSelect(e);
        } else if (SRC_VERSION.equals(key) || TAR_VERSION.equals(key)) {
            // Version pickers are single-select over the model's Version dimension and allow only
            // leaf members. When a business model is chosen, its id is reloaded from
            // eb_businessmodel and passed to the picker so it can scope the members.
            Long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,NewF7Utils.getDimension(modelId,SysDimensionEnum.Version.getNumber()),ListSelectedRow.class.getName());
            DynamicObject businessModelDyn = (DynamicObject)this.getModel().getValue(BUSINESS_MODEL);
            if (businessModelDyn==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "VersionCopySchemePlugin_15",
                        "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
                f7Param.setBusModelId(dynamicObject.getLong("id"));
            }
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(e, f7Param);
        }
        else if(ORG_VIEW.equals(key)){
            // The org view picker needs the business model, because the allowed views are derived
            // from it.
            DynamicObject businessModelDyn = (DynamicObject)this.getModel().getValue(BUSINESS_MODEL);
            if (businessModelDyn == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "VersionCopySchemePlugin_15",
                        "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }else{
                // Looks up the view stored under "Entity" for the chosen business model. The
                // filters below then allow only that view and the views whose parent is that view.
                final Long orgViewId = this.getIModelCacheHelper().getViewsByBusModelIncludeBase(businessModelDyn.getLong("id")).get("Entity");
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                List<QFilter> filters = ((BasedataEdit)this.getControl(ORG_VIEW)).getQFilters();
                if (filters == null) {
                    filters = new ArrayList(2);
                }
                // The model filter and the view filter are combined with the control's existing
                // filters and set as the list's filter parameter.
                filters.add(new QFilter("model.id", "=", this.getModelId()));
                filters.add(new QFilter("id", "=", orgViewId).or("parent","=",orgViewId));
                showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
            }
        }
    }

    /**
     * Tells the base plugin which dimension a control's members come from. Only the two version
     * fields map to a dimension (Version); every other key returns null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (SRC_VERSION.equals(controlKey) || TAR_VERSION.equals(controlKey)) {
            return SysDimensionEnum.Version.getNumber();
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Each text field opens a multi-select picker on its own dimension. The last argument
        // decides whether only leaf members may be picked: data type and target trail are
        // leaf-only, while period and source trail also allow non-leaf members.
        switch (key) {
            //多个，数据类型
            case DATATYPE_NAME:
                openF7Page(SysDimensionEnum.DataType.getNumber(), key, true);
                break;
            //多个，期间
            case PERIOD_NAME:
                openF7Page(SysDimensionEnum.BudgetPeriod.getNumber(), key, false);
                break;
            //多个，源线索
            case SRC_TRIAL_NAME:
                openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, false);
                break;
            //多个，目标线索
            case TAR_TRIAL_NAME:
                openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, true);
                break;
            default:
                break;
        }

    }

    //获取体系ID
    @Override
    public Long getModelId() {
        // The model id is passed in as a string custom parameter. An empty or missing value aborts
        // the current action with a business exception, so every caller of getModelId depends on
        // the form being opened with it.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "VersionCopySchemePlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Handles the values returned by the pickers opened in openF7Page. The action id is the text
     * field key passed to the CloseCallBack, so it tells which entry to fill. A null return means
     * the picker was closed without a choice, and the form is left unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        ListSelectedRowCollection list = null;
        switch (key) {
            //数据类型
            case DATATYPE_NAME:
                if (evt.getReturnData() == null) {
                    return;
                }
                // Data type must be all leaf members. Even one non-leaf row rejects the whole
                // selection, and the existing entries stay as they were.
                list = (ListSelectedRowCollection) evt.getReturnData();
                if (!checkReturnData(list)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只可选择明细成员", "VersionCopySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]),3000);
                    return;
                }
                this.fillEntryEntity(list, key);
                break;
            //业务期间
            case PERIOD_NAME:
                if (evt.getReturnData() == null) {
                    return;
                }
                list = (ListSelectedRowCollection) evt.getReturnData();
                this.fillEntryEntity(list, key);
                break;
            //源线索
            case SRC_TRIAL_NAME:
                //目标线索
            case TAR_TRIAL_NAME:
                if (evt.getReturnData() == null) {
                    return;
                }

                list = (ListSelectedRowCollection) evt.getReturnData();
                // An empty selection returns here without touching the trail entries, unlike
                // fillEntryEntity, which would clear them.
                if (list.size() == 0) {
                    return;
                }
                // With more than one member picked, all of them must be leaves. The same list is
                // then written to both the source and the target trail entries, so the two sides
                // stay equal in size and order whichever field was clicked.
                if (list.size() > 1) {
                    if (!checkReturnData(list)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择多个成员时不可包含非明细成员", "VersionCopySchemePlugin_2",
                                "epm-eb-formplugin", new Object[0]),3000);
                        return;
                    }
                    this.fillEntryEntity(list, SRC_TRIAL_NAME);
                    this.fillEntryEntity(list, TAR_TRIAL_NAME);
                    return;
                }
                // A single target trail member must be a leaf, and the source trail text must
                // already be filled. This matches the same source/target rule that
                // beforeDoOperation enforces on save.
                if (TAR_TRIAL_NAME.equals(key)) {
                    ListSelectedRow listSelectedRow = list.get(0);
                    Map<String, Object> dataMap = listSelectedRow.getDataMap();
                    if (dataMap == null || dataMap.get("isleaf") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("成员isleaf属性为空", "VersionCopySchemePlugin_3",
                                "epm-eb-formplugin", new Object[0]),3000);
                        return;
                    }
                    boolean isleaf = (boolean) dataMap.get("isleaf");
                    if (!isleaf) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标线索必须为明细成员", "VersionCopySchemePlugin_4",
                                "epm-eb-formplugin", new Object[0]),3000);
                        return;
                    }
                    //判断源线索是否为空
                    String srcTrialObj = (String) this.getModel().getValue(SRC_TRIAL_NAME);
                    if (StringUtils.isEmpty(srcTrialObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("源线索为空时，目标线索必须为空", "VersionCopySchemePlugin_5",
                                "epm-eb-formplugin", new Object[0]),3000);
                        return;
                    }
                }
                // A single source trail member, or a single target member that passed the checks
                // above, replaces only its own entry.
                this.fillEntryEntity(list, key);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a new form. The model field is always locked; the org view is hidden for the new EB
     * form and for BG models. With a pkid the stored scheme is loaded, otherwise the model field
     * is filled from the custom parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setViewEnable(MODEL);
        if(isNewEbForm() || ModelUtil.isBGModel(this.getModelId())){
            this.getView().setVisible(false,new String[]{ORG_VIEW});
        }
        // pkid is present only when an existing scheme is edited. Its value is turned into a
        // string and then into a Long, so it works whether it arrives as a number or as text.
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (fid != null) {
            String s = String.valueOf(fid);
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(s));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme",
                    SELECT_FILEDS, qFilter.toArray());
            if (null != dynamicObject && dynamicObject.length > 0) {
                this.setDefaultValue(dynamicObject[0]);
            }
        } else {
            //体系默认值
            Long modelId = this.getModelId();
            // With no pkid, the model field is filled from the parameter. getModelId would already
            // have thrown if the parameter were empty, so this check handles an explicit id of 0
            // only.
            this.getModel().setValue(MODEL, modelId);
            // modelId is a Long compared with the int 0, so it is unboxed and compared by value. A
            // model id of 0 shows a tip and skips both the page-cache entry and the BG-model
            // hiding below.
            if (modelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("体系不存在", "VersionCopySchemePlugin_6",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getPageCache().put(MODEL, modelId.toString());
        }
        // BG models have no business model choice for the user, so the field is hidden after the
        // rest of the form is filled.
        boolean isBGModel = ModelUtil.isBGModel(this.getModelId());
        if (isBGModel) {
            this.getView().setVisible(false, new String[]{BUSINESS_MODEL});
        }
    }

    /**
     * Keeps dependent fields in step with the field that just changed. Version changes regenerate
     * the scheme number, date changes normalize the time of day, a scheme type of "0" clears the
     * dates, a business model change clears the org view, and an emptied text field clears its
     * entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (SRC_VERSION.equals(name) || TAR_VERSION.equals(name)) {
            //源版本
            DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
            //目标版本
            DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
            // The number is regenerated only when both versions are set and differ. When they are
            // the same, only a tip is shown; the save is blocked later by checkVersionDiff.
            if (null != srcVersion && null != tarVersion) {
                if (tarVersion.getLong("id") == srcVersion.getLong("id")) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标版本和源版本不能相同", "VersionCopySchemePlugin_7",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    this.setNumberAndName();
                }
            }
        }else if (EFFECTIVE_DATE.equals(name) || EXPRIATION_DATE.equals(name)) {
            //对日期框进行赋值设置默认时间
            if (this.getModel().getValue(EXPRIATION_DATE) != null) {
                //失效日期
                Calendar endTime = Calendar.getInstance();
                // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so the
                // expiration date is moved to 23:59:59 of its day. When an expiration date is set,
                // this branch runs and the effective date is not touched in the same call.
                endTime.setTime((Date) this.getModel().getValue(EXPRIATION_DATE));
                endTime.set(11, 23);
                endTime.set(12, 59);
                endTime.set(13, 59);
                this.getModel().setValue(EXPRIATION_DATE, endTime.getTime());
            } else if (this.getModel().getValue(EFFECTIVE_DATE) != null) {
                //生效日期
                Calendar endTime = Calendar.getInstance();
                endTime.setTime((Date) this.getModel().getValue(EFFECTIVE_DATE));
                endTime.set(11, 0);
                endTime.set(12, 0);
                endTime.set(13, 0);
                this.getModel().setValue(EFFECTIVE_DATE, endTime.getTime());
            }
        } else if (SCHEME_TYPE.equals(name)) {
            // The new scheme type value is read from the first change in the change set. When it
            // is "0", both dates are cleared and the effective date control is refreshed.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if ("0".equals(newValue)) {
                //清空日期控件
                this.getModel().setValue(EFFECTIVE_DATE, null);
                this.getModel().setValue(EXPRIATION_DATE, null);
                this.getView().updateView(EFFECTIVE_DATE);
            }
        }else if(BUSINESS_MODEL.equals(name)){
            //清空组织视图
            this.getModel().setValue(ORG_VIEW,null);
            this.getView().updateView(ORG_VIEW);

        } else if (name.equals(DATATYPE_NAME)
                || name.equals(PERIOD_NAME)
                || name.equals(TAR_TRIAL_NAME)
                || name.equals(SRC_TRIAL_NAME)) {
            // When a text field is emptied by the user, both the text and the entry behind it are
            // cleared, so getEchoIds and the save path see no stale members.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || "".equals(newValue)) {
                getModel().setValue(name, null);
                // The default entry is the source trail, which covers SRC_TRIAL_NAME. The other
                // three keys pick their own entry below.
                String entKey = ENT_SRC_TRIAL ;
                if(name.equals(DATATYPE_NAME)){
                    entKey = ENT_DATATYPE;
                }else if(name.equals(PERIOD_NAME)){
                    entKey = ENT_PERIOD;
                }else if(name.equals(TAR_TRIAL_NAME)){
                    entKey = ENT_TAR_TRIAL;
                }
                getModel().deleteEntryData(entKey);
            }
        }
    }

    /**
     * Restricts the business model picker to the current model by appending a model.id filter to
     * the control's filters. That whole list is then added to the list filter the platform already
     * built for the picker.
     */
    public void bizmoelSelect(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) this.getControl(BUSINESS_MODEL)).getQFilters();
        if (filters == null) {
            filters = new ArrayList(16);
        }
        filters.add(new QFilter("model.id", "=", this.getModelId()));
        showParameter.getListFilterParameter().getQFilters().addAll(filters);

    }

    /**
     * Regenerates the scheme number each time the pair of versions changes. It relies on
     * propertyChanged having checked that both versions are set.
     */
    private void setNumberAndName() {
        DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
        //编码 【源版本编码-copy-目标版本编码-XXX】
        this.getModel().setValue(SCHEME_NUM, getOnlyNumber(srcVersion, tarVersion));
    }

    /**
     * Builds the number as "<source number>-copy-<target number>-NNN". The suffix comes from the
     * most recently created scheme (by createdate) with the same source and target version ids,
     * and is "001" when there is none.
     */
    private String getOnlyNumber(DynamicObject srcVersion, DynamicObject tarVersion) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("srcversion", "=", srcVersion.getLong("id")));
        qFilters.add(new QFilter("tarversion", "=", tarVersion.getLong("id")));
        StringBuilder startNumber = new StringBuilder(srcVersion.getString("number"));
        startNumber.append("-").append("copy").append("-").append(tarVersion.getString("number")).append("-");
        // The suffix starts as "001" for the first scheme of a version pair.
        String numberIndex = "001";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_versioncopyscheme",
                "schemenum", qFilters.toArray(new QFilter[0]), "createdate desc", 1);
        // When a previous scheme exists, its number is cut at one character past the prefix, and
        // the rest is parsed and incremented. For "A-copy-B-004" the prefix "A-copy-B-" is
        // followed by "004", so the parsed text is "04", which gives 5.
        if (query.size() > 0) {
            //拿到上一次编码并对序号进行递增 格式为XXX
            String preNumber = query.get(0).getString("schemenum");
            //截取序号
            int startIndex = startNumber.toString().length() + 1;
            // Integer.parseInt throws NumberFormatException when the cut text is not numeric, for
            // example when the stored number was edited by hand.
            numberIndex = String.valueOf(Integer.parseInt(preNumber.substring(startIndex)) + 1);
        }

        // Pads the suffix with leading zeros up to three digits: 5 becomes "005" and 12 becomes
        // "012". A suffix already three or more digits long gets no padding.
        StringBuilder midNumber = new StringBuilder();
        for (int i = 0; i < 3 - numberIndex.length(); i++) {
            midNumber.append(0);
        }
        midNumber.append(numberIndex);
        startNumber.append(midNumber);

        return startNumber.toString();
    }

    /**
     * Checks run in order: scheme name, then, when a scheme type is set, trails, dates, org view,
     * versions and trail counts. Any failure cancels the operation. Each check that runs updates
     * flag, which afterDoOperation reads.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object value = this.getModel().getValue(SCHEME_TYPE);
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");

        OrmLocaleValue nameObj = (OrmLocaleValue)this.getModel().getValue(SCHEME_NAME);
        if(nameObj!=null){
            String schemename = nameObj.getLocaleValue();
            // A name that is empty or made only of spaces cancels the save at once. None of the
            // later checks run in that case.
            if(StringUtils.isEmpty(schemename)||StringUtils.isEmpty(schemename.replace(" ","")) ){
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"方案名称\"", "VersionCopySchemePlugin_14",
                        "epm-eb-formplugin", new Object[0]),3000);
                args.setCancel(true);
                return;
            }
        }

        // When the scheme type is empty, none of the checks below run and flag keeps its previous
        // value.
        if (value != null) {
            String srcTrialObj = (String) this.getModel().getValue(SRC_TRIAL_NAME);
            String tarTrialObj = (String) this.getModel().getValue(TAR_TRIAL_NAME);
            // A target trail without a source trail cancels the operation, but flag is not changed
            // here, so later checks still run and may leave flag true.
            if (StringUtils.isNotEmpty(tarTrialObj)) {
                if (StringUtils.isEmpty(srcTrialObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("源线索为空时，目标线索必须为空", "VersionCopySchemePlugin_8",
                            "epm-eb-formplugin", new Object[0]),3000);
                    args.setCancel(true);
                }
            }
            //方案类型-数据生效 判断
            String schemeTypeValue = (String) value;
            // Date checks apply only to the data-validation scheme type. Their result both sets
            // flag and decides the cancel.
            if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                flag = this.checkDateRule(fid);
                args.setCancel(!flag);
            }
            // The org view is required only where it is visible, that is outside the new EB form
            // and BG models, and only for the data-validation scheme type.
            if (!isNewEbForm() && !ModelUtil.isBGModel(this.getModelId())) {
                //组织视图 判空
                final DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORG_VIEW);
                if (orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当方案类型为数据生效时，组织视图不能为空", "VersionCopySchemePlugin_16",
                            "epm-eb-formplugin",new Object[0]));
                    args.setCancel(true);
                    flag = false;
                }
            }
            //版本差异 判断
            Boolean b = this.checkVersionDiff();
            // checkVersionDiff reads both version objects directly, so both versions must be
            // filled when it runs.
            if (!b) {
                this.getView().showTipNotification(ResManager.loadKDString("目标版本和源版本不能相同", "VersionCopySchemePlugin_7",
                        "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                flag = b;

            }

            //线索个数判断
            Boolean c = this.checkTrialRule();
            // checkTrialRule compares the source and target trail entries. A mismatch cancels the
            // save and sets flag to false.
            if (!c) {
                this.getView().showTipNotification(ResManager.loadKDString("维度成员数量不匹配", "VersionCopySchemePlugin_9",
                        "epm-eb-formplugin", new Object[0]));

                args.setCancel(true);
                flag = c;
            }
            // Sets the save button's enabled state from flag, which is true only when every check
            // that ran has passed.
            this.getView().setEnable(!flag, SAVE_BTN);
            //编辑已有方案时直接更新保存并关闭页面
            if(flag && fid != null){
                // When a stored scheme is edited and all checks pass, the platform operation is
                // cancelled and the scheme is saved here instead through buildUpdateData. A
                // success tip is shown, a log entry is written and the form closes.
                args.setCancel(true);
                buildUpdateData(fid,schemeTypeValue);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VersionCopySchemePlugin_10",
                        "epm-eb-formplugin", new Object[0]));
                writeLog();
                this.getView().close();
            }


        }
    }

    /**
     * @Description 记录操作日志
     */
    private void writeLog() {
        // Writes one operation-log entry. The scheme name value is put into the %1 slot of the
        // description.
        String opName = ResManager.loadKDString("保存", "VersionCopySchemePlugin_17", "emp-eb-formplugin",
                new Object[0]);
        String opDescription = ResManager.loadResFormat("方案名称:%1保存成功", "VersionCopySchemePlugin_18", "emp-eb-formplugin",
                new Object[]{this.getModel().getValue(SCHEME_NAME)});
        OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), opName, opDescription);
    }

    /**
     * This closing path is for new schemes that the platform operation saved. Edited schemes were
     * cancelled and closed in beforeDoOperation, and flag false keeps the form open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (flag) {
            this.writeLog();
            this.getView().close();
        }
    }

    /**
     * Loads the stored scheme by pkid and overwrites its header fields with the form values. It
     * sets modifier and modify time, rebuilds every entry collection, then saves and records
     * member references.
     */
    private void buildUpdateData(Object fid,String schemeType) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "eb_versioncopyscheme");
        dynamicObject.set(BUSINESS_MODEL, this.getModel().getValue(BUSINESS_MODEL));
        dynamicObject.set(MODEL, this.getModel().getValue(MODEL));
        dynamicObject.set(SCHEME_NAME, this.getModel().getValue(SCHEME_NAME));
        dynamicObject.set(SCHEME_TYPE, this.getModel().getValue(SCHEME_TYPE));
        dynamicObject.set(SCHEME_NUM, this.getModel().getValue(SCHEME_NUM));
        dynamicObject.set(EFFECTIVE_DATE, this.getModel().getValue(EFFECTIVE_DATE));
        dynamicObject.set(EXPRIATION_DATE, this.getModel().getValue(EXPRIATION_DATE));
        dynamicObject.set(DATA_LOCK, this.getModel().getValue(DATA_LOCK));
        dynamicObject.set(SRC_VERSION, this.getModel().getValue(SRC_VERSION));
        dynamicObject.set(TAR_VERSION, this.getModel().getValue(TAR_VERSION));
        dynamicObject.set(MODIFIER,UserUtils.getUserId());
        dynamicObject.set(MODIFY_TIME,new Date());
        // The org view is written only where the form shows it, so a scheme edited in the new EB
        // form or a BG model keeps its stored org view.
        if ( !isNewEbForm() &&  !ModelUtil.isBGModel(this.getModelId())) {
            dynamicObject.set(ORG_VIEW,this.getModel().getValue(ORG_VIEW));
        }
        // A copy scheme never keeps validity dates, even if the form still holds them.
        if(SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)){
            dynamicObject.set(EFFECTIVE_DATE, null);
            dynamicObject.set(EXPRIATION_DATE, null);
        }
        //分录处理
        DynamicObjectCollection ent_datatype = new DynamicObjectCollection();
        // Data type, source trail and target trail are rebuilt into new collections that replace
        // the stored ones. Data type rows are copied as they are, while trail rows with a zero
        // member id are dropped.
        fillDatatypeEntity(ent_datatype);
        dynamicObject.set(ENT_DATATYPE, ent_datatype);

        // Period rows are instead rebuilt inside the loaded collection: it is cleared, then one
        // new ent_period row is added for each form row, carrying the same period member.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENT_PERIOD);
        DynamicObjectCollection ent_period = dynamicObject.getDynamicObjectCollection(ENT_PERIOD);
        ent_period.clear();
        dynamicObjectCollection.stream().forEach(dy -> {
            DynamicObject dynamicObject1 = ORM.create().newDynamicObject("eb_versioncopyscheme.ent_period");
            dynamicObject1.set(PERIOD, dy.getDynamicObject(PERIOD));
            ent_period.add(dynamicObject1);
        });
        dynamicObject.set(ENT_PERIOD, ent_period);

        DynamicObjectCollection ent_srctrial = new DynamicObjectCollection();
        fillSrcTrialEntity(ent_srctrial);
        dynamicObject.set(ENT_SRC_TRIAL, ent_srctrial);
        DynamicObjectCollection ent_tartrial = new DynamicObjectCollection();
        fillTarTrialEntity(ent_tartrial);
        dynamicObject.set(ENT_TAR_TRIAL, ent_tartrial);
        // Member references are recorded after the save, from the same object that was saved.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        this.saveMemberQuote(dynamicObject);
    }

    /**
     * Hands the saved scheme to VersionCopyQuoteUtils as a one-element array.
     */
    private void saveMemberQuote(DynamicObject versionCopy) {
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{versionCopy});
    }


    /**
     * Copies each target trail row's member id into a new row of the same entry type. A zero id,
     * meaning a row with no member, is skipped, so the result can be shorter than the form entry.
     */
    private void fillTarTrialEntity(DynamicObjectCollection ent_tartrial) {
        DynamicObjectCollection tartrialObj = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        if (CollectionUtils.isEmpty(tartrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : tartrialObj) {
            DynamicObject row = new DynamicObject(tartrialObj.getDynamicObjectType());
            long tarTrialId = dynamicObject.getLong("tartrial.id");
            if (tarTrialId != 0L) {
                row.set(TAR_TRIAL, tarTrialId);
                ent_tartrial.add(row);
            }
        }

    }


    /**
     * Same as fillTarTrialEntity for the source trail: rows whose srctrial id is 0 are left out.
     */
    private void fillSrcTrialEntity(DynamicObjectCollection ent_srctrial) {
        DynamicObjectCollection srctrialObj = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        if (CollectionUtils.isEmpty(srctrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : srctrialObj) {
            DynamicObject row = new DynamicObject(srctrialObj.getDynamicObjectType());
            long srcTrialId = dynamicObject.getLong("srctrial.id");
            if (srcTrialId != 0L) {
                row.set(SRC_TRIAL, srcTrialId);
                ent_srctrial.add(row);
            }
        }
    }

    /**
     * Copies each data type row's member id into a new row of the same entry type. Unlike the
     * trail fills, a zero id is copied as well.
     */
    private void fillDatatypeEntity(DynamicObjectCollection ent_datatype) {
        DynamicObjectCollection datatypeObj = this.getModel().getEntryEntity(ENT_DATATYPE);
        if (CollectionUtils.isEmpty(datatypeObj)) {
            return;
        }
        for (DynamicObject dynamicObject : datatypeObj) {
            DynamicObject row = new DynamicObject(datatypeObj.getDynamicObjectType());
            row.set(DATATYPE, dynamicObject.getLong("datatype.id"));
            ent_datatype.add(row);
        }

    }

    /**
     * Opens a multi-select picker on one dimension of the model. The current entry ids are
     * pre-selected, root members can never be chosen, and the result comes back to closedCallBack
     * under the text field key.
     */
    private void openF7Page(String dimNumber, String key, boolean isLeaf) {
        Long modelId = this.getModelId();
        // A business model is required. Without one, only a tip is shown and no picker opens.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,NewF7Utils.getDimension(modelId,dimNumber),ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject)this.getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "VersionCopySchemePlugin_15",
                    "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }
        //存在数据就设置回显ID
        f7Param.setSelectIds(getEchoIds(key));
        //是否仅可选叶子节点
        f7Param.setOnlySelLeaf(isLeaf);
        //不能选择顶层节点
        f7Param.setCanSelectRoot(false);
        // Full row data is requested so closedCallBack can read the "isleaf" flag from each
        // returned row's data map.
        f7Param.setReturnAllData(true);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
    }

    private Set<Long> getEchoIds(String key) {
        // A LinkedHashSet keeps the entry order and drops repeated ids, so the picker pre-selects
        // each member once.
        Set<Long> list = new LinkedHashSet<>();
        DynamicObjectCollection values = null;
        String field = null;
        if (DATATYPE_NAME.equals(key)) {
            field = DATATYPE + ".id";
            values = this.getModel().getEntryEntity(ENT_DATATYPE);
        } else if (PERIOD_NAME.equals(key)) {
            field = PERIOD + ".id";
            values = this.getModel().getEntryEntity(ENT_PERIOD);
        } else if (SRC_TRIAL_NAME.equals(key)) {
            field = SRC_TRIAL + ".id";
            values = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        } else if (TAR_TRIAL_NAME.equals(key)) {
            field = TAR_TRIAL + ".id";
            values = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        }
        // An unknown key or an empty entry yields an empty set, so the picker opens with nothing
        // pre-selected.
        if (values == null || values.size() == 0) {
            return list;
        }
        for (DynamicObject value : values) {
            list.add(IDUtils.toLong(value.get(field)));
        }
        // Removes any null that IDUtils.toLong may have added for a row whose value could not be
        // read as an id.
        list.remove(null);
        return list;
    }

    /**
     * Returns true only when every returned row has a data map with a true "isleaf" value. A
     * missing map or a missing flag counts as a failure, and an empty list returns true.
     */
    private boolean checkReturnData(ListSelectedRowCollection list) {
        for (ListSelectedRow listSelectedRow : list) {
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            if (dataMap == null || dataMap.get("isleaf") == null) {
                return false;
            }
            boolean isleaf = (boolean) dataMap.get("isleaf");
            if (!isleaf) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces one entry with the picked members, one row per member in picker order. The matching
     * text field gets the member names joined by commas, for example "Budget,Actual".
     */
    private void fillEntryEntity(ListSelectedRowCollection list, String key) {
        List<String> name = new ArrayList<>(16);
        int rowIndex = 0;
        String entity = null;
        String property = null;
        switch (key) {
            case DATATYPE_NAME:
                entity = ENT_DATATYPE;
                property = DATATYPE;
                break;
            case PERIOD_NAME:
                entity = ENT_PERIOD;
                property = PERIOD;
                break;
            case SRC_TRIAL_NAME:
                entity = ENT_SRC_TRIAL;
                property = SRC_TRIAL;
                break;
            case TAR_TRIAL_NAME:
                entity = ENT_TAR_TRIAL;
                property = TAR_TRIAL;
                break;
            default:
                break;
        }
        //也可选择部分成员，全都清空，重新插入
        this.getModel().deleteEntryData(entity);
        // An empty pick clears the text field as well, so the entry and the text stay consistent.
        if (list.size() == 0) {
            this.getModel().setValue(key, null);
            return;
        } else {
            // Rows are created in one batch, and index maps the n-th picked member to its new row.
            // The values are set between beginInit and endInit, so they are loaded as
            // initialization.
            int[] index = this.getModel().batchCreateNewEntryRow(entity, list.size());
            this.getModel().beginInit();
            for (ListSelectedRow row : list) {
                name.add(row.getName());
                this.getModel().setValue(property, row.getPrimaryKeyValue(), index[rowIndex]);
                rowIndex++;
            }
            this.getModel().endInit();
        }
        // The joined names become the text shown in the field. checkTrialRule later splits this
        // text on commas to count members.
        this.getModel().setValue(key, String.join(",", name));

    }

    /**
     * 1.赋默认值
     * 2 初始化界面
     *
     * @param dynamicObject
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        //体系、业务模型、方案名称、方案编码、方案类型、数据锁定、源版本、目标版本、生效日期、失效日期，生效状态
        this.getModel().setValue(MODEL, dynamicObject.getDynamicObject("model").getLong("id"));
        // Copies the stored scheme into the form: header fields first, then each entry with its
        // comma-joined names, then the versions, the dates and the status. Finally it locks fields
        // according to the status and to pkid.
        this.getModel().setValue(BUSINESS_MODEL, dynamicObject.getDynamicObject("businessmodel").getLong("id"));
        this.getModel().setValue(SCHEME_NAME, dynamicObject.getString("schemename"));
        this.getModel().setValue(SCHEME_NUM, dynamicObject.getString("schemenum"));
        this.getModel().setValue(SCHEME_TYPE, dynamicObject.getInt("schemetype"));
        this.getModel().setValue(DATA_LOCK, dynamicObject.getBoolean("datalock"));
        this.setTextValue(dynamicObject, ENT_DATATYPE, DATATYPE_NAME, DATATYPE, "datatype.name", "datatype.id");
        this.setTextValue(dynamicObject, ENT_PERIOD, PERIOD_NAME, PERIOD, "period.name", "period.id");
        this.setTextValue(dynamicObject, ENT_SRC_TRIAL, SRC_TRIAL_NAME, SRC_TRIAL, "srctrial.name", "srctrial.id");
        this.setTextValue(dynamicObject, ENT_TAR_TRIAL, TAR_TRIAL_NAME, TAR_TRIAL, "tartrial.name", "tartrial.id");
        this.getModel().setValue(TAR_VERSION, dynamicObject.getDynamicObject("tarversion").getLong("id"));
        this.getModel().setValue(SRC_VERSION, dynamicObject.getDynamicObject("srcversion").getLong("id"));
        this.getModel().setValue(EFFECTIVE_DATE, dynamicObject.getDate("effectivedate"));
        this.getModel().setValue(EXPRIATION_DATE, dynamicObject.getDate("expirationdate"));
        this.getModel().setValue(BILL_STATUS, dynamicObject.getInt("billstatus"));
        // The org view is restored only where the form shows it, and only when the stored scheme
        // has one.
        if (!(isNewEbForm() || ModelUtil.isBGModel(this.getModelId()))) {
            final DynamicObject orgViewDyn = dynamicObject.getDynamicObject(ORG_VIEW);
            if(orgViewDyn != null){
                this.getModel().setValue(ORG_VIEW, dynamicObject.getDynamicObject(ORG_VIEW).getLong("id"));
            }
        }



        // A billstatus of 1 locks the source and target versions and the org view.
        int billStatus = dynamicObject.getInt("billstatus");
        //初始化界面：
        //状态为1时，源版本、目标版本、组织视图不可修改
        if (billStatus == 1) {
            this.setViewEnable(SRC_VERSION);
            this.setViewEnable(TAR_VERSION);
            this.setViewEnable(ORG_VIEW);
        }

        // 当主键ID存在时，业务模型、方案类型不可编辑
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
        // An edit opened with pkid always locks the business model and the scheme type, so the
        // data-validation checks cannot change which scheme type they apply to.
        if (fid != null) {
            this.setViewEnable(BUSINESS_MODEL);
            this.setViewEnable(SCHEME_TYPE);
        }
    }

    /**
     * Rebuilds one form entry from the matching collection of a stored scheme and sets the
     * comma-joined names into its text field. An empty stored collection leaves both the entry and
     * the text unchanged.
     */
    private void setTextValue(DynamicObject dynamicObject, String entName, String textKey, String property,
                              String namePros, String idPros) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entName);
        if (!dynamicObjectCollection.isEmpty()) {
            List<String> name = new ArrayList<>(16);
            // The form entry is emptied before rows are recreated, so values loaded earlier do not
            // stay next to the stored ones.
            this.getModel().deleteEntryData(entName);
            if (dynamicObjectCollection.size() == 0) {
                this.getModel().setValue(textKey, null);
                return;
            } else {
                int rowIndex = 0;
                int[] index = this.getModel().batchCreateNewEntryRow(entName, dynamicObjectCollection.size());
                this.getModel().beginInit();
                for (DynamicObject entryRow : dynamicObjectCollection) {
                    // A row whose member has no name gets a created row but no member value and is
                    // left out of the names. rowIndex still advances, so each later stored row
                    // keeps its own created row.
                    if(StringUtils.isNotEmpty(entryRow.getString(namePros))){
                        name.add(entryRow.getString(namePros));
                        this.getModel().setValue(property, entryRow.getLong(idPros), index[rowIndex]);
                    }
                    rowIndex++;
                }
                this.getModel().endInit();
            }
            // When no stored row had a name, the text field is not set at all.
            if (CollectionUtils.isNotEmpty(name)) {
                this.getModel().setValue(textKey, String.join(",", name));
            }
        }
    }

    /**
     * Disables a single control. setDefaultValue and afterCreateNewData use it to lock fields.
     */
    private void setViewEnable(String propertyName) {
        this.getView().setEnable(false, new String[]{propertyName});
    }


    /**
     * Runs two checks in order. The effective date must not be after the expiration date; equal
     * dates pass. Then checkEffectiveRule tests for overlap with other schemes.
     */
    private boolean checkDateRule(Object fid) {
        //生效日期不能大于失效日期
        Date expriationDate = (Date) this.getModel().getValue(EXPRIATION_DATE);
        Date effectiveDate = (Date) this.getModel().getValue(EFFECTIVE_DATE);
        if (effectiveDate != null && expriationDate != null) {
            boolean is = effectiveDate.compareTo(expriationDate) > 0;
            if (is) {
                this.getView().showTipNotification(ResManager.loadKDString("失效日期不能小于生效日期", "VersionCopySchemePlugin_11",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        //同一个业务模型下方案类型为数据生效类型的方案的时间段不能重复
        return this.checkEffectiveRule(fid);
    }

    /**
     * Returns false when both versions have the same id. The versions are read directly from the
     * model, so neither may be empty here.
     */
    private boolean checkVersionDiff() {
        DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
        if (srcVersion.getLong("id") == tarVersion.getLong("id")) {
            return false;
        }
        return true;
    }

    /**
     * Four checks, and all must pass: the two entries have the same number of rows, the two text
     * fields name the same number of members, the distinct member ids have the same count, and the
     * counts still match after the 0 id is removed.
     */
    private boolean checkTrialRule() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        DynamicObjectCollection srcEntryEntity = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        // Rows are counted before the texts are split, so entries of different sizes fail without
        // reading the text fields.
        if (entryEntity.size() != srcEntryEntity.size()) {
            return false;
        }
        String src_trial_name = (String) this.getModel().getValue(SRC_TRIAL_NAME);
        String tar_trial_name = (String) this.getModel().getValue(TAR_TRIAL_NAME);
        // Both text fields are split on commas to count member names. An empty string splits into
        // one element.
        if (src_trial_name.split(",").length != tar_trial_name.split(",").length) {
            return false;
        }
        // Ids are collected into sets, so a member picked twice counts once.
        Set<Long> collect = entryEntity.stream().map(x -> {
            return x.getLong("tartrial.id");
        }).collect(Collectors.toSet());
        Set<Long> srcCollect = srcEntryEntity.stream().map(x -> {
            return x.getLong("srctrial.id");
        }).collect(Collectors.toSet());
        if (collect.size() != srcCollect.size()) {
            return false;
        }
        // Removing 0 drops rows that carry no member. Example: source ids {5, 0} and target ids
        // {7, 8} match at 2 and 2, but after the removal {5} and {7, 8} differ, so the check
        // fails.
        collect.remove(0L);
        srcCollect.remove(0L);
        if (collect.size() != srcCollect.size()) {
            return false;
        }
        return true;
    }

    /**
     * Checks that the date range does not overlap any other scheme with schemetype "1" under the
     * same business model and model. It is skipped when there is no effective date or no business
     * model. The scheme being edited is excluded by its pkid.
     */
    private boolean checkEffectiveRule(Object fid) {
        //同一个业务模型下，方案类型为数据生效类型的方案的时间段不能重复
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
        Date effectiveDate = (Date) this.getModel().getValue(EFFECTIVE_DATE);
        Date experiation = (Date) this.getModel().getValue(EXPRIATION_DATE);
        if (effectiveDate != null && bizModel != null) {
            QFilter qFilter = new QFilter("businessmodel", "=", bizModel.get("id"));
            qFilter.and("model", "=", this.getModelId());
            qFilter.and("schemetype", "=", "1");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper
                    .query("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
            // This local flag shadows the field and records whether any overlap was found; the
            // loop stops at the first overlap.
            boolean flag = false;
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (fid != null) {
                    //跳过当前编辑的方案自身
                    long oldId = dynamicObject.getLong("id");
                    // pkid is parsed to a Long and compared with the primitive id, so the
                    // comparison is by value.
                    Long newId = Long.valueOf(String.valueOf(fid));
                    if (newId == oldId) {
                        continue;
                    }
                }
                // An end date that is null means the stored scheme's range is open-ended. Both of
                // its dates come from the query above.
                Date start = dynamicObject.getDate(EFFECTIVE_DATE);
                Date end = dynamicObject.getDate(EXPRIATION_DATE);
                //判断时间区间
                if (experiation == null && end == null) {
                    // When neither range has an end date, both are open-ended and always overlap.
                    flag = true;
                } else if (experiation != null && end == null) {
                    // The new range is closed and the stored one open-ended, so they overlap when
                    // the new expiration is after the stored start.
                    flag = experiation.after(start);
                } else if (end != null) {
                    if (experiation == null) {
                        // The new range is open-ended and the stored one closed, so they overlap
                        // when the new start is before the stored end.
                        flag = effectiveDate.before(end);
                    } else {
                        // Both ranges are closed, and these clauses find an overlap when the
                        // stored start or end falls inside the new range, or the new range lies
                        // inside the stored one. Example: stored 1–31 March and new 15 March–10
                        // April overlap by the second clause, because 15 March ≤ 31 March ≤ 10
                        // April.
                        flag = (effectiveDate.compareTo(start) <= 0 && start.compareTo(experiation) <= 0) ||
                                (effectiveDate.compareTo(end) <= 0 && end.compareTo(experiation) <= 0) ||
                                (start.compareTo(effectiveDate) <= 0 && end.compareTo(experiation) >= 0) ||
                                (start.compareTo(effectiveDate) == 0 && end.compareTo(experiation) == 0);
                    }
                }
                if (flag) {
                    break;
                }
            }
            // On overlap, a tip is shown and false is returned, so checkDateRule fails and the
            // save is cancelled.
            if (flag) {
                String msg = ResManager.loadKDString("同一个业务模型下方案类型为数据生效类型的方案的时间段不能重复", "VersionCopySchemePlugin_12",
                        "epm-eb-formplugin", new Object[0]);
                // For BG models the message names the model instead of the business model.
                if (ModelUtil.isBGModel(this.getModelId())) {
                    msg = ResManager.loadKDString("同一个体系下方案类型为数据生效类型的方案的时间段不能重复", "VersionCopySchemePlugin_13",
                            "epm-eb-formplugin", new Object[0]);
                }
                this.getView().showTipNotification(msg);
                return false;
            }
            return true;
        } else {

            return true;
        }
    }

    /**
     * Names the business model field as the key of the business control range.
     */
    public String getBizCtrlRangeKey() {
        return BUSINESS_MODEL;
    }
}
