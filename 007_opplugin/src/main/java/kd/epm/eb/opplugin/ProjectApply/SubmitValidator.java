/*
 * Checks project application bills before they are submitted. validate takes each bill in status
 * A, and validate1 rejects it if it has no entries, no organization, an incomplete or zero-amount
 * entry, or two equal entries; the bills that pass go to validate2, which compares their entries
 * with those of all stored bills in status B or E and then with each other. Entries are compared
 * as strings built from per-row dimension member maps, which getDimList derives from the bill's
 * template and the row's member columns. Each failure is recorded with addErrorMessage on the bill
 * concerned.
 */
package kd.epm.eb.opplugin.ProjectApply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;

public class SubmitValidator extends AbstractValidator {
    /**
     * Template entity whose coldimension rows define the dimensions each entry row is mapped onto.
     */
    private static final String BGM_PROTEMPLATE = "bgm_protemplate";
    /**
     * Holds the maps from the latest getDimList call; each call replaces it, so callers use the
     * returned list straight away.
     */
    private List<Map<String, String>> dimlist;
    /**
     * Statuses of stored bills whose entries a new bill must not repeat; the code's own comments
     * call them submitted or audited.
     */
    private static final String[] STATUS = new String[]{"B", "E"};


    @Override
    public void validate() {

        //只有"未提交"可以选择
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Bills in any status other than A are not checked and get no errors from this validator.
        List<ExtendedDataEntity> submitList = new ArrayList<>(16);
        //得到所有模板中显示的維度与预设的值
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("A".equals(dataEntity.getValue("billstatus"))) {
                String templateId = dataEntity.getValue("curtemplateid").toString();
                // Expected size of every row's member map: the number of template dimension rows
                // plus two; checkOneBillDetail reports any row whose map has another size as
                // incomplete, which happens for instance when a visible dimension finds no
                // matching member in the row.
                int count = queryDimMemberNumber(templateId).size() + 2;
                //从数据库校验项目明细是否重复
                //预算项目不能为空
                if (validate1(dataEntity, count)) {
                    submitList.add(dataEntity);
                }
            }
        }

