package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;

import org.apache.commons.lang3.StringUtils;

/**
 * The import page of a member map between two models: reads the workbook the map exports (title, tip, header, then
 * source member, target member and state a row), checks each member in its model's dimension (and view) and hands
 * the rows back to the map page, which merges them into its entry.
 */
public class DimMemberUploadPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BTN_OK = "btnok";
    private static final String FILE_URL = "file_url";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(FILE_URL, (String) ((Map<String, Object>) url).get("url"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            this.importData();
        }
    }

    private void importData() {
        String fileUrl = this.getPageCache().get(FILE_URL);
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "DimMemberUploadPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        List<List<String>> rows = BgExcelReader.getInstance().readByInputstream(UploadUtil.getFileInputStream(fileUrl)).readString(3, 0, 2);
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文件中没有可导入的有效数据。", "DimMemberUploadPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        String enable = ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin", new Object[0]);
        String disable = ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin", new Object[0]);
        List<String> errors = new ArrayList<>(16);
        List<ModelDimMemberMapObj> mapObjList = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            Member src = this.getMember("srcModel", "srcDimNumber", "srcViewId", row.get(0));
            Member tar = this.getMember("tarModel", "tarDimNumber", "tarViewId", row.get(1));
            if (src == null) {
                errors.add(ResManager.loadResFormat("第%1行：源成员编码“%2”不存在。", "DimMemberUploadPlugin_3", "epm-eb-formplugin", i + 4, row.get(0)));
            }
            if (tar == null) {
                errors.add(ResManager.loadResFormat("第%1行：目标成员编码“%2”不存在。", "DimMemberUploadPlugin_4", "epm-eb-formplugin", i + 4, row.get(1)));
            }
            if (!enable.equals(row.get(2)) && !disable.equals(row.get(2))) {
                errors.add(ResManager.loadResFormat("第%1行：状态应为“%2”或“%3”。", "DimMemberUploadPlugin_5", "epm-eb-formplugin", i + 4, enable, disable));
            }
            if (src == null || tar == null) {
                continue;
            }
            ModelDimMemberMapObj obj = new ModelDimMemberMapObj();
            obj.setSrcmembernumber(src.getNumber());
            obj.setSrcmembername(src.getName());
            obj.setTarmembernumber(tar.getNumber());
            obj.setTarmembername(tar.getName());
            obj.setState(enable.equals(row.get(2)) ? "1" : "0");
            mapObjList.add(obj);
        }
        if (!errors.isEmpty()) {
            this.getView().showErrorNotification(String.join("\n", errors));
            return;
        }
        this.getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /** The member of the number in the dimension (and view, unless 0) of the model the opener names. */
    private Member getMember(String modelKey, String dimKey, String viewKey, String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return ModelCacheContext.getOrCreate(IDUtils.toLong(parameter.getCustomParam(modelKey))).getMember(parameter.getCustomParam(dimKey),
                IDUtils.toLong(parameter.getCustomParam(viewKey)), number);
    }
}
