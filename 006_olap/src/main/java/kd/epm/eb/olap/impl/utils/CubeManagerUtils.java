/*
 * Creates a KDCube for a model id, fills its number, alias and a show-number property from the
 * cached model object, and keeps one shared instance of each Check class as a constant.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCube;
import kd.epm.eb.olap.impl.utils.check.CheckCube;
import kd.epm.eb.olap.impl.utils.check.CheckDataset;
import kd.epm.eb.olap.impl.utils.check.CheckDimension;
import kd.epm.eb.olap.impl.utils.check.CheckMember;
import kd.epm.eb.olap.impl.utils.check.CheckView;

public class CubeManagerUtils {

	/**
	 * 根据cubeId加载cube
	 * @param cubeId
	 * @param server
	 * @return
	 */
    public static IKDCube loadCube(Long cubeId,IKDOlapServer server) {
        
        // Null is tested before the unboxing comparison with 0, so both cases give KDBizException
        // instead of a NullPointerException.
        if(cubeId == null || 0 == cubeId){
            throw new KDBizException("error parameter! cubeId is null or 0.");
        }
        IKDCube cube = new KDCube(cubeId.toString(),server);
        // The number, the alias and the MODEL_CUBE_SHOWNUMBER property come from
        // getModelCache().getModelobj(), taken from its cube number, its name and its number
        // respectively.
        cube.setNumber(cube.getModelCache().getModelobj().getCubeNumber());
        cube.setAlias(cube.getModelCache().getModelobj().getName());
        cube.getProperties().setPropertyValue("MODEL_CUBE_SHOWNUMBER", new KDValue(cube.getModelCache().getModelobj().getNumber()));
        return cube;
    }
    
	public static final CheckCube CHECK_CUBE = new CheckCube();

	public static final CheckDimension CHECK_DIMENSION = new CheckDimension();
	
	public static final CheckMember CHECK_MEMBER = new CheckMember();

	public static final CheckView CHECK_VIEW = new CheckView();

	public static final CheckDataset CHECK_DATASET = new CheckDataset();

}
