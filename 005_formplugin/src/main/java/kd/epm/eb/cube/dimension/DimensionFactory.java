package kd.epm.eb.cube.dimension;

public class DimensionFactory {

    public static ImportAndExport.Export.DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long dimensionId, String dimensionNumber, String dimensionName, String bizAppId, long modelId, Long cataId) {
        // GAP: body to write
        return null;
    }
}
