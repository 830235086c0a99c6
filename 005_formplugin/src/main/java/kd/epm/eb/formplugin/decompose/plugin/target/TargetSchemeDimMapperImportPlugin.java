package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.target.TargetSchemeDimMemberMapPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The import page of a target scheme's dimension member mapping: reads the workbook the mapping exports (its rows from
 * the fourth on: target member and receiving member, each code with its name beside it, and for accounts the auxiliary
 * dimension and member), checks each code in the dimension of its business model and hands the rows back to the
 * mapping page.
 */
public class TargetSchemeDimMapperImportPlugin extends BaseImportPlugin {

    public TargetSchemeDimMapperImportPlugin() {
        super(true);
    }

    @Override
    protected void importFile() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String dimNumber = parameter.getCustomParam("selectDimNumber");
        Long scrBussModel = IDUtils.toLong(parameter.getCustomParam("scrBussModel"));
        Long tarBussModel = IDUtils.toLong(parameter.getCustomParam("tarBussModel"));
        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
        List<List<String>> rows = BgExcelReader.getInstance().readByWorkbook(getXSSFWorkbooks().get(0))
                .readString(3, 0, isAccount ? 7 : 3);
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文件中没有可导入的有效数据。", "TargetSchemeDimMapperImportPlugin_2", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<String> errors = new ArrayList<>(16);
        List<TargetSchemeDimMemberMapPojo> mapObjList = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            Member scrMember = this.getMember(modelCache, scrBussModel, dimNumber, row.get(0));
            Member tarMember = this.getMember(modelCache, tarBussModel, dimNumber, row.get(2));
            List<String> codes = new ArrayList<>(2);
            if (scrMember == null) {
                codes.add(row.get(0));
            }
            if (tarMember == null) {
                codes.add(row.get(2));
            }
            TargetSchemeDimMemberMapPojo obj = new TargetSchemeDimMemberMapPojo();
            // An account's auxiliary receiving dimension and member are optional, but when given must be the model's.
            if (isAccount && StringUtils.isNotBlank(row.get(4))) {
                Dimension subDimension = modelCache.getDimension(row.get(4));
                Member subMember = subDimension == null ? null : this.getMember(modelCache, tarBussModel, subDimension.getNumber(), row.get(6));
                if (subMember == null) {
                    codes.add(row.get(4) + " " + row.get(6));
                } else {
                    obj.setSubDimensionId(subDimension.getId());
                    obj.setSubDimension(subDimension.getNumber());
                    obj.setSubMember(subMember.getNumber());
                    obj.setSubMemberName(subMember.getName());
                }
            }
            if (!codes.isEmpty()) {
                errors.add(ResManager.loadResFormat("第%1行：编码“%2”不存在。", "TargetSchemeDimMapperImportPlugin_3", "epm-eb-formplugin",
                        i + 4, String.join("”、“", codes)));
                continue;
            }
            obj.setScrMember(scrMember.getNumber());
            obj.setScrMemberName(scrMember.getName());
            obj.setTarMember(tarMember.getNumber());
            obj.setTarMemberName(tarMember.getName());
            mapObjList.add(obj);
        }
        this.returnData(errors, mapObjList);
    }

    /** The member of the code in the dimension's view of the business model (the dimension itself if it has none). */
    private Member getMember(IModelCacheHelper modelCache, Long bussModelId, String dimNumber, String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        return modelCache.getMember(dimNumber, BusinessModelServiceHelper.getInstance().getViewId(bussModelId, dimNumber, this.getModelId()), number);
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }
}
