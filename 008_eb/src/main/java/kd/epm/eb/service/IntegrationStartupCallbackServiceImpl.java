/*
 * Hands the callback map on unchanged to the shared DataIntegrationDataService instance, which
 * does all the work; nothing here checks or catches.
 */
package kd.epm.eb.service;

import java.util.Map;

import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;

/**
 * 数据集成采集：集成云启动方案执行成功后的回调（msvc://epm.eb.IntegrationStartupCallbackService.successCallback），
 * 将复制到临时表的数据按采集方案的映射写入多维数据集
 */
public class IntegrationStartupCallbackServiceImpl {

    /**
     * @param callbackMap 启动方案的执行结果：trigger_id 及复制的条数
     */
    public void successCallback(Map<String, Object> callbackMap) {
        DataIntegrationDataService.getInstance().handleInputData(callbackMap);
    }
}
