/*
 * Builds a dimension member export plugin by passing every argument unchanged to its constructor.
 * Each call returns a new instance.
 */
package kd.epm.eb.cube.dimension;

/**
 * 维度相关处理类的工厂.
 */
public class DimensionFactory {

    public static ImportAndExport.Export.DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long dimensionId, String dimensionNumber, String dimensionName, String bizAppId, long modelId, Long cataId) {
        return new ImportAndExport.Export.DimMemberExportBasePlugin(memberKey, dimensionId, dimensionNumber, dimensionName, bizAppId, modelId, cataId);
    }
}
