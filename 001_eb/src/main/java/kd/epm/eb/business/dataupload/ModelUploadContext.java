/*
 * Holds the state of a model upload run as mutable references: two IModelCacheHelper instances,
 * the srcbiz and tarbiz objects, the dimmapentity collection, and the ModeluploadMapperInfo
 * entries both as a list and as a Long-keyed map. No field is filled or validated here. Callers
 * set each one and read it back later, and nothing keeps the list and the map in step.
 */
package kd.epm.eb.business.dataupload;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.dataupload.entity.ModeluploadMapperInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ModelUploadContext {

	private IModelCacheHelper srcModelCache;

	private IModelCacheHelper tarModelCache;

	private DynamicObject srcbiz;

	private DynamicObject tarbiz;

	private DynamicObjectCollection dimmapentity;

	/**
	 * Defaults to an immutable empty list, so the getter returns an empty list rather than null
	 * before setMapperInfoList runs; adding to it in place throws UnsupportedOperationException.
	 */
	private List<ModeluploadMapperInfo> mapperInfoList = Collections.emptyList();

	private Map<Long, ModeluploadMapperInfo> mapperInfoMap = Collections.emptyMap();

	/**
	 * Leaves both caches, srcbiz, tarbiz and dimmapentity null until their setters run.
	 */
	public ModelUploadContext() {
	}

	public ModelUploadContext(IModelCacheHelper srcModelCache,IModelCacheHelper tarModelCache) {
		this.srcModelCache = srcModelCache;
		this.tarModelCache = tarModelCache;
	}

	public IModelCacheHelper getSrcModelCache() {
		return srcModelCache;
	}

	public void setSrcModelCache(IModelCacheHelper srcModelCache) {
		this.srcModelCache = srcModelCache;
	}

	public IModelCacheHelper getTarModelCache() {
		return tarModelCache;
	}

	public void setTarModelCache(IModelCacheHelper tarModelCache) {
		this.tarModelCache = tarModelCache;
	}

	public DynamicObject getSrcbiz() {
		return srcbiz;
	}

	public void setSrcbiz(DynamicObject srcbiz) {
		this.srcbiz = srcbiz;
	}

	public DynamicObject getTarbiz() {
		return tarbiz;
	}

	public void setTarbiz(DynamicObject tarbiz) {
		this.tarbiz = tarbiz;
	}

	public DynamicObjectCollection getDimmapentity() {
		return dimmapentity;
	}

	public void setDimmapentity(DynamicObjectCollection dimmapentity) {
		this.dimmapentity = dimmapentity;
	}

	public List<ModeluploadMapperInfo> getMapperInfoList() {
		return mapperInfoList;
	}

	public void setMapperInfoList(List<ModeluploadMapperInfo> mapperInfoList) {
		this.mapperInfoList = mapperInfoList;
	}

	public Map<Long, ModeluploadMapperInfo> getMapperInfoMap() {
		return mapperInfoMap;
	}

	public void setMapperInfoMap(Map<Long, ModeluploadMapperInfo> mapperInfoMap) {
		this.mapperInfoMap = mapperInfoMap;
	}
}