        // Runs even when no bill passed; with an empty list nothing is flagged.
        validate2(submitList);

    }

    /**
     * Returns true only when the bill has entry rows and checkOneBillDetail accepts it; an empty
     * entry collection is reported with the bill number and not queried further.
     */
    protected boolean validate1(ExtendedDataEntity dataEntity, int dimCount) {
        boolean result = true;
        String msg = null;
        String billNumber = dataEntity.getValue("billno").toString();
        DynamicObjectCollection dynamicObject = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        //预算项目不能为空
        if (dynamicObject.size() == 0) {
            msg = ResManager.loadResFormat("%s项目明细为空", "SubmitValidator_0", "epm-eb-opplugin", billNumber);
            this.addErrorMessage(dataEntity, msg);
            result = false;
        } else {
            //从数据库校验项目明细是否重复
            result = checkOneBillDetail(dataEntity, dimCount);
        }
        return result;
    }


    protected void validate2(List<ExtendedDataEntity> submitList) {
        String entityName = "bgm_projectappbill";
        String selectFields = "id,modelid";
        QFilter filter1 = new QFilter("billstatus", "in", STATUS);
        QFilter[] filters = new QFilter[]{filter1};
        // Loads every stored bill in status B or E, across all models, and gathers the entry
        // strings of all of them into one list.
        DynamicObject[] dcs = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        //全部
        List<String> all = new ArrayList<>(16);
        List<ExtendedDataEntity> notExsitInSubmit = new ArrayList<>(submitList);
        //已提交或已审核
        for (DynamicObject dc : dcs) {
            all.addAll(getBillAllDetail((Long) dc.get("id")));
        }


        //list1 对过去已提交或已审核重复
        for (ExtendedDataEntity extendedDataEntity : submitList) {

            // The first entry string already present among the stored ones records one error and
            // drops the bill from the set compared next.
            List<String> successBillDetail = getBillAllDetail((Long) extendedDataEntity.getValue("id"));
            for (String s : successBillDetail) {
                if (all.contains(s)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadResFormat("%s存在与已提交或已审核单据重复的项目明细!",
                            "SubmitValidator_1", "epm-eb-opplugin", extendedDataEntity.getValue("billno")));
                    notExsitInSubmit.remove(extendedDataEntity);
                    break;
                }
            }
        }
        //list2存在已经提交的单据内重复
        if (notExsitInSubmit.size() > 1) {
            Map<String, ExtendedDataEntity> map = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : notExsitInSubmit) {
                boolean flag = true;
                List<String> newList = getBillAllDetail((Long) dataEntity.getValue("id"));
                for (String s : newList) {
                    if (map.containsKey(s)) {
                        this.addErrorMessage(dataEntity, ResManager.loadResFormat("%s存在与已提交单据重复的项目明细!", "SubmitValidator_2",
                                "epm-eb-opplugin", dataEntity.getValue("billno")));
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    for (String s : newList) {
                        map.put(s, dataEntity);
                    }
                }
            }
        }

    }

    /**
     * 根据单据id取得所有字段的拼接字符串
     *
     * @param billNo
     * @return
     */
    private List<String> getBillAllDetail(Long billNo) {

        //根据单据id，查询对应单据的维度成员
        DynamicObjectCollection dcs = queryDimMember(billNo);

        // Expects at least one row; the model id from the first row prefixes every entry string so
        // equal members in different models do not collide.
        Long modelId = (Long) dcs.get(0).get("modelid.id");

        List<Map<String, String>> list = getDimList(dcs);
        List<String> detailList = Lists.newArrayListWithCapacity(list.size());

        for (int i = 0; i < list.size(); i++) {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(modelId).append(",");
            // Setting FMONEY to an empty string before joining keeps any amount stored under that
            // key out of the string, so entries differing only there compare equal.
            list.get(i).put("FMONEY", "");
            // The string is the model id followed by each map value with a trailing comma, in the
            // map's iteration order; e.g. model 100 with values a and b gives "100,a,b,". Keys are
            // not included, so only the values and their order tell entries apart.
            String[] values = list.get(i).values().toArray(new String[0]);
            for (String s : values) {
                stringBuffer.append(s).append(",");
            }
            detailList.add(stringBuffer.toString());

        }

        return detailList;

    }

    /**
     * 校验项目明细中是否有重复
     *
     * @param dataEntity
     * @param dimCount   预设的维度个数+2
     * @return
     */
    private boolean checkOneBillDetail(ExtendedDataEntity dataEntity, int dimCount) {

        // Rows come from a database query by the bill's id, one per entry, in the same order as
        // the maps built from them, which the index-based checks below rely on.
        Long billNo = (Long) dataEntity.getValue("id");
        //根据单据id，查询对应单据的维度成员
        DynamicObjectCollection dcs = queryDimMember(billNo);
        List<Map<String, String>> list = getDimList(dcs);
        HashMap<String, Long> allMemberStr = Maps.newHashMapWithExpectedSize(list.size());
        // A missing organization stops the check with that single error before any row is
        // examined.
        if (dataEntity.getValue("orgid") == null) {
            this.addErrorMessage(dataEntity, ResManager.loadResFormat("%s组织维度为空!", "SubmitValidator_4",
                    "epm-eb-opplugin", dataEntity.getValue("billno")));
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            // A row fails if its map size differs from dimCount, its projectamount is missing, or
            // the amount parses to zero; Double.parseDouble throws on text that is not a number.
            // The first failing row ends the check with one error.
            if (list.get(i).size() != dimCount || dcs.get(i).getString("entryentity.projectamount") == null ||
                    Double.parseDouble(dcs.get(i).getString("entryentity.projectamount")) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadResFormat("%s含有项目明细未填写完整!", "SubmitValidator_5",
                        "epm-eb-opplugin", dataEntity.getValue("billno")));
                return false;
            }
        }

        //如果长度为1，表示明细业务对象只有一条，此时存在不存在重复则向下执行
        if (list.size() > 1) {

            // Within one bill the key leaves out the model id; the first repeated key ends the
            // check with an error.
            for (int i = 0; i < list.size(); i++) {
                StringBuilder stringBuffer = new StringBuilder();
                list.get(i).put("FMONEY", "");
                String[] values = list.get(i).values().toArray(new String[0]);
                for (String s : values) {
                    stringBuffer.append(s).append(",");
                }
                if (allMemberStr.containsKey(stringBuffer.toString())) {
                    this.addErrorMessage(dataEntity, ResManager.loadResFormat("%s含有重复项目明细!", "SubmitValidator_6",
                            "epm-eb-opplugin", dataEntity.getValue("billno")));
                    return false;
                } else {
                    allMemberStr.put(stringBuffer.toString(), billNo);

                }
            }
        }
        return true;
    }


    /**
     * Same mapping as in the audit operation, except that empty member columns are skipped, no
     * Process key is added and projectamount is stored under the money key.
     */
    private List<Map<String, String>> getDimList(DynamicObjectCollection dcs) {
        dimlist = new ArrayList<>(16);
//        1.得到模板中显示的维度与默认值
        String temlateId = dcs.get(0).getString("curtemplateid");
        DynamicObjectCollection dimMemberNumberCollection = queryDimMemberNumber(temlateId);
        Map<String, String> isvisibleMap = new HashMap<>(16);
        Map<String, String> notvisibleMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dimMemberNumberCollection) {
            if (Boolean.parseBoolean(dynamicObject.get("coldimension.isvisible").toString())) {
                isvisibleMap.put(dynamicObject.get("coldimension.dimnumber").toString(), dynamicObject.get("coldimension.dimmembernum").toString());
            } else {
                notvisibleMap.put(dynamicObject.get("coldimension.dimnumber").toString(), dynamicObject.get("coldimension.dimmembernum").toString());
            }
        }
