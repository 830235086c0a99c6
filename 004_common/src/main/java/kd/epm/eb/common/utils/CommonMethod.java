/*
 * Gives form plugins default helpers built on the two methods an implementer must supply, getView
 * and getPageCache, which everything else reads through. Some helpers attach listeners to
 * controls, read header or entry-row values, and store values in the page cache as JSON or Base64
 * strings. The rest manage a "newEbForm" flag in the page cache, which controls whether the
 * range-scheme and business-model fields are hidden and filled with default basedata. The flag
 * must be set first, by setBgMarkOnSetView, setBgMarkBeforeBindData or dealModelChanged4Bg,
 * because setBgDefaultField does nothing unless the flag reads "true".
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

public interface CommonMethod {
    /**
     * Each key is looked up on its own, so a key with no matching control is skipped without
     * affecting the others; with no view, nothing is registered.
     */
    default void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        final IFormView iFormView = this.getView();
        if (iFormView != null) {
            for (String key : keys) {
                BasedataEdit basedataEdit = iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(listener);
                }
            }
        }
    }

    default void addSearchListener(SearchEnterListener searchEnterListener, String... keys) {
        final IFormView iFormView = this.getView();
        if (iFormView != null) {
            for (String key : keys) {
                Search searchCtrl = iFormView.getControl(key);
                if (searchCtrl != null) {
                    searchCtrl.addEnterListener(searchEnterListener);
                }
            }
        }
    }

    /**
     * Unlike the other listener helpers, this takes a single key; a missing view or tree is
     * ignored.
     */
    default void addTreeNodeClickListener(TreeNodeClickListener listener, String key) {
        final IFormView iFormView = this.getView();
        if (iFormView != null) {
            TreeView treeView = iFormView.getControl(key);
            if (treeView != null) {
                treeView.addTreeNodeClickListener(listener);
            }
        }
    }

    /**
     * With propName "string" and a multilingual value, the text for the current locale is
     * returned; with a basedata value, the named property is returned. Any other value, or any
     * value when propName is null, comes back unchanged, and the caller's T must match it because
     * the cast is unchecked.
     */
    default <T> T getValue(String key, String propName) {
        IDataModel dataModel = this.getView().getModel();
        Object val = dataModel.getValue(key);
        if (propName != null) {
            if (val instanceof OrmLocaleValue && "string".equals(propName)) {
                val = ((OrmLocaleValue) val).getLocaleValue();
            } else if (val instanceof DynamicObject) {
                val = ((DynamicObject) val).get(propName);
            }
        }
        return (T) val;
    }

    /**
     * The row is used as given; passing -1 here looks up a grid under an empty key and falls back
     * to row 0 if none is found.
     */
    default <T> T getEntryValue(String key, String propName, int row) {
        return this.getEntryValue("", key, propName, row);
    }

    /**
     * -1 is the sentinel that makes the four-argument overload read the grid's focused row.
     */
    default <T> T getFocusEntryValue(String entryKey, String key, String propName) {
        return this.getEntryValue(entryKey, key, propName, -1);
    }

    /**
     * Row -1 is resolved to the focused row of the grid entryKey, or to row 0 when that grid
     * cannot be found, e.g. (entry "e1", focus on row 3, row -1) reads row 3. Other row values are
     * read directly, and the propName handling matches getValue.
     */
    default <T> T getEntryValue(String entryKey, String key, String propName, int row) {
        if (row == -1) {
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            if (entryGrid == null) {
                row = 0;
            } else {
                row = entryGrid.getEntryState().getFocusRow();
            }
        }
        IDataModel dataModel = this.getView().getModel();
        Object val = dataModel.getValue(key, row);

        if (propName != null) {
            if (val instanceof OrmLocaleValue && "string".equals(propName)) {
                val = ((OrmLocaleValue) val).getLocaleValue();
            } else if (val instanceof DynamicObject) {
                val = ((DynamicObject) val).get(propName);
            }
        }
        return (T) val;
    }


    //默认modelId 为 0
    default IModelCacheHelper getIModelCacheHelper() {
        // The cache helper is keyed by getModelId, so an implementer that does not override it
        // gets the helper for model 0.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

    default Long getModelId() {
        return 0L;
    }

    IFormView getView();


    IPageCache getPageCache();


    /**
     * The parameter is cast unchecked to the caller's T; an absent parameter gives whatever
     * getCustomParam returns.
     */
    default <T> T getCustomFormParam(String paramName) {
        return (T) getView().getFormShowParameter().getCustomParam(paramName);
    }


    default void removeCache(String cacheKey) {
        getPageCache().remove(cacheKey);
    }


    /**
     * The value is stored as a JSON string, so it must be read back with getCache and a class that
     * the JSON can be mapped to, not with getBase64Cache.
     */
    default <T> void putCache(String cacheKey, T t) {
        String jsonStr = SerializationUtils.toJsonString(t);
        getPageCache().put(cacheKey, jsonStr);
    }


    /**
     * The supplier is called only when there is no page cache or the stored string is empty, e.g.
     * an unknown key with () -> new ArrayList<>() yields a fresh list. Otherwise the JSON is
     * converted to valueType and cast to T.
     */
    default <T> T getCache(String cacheKey, Class<?> valueType, Supplier<T> defaultValue) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return defaultValue.get();
        }
        String content = pageCache.get(cacheKey);
        if (StringUtils.isEmpty(content)) {
            return defaultValue.get();
        }
        return (T) SerializationUtils.fromJsonString(content, valueType);
    }

    /**
     * Returns null for a missing or empty entry.
     */
    default <T> T getCache(String cacheKey, Class<?> valueType) {
        return (T) getCache(cacheKey, valueType, () -> null);
    }


    /**
     * Base64 entries written here are read by getBase64Cache, which restores the object without a
     * class argument.
     */
    default <T> void putBase64Cache(String cacheKey, T t) {
        String toBase64 = SerializationUtils.serializeToBase64(t);
        getPageCache().put(cacheKey, toBase64);
    }

    default <T> T getBase64Cache(String cacheKey) {
        return getBase64Cache(cacheKey, () -> null);
    }

    /**
     * Works like the JSON getCache: the default comes from the supplier only when the cache or the
     * entry is missing.
     */
    default <T> T getBase64Cache(String cacheKey, Supplier<T> defaultValue) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return defaultValue.get();
        }
        String content = pageCache.get(cacheKey);
        if (StringUtils.isEmpty(content)) {
            return defaultValue.get();
        }
        return (T) SerializationUtils.deSerializeFromBase64(content);
    }

    default boolean isEmptyStr(String str) {
        return StringUtils.isEmpty(str);
    }

    default boolean isEmptyColl(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    default boolean isNotEmptyColl(Collection collection) {
        return !isEmptyColl(collection);
    }

    /**
     * Null, an empty string, a Long equal to 0, and an empty collection or map count as empty.
     * Every other type is non-empty, so an Integer 0 or an empty array returns false.
     */
    default boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        } else if (value instanceof Long) {
            return value.equals(0L);
        } else if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }else if(value instanceof Map){
            return ((Map) value).isEmpty();
        }


        return false;
    }

    default boolean notEmpty(Object value) {
        return !isEmpty(value);
    }


    /**
     * Any stored value, including "false", counts as already marked, so the first decision sticks.
     * The flag is read from the given view's cache but written through markNewEbForm into
     * getView()'s cache.
     */
    default void setBgMarkOnSetView(IFormView formView) {
        IPageCache pageCache = formView.getPageCache();
        String newEbFormSing = pageCache.get("newEbForm");
        if (StringUtils.isNotEmpty(newEbFormSing)) {
            //已标记，不在此进行标记，防止后续进行了修改
            return;
        }
        boolean isNewEbForm = NewEbAppUtil.isNewEbApp(formView);
        this.markNewEbForm(isNewEbForm);
    }

    /**
     * Only the exact string "true" counts; a missing view or a missing flag gives false.
     */
    default boolean isNewEbForm() {
        boolean result = false;
        IFormView view = getView();
        if (view != null) {
            String formSign = getView().getPageCache().get("newEbForm");
            result = "true".equals(formSign);
        }

        return result;
    }


    //范围方案字段，默认为空
    default String getBizCtrlRangeKey() {
        return "";
    }

    //业务模型字段，默认为空
    default String getBizModelKey() {
        return "";
    }

    //模型字段，默认为空
    default String getModelFieldKey() {
        return "";
    }


    /**
     * The trigger setting comes from the triggerPropChange hook, and the after-hook always runs.
     */
    default void setBgDefaultField() {
        boolean triggerPropChange = triggerPropChange();
        setBgDefaultField(triggerPropChange, false);
    }

    /**
     * The range-scheme field is filled before the business-model field. Afterwards the model is
     * marked unchanged so that the defaults alone do not leave the form dirty. ignoreAfter skips
     * afterSetBgDefaultField.
     */
    default void setBgDefaultField(boolean triggerPropChange, boolean ignoreAfter) {
        if (!this.isNewEbForm()) {
            return;
        }

        String bizCtrlRangeKey = this.getBizCtrlRangeKey();
        this.setBgDefaultBCR(bizCtrlRangeKey, triggerPropChange);

        String bizModelKey = this.getBizModelKey();
        this.setBgDefaultBM(bizModelKey, triggerPropChange);


        this.getView().getModel().setDataChanged(false);

        if (!ignoreAfter) {
            this.afterSetBgDefaultField();
        }
    }

    default void setBgDefaultBCR(String fieldKey, boolean triggerPropChange) {
        // The range-scheme field takes its default from eb_businessmodel.
        setBgDefaultFieldVal("eb_businessmodel", fieldKey, triggerPropChange);
    }

    default void setBgDefaultBM(String fieldKey, boolean triggerPropChange) {
        // The business-model field takes its default from eb_dataset.
        setBgDefaultFieldVal("eb_dataset", fieldKey, triggerPropChange);
    }


    /**
     * An empty field key does nothing. Otherwise the field is hidden whether or not it already has
     * a value, and only a null value is replaced by the model's default object. Going through the
     * model's setValue raises property-change handling; writing to the data entity sets the value
     * without it.
     */
    default void setBgDefaultFieldVal(String baseDataFormKey, String fieldKey, boolean triggerPropChange) {
        if (StringUtils.isNotEmpty(fieldKey)) {
            Long modelId = this.getModelId();
            IFormView formView = getView();
            DynamicObject dataEntity = formView.getModel().getDataEntity();
            Object currentVal = dataEntity.get(fieldKey);
            formView.setVisible(false, fieldKey);
            if (currentVal == null) {
                DynamicObject val = NewEbAppUtil.getDefaultObj(baseDataFormKey, modelId);
                if (triggerPropChange) {
                    formView.getModel().setValue(fieldKey, val);
                } else {
                    dataEntity.set(fieldKey, val);
                }
            }
        }
    }

    //默认字段设置完成后的操作
    default void afterSetBgDefaultField() {
    }

    //设置默认字段时是否触发属性改变
    default boolean triggerPropChange() {
        return false;
    }


    default void markNewEbForm(boolean isNewEbForm) {
        // The boolean is stored as "true" or "false", which isNewEbForm compares against.
        this.getView().getPageCache().put("newEbForm", String.valueOf(isNewEbForm));
    }

    /**
     * This only ever sets the flag to true. It needs a configured model field and a form that is
     * not yet flagged, and it leaves the flag untouched when the model does not qualify.
     */
    default void setBgMarkBeforeBindData() {
        String modelFieldKey = this.getModelFieldKey();
        if (!this.notEmpty(modelFieldKey)) {
            // 模型字段相关的功能没有，直接返回
            return;
        }
        if (this.isNewEbForm()) {
            //已标记为新方案，直接返回
            return;
        }
        Long modelId = this.getModelId();
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if (newEbModel) {
            this.markNewEbForm(true);
        }
    }

    /**
     * Runs only when the changed property is the configured model field, reading the first entry
     * of the change set.
     */
    default void dealModelChanged4Bg(PropertyChangedArgs args) {
        String modelFieldKey = getModelFieldKey();

        String propertyName = args.getProperty().getName();
        if (notEmpty(modelFieldKey) && modelFieldKey.equals(propertyName)) {
            // A cleared model field leaves modelId at 0.
            long modelId = 0;
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                modelId = ((DynamicObject) newValue).getLong("id");
            }
            // The chosen model is checked; a cleared model field is checked as model 0.
            Long newModelId = modelId;
            boolean preIsNewEbForm = this.isNewEbForm();
            boolean nowIsNewEbForm = NewEbAppUtil.isNewEbModel(newModelId);
            // A qualifying model sets the flag if it is not already set, then fills the defaults
            // with property-change handling on, and skips the after-hook.
            if (nowIsNewEbForm) {
                if (!preIsNewEbForm) {
                    this.markNewEbForm(true);
                }
                setBgDefaultField(true, true);
            } else if(preIsNewEbForm && newModelId != 0) {
                this.markNewEbForm(false);
                String bizCtrlRangeKey = this.getBizCtrlRangeKey();
                String bizModelKey = this.getBizModelKey();
                getView().setVisible(true, bizCtrlRangeKey, bizModelKey);
            }
        }



    }

    /**
     * Copies "app_special" from the current form's parameters to a form about to be shown, and
     * only when it is present.
     */
    default void addSpecialParam(FormShowParameter formShowParameter) {
        Object specialAppId = getView().getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }


    default boolean existSpecialParam() {
        Object specialAppId = getView().getFormShowParameter().getCustomParam("app_special");
        return specialAppId != null;
    }

    /**
     * Assumes the event source is a Control; any other source fails the cast.
     */
    default String getClickCtrlKey(EventObject evt) {
        return ((Control) evt.getSource()).getKey();
    }

    //默认obj缺失时，先老后新，找不到则取新建
    default <T> T getOrCacheObjWithDef(T obj, T globalObj, String cacheKey, boolean byJson, Class<?> objClass, boolean isBigObject){
        obj = getOrCacheObj(obj, globalObj, cacheKey, byJson, objClass, isBigObject);
        if(obj == null){
            try {
                obj = (T)objClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return obj;
    }



    //为空时获取缓存，不为空更新缓存
    // 需要从图表中获取时传入obj,第一次获取后使用globalObj
    default <T> T getOrCacheObj(T obj, T globalObj, String cacheKey,boolean byJson, Class<?> objClass, boolean isBigObject){
        if(obj == null){
            if(globalObj == null){
                String cacheStr;
                // Entries written with isBigObject must be read with it too, because big-object
                // entries are stored separately from ordinary ones.
                if(isBigObject){
                    cacheStr = this.getView().getPageCache().getBigObject(cacheKey);
                }else{
                    cacheStr = this.getView().getPageCache().get(cacheKey);
                }
                if(notEmpty(cacheStr)){
                    if(byJson){
                        obj = (T)SerializationUtils.fromJsonString(cacheStr, objClass);
                    }else{
                        obj = (T)SerializationUtils.deSerializeFromBase64(cacheStr);
                    }
                }
            }else{
                obj = globalObj;
            }
        }else{
            String cacheStr;
            // The byJson setting must match between writes and reads: JSON needs objClass to
            // rebuild the object, while Base64 restores it without a class.
            if(byJson){
                cacheStr = JSON.toJSONString(obj);
            }else{
                cacheStr = SerializationUtils.serializeToBase64(obj);
            }
            if(isBigObject){
                this.getView().getPageCache().putBigObject(cacheKey, cacheStr);
            }else{
                this.getView().getPageCache().put(cacheKey, cacheStr);
            }
        }
        return obj;
    }


    /**
     * The form number comes from getBaseFormKey, so on a list it is the listed entity.
     */
    default void addObjOpLog(String opName, Object numberListInfo){
        String formNumber = getBaseFormKey();
        addObjOpLog(formNumber, opName, numberListInfo);
    }


    default void addObjOpLog(String formNumber, String opName, Object numberListInfo){
        // A null number list becomes an empty string in the logged message.
        String numStr = numberListInfo == null ? "" : numberListInfo.toString();
        String bizAppId = getBizAppId();
        // An empty app id from getBizAppId falls back to the form's configured business app number
        // when a view exists.
        if(isEmpty(bizAppId)){
            IFormView view = getView();
            if(view!=null){
                bizAppId = view.getFormShowParameter().getFormConfig().getBizAppNumber();
            }
        }
        OperationLogUtil.log(bizAppId, formNumber, opName, ResManager.loadResFormat("编号%1，%2成功。","CommonMethod_0","epm-eb-common", numStr, opName));
    }



    /**
     * A control named "billlistap" that is a BillList supplies its entity id; otherwise the shown
     * form's id is used, and with no view the result is "".
     */
    default String getBaseFormKey(){
        IFormView view = this.getView();

        if(view == null){
            return "";
        }
        String formNumber;
        Control billListAp = view.getControl("billlistap");
        if(billListAp instanceof BillList){
            formNumber = ((BillList) billListAp).getEntityId();
        }else{
            formNumber = view.getFormShowParameter().getFormId();
        }

        return formNumber;
    }

    default String getBizAppId(){
        // Implementers override this to log under another business app; an empty override triggers
        // the fallback in addObjOpLog.
        return "eb";
    }

}
