/*
 * Pairs an id with srcViewId and tarViewId and holds a list of ModeluploadMemberMapper entries
 * alongside them; ModelUploadContext keeps these objects in its list and map.
 */
package kd.epm.eb.business.dataupload.entity;

import java.util.List;

public class ModeluploadMapperInfo {

	private Long id;

	private Long srcViewId;

	private Long tarViewId;

	/**
	 * Unlike the list in ModelUploadContext, this one starts as null, so callers must set it or
	 * check for null before iterating.
	 */
	private List<ModeluploadMemberMapper> mapperList;

	public ModeluploadMapperInfo() {
	}

	public ModeluploadMapperInfo(Long id, Long srcViewId, Long tarViewId) {
		super();
		this.id = id;
		this.srcViewId = srcViewId;
		this.tarViewId = tarViewId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSrcViewId() {
		return srcViewId;
	}

	public void setSrcViewId(Long srcViewId) {
		this.srcViewId = srcViewId;
	}

	public Long getTarViewId() {
		return tarViewId;
	}

	public void setTarViewId(Long tarViewId) {
		this.tarViewId = tarViewId;
	}

	public List<ModeluploadMemberMapper> getMapperList() {
		return mapperList;
	}

	public void setMapperList(List<ModeluploadMemberMapper> mapperList) {
		this.mapperList = mapperList;
	}
}
