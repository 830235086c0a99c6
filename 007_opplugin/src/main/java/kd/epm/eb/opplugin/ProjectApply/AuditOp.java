/*
 * Writes audited project application bills into the OLAP budget store once the audit transaction
 * ends. For each audited bill, saveData re-reads the bill's entry rows, getDimList turns each row
 * into a map from dimension number to member number using the bill's template, and saveDataToOlap
 * turns those maps into cells and sends them in one save call. The dimlist field holds the maps of
 * the bill being processed and is replaced for every bill. A failed save or an empty entity array
 * is raised as a KDBizException.
 */
package kd.epm.eb.opplugin.ProjectApply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

public class AuditOp extends AbstractOperationServicePlugIn {

    /**
     * Member maps of the bill currently being written; getDimList replaces it with a fresh list on
     * each call, so rows of one bill are not carried into the next.
     */
    private List<Map<String, String>> dimlist;

    /**
     * Template entity whose coldimension rows name the dimensions and member numbers that each
     * entry row is mapped onto.
     */
    private static final String BGM_PROTEMPLATE = "bgm_protemplate";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the operation loads onto each data entity; of these only id is read back
        // in this class, the rest are fetched again by queryDimMember.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("modelid");
        fieldKeys.add("orgid");
        fieldKeys.add("applydate");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity.dim1id");
        fieldKeys.add("entryentity.dim2id");
        fieldKeys.add("entryentity.dim3id");
        fieldKeys.add("entryentity.dim4id");
        fieldKeys.add("entryentity.dim5id");
        fieldKeys.add("entryentity.dim6id");
        fieldKeys.add("entryentity.dim7id");
        fieldKeys.add("entryentity.dim8id");
        fieldKeys.add("entryentity.dim9id");
        fieldKeys.add("entryentity.dim10id");
        fieldKeys.add("entryentity.dim11id");
        fieldKeys.add("entryentity.dim12id");
        fieldKeys.add("entryentity.dim13id");
        fieldKeys.add("entryentity.dim14id");
        fieldKeys.add("entryentity.dim15id");
        fieldKeys.add("entryentity.amountunit");
        fieldKeys.add("entryentity.projectdescribe");
        fieldKeys.add("billstatus");
        fieldKeys.add("curtemplateid");
        fieldKeys.add("templatemodel");
    }


    /**
     * 审核通过的数据写入到olap
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each audited bill's rows are written, bill by bill.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            for (DynamicObject doc : dataEntities) {
                //使用各数据对象的单据编号查询
                saveData(doc.getLong("id"));
            }
        } else {
            // An empty or missing entity array is treated as an error rather than skipped, so the
            // operation reports it instead of writing nothing.
            throw new KDBizException(ResManager.loadKDString("获取到的动态对象为空", "AuditOp_0", "epm-eb-opplugin"));
        }
    }

    /**
     * 根据编号批量创建数据
     *
     * @param billNo 单据编号
     */
    private void saveData(Long billNo) {

        Long modeldId = null;
        String modelNumber = null;

        // The argument is the bill's primary key taken from its id field; the query returns one
        // row per entry, each repeating the header fields, so model id and number are read from
        // the first row.
        DynamicObjectCollection dcs = queryDimMember(billNo);
        // A bill with no rows writes nothing and raises no error.
        if (dcs.size() == 0) {
            return;
        } else {
            modeldId = (Long) dcs.get(0).get("modelid.id");
            modelNumber = dcs.get(0).get("modelid.number").toString();
        }

        dimlist = getDimList(dcs, modeldId, modelNumber);
        saveDataToOlap(modeldId, dimlist);
    }

    /**
     * Builds one member map per entry row, keyed by dimension number, with the amount carried in
     * the same map under the money field key.
     */
    private List<Map<String, String>> getDimList(DynamicObjectCollection dcs,
                                                 Long modeldId, String modelNumber) {
        dimlist = new ArrayList<>();
//        1.得到模板中显示的维度与默认值
        String temlateId = dcs.get(0).getString("curtemplateid");
        DynamicObjectCollection dimMemberNumberCollection = queryDimMemberNumber(temlateId);
        Map<String, String> isvisibleMap = new HashMap<>();
        Map<String, String> notvisibleMap = new HashMap<>();
        for (DynamicObject dynamicObject : dimMemberNumberCollection) {
            // isvisible is read through Boolean.parseBoolean of its text, so any value other than
            // "true" (ignoring case) puts the dimension in the hidden map.
            if (Boolean.parseBoolean(dynamicObject.get("coldimension.isvisible").toString())) {
                isvisibleMap.put(dynamicObject.get("coldimension.dimnumber").toString(), dynamicObject.get("coldimension.dimmembernum").toString());
            } else {
                notvisibleMap.put(dynamicObject.get("coldimension.dimnumber").toString(), dynamicObject.get("coldimension.dimmembernum").toString());
            }
        }
//        遍历项目明细
        for (DynamicObject d : dcs) {
            Map<String, String> dimMap = new HashMap<>();
            List<String> member = new LinkedList<>();
            dimMap.put("Entity", d.getString("orgid.number"));
            // Indices follow the select list in queryDimMember, where 4 is orgid.number and 5 to
            // 19 are dim1id to dim15id; null columns are skipped but empty strings are kept.
            for (int i = 4; i <= 19; i++) {
                if (d.getString(i) != null) {
                    member.add(d.getString(i));
                }
            }

            for (Map.Entry<String, String> entry : isvisibleMap.entrySet()) {
                String[] memberArr = entry.getValue().split(",");

                // The break only leaves the scan of the row's members, so when several template
                // members occur in the row the last one in the template list wins; e.g. template
                // value "A,B" and a row holding both gives B. A visible dimension with no match
                // gets no key.
                for (String memberStr : memberArr) {
                    for (String s : member) {
                        if (memberStr.equals(s)) {
                            dimMap.put(entry.getKey(), s);
                            break;
                        }
                    }
                }
            }

            // Hidden template values are copied after the row members and overwrite any same key,
            // Entity included.
            dimMap.putAll(notvisibleMap);

            // Metric and Process are set after the template values, so they replace any template
            // value under those keys.
            dimMap.put("Metric", "Money");
            dimMap.put("Process", "IRpt");


            // The amount rides under the money field key; saveDataToOlap leaves that key out of
            // the members and uses it as the cell value.
            dimMap.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), d.getString("entryentity.amountunit"));

            dimlist.add(dimMap);
        }
        return dimlist;
    }


    /**
     * 查询模板对应的维度与成员
     *
     * @param templateId
     * @return
     */
    private DynamicObjectCollection queryDimMemberNumber(String templateId) {
        String entityName = BGM_PROTEMPLATE;
        String selectFields = "coldimension.dimensionid,coldimension.dimnumber,coldimension.seldimension,coldimension.memid,coldimension.dimmembernum,"
                + "coldimension.dimmember,coldimension.isvisible";
        QFilter fmodelid = new QFilter("id", "=", templateId);
        // Template rows whose dimension number is description are left out, so they never become
        // map keys.
        QFilter fmodelid1 = new QFilter("coldimension.dimnumber", "!=", "description");
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid1};
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(entityName, selectFields, filters);
        return dcs;
    }

    /**
     * 写入数据到olap
     *
     * @param modelId
     */
    private void saveDataToOlap(Long modelId, List<Map<String, String>> dimlist) {
        // All cells for the bill are built before any save, so an exception while building any
        // cell means no save call is made for that bill.
        List<IKDCell> cells = new LinkedList<>();
        IKDCell kdCell = null;
        try {
            for (Map<String, String> map : dimlist) {
                BgData bgData = new BgData(modelId);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (!entry.getKey().equals(FacTabFieldDefEnum.FIELD_MONEY.getField())) {
                        bgData.setMember(entry.getKey(), entry.getValue());
                    }
                }
                List<Dimension> dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionList();
                // The cell value is the raw string stored under the money key, which getDimList
                // took from the entry's amountunit column.
                kdCell = KDCell.of(bgData, map.get(FacTabFieldDefEnum.FIELD_MONEY.getField()), dimensionList);

                cells.add(kdCell);
            }
            Long modifierId = UserUtils.getUserId();
            // The save request pairs the current user's id as modifier with the model id and the
            // collected cells, sent to the eb OlapService save method.
            DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "save", new Object[]{KDOlapRequestUtils.of(modifierId, modelId, null, null, cells)});
        } catch (Exception e) {
            // Any exception from building cells or saving is rethrown as a KDBizException carrying
            // the original message, which then surfaces from endOperationTransaction.
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%s", "AuditOp_1", "epm-eb-opplugin", e.getMessage()));
        }

    }


    /**
     * Column order matters: getDimList reads columns 4 to 19 by index, so inserting or reordering
     * fields before dim15id changes which values are taken as members.
     */
    private DynamicObjectCollection queryDimMember(Long id) {
        String entityName = "bgm_projectappbill";
        String selectFields = "curtemplateid,modelid.id,modelid.number,entryentity.amountunit,orgid.number,entryentity.dim1id,entryentity.dim2id,entryentity.dim3id,entryentity.dim4id,entryentity.dim5id," +
                "entryentity.dim6id,entryentity.dim7id,entryentity.dim8id,entryentity.dim9id,entryentity.dim10id,entryentity.dim11id,entryentity.dim12id,entryentity.dim13id,entryentity.dim14id,"
                + "entryentity.dim15id";
        QFilter fmodelid = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{fmodelid};
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(entityName, selectFields, filters);
        return dcs;
    }


}
