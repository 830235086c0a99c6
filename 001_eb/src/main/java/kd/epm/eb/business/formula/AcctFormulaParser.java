/*
 * Turns the arguments of a VBud formula into a BudFormulaConfig. Each "prefix.number" argument is
 * split, and the prefix decides what it becomes: a model found by number, a dataset inside that
 * model, or otherwise a member of the dimension named by the prefix, read from the model cache.
 * The Model argument must come before any Cube or dimension argument, because both lookups need
 * the model id and the cache it opens. Dimension arguments are optional, but model and dataset
 * must both end up set. Every failure (wrong type, no arguments, bad format, unknown model or
 * dataset) throws a KDBizException with localized text.
 */
package kd.epm.eb.business.formula;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.formula.AcctFormulaConfig;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 科目取数公式解析：VBud("Model.模型编码","Cube.数据集编码","维度编码.成员编码",...)
 */
public class AcctFormulaParser {

    /**
     * Prefixes are compared ignoring case, so "model.M01" and "MODEL.M01" both select the model.
     */
    private static final String PREFIX_MODEL = "Model";

    private static final String PREFIX_CUBE = "Cube";

    /**
     * 成员不存在时的占位编码，执行时按成员不存在报错
     */
    private static final String NOT_EXIST_NUMBER = "@";

    /**
     * 解析公式参数
     *
     * @param type          公式类型，目前仅支持 VBud
     * @param formulaParams 公式参数，形如 "前缀.编码"
     */
    public static AcctFormulaConfig parser(String type, List<String> formulaParams) {
        // The type is also matched ignoring case, so "vbud" is accepted.
        if (!"VBud".equalsIgnoreCase(type)) {
            throw new KDBizException(ResManager.loadResFormat("不支持的公式类型：%1", "AcctFormulaParser_0", "epm-eb-business", type));
        }
        BudFormulaConfig config = new BudFormulaConfig();
        if (formulaParams == null || formulaParams.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式参数为空", "AcctFormulaParser_1", "epm-eb-business"));
        }
        // Stays null until a Model argument has been read, so it also tells the dimension branch
        // whether the model came first.
        IModelCacheHelper modelCacheHelper = null;
        for (String param : formulaParams) {
            String[] pair = splitParam(param);
            String prefix = pair[0];
            String number = pair[1];
            // A second Model argument replaces the model and its cache, but a dataset or members
            // already resolved are kept.
            if (PREFIX_MODEL.equalsIgnoreCase(prefix)) {
                config.setModel(queryModel(number));
                modelCacheHelper = ModelCacheContext.getOrCreate(config.getModel().getId());
            } else if (PREFIX_CUBE.equalsIgnoreCase(prefix)) {
                if (config.getModel() == null) {
                    throw new KDBizException(ResManager.loadKDString("公式中需先指定模型", "AcctFormulaParser_2", "epm-eb-business"));
                }
                // The dataset is matched by model id and number together, so a dataset with the
                // same number in another model is not picked.
                config.setDataset(queryDataset(config.getModel().getId(), number));
            } else {
                if (modelCacheHelper == null) {
                    throw new KDBizException(ResManager.loadKDString("公式中需先指定模型", "AcctFormulaParser_2", "epm-eb-business"));
                }
                // Keyed by the prefix as written, so a repeated dimension keeps only its last
                // member. An unknown member does not throw here; it gets the placeholder.
                config.getDimMembers().put(prefix, getMember(modelCacheHelper, prefix, number));
            }
        }
        if (config.getModel() == null || config.getDataset() == null) {
            throw new KDBizException(ResManager.loadKDString("公式中需指定模型与数据集", "AcctFormulaParser_3", "epm-eb-business"));
        }
        return config;
    }

    /**
     * 拆分 "前缀.编码"，去掉两端引号；编码中可以包含小数点
     */
    private static String[] splitParam(String param) {
        // A null argument becomes "", which then fails the dot check and throws with the original
        // value in the message.
        String value = param == null ? "" : param.trim();
        // Quotes are stripped only when both ends have one; the length check stops a lone `"` from
        // counting as a pair.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        // Splits at the first dot, so "Account.A.01" gives prefix "Account" and number "A.01". A
        // missing or leading dot (index -1 or 0) is rejected, while "Account." passes with an
        // empty number.
        int index = value.indexOf('.');
        if (index <= 0) {
            throw new KDBizException(ResManager.loadResFormat("公式参数格式错误：%1", "AcctFormulaParser_4", "epm-eb-business", param));
        }
        return new String[]{value.substring(0, index), value.substring(index + 1)};
    }

    private static BasedataPojo queryModel(String number) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,name,number",
                new QFilter[]{new QFilter("number", QCP.equals, number)});
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("模型%1不存在", "AcctFormulaParser_5", "epm-eb-business", number));
        }
        return new BasedataPojo(model.getLong("id"), model.getString("name"), model.getString("number"));
    }

    private static BasedataPojo queryDataset(Long modelId, String number) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("number", QCP.equals, number));
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,name,number", new QFilter[]{filter});
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在", "AcctFormulaParser_6", "epm-eb-business", number));
        }
        return new BasedataPojo(dataset.getLong("id"), dataset.getString("name"), dataset.getString("number"));
    }

    private static BasedataPojo getMember(IModelCacheHelper modelCacheHelper, String dimNumber, String number) {
        // An empty number and a member not found both give id 0 with the placeholder number, so
        // parsing goes on instead of failing.
        if (StringUtils.isEmpty(number)) {
            return new BasedataPojo(0L, null, NOT_EXIST_NUMBER);
        }
        Member member = modelCacheHelper.getMember(dimNumber, number);
        if (member == null) {
            return new BasedataPojo(0L, null, NOT_EXIST_NUMBER);
        }
        return new BasedataPojo(member.getId(), member.getName(), member.getNumber());
    }
}
