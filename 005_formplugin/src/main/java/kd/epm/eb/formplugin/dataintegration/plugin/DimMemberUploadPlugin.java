package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;

import org.apache.commons.lang3.StringUtils;

/**
 * The import page of a member map between two models: reads the workbook the map exports (title, tip, header, then
 * source member, target member and state a row), checks each member in its model's dimension (and view) and hands
 * the rows back to the map page, which merges them into its entry.
 */
public class DimMemberUploadPlugin extends BaseImportPlugin {

    public DimMemberUploadPlugin() {
        super(true);
    }

    @Override
    protected void importFile() {
        List<List<String>> rows = BgExcelReader.getInstance().readByWorkbook(getXSSFWorkbooks().get(0)).readString(3, 0, 2);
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
        this.returnData(errors, mapObjList);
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
