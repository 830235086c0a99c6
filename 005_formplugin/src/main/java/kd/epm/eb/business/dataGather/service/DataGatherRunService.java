/*
 * Starts data collection for the given execution plans. For every enabled scheme of each plan, it
 * calls the gatherData method of the EbDataGatherService exposed by the scheme's own cloud and
 * application. Plans are loaded with DataCollectionService and their enabled scheme ids resolved
 * per plan. The calls run one after another in the calling thread.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Runs data collection for execution plans: every enabled collection scheme of a plan is handed
 * to the data collection service of the application the scheme belongs to.
 */
public class DataGatherRunService {

    private static final Log log = LogFactory.getLog(DataGatherRunService.class);

    /** The service each source application offers for collecting data into a model. */
    private static final String GATHER_SERVICE = "EbDataGatherService";

    private static final String GATHER_METHOD = "gatherData";

    private static final DataGatherRunService INSTANCE = new DataGatherRunService();

    private DataGatherRunService() {
    }

    public static DataGatherRunService getInstance() {
        return INSTANCE;
    }

    public void doDataGatherRun(Long modelId, List<Long> executeIds, DataGatherHandCallParam param) {
        // Nothing to run for a null or empty list.
        if (executeIds == null || executeIds.isEmpty()) {
            return;
        }
        DynamicObject[] executes = DataCollectionService.getQueryExecuteProject(executeIds);
        for (DynamicObject execute : executes) {
            // Each plan is resolved again within the model, so plans from another model, or with
            // only disabled schemes, are skipped.
            List<Long> configIds = DataCollectionService.getExecuteConfigIds(modelId, execute.getLong("id"));
            if (configIds.isEmpty()) {
                continue;
            }
            DynamicObjectCollection configs = QueryServiceHelper.query(DataCollectionService.COLLECTION_CONFIG,
                    "id,number,apprecord.appnumber,apprecord.cloudnumber", new QFilter("id", "in", configIds).toArray());
            for (DynamicObject config : configs) {
                String cloud = config.getString("apprecord.cloudnumber");
                String app = config.getString("apprecord.appnumber");
                // Schemes without both a cloud and an application number cannot be dispatched;
                // they are logged and skipped.
                if (StringUtils.isEmpty(cloud) || StringUtils.isEmpty(app)) {
                    log.warn("data gather: scheme " + config.getString("number") + " has no application.");
                    continue;
                }
                log.info("data gather: model " + modelId + ", execute " + execute.getLong("id") + ", scheme " + config.getString("number"));
                // Arguments are the model id, the scheme id and the manual-run parameters. An
                // exception from one call is not caught here, so it ends the run for the remaining
                // schemes and plans.
                DispatchServiceHelper.invokeBizService(cloud, app, GATHER_SERVICE, GATHER_METHOD,
                        new Object[]{modelId, config.getLong("id"), param});
            }
        }
    }
}
