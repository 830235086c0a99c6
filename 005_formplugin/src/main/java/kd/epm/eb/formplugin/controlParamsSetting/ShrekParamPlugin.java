/*
 * Lets a user pick a model and then choose storage levels from a dropdown built from the depth of
 * that model's entity structure. setDefaultValue and propertyChanged_model both end in
 * setStoreLevel. When saved or cached parameters exist with levels, it runs for their model with
 * those levels selected. Otherwise it runs for the current or newly chosen model with nothing
 * selected. Clearing the model empties the dropdown instead. The model picker only offers models
 * the user may manage whose reporttype is the ApplicationTypeEnum.BGMD index.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Shrek参数设置：模型选择与存储层级配置
 **/
public class ShrekParamPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    /**
     * Key of the level combo control; the same key is used for its items and for the model field
     * that holds the selection.
     */
    private static final String STOREANDCALC = "storelevel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent from the form layout, so the picker listener is only attached
        // when it is found.
        BasedataEdit dataEdit = getControl("model");
        if(dataEdit!=null){
            dataEdit.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    protected void setDefaultValue() {
        // Saved settings come back as a string; parseCubeParams returns null, or params with empty
        // levels, when nothing usable was saved.
        String paramSet = getParamSettings();
        ShrekParamUtils.CubeParams params = ShrekParamUtils.parseCubeParams(paramSet);
        if(params != null && CollectionUtils.isNotEmpty(params.getLevels())){
            //按已保存的参数配置层级
            setStoreLevel(params.getModelId(), params.getLevels());
        }else{
            //没有配置参数设置，层级不选中
            setStoreLevel(getModelId(), null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(key)) {
            setModelFilter(beforeF7SelectEvent);
        }
    }

    /**
     * 设置模型过滤条件
     * @param beforeF7SelectEvent 事件参数
     */
    private void setModelFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // These filters are added to the picker's own custom list, so they apply together with any
        // filters already in it.
        List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
        // Ids of the models the current user is limited to; the id filter keeps the picker within
        // this set.
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        qFilters.add(new QFilter("id", QCP.in, manageModelIds));
        qFilters.add(new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()));
        // Passed to the picker form as a custom parameter alongside the two filters above.
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // The base handler runs first, then only the model field gets extra handling here.
        super.propertyChanged(propertyChangedArgs);
        String key = propertyChangedArgs.getProperty().getName();
        if ("model".equals(key)) {
            propertyChanged_model(propertyChangedArgs);
        }
    }

    /**
     * 模型发生改变时，需要重新配置参数设置
     * @param propertyChangedArgs 变更事件参数
     */
    public void propertyChanged_model(PropertyChangedArgs propertyChangedArgs){
        // A cleared model or an empty change set leaves no model to read levels from, so the
        // dropdown items are removed and nothing else is done.
        if(propertyChangedArgs.getChangeSet()== null || propertyChangedArgs.getChangeSet().length==0 || propertyChangedArgs.getChangeSet()[0].getNewValue() == null){
            clearLevel();
            return;
        }
        DynamicObject model = (DynamicObject)propertyChangedArgs.getChangeSet()[0].getNewValue();
        // When the new model has no cached levels, its own levels are listed with none selected.
        ShrekParamUtils.CubeParams params = ShrekParamUtils.getCubeParamsByCache(model.getLong("id"));
        if(params != null && CollectionUtils.isNotEmpty(params.getLevels())){
            //按已保存的参数配置层级
            setStoreLevel(params.getModelId(), params.getLevels());
        }else{
            setStoreLevel(model.getLong("id"), null);
        }
    }

    /**
     * 清除层级下拉框的值
     */
    private void clearLevel(){
        ComboEdit comboEdit = this.getControl(STOREANDCALC);
        comboEdit.setComboItems(new ArrayList<>());
    }

    /**
     * 设置层级下拉框的值
     * @param modelId 模型id
     * @param selLevels 选择的层级
     */
    private void setStoreLevel(Long modelId,Set<Integer> selLevels){
        // Stays 1 when the model has no rows or the max is null, which makes the loop below add no
        // items.
        int maxLevel = 1;
        SqlBuilder sql = new SqlBuilder();
        // The model id is bound as a parameter, giving one row holding the deepest flevel stored
        // for that model.
        sql.append("select max(flevel) as flevel from t_eb_structofent where fmodelid = ?",new Object[]{modelId});
        // try-with-resources closes the DataSet even if reading the row throws.
        try(DataSet ds = DB.queryDataSet("queryEntityMaxLevel", BgBaseConstant.epm, sql)){
            if(ds != null && ds.hasNext()){
                Row row = ds.next();
                Integer level = row.getInteger("flevel");
                if(level != null){
                    maxLevel = level;
                }
            }
        }

        List<ComboItem> comboItems = new ArrayList<>(maxLevel);
        // Levels run from 1 up to maxLevel minus one, so the deepest level is never offered. For
        // example, a max flevel of 4 gives items 1, 2 and 3, and a max of 1 gives none.
        for (int i = 1; i < maxLevel; i++) {
            ComboItem comboItem = new ComboItem();
            // The caption is a localized format with the level number filled in; the item value is
            // the bare number as a string.
            comboItem.setCaption(new LocaleString(ResManager.loadResFormat("%1级","ShrekParamPlugin_0","epm-eb-formplugin", i)));
            comboItem.setValue(String.valueOf(i));

            comboItems.add(comboItem);
        }

        ComboEdit comboEdit = this.getControl(STOREANDCALC);
        comboEdit.setComboItems(comboItems);


        String selValue = null;
        if(selLevels!=null && !selLevels.isEmpty()){

            // Selected levels are joined into one comma-separated value, e.g. levels 2 and 3
            // become "2,3" in the set's iteration order; with no levels selValue stays null and
            // the selection is cleared.
            String selValues = StringUtils.join(selLevels, ',');
            if(StringUtils.isNotEmpty(selValues)) selValue = selValues ;

        }
        //设置默认选中项
        this.getModel().setValue(STOREANDCALC, selValue);
        //消除变更属性
        getModel().setDataChanged(false);
    }
}