//        遍历项目明细
        for (DynamicObject d : dcs) {
            Map<String, String> dimMap = new HashMap<>(16);

            //维度成员编码
            List<String> member = new ArrayList<>(16);
            dimMap.put("Entity", d.getString("orgid.number"));
            // Reads select-list columns 4 to 19: orgid.number, then dim1id to dim15id.
            for (int i = 4; i < 20; i++) {
                // Both null and empty strings are skipped, so a blank column cannot match an empty
                // item in a template member list.
                if (d.getString(i) != null && !"".equals(d.getString(i))) {
                    member.add(d.getString(i));
                }
            }

            for (Map.Entry<String, String> entry : isvisibleMap.entrySet()) {

                String[] memberArr = entry.getValue().split(",");
                // The break ends only the member scan, so the last template member found in the
                // row wins; a visible dimension with no match leaves its key absent and the map
                // smaller than dimCount.
                for (String memberStr : memberArr) {
                    for (String s : member) {
                        if (memberStr.equals(s)) {
                            dimMap.put(entry.getKey(), s);
                            break;
                        }
                    }
                }
            }

            // Hidden template values are written after the row members and override any same key,
            // such as Entity.
            for (Map.Entry<String, String> entry : notvisibleMap.entrySet()) {
                dimMap.put(entry.getKey(), entry.getValue());
            }

            // Metric is set after the template values, replacing any template value under that
            // key.
            dimMap.put("Metric", "Money");

            dimMap.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), d.getString("entryentity.projectamount"));
            dimlist.add(dimMap);
        }
        return dimlist;
    }


    /**
     * The index reads in getDimList depend on this order: projectamount at column 3 keeps
     * orgid.number and the member columns at 4 to 19.
     */
    private DynamicObjectCollection queryDimMember(Long id) {
        String entityName = "bgm_projectappbill";
        String selectFields = "curtemplateid,modelid.id,modelid.number,entryentity.projectamount,orgid.number,entryentity.dim1id,entryentity.dim2id,entryentity.dim3id,entryentity.dim4id,entryentity.dim5id,"
                + "entryentity.dim6id,entryentity.dim7id,entryentity.dim8id,entryentity.dim9id,entryentity.dim10id,entryentity.dim11id,entryentity.dim12id,entryentity.dim13id,entryentity.dim14id,"
                + "entryentity.dim15id";
        QFilter fmodelid = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{fmodelid};
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(entityName, selectFields, filters);
        return dcs;
    }

    /**
     * Template dimension rows, without the one numbered description; their count also fixes
     * dimCount in validate.
     */
    private DynamicObjectCollection queryDimMemberNumber(String templateId) {
        String entityName = BGM_PROTEMPLATE;
        String selectFields = "coldimension.dimensionid,coldimension.dimnumber,coldimension.seldimension,coldimension.memid,coldimension.dimmembernum,"
                + "coldimension.dimmember,coldimension.isvisible";
        QFilter fmodelid = new QFilter("id", "=", templateId);
        QFilter fmodelid1 = new QFilter("coldimension.dimnumber", "!=", "description");
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid1};
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(entityName, selectFields, filters);
        return dcs;
    }


}
