/*
 * Creates or edits a currency conversion scheme, a pairing of a source currency with a target
 * currency, inside the model given by the "modelId" form parameter. When the "isAdd" parameter is
 * absent the form is treated as adding, and afterCreateNewData fills default dates, precision and
 * overturn. Otherwise it reads the scheme named by "nodeId" and caches its original currency ids
 * in the page cache. The save button first runs verifyDataSole. It then builds a new record or
 * loads and updates the existing one, saves it, writes a log entry, returns the record id to the
 * parent view and closes the form. Both currency pickers open a single-select member F7 over the
 * model's Currency dimension that leaves out fixed members and the currency already chosen in the
 * other field.
 */
package kd.epm.eb.formplugin.currencyconvert;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 货币换算方案设置插件
 */
public class CurrencyConvertSchemePlugin  extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Entity number used for every query, load and new record of a scheme.
     */
    public static final String EB_CURRENCYCONVERTSCHEM = "eb_currencyconvertschem";

    public static final String MODEL = "model";

    /**
     *  初始化数据，用Server端事件触发
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The model field is filled from the form parameter in both the add and edit paths.
        this.getModel().setValue(MODEL,getModelId());

        // 参考页面参数 isAdd 区分新建与修改
        if(estimateNodeId()){

            // 生效日期 默认值 ：默认设置为当前系统年份的1月到5年后的12月，由用户再自己手工修改时期；
            Calendar calendar = Calendar.getInstance();
            // Only the year of the current server time is used; the month and day of today are
            // discarded.
            Date now = TimeServiceHelper.now();
            calendar.setTime(now);
            int year = calendar.get(Calendar.YEAR);
            Calendar beginCal = Calendar.getInstance();
            // clear() resets every field, so the begin date is the first day of January of the
            // current year at midnight.
            beginCal.clear();
            beginCal.set(Calendar.YEAR, year);
            beginCal.set(Calendar.MONTH, Calendar.JANUARY);
            this.getModel().setValue("begindate",beginCal.getTime());

            Calendar endCal = Calendar.getInstance();
            // After clear() the day is also 1, so the end date is the first day of December five
            // years after the current year.
            endCal.clear();
            endCal.set(Calendar.YEAR, year + 5);
            endCal.set(Calendar.MONTH, Calendar.DECEMBER);
            this.getModel().setValue("enddate",endCal.getTime());

            // 汇率精度 默认 6
            this.getModel().setValue("paritiesprecision","6");

            // 是否翻转比价： 默认 否
            this.getModel().setValue("paritiesoverturn",Boolean.FALSE);


        } else {

            // In edit mode "nodeId" must hold a numeric id string; Long.valueOf throws
            // NumberFormatException for null or non-numeric text.
            String id = (String)getView().getFormShowParameter().getCustomParam("nodeId");
            QFBuilder builder = new QFBuilder(MODEL, "=", this.getModelId());
            builder.add(new QFilter("id", "=", Long.valueOf(id)));

            // Filtering by both model and id means a scheme from another model is never loaded;
            // only the first row is used, and when none matches the fields stay empty.
            DynamicObjectCollection load = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM, getCurrencyFilter(), builder.toArrays());
            if (load != null && load.size() > 0) {
                DynamicObject dynamicObject = load.get(0);
                this.getModel().setValue("currencyraw", dynamicObject.get("currencyraw"));
                this.getModel().setValue("currencyrate", dynamicObject.get("currencyrate"));
                this.getModel().setValue("description", dynamicObject.get("description"));
                this.getModel().setValue("model", dynamicObject.get("model"));
                // Query rows hold the basedata id under the field name, so the original source and
                // target ids are cached; verifyDataSole compares against them to tell whether the
                // pair was changed.
                this.getPageCache().put("currencyraw", dynamicObject.getString("currencyraw"));
                this.getPageCache().put("currencyrate", dynamicObject.getString("currencyrate"));
            }

        }
    }

    /**
     * Field list shared by the form-load query, the edit-save load and selceteCurrency, including
     * the entry rows.
     */
    private String getCurrencyFilter() {
        return  "id,name,number,creator,createtime,modifier,modifytime,model,begindate,enddate,paritiesprecision,entityrang_tag,paritiesoverturn,currencyraw,currencyrate,"+
                "description," +
                "entryentity.id,entryentity.budgetdate,entryentity.meanparities,entryentity.addmeanparities," +
                "entryentity.endparities,entryentity.endmodifier,entryentity.endmodifytime";
    }


    /**
     * 评估是新增还是修改操作
     * @return true : 新增操作  false ：修改操作
     */
    private boolean estimateNodeId(){
        // Returns true for adding when the "isAdd" custom parameter is absent, false whenever it
        // has any value.
        return null == getView().getFormShowParameter().getCustomParam("isAdd");
    }

    /**
     * 添加事件监听者
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");

        // Both currency controls are expected on the form; a missing one would throw when the
        // listener is added.
        BasedataEdit currencyraw = getControl("currencyraw");
        BasedataEdit currencyrate = getControl("currencyrate");

        currencyraw.addBeforeF7SelectListener(this);
        currencyrate.addBeforeF7SelectListener(this);
    }

    /**
     * 保存数据 Server 端事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String targetKey = ((Control) evt.getSource()).getKey();
        if ("btnsave".equals(targetKey)) {
            //数据唯一性校验
            verifyDataSole();
            if(estimateNodeId()) {
                //保存数据
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EB_CURRENCYCONVERTSCHEM);

                // Creator and create time are only set on the add path; the edit path sets
                // modifier and modify time instead.
                Long userId = UserUtils.getUserId();
                Date nowDate = TimeServiceHelper.now();

                // 当前用户 创建时间 创建人
                dynamicObject.set("creator", userId); //创建人默认为当前操作人
                dynamicObject.set("createtime", nowDate); //创建时间默认为当前时间
                dynamicObject.set(MODEL,getModelId()); //所属模型
                //赋值
                dynamicObject.set("begindate", this.getModel().getValue("begindate")); //生效日期
                dynamicObject.set("enddate", this.getModel().getValue("enddate")); //失效日期
                dynamicObject.set("paritiesprecision", this.getModel().getValue("paritiesprecision")); //汇率精度
                dynamicObject.set("paritiesoverturn", this.getModel().getValue("paritiesoverturn")); // 是否翻转比例
                //源币种
                DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
                DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");

                dynamicObject.set("currencyraw", currencyraw); //源币种
                dynamicObject.set("state", this.getModel().getValue("state")); //状态
                //目标币种
                dynamicObject.set("currencyrate", currencyrate);
                // Name and number are derived from the two currencies, so both must be selected; a
                // null selection is rejected by the uniqueness check before this point.
                dynamicObject.set("name", currencyraw.getString("name")+" → "+currencyrate.getString("name")); //方案名称
                String number = currencyraw.getString("number") + currencyrate.getString("number");
                dynamicObject.set("number", number); // 方案编码
                dynamicObject.set("description",this.getModel().getValue("description")); // 描述

                // This only updates the model field on the form; the saved record already received
                // the model above.
                String rawNumber = currencyraw.getString("number");
                String rateNumber = currencyrate.getString("number");
                if (StringUtils.isNotEmpty(rawNumber)&&StringUtils.isNotEmpty(rateNumber)){
                    this.getModel().setValue("model",getModelId());
                }
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                //日志记录
                writeLog(ResManager.loadKDString("保存",
                        "ControlProcessAddPlugin_16", "epm-eb-formplugin",new Object[0]),
                        ResManager.loadKDString("保存成功", //保存成功
                        "ControlProcessAddPlugin_15", "epm-eb-formplugin",new Object[0]));
                // The new record's id is found again by querying model, source id and target id; 0
                // is returned to the parent if no row matches.
                long selectCurrencyid = selceteCurrency(getModelId(),currencyraw,currencyrate);
                // 将新编的币种选中
                getView().returnDataToParent(selectCurrencyid);
            }else {
                // Edit path: the scheme is loaded as a full entity so it can be saved back.
                String id = (String)getView().getFormShowParameter().getCustomParam("nodeId");
                QFBuilder builder = new QFBuilder(MODEL, "=", this.getModelId());
                builder.add(new QFilter("id", "=", Long.valueOf(id)));
                DynamicObject[] load = BusinessDataServiceHelper.load(EB_CURRENCYCONVERTSCHEM, getCurrencyFilter(), builder.toArrays());
                if (load != null && load.length > 0) {
                    // Only the currencies, name, number, description, modifier and modify time are
                    // changed here; dates, precision, overturn and state keep their stored values.
                    DynamicObject dynamicObject = load[0];
                    dynamicObject.set("modifier", UserUtils.getUserId());
                    dynamicObject.set("modifytime",TimeServiceHelper.now());
                    DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
                    DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");
                    dynamicObject.set("currencyraw", currencyraw);
                    dynamicObject.set("currencyrate", currencyrate);
                    dynamicObject.set("name", currencyraw.getString("name")+" → "+currencyrate.getString("name") ); //方案名称
                    dynamicObject.set("number", currencyraw.getString("number") + currencyrate.getString("number")); // 方案编码
                    dynamicObject.set("description",this.getModel().getValue("description")); // 描述
                    SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                    //日志记录
                    writeLog(ResManager.loadKDString("修改", //修改
                            "ControlProcessAddPlugin_16", "epm-eb-formplugin",new Object[0]),
                            ResManager.loadKDString("修改成功", //修改成功
                            "ControlProcessAddPlugin_15", "epm-eb-formplugin",new Object[0]));
                    // When no scheme matches, nothing is saved or returned, but the form still
                    // closes below.
                    getView().returnDataToParent(dynamicObject.getLong("id"));

                }
            }
            // 关闭当前单据，返回给父页面
            getView().close();
        }
    }


    /**
     * Looks up a scheme by model and exact currency pair and returns its id, or 0 when there is
     * none.
     */
    private long selceteCurrency(long modelId, DynamicObject currencyraw, DynamicObject currencyrate) {
        QFBuilder builder = new QFBuilder(MODEL, "=", modelId);
        // 相同源币种 相同的目标币种才是唯一的币种
        builder.add(new QFilter("currencyraw", "=", currencyraw.getLong("id")));
        builder.add(new QFilter("currencyrate", "=", currencyrate.getLong("id")));

        DynamicObjectCollection load = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM, getCurrencyFilter(), builder.toArrays());
        if (load != null && load.size() > 0) {
            return load.get(0).getLong("id");
        }
        return 0;
    }

    /**
     * 数据唯一性校验
     */
    private void verifyDataSole() {
        // Counts the model's schemes with the same source and target, then decides from the page
        // cache and "isAdd" whether that count should block the save.
        IPageCache pageCache = this.getPageCache();
        Object isAdd = getView().getFormShowParameter().getCustomParam("isAdd");
        QFBuilder builder = new QFBuilder(MODEL, "=", this.getModelId());
        DynamicObjectCollection col = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM, "id, currencyraw,currencyrate", builder.toArray());
        DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
        DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");
        if (currencyraw == null || currencyrate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择源币种和目标币种。",
                    "CurrencyConvertSchemePlugin_1",  "epm-eb-formplugin",new Object[0]));
        }
        StringBuilder groupCurrency = new StringBuilder();
        // The pair key is the source id string followed by the target id string, built the same
        // way for every stored scheme below.
        groupCurrency.append(currencyraw.getString("id")).append(currencyrate.getString("id"));

        int count = 0;
        for (DynamicObject dynamicObject : col) {
            //比对 是否存在相同的 源币种 与 目标币种
            StringBuilder group = new StringBuilder();
            group.append(dynamicObject.getString("currencyraw")).append(dynamicObject.getString("currencyrate"));
            if(groupCurrency.toString().equals(group.toString())){
                count++;
            }
        }

        // With no cached original pair or no "isAdd" parameter, the duplicate check always
        // applies. When editing with a cached pair, it applies only if the user changed source or
        // target, so saving a scheme over its own unchanged pair is allowed.
        if (pageCache.get("currencyraw") == null || pageCache.get("currencyrate") == null || isAdd == null) {
            isPeriodDta(count);
        } else {
            String raw = pageCache.get("currencyraw");
            String rate = pageCache.get("currencyrate");
            if (!raw.equals(currencyraw.getString("id")) || !rate.equals(currencyrate.getString("id"))) {
                isPeriodDta(count);
            }
        }
    }

    /**
     * 是否重复方案
     * @param count 相同方案数量
     */
    private void isPeriodDta(int count) {
        // The error is raised when the counted number of matching schemes is exactly one.
        if (count == 1) {
            throw new KDBizException(ResManager.loadKDString("已存在相同折算方案。", //已存在相同折算方案。
                    "CurrencyConvertSchemePlugin_0",  "epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * 获取模型id
     * @return  模型ID
     */
    @Override
    public Long getModelId(){
        // A missing or empty "modelId" parameter yields 0.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("modelId");
        if(StringUtils.isNotEmpty(modelId)){
            return Long.valueOf(modelId);
        }
        return 0L;
    }

    /**
     * 下拉列表过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a close callback on the picker, the method returns before any of the filtering
        // and F7 setup below.
        if (beforeF7SelectEvent.getFormShowParameter().getCloseCallBack() == null){
            return;
        }
        String key = beforeF7SelectEvent.getProperty().getName();

        //排除币种维度及特殊成员
        QFilter qFilter = new QFilter("number", QCP.not_in, Lists.newArrayList(SysDimensionEnum.Currency.getNumber(), "CNone", "PC", "EC"));
        // This filter is null when the other currency field is still empty, and it is added to the
        // list as is.
        QFilter qFilter1 = getCurrencyFilter(key);
        Long modelId = this.getModelId();
        // Builds a single-select member F7 over the model's Currency dimension, found by its
        // number.
        MemberF7Parameter dimension = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()));
        dimension.addCustomFilter(Arrays.asList(qFilter,qFilter1));
        // The picker is set to return ListSelectedRow objects.
        dimension.setReturnClassName(ListSelectedRow.class.getName());
        NewF7Utils.openF7(beforeF7SelectEvent, dimension);
    }

    /**
     * 过滤相同币种
     */
    private QFilter getCurrencyFilter(String key){
        // Any key other than "currencyraw" is treated as the target field and filtered against the
        // source.
        QFilter qFilter1 = null;
        // 源币种 过滤 目标币种
        if("currencyraw".equals(key)){
            DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");
            if(currencyrate!=null)
                qFilter1 = new QFilter("number", QCP.not_equals, currencyrate.getString("number"));
        } else {
            // 目标币种 过滤 源币种
            DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
            if(currencyraw!=null)
                qFilter1 = new QFilter("number", QCP.not_equals, currencyraw.getString("number"));
        }
        return qFilter1;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The Currency dimension number is returned for every control key.
        return SysDimensionEnum.Currency.getNumber();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs after the data load, so the source picker filters are added once the form's values
        // are in place.
        filterCurrency();
    }

    private void filterCurrency() {
        BasedataEdit currency = this.getControl("currencyraw");
        List<QFilter> qFilters = currency.getQFilters();
        // getQFilters may return null, in which case a fresh list is used; only the source control
        // receives these model and number filters.
        if (qFilters == null) qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model","=",this.getModelId()));
        qFilters.add(new QFilter("number","!=","Currency"));
        currency.setQFilters(qFilters);
    }

}
