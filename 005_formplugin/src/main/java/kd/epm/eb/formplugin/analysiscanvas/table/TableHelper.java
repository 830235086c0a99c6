/*
 * Keeps a form's per-entry dimension selections in the view's page cache as a JSON array string.
 * The "rowentry" entry key has its own array, and every other entry key shares one second array.
 * Each array slot is a JSON object that maps a dimension number to a RowColVo, which holds a view
 * id and the selected items. Every write reads the whole array, changes it and serializes it back,
 * so createNewCache must create a slot before cacheRowColVo or getRowColVo reach it by index.
 */
package kd.epm.eb.formplugin.analysiscanvas.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.StringUtils;

public class TableHelper {

    /**
     * Page-cache key used only for the "rowentry" entry key; any other key, null included, falls
     * to COL_DIM_SELECT.
     */
    private static final String ROW_DIM_SELECT = "row_dim_select";

    private static final String COL_DIM_SELECT = "col_dim_select";

    /**
     * 创建新的缓存
     */
    static void createNewCache(String entryKey, int size, IFormView view) {
        // Slots are appended after any that already exist, so repeated calls grow the array rather
        // than reset it; with size 3 on an array of 2, the array ends with 5 slots.
        JSONArray dimVoCache = getRowColVoCache(entryKey, view);

        for (int i = 0; i < size; i++) {
            dimVoCache.add(new JSONObject());
        }

        cacheRowColVo(entryKey, dimVoCache, view);

    }

    /**
     * 根据行、列缓存维度数据
     */
    static void cacheRowColVo(String entryKey, int entryIndex, String dimNumber, Long viewId, List<TextEditSelectItem> selectItemList, IFormView view) {
        RowColVo rowColVo = new RowColVo();
        rowColVo.viewId = viewId;
        rowColVo.selectItemList = selectItemList;

        JSONArray jsonArray = getRowColVoCache(entryKey, view);
        // Throws if entryIndex has no slot yet; an existing value under the same dimNumber is
        // replaced.
        JSONObject jsonObject = jsonArray.getJSONObject(entryIndex);
        jsonObject.put(dimNumber, rowColVo);


        cacheRowColVo(entryKey, jsonArray, view);

    }

    /**
     * 根据行、列缓存维度数据
     */
    static void cacheRowColVo(String entryKey, JSONArray jsonArray, IFormView view) {
        String cacheKey = "rowentry".equals(entryKey) ? ROW_DIM_SELECT : COL_DIM_SELECT;
        // Only the serialized text is stored, so later reads parse a fresh array and changes to
        // this one are lost unless written back here.
        view.getPageCache().put(cacheKey, jsonArray.toJSONString());
    }

    /**
     * 从行列缓存中取数据
     */
    static RowColVo getRowColVo(String entryKey, int index, String dimNumber, IFormView view) {
        JSONArray jsonArray = getRowColVoCache(entryKey, view);

        JSONObject jsonObject = jsonArray.getJSONObject(index);

        // Returns null when the slot holds nothing for dimNumber; fastjson rebuilds the stored
        // object into a RowColVo through its setters.
        return jsonObject.getObject(dimNumber, RowColVo.class);
    }

    /**
     * 获取分录缓存数据
     */
    static JSONArray getRowColVoCache(String entryKey, IFormView view) {
        JSONArray jsonArray;

        String cacheKey = "rowentry".equals(entryKey) ? ROW_DIM_SELECT : COL_DIM_SELECT;

        String cacheStr = view.getPageCache().get(cacheKey);
        // A missing or blank entry yields a new empty array, which is not stored until a caller
        // writes it back.
        if (StringUtils.isBlank(cacheStr)) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = JSON.parseArray(cacheStr);
        }

        return jsonArray;

    }

    /**
     * 删除行列维度成员信息缓存
     */
    static void removeRowColVoCache(IFormView view) {
        view.getPageCache().remove(ROW_DIM_SELECT);
        view.getPageCache().remove(COL_DIM_SELECT);
    }

    static class RowColVo {
        Long viewId;
        List<TextEditSelectItem> selectItemList;

        public Long getViewId() {
            return viewId;
        }

        public void setViewId(Long viewId) {
            this.viewId = viewId;
        }

        public List<TextEditSelectItem> getSelectItemList() {
            return selectItemList;
        }

        public void setSelectItemList(List<TextEditSelectItem> selectItemList) {
            this.selectItemList = selectItemList;
        }
    }
}
