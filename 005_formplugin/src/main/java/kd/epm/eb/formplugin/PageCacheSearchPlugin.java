/*
 * Looks up cached data for a page id and shows each key/value pair as a row in the "entryentity"
 * grid. Three toolbar items pick the source: the distributed "form-pagecache" region plus its
 * ".bo" region, a single value read through CacheServiceHelper, or the "formmodel" cache. For the
 * "formmodel" cache, the serialized object is rebuilt from the form's metadata and split into one
 * row per property. Every search ends in fillEntry, which keeps at most 100 characters in
 * "cachevalue" and the full text in "cachevalue_tag" when it is longer. The replaced "cachevalue"
 * editor and a cell double-click read those two fields back to show or download the full text.
 */
package kd.epm.eb.formplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class PageCacheSearchPlugin extends AbstractFormPlugin implements CellClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering "cachevalue" as a custom control makes the view ask onGetControl for it,
        // where the default editor is swapped for the subclass below.
        this.getView().addCustomControls(new String[] {"cachevalue"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("cachevalue".equals(key)) {
            // The detail popup is refused when the focused row's full text is over 10000
            // characters, and the user is told to double-click instead, which leads to
            // downTextFile. Shorter text, or a row with no full text stored, falls through to the
            // normal popup.
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    String text = getValText();
                    if (text != null && text.length() > 10000) {
                        getView().showTipNotification(ResManager.loadKDString("该文本内容大于10000字符，请双击该单元格转为文档下载", "", ""));
                    } else {
                        super.detailClick(args);
                    }
                }
            };
            // The control is built here rather than by the form, so its key, entry, model and view
            // must be bound by hand before it is handed back.
            control.setKey("cachevalue");
            control.setEntryKey("entryentity");
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    /**
     * 导出
     * 
     * @param index
     */
    private void downTextFile(int index) {
        // The full text sits in "cachevalue_tag" only for values over 100 characters, so it is
        // read first. For a 250-character value the file gets all 250 characters, not the
        // 100-character prefix.
        String text = (String)this.getModel().getValue("cachevalue_tag", index);
        String name = (String)this.getModel().getValue("cachekey", index);
        if (name == null) {
            name = "XXX";
        }
        if (text == null) {
            // 短文本只存放在cachevalue中
            text = (String)this.getModel().getValue("cachevalue", index);
        }
        if (text == null) {
            text = "";
        }
        String fileName = name + ".txt";
        // getBytes() uses the platform default charset, so non-ASCII text in the file is encoded
        // with that charset.
        InputStream inputStream = new ByteArrayInputStream(text.getBytes());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10 * 1000);
        // A "download" action is sent to the client only when the temp file cache returns a URL;
        // otherwise the double-click has no visible effect.
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    /**
     * Returns the full text of the row focused in the grid. It returns null when the grid is
     * absent or the row's value was 100 characters or fewer, which detailClick treats as short
     * text.
     */
    private String getValText() {
        String text = null;
        EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
        if (entryentity != null) {
            int index = entryentity.getEntryState().getFocusRow();
            text = (String)this.getModel().getValue("cachevalue_tag", index);
        }
        return text;
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are routed to itemClick, and grid cell clicks to cellClick and
        // cellDoubleClick.
        this.addItemClickListeners(new String[] {"toolbarap"});
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("search".equals(itemKey)) {
            // 搜索缓存
            searchPageCache();
        } else if ("searchebcache".equals(itemKey)) {
            // 搜索ebcahce缓存
            searchEbCache();
        } else if ("searchmodeldata".equals(itemKey)) {
            // 搜索FormModel缓存
            searchModelCache();
        }
    }

    /**
     * 搜索ebcahce缓存
     */
    private void searchEbCache() {
        String pageId = (String)this.getModel().getValue("pageid");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            // The grid is cleared before the lookup, so a cache miss leaves it empty instead of
            // showing the previous result.
            this.getModel().deleteEntryData("entryentity");
            Object cacheValue = CacheServiceHelper.get(pageId, Object.class);
            if (cacheValue != null) {
                String cacheString = null;
                if (cacheValue instanceof String) {
                    cacheString = (String)cacheValue;
                } else {
                    // A value that is not a String is turned into JSON, so the whole entry shows
                    // as one row keyed by the page id.
                    cacheString = JSONUtils.toString(cacheValue);
                }
                Map<String, String> cacheVal = new HashMap<>(16);
                cacheVal.put(pageId, cacheString);
                fillEntry(cacheVal);
            }
        }
    }

    /**
     * 搜索缓存
     */
    private void searchPageCache() {
        String pageId = (String)this.getModel().getValue("pageid");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId)) {
            // The id is trimmed so that surrounding spaces do not change the cache key built from
            // it.
            pageId = pageId.trim();
            DistributeSessionlessCache sessionlessCache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache");
            // The key joins the account id, ".pagecache." and the page id. For account 100 and
            // page "abc", the key is "100.pagecache.abc", and the second region is
            // "100.pagecache.abc.bo".
            String regionKey = CacheKeyUtil.getAcctId() + ".pagecache." + pageId;
            // The first result is copied into a new map so the ".bo" region can be merged in.
            // putAll lets a ".bo" entry overwrite a same-named key from the first region.
            Map<String, String> allCache = new HashMap<>(sessionlessCache.getAll(regionKey));
            regionKey = regionKey + ".bo";
            allCache.putAll(sessionlessCache.getAll(regionKey));
            fillEntry(allCache);
        }
    }

    /**
     * 搜索FormModel缓存
     */
    private void searchModelCache() {
        String pageId = (String)this.getModel().getValue("pageid");
        String formKey = (String)this.getModel().getValue("formKey");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(pageId) && kd.epm.eb.common.utils.StringUtils.isNotEmpty(formKey)) {
            String pId = pageId.trim();
            DistributeSessionlessCache sessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("formmodel", new DistributeCacheHAPolicy(true, true));
            // 对象单据属性缓存key
            String regionKey = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), formKey, pId);
            // The form-level object is one serialized string under account.formKey.pageId. If it
            // is missing or empty, allVal stays empty and fillEntry just clears the grid.
            String cacheStr = (String)sessionlessCache.get(regionKey);
            Map<String, String> allVal = new HashMap<>(16);
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(cacheStr)) {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formKey);
                DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                // Data entity state is included in deserialization, and referenced data is loaded
                // next, before property values are read.
                option.setIncludeDataEntityState(true);
                DynamicObject object = (DynamicObject)DataEntitySerializer.deSerializerFromString(cacheStr, dataEntityType,
                    option);
                BusinessDataReader.loadRefence(new DynamicObject[] {object}, dataEntityType);
                dataEntityType.getProperties().forEach(prop -> {
                    // 单据分录属性缓存key
                    if (prop instanceof EntryProp) {
                        // Entry rows are cached apart from the header, as a list of row strings
                        // under account.formKey.entryName.pageId. The grid row shows the entry's
                        // property list followed by those rows as JSON.
                        String entryCacheKey =
                            String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), formKey, prop.getName(), pId);
                        String[] strRows = sessionlessCache.getList(entryCacheKey);
                        IDataEntityType itemType = ((EntryProp)prop).getItemType();
                        allVal.put(prop.getName(), String.format("keyIndex:%s,rowDatas:%s", itemType.getProperties().toString(),
                            SerializationUtils.toJsonString(strRows)));
                    } else {
                        Object val = prop.getValueFast(object);
                        // Null values become empty strings because fillEntry calls length() on
                        // every value.
                        if (val == null) {
                            allVal.put(prop.getName(), "");
                        } else {
                            allVal.put(prop.getName(), val.toString());
                        }
                    }
                });
            }
            fillEntry(allVal);
        }
    }

    /**
     * 将map数据放入分录
     * 
     * @param cacheAll 缓存数据
     */
    private void fillEntry(Map<String, String> cacheAll) {
        // Each call clears the grid, so every search replaces earlier rows, and a null map leaves
        // the grid empty. Row order follows HashMap iteration, not the cache order.
        this.getModel().deleteEntryData("entryentity");
        if (cacheAll != null) {
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
            cacheAll.forEach((cacheKey, cacheVal) -> {
                DynamicObject dynamicObject = entryRows.addNew();
                dynamicObject.set("cachekey", cacheKey);
                // A 150-character value puts characters 0 to 99 in "cachevalue" and all 150 in
                // "cachevalue_tag". Values of 100 characters or fewer leave the tag unset, which
                // is why downTextFile falls back to "cachevalue".
                if (cacheVal.length() > 100) {
                    dynamicObject.set("cachevalue", cacheVal.substring(0, 100));
                    dynamicObject.set("cachevalue_tag", cacheVal);
                } else {
                    dynamicObject.set("cachevalue", cacheVal);
                }
            });
            // The new rows are pushed into the model's entry cache and then redrawn on the client.
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Double-clicking the value column exports that row's full value as a text file.
        if ("cachevalue".equals(fieldKey)) {
            downTextFile(cellClickEvent.getRow());
        }
    }
}
