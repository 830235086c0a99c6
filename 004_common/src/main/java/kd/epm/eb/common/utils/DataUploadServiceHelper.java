/*
 * Stateless query helper for data upload schemes (eb_datauploadscheme), their logs
 * (eb_datauploadlog) and business models, reached through one shared instance from getInstance.
 * Every scheme and log lookup combines its key filter with an equality filter on the model id, so
 * results stay inside one model. Full entity objects come from BusinessDataServiceHelper.load,
 * while plain rows come from QueryServiceHelper.query or queryOne. Three select lists define the
 * columns for a whole scheme, its dimension mapping entry and its account mapping entry.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 方案公共查询信息
 */
public class DataUploadServiceHelper {
    /**
     * Select list covering scheme header fields, the dimension mapping entry (entryentity), and
     * the account mapping entry (accountentryentity) with its status and date range.
     */
    public final static String FIELDS = "id, name, number,state, srcbusinessmodel, trgbusinessmodel, model, "
            + "entryentity.srcdimtext, entryentity.srcdimnumber, entryentity.srcdimview, "
            + "entryentity.trgdimtext, entryentity.trgdimnumber, entryentity.trgdimview,"
            + "accountentryentity.srcaccount, accountentryentity.trgaccount, " + "accountentryentity.entrystatus, "
            + "accountentryentity.startdate, accountentryentity.enddate, " + "description";
    /**
     * Dimension mapping columns read by querySchemeDimMapById. Beyond the entry fields in FIELDS,
     * it adds member display, member type and member number for both source and target.
     */
    public final static String DIMFIELDS = "id, entryentity.srcdimtext, entryentity.srcdimmemshow, entryentity.srcdimmembertype, entryentity.srcdimmemnumber, "
            + "entryentity.srcdimnumber, entryentity.srcdimview, "
            + "entryentity.trgdimtext, entryentity.trgdimnumber,"
            + "entryentity.trgdimmemshow, entryentity.trgdimmembertype, entryentity.trgdimmemnumber, "
            + "entryentity.trgdimview";
    /**
     * Account mapping columns read by querySchemeAccMapById, with id so each row can be tied back
     * to its scheme.
     */
    public final static String ACCOUNTFIELDS = "id, accountentryentity.srcaccount, accountentryentity.trgaccount, "
            + "accountentryentity.entrystatus, " + "accountentryentity.startdate,accountentryentity.enddate";

    /**
     * The private constructor and the eagerly built instance below make getInstance the only way
     * to get an object. The class has no instance fields, so the shared object carries nothing
     * between calls.
     */
    private DataUploadServiceHelper(){super();};
    private static final DataUploadServiceHelper instance = new DataUploadServiceHelper();

    public static DataUploadServiceHelper getInstance(){
        return instance;
    }

    /**
     * Loads only name, id, state and enable for the given ids within the model, with the highest
     * id first because of the id desc order.
     */
    public DynamicObject[] getSchemeListByIds(List<Long> ids, Long modelId){
        QFilter qf1 = new QFilter("id", QCP.in, ids);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        DynamicObject[] dataSchemeList = BusinessDataServiceHelper.load("eb_datauploadscheme", "name, id, state, enable",
                new QFilter[] {qf1.and(qf2)}, "id desc");
        return dataSchemeList;
    }

    /**
     * Matches on exact name, model and state together, all three combined with AND.
     */
    public DynamicObject[] getSchemeByName(String name, Long modelId,String state){
        QFilter qf1 = new QFilter("name", QCP.equals, name);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        QFilter qf3 = new QFilter("state", QCP.equals, state);
        DynamicObject[] dataSchemeList = BusinessDataServiceHelper.load("eb_datauploadscheme", "name, id, state, enable",
                new QFilter[] {qf1.and(qf2).and(qf3)});
        return dataSchemeList;
    }

    /**
     * Looks up a business model by id alone, with no model filter, reading just the id column.
     */
    public DynamicObject busModelIsExit(Long busModelId){
        QFilter qf1 = new QFilter("id", QCP.equals, busModelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                new QFilter[] {qf1});
        return dynamicObject;
    }

    public DynamicObjectCollection getSchemeListByModel(Long model){
        QFilter qf1 = new QFilter("model", QCP.equals, model);
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_datauploadscheme", "id, name, number, "
                        +"srcbusinessmodel, trgbusinessmodel",
                new QFilter[] {qf1});
        return dyList;
    }

    /**
     * Collects the numbers of log records in the model whose number is in the list. A null or
     * empty result gives an empty set, and repeated numbers collapse into one entry.
     */
    public Set<String> querySchemeLogByNumbers(List<String> numbers, Long model) {
        QFilter qf = new QFilter("number", QCP.in,numbers);
        QFilter qf2 = new QFilter("model", QCP.equals,model);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_datauploadlog", "id, number, name",
                new QFilter[] {qf.and(qf2)});
        Set<String> dimNumber = new HashSet<String>(16);
        if(query!= null && query.size() > 0) {
            for (DynamicObject dy : query) {
                dimNumber.add(dy.getString("number"));
            }
        }
        return dimNumber;
    }

    public DynamicObjectCollection querySchemeLogByNumber(String number,Long modelId) {
        QFilter qf = new QFilter("number", QCP.equals,number);
        QFilter qf1 = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_datauploadlog", "id, number, name",
                new QFilter[] {qf.and(qf1)});
        return query;
    }

    public DynamicObject querySchemeById(Long id, Long modelId) {
        QFilter qf = new QFilter("id", QCP.equals, id);
        QFilter qf1 = new QFilter("model", QCP.equals, modelId);
        DynamicObject query = QueryServiceHelper.queryOne("eb_datauploadscheme", "id, number, name, srcbusinessmodel, "
                        + "trgbusinessmodel, description, state, enable, model",
                new QFilter[] {qf.and(qf1)});
        return query;
    }

    public DynamicObjectCollection querySchemeDimMapById(Long id, Long modelId) {
        QFilter qf = new QFilter("id", QCP.equals, id);
        QFilter qf1 = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_datauploadscheme", DataUploadServiceHelper.DIMFIELDS,
                new QFilter[] {qf.and(qf1)});
        return query;
    }

    public DynamicObjectCollection querySchemeAccMapById(Long id, Long modelId) {
        QFilter qf = new QFilter("id", QCP.equals, id);
        QFilter qf1 = new QFilter("model", QCP.equals, modelId);
        // Rows are sorted by accountentryentity.seq, so account mappings come back in entry order.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_datauploadscheme", DataUploadServiceHelper.ACCOUNTFIELDS,
                new QFilter[] {qf.and(qf1)}, "accountentryentity.seq");
        return query;
    }

}
