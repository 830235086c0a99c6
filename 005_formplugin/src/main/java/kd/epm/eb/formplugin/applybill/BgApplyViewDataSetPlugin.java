/*
 * Lets the user pick one dimension column and one viewing way (direct children or all details),
 * then returns both to the parent page as JSON and closes. On new data it reads the row dimension
 * pairs and the default column from the show parameters. It captions and shows one checkbox per
 * dimension and caches the map from item key to column number. propertyChanged keeps the dimension
 * boxes, and separately the two way boxes, mutually exclusive. It uses a page-cache flag to ignore
 * the value writes it makes itself.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ViewDataWayEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 设置填报申请单查看数据的方式
 */
public class BgApplyViewDataSetPlugin extends AbstractFormPlugin {

    /**
     * Dimension item keys are this prefix plus a 1-based sequence, such as dim1 and dim2.
     * propertyChanged sends any property whose name starts with it to dealDimItemChange.
     */
    private static final String dimItemPreKey = "dim";
    private static final String directChildItem = "directchild";
    private static final String alldetailItem = "alldetail";

    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化维度列表
        initDimList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bnt_conform");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("bnt_conform".equals(key)){
            //确定按钮，返回数据，关闭页面
            backDataAndClose();
        }
    }

    private void backDataAndClose() {
        String lastCheckItem = getOrCacheLastCheckItem(null);
        Boolean isDirect = (Boolean)this.getValue(directChildItem, null);

        Map<String,String> result = new HashMap<>(2);
        Map<String,String> itemMap = getOrCacheItemMap(null);
        // The cached last checked item key is turned back into its column number. If no item was
        // ever checked, the key is null and the stored column is null.
        result.put("viewDimColumn", itemMap.get(lastCheckItem));
        // Sends DIRECTCHILD when the direct-child box is checked, otherwise ALLDETAIL.
        result.put("viewWay",
                isDirect ? ViewDataWayEnum.DIRECTCHILD.getNumber() : ViewDataWayEnum.ALLDETAIL.getNumber());

        this.getView().returnDataToParent(
                SerializationUtils.toJsonString(result) );
        this.getView().close();
    }

    private void initDimList() {
        String dimStr = (String)this.getView().getFormShowParameter().getCustomParam("ROWDIMINFO");
        //前面pair是维度对应的columnnumber，后面的pair是维度number对应的name
        List<Pair<String,String>> dimInfo = SerializationUtils.fromJsonStringToList(dimStr,Pair.class);
        String defaultDimColumn = (String)this.getView().getFormShowParameter().getCustomParam("DEFAULTDIMCOLUMN");
        // The count sizes both the item map and the key array passed to setVisible.
        int dimCount = dimInfo.size();
        Map<String, String> dimItemMap = new HashMap<>(dimCount);
        int seq =1;
        for (Pair<String,String> dim : dimInfo) {
            // For example, the third pair gives key dim3, mapped to that pair's column number. The
            // form needs a control with each generated key for the cast and caption to work.
            String itemKey = dimItemPreKey + seq;
            dimItemMap.put(itemKey, dim.p1);
            FieldEdit fieldEdit = (FieldEdit)this.getControl(itemKey);
            fieldEdit.setCaption(new LocaleString(dim.p2));

            //默认选中与默认维度列相同的项
            if( dim.p1.equals( defaultDimColumn)){
                // Handling is turned off around this setValue, so propertyChanged does not try to
                // uncheck a previous item, which is null on first load.
                this.setNeedDealPropChange(false);
                this.getModel().setValue(itemKey, Boolean.TRUE);
                this.setNeedDealPropChange(true);
                // Remembers the defaulted item so a later choice can uncheck it. If no pair
                // matches the default column, nothing is cached.
                getOrCacheLastCheckItem(itemKey);
            }
            seq++;
        }
        //不设置默认的可见，都是不可见，需要将可见的设置可见
        this.getView().setVisible(true, dimItemMap.keySet().toArray(new String[dimCount]));

        //缓存维度列表
        getOrCacheItemMap(dimItemMap);
    }

    /**
     * Does two jobs. A null argument reads the cached map, or gives an empty map when none is
     * cached. A non-null map is stored as JSON and returned as is.
     */
    private Map<String, String> getOrCacheItemMap(Map<String, String> dimItemMap) {
        if(dimItemMap == null){
            String cacheStr = this.getPageCache().get("dimItemMap");
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(cacheStr)){
                dimItemMap = (Map<String, String>)SerializationUtils.fromJsonString(cacheStr,Map.class);
            } else{
                dimItemMap = new HashMap<>(16);
            }
        } else{
            this.getPageCache().put( "dimItemMap",
                    SerializationUtils.toJsonString(dimItemMap));
        }
        return dimItemMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(!needDealPropChange()){
            return;
        }
        String propName = e.getProperty().getName();

        // Only the first entry of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();
        if(propName.startsWith( dimItemPreKey)){
            dealDimItemChange(propName, (Boolean)newVal);
        } else if(directChildItem.equals(propName)){
            dealWayItemChange(propName, false, (Boolean)newVal);
        } else if(alldetailItem.equals(propName)){
            dealWayItemChange(propName, true, (Boolean)newVal);
        }
    }

    /**
     * Works like getOrCacheItemMap. Null reads the cached key, and may return null if none is
     * stored. Any other key is stored and returned.
     */
    private String getOrCacheLastCheckItem(String itemKey) {
        if(itemKey == null){
            itemKey = this.getPageCache().get("LastCheckItem");
        } else{
            this.getPageCache().put("LastCheckItem",itemKey);
        }
        return itemKey;
    }

    /**
     * Example: dim1 is checked and the user checks dim2. The cache becomes dim2 and dim1 is set to
     * false. If the user then unchecks dim2, the cache stays dim2 and dim2 is set back to true, so
     * one item stays checked.
     */
    private void dealDimItemChange(String key, boolean newVal) {
        String lastCheckItem = getOrCacheLastCheckItem(null);
        //如果现在选了
        if(newVal){
            //保留
            getOrCacheLastCheckItem(key);
        }
        this.setNeedDealPropChange(false);
        this.getModel().setValue(lastCheckItem, !newVal);
        this.setNeedDealPropChange(true);
    }

    /**
     * Checking alldetail sets directchild to false, and the reverse. Unchecking either box sets
     * that same box back to true.
     */
    private void dealWayItemChange(String key, boolean isAllDetail, boolean newVal) {
        String lastKey;
        //选中后，另一个要设置相反
        if(newVal){
            if(isAllDetail){
                lastKey = directChildItem;
            } else{
                lastKey = alldetailItem;
            }

        } else{
            //取消选中时，恢复该选项为选中
            lastKey = key;
        }
        this.setNeedDealPropChange(false);
        this.getModel().setValue(lastKey, !newVal);
        this.setNeedDealPropChange(true);
    }

    /**
     * The key being present means suppress handling. Removing it turns handling back on.
     */
    private void setNeedDealPropChange(boolean needDeal) {
        if(needDeal){
            this.getPageCache().remove("NeedDealPropChange");
        } else{
            this.getPageCache().put("NeedDealPropChange","true");
        }
    }

    private boolean needDealPropChange() {
        String needDealPropChange = this.getPageCache().get("NeedDealPropChange");
        // A missing or empty flag means changes are handled.
        return StringUtils.isEmpty(needDealPropChange);
    }
}
