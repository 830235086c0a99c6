/*
 * Wraps the platform DataMutex to take, release and inspect exclusive locks keyed by data object
 * id, entity key and operation key. Each call opens its own DataMutex in try-with-resources and
 * closes it before returning, so no handle is kept between calls. A lock from request is released
 * with the same id, entity key and operation key. request and getLockInfo both build the group id
 * as "op_" plus the operation key.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.io.IOException;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

public class MutexServiceHelper {

	// 业务模型id
	public final static String MUTEX_DATAOBJID = "dataObjId";
	// 组id
	public final static String MUTEX_GROUPID = "groupId";
	// 实体类型id
	public final static String MUTEX_ENTITYKEY = "entityKey";
	// 操作id
	public final static String MUTEX_OPERATIONKEY = "operationKey";

	/**
	 * <pre>
	 * @description 
	 * 排它锁 接口调用
	 * @return  false--表示申请锁不成功,true表示申请锁成功.
	 * </pre>
	 */
	public static boolean request(final String id, final String entityKey, final String opKey) {
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			// The group id is "op_" + opKey, so opKey "save" locks under group "op_save". release
			// must later get the same id, entity key and operation key.
			return dataMutex.require(id, "op_" + opKey, entityKey, opKey, true);
		} catch (final IOException e) {
            // If closing the mutex throws IOException, the call ends with this RuntimeException
            // and the result of require is not returned.
            throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
	}

	/**
	 * <pre>
	 * @description 
	 * 排它锁 接口释放锁
	 * @return  true表示释放锁成功,false表示释放锁失败。
	 * </pre>
	 */
	public static boolean release(final String id, final String entityKey, final String operationKey) {
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			// Unlike request, no "op_" group id is passed here, only the id, entity key and
			// operation key.
			return dataMutex.release(id, entityKey, operationKey);
		} catch (final IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
	}

	/**
	 * <pre>
	 * @description 
	 * 排它锁 获取锁信息
	 * </pre>
	 */
	public static Map<String, String> getLockInfo(final String id, final String entityKey, final String operationkey) {
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			// Uses the same "op_" prefix as request, so it looks up the group that request locked.
			return dataMutex.getLockInfo(id, "op_" + operationkey, entityKey);
		} catch (final IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
	}

}
