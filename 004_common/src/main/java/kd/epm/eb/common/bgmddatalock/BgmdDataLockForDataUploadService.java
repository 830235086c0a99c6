/*
 * Offers one shared instance whose lockData gets or creates the model cache for the lock's model
 * id. It then reads the source business model, the source version number and the Version
 * dimension. It returns nothing and stores none of these values.
 */
package kd.epm.eb.common.bgmddatalock;

import kd.epm.eb.common.bgmddatalock.domain.DataUploadLock;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * ClassName: BgmdDataLockForDataUploadService 
 * Description: 数据上传 数据锁服务
 */
public class BgmdDataLockForDataUploadService {

    private static final BgmdDataLockForDataUploadService SERVICE = new BgmdDataLockForDataUploadService();

    public static  BgmdDataLockForDataUploadService getInstance() {
        return SERVICE;
    }


    public void lockData(  DataUploadLock dataUploadLock ) {

        // getOrCreate means a model cache can be created here for a model that has none yet.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataUploadLock.getModelId());
        dataUploadLock.getSrcBusinessModel();
        dataUploadLock.getSrcVersionNumber();
        modelCache.getDimension( SysDimensionEnum.Version.getNumber());

    }

}
