package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;

/**
 * 子体系方案页（eb_mainsubmodel，页面参数 modelId 为主体系）：打开选择组织的维度页（主体系的组织维度、业务模型），
 * 保存时把维度页中勾选了成员的维度记为子体系的管控维度，勾选的成员记入方案（modelentity），主体系同步时只同步它们.
 */
public class MainSubModelPlugin extends AbstractBillPlugIn {

    private static final String DIMENSION_PAGE_ID = "dimensionPageId";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long mainModelId = getMainModelId();
        MainSubModelEnum tab = MainSubModelEnum.Entity;
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", mainModelId), new QFilter("number", "=", tab.getNumber())});
        if (dimension == null) {
            return;
        }
        List<Long> bizModels = new ArrayList<>(16);
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", mainModelId).toArray())) {
            bizModels.add(bizModel.getLong("id"));
        }
        // 方案中已选的成员：维度页从页面缓存 modelEntity 中加载
        if (getModel().getDataEntity().getString("modelentity") != null) {
            getPageCache().put("modelEntity", getModel().getDataEntity().getString("modelentity"));
        }
        FormShowParameter page = new FormShowParameter();
        page.setFormId(tab.getMemberTreemodel());
        page.getOpenStyle().setShowType(ShowType.InContainer);
        page.setPageId(getView().getPageId() + tab.getMemberTreemodel());
        page.setCustomParams(new HashMap<>(getView().getFormShowParameter().getCustomParams()));
        page.setCustomParam("dimension", dimension.getString("id"));
        page.setCustomParam("bizmodel", bizModels);
        getView().showForm(page);
        getPageCache().put(DIMENSION_PAGE_ID, page.getPageId());
    }

    /**
     * 保存：维度页勾选的成员（按维度）保存为子体系的管控维度.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String pageId = getPageCache().get(DIMENSION_PAGE_ID);
        IFormView dimensionView = pageId == null ? null : getView().getView(pageId);
        if (dimensionView == null || !(args.getSource() instanceof FormOperate)
                || !"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        MainSubModelHelper helper = new MainSubModelHelper();
        List<String> controlTypes = new ArrayList<>(16);
        MainSubModelPoJo modelEntity = new MainSubModelPoJo();
        for (DynamicObject dimension : QueryServiceHelper.query("epm_dimension", "number",
                new QFilter("model", "=", getMainModelId()).toArray(), "dseq")) {
            Map<String, Set<Long>> selected = helper.getAllSelectedIdMapToSave(dimensionView, dimension.getString("number"));
            if (selected.values().stream().anyMatch(ids -> !ids.isEmpty())) {
                controlTypes.add(dimension.getString("number"));
                modelEntity.getUpDimensionMap().put(dimension.getString("number"), SerializationUtils.serializeToBase64(selected));
            }
        }
        getModel().getDataEntity().set("modelentity", SerializationUtils.serializeToBase64(modelEntity));
        MainSubSyncSchemeService.getInstance().setControlInfoToSave(getModel().getDataEntity(), !controlTypes.isEmpty(),
                MainSubControlRangeEnum.part_dim.getCode(), String.join(",", controlTypes));
    }

    private long getMainModelId() {
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        return modelId == null ? 0L : IDUtils.toLong(modelId);
    }
}
