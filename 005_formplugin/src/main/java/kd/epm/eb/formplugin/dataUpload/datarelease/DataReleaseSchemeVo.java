/*
 * A serializable data holder for one data release scheme. A scheme has header fields (id, number,
 * name, source model, source business model, enabled flag, remark) and a list of DataReleaseParam.
 * Each DataReleaseParam describes one target: model, business model, org view, receiving version
 * and data type, and message receivers. Each target in turn holds a list of DimMappingEntry rows.
 * Both nested classes also implement Serializable, so a whole scheme tree can be serialized as one
 * object. The index helpers treat -1 and any index at or past the list size as "no valid row".
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数据下达方案
 **/
public class DataReleaseSchemeVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 体系
     */
    private Long srcModel;
    /**
     * 来源业务模型
     */
    private Long srcBizModel;

    /**
     * 是否启用
     */
    private boolean status;
    /**
     * 备注
     */
    private String desc;
    /**
     * 下达参数
     */
    private List<DataReleaseParam> dataReleaseParams;

    /**
     * Only srcModel is set here. The parameter list starts empty with room for ten, and every
     * other field stays null or false until its setter is called.
     */
    public DataReleaseSchemeVo(Long srcModel) {
        this.dataReleaseParams = new ArrayList<>(10);
        this.srcModel = srcModel;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSrcModel() {
        return srcModel;
    }

    public void setSrcModel(Long srcModel) {
        this.srcModel = srcModel;
    }

    public Long getSrcBizModel() {
        return srcBizModel;
    }

    public void setSrcBizModel(Long srcBizModel) {
        this.srcBizModel = srcBizModel;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<DataReleaseParam> getDataReleaseParams() {
        return dataReleaseParams;
    }

    /**
     * The list passed in replaces the one created by the constructor. addDataReleaseParam,
     * removeDataReleaseParam and getDataReleaseParamByIndex all then work on the new list.
     */
    public void setDataReleaseParams(List<DataReleaseParam> dataReleaseParams) {
        this.dataReleaseParams = dataReleaseParams;
    }

    /**
     * A null parameter is ignored without error, so the list never receives null entries through
     * this method.
     */
    public void addDataReleaseParam(DataReleaseParam dataReleaseParam) {
        if (dataReleaseParam != null) {
            this.dataReleaseParams.add(dataReleaseParam);
        }
    }
    /**
     * Index -1 and indexes at or past the size are silently ignored. For example, with two params,
     * remove(2) does nothing, while remove(1) drops the second one and shifts nothing after it.
     */
    public void removeDataReleaseParam(int index) {
        if (index != -1 && this.dataReleaseParams.size() > index) {
            this.dataReleaseParams.remove(index);
        }
    }
    /**
     * Guards the same way as removeDataReleaseParam but fails loudly: index -1 or an index at or
     * past the size raises a KDBizException instead of returning null.
     */
    public DataReleaseParam getDataReleaseParamByIndex(int index) {
        if (index == -1 || this.dataReleaseParams.size() <= index) {
            throw new KDBizException(ResManager.loadKDString("数据选择错误，请联系管理员。"
                    , "", "epm-eb-formplugin"));
        }
        return dataReleaseParams.get(index);
    }

    /**
     * One release target of the scheme. The ids reference the target model, business model, org
     * view, version and data type. msgReceivers is kept as a single string, which the list page
     * turns into user names through DataReleaseUtils.getUserNameStrByIdStr.
     */
    public static class DataReleaseParam implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * id
         */
        private Long id;
        /**
         * 目标体系
         */
        private Long tarModel;
        /**
         * 目标业务模型
         */
        private Long tarBizModel;
        /**
         * 目标组织
         */
        private Long tarOrgView;
        /**
         * 接收数据版本
         */
        private Long receiveVersion;
        /**
         * 接收数据类型
         */
        private Long receiveDatatype;
        /**
         * 消息接收人
         */
        private String msgReceivers;

        /**
         * The dimension mappings for this target. The constructor creates the list empty, so it is
         * never null unless replaced through setDimMappingEntryList.
         */
        private List<DimMappingEntry> dimMappingEntryList;

        /**
         * Every scalar field is assigned directly from the arguments, with no checks, so any of
         * them may be null.
         */
        public DataReleaseParam(Long id, Long tarModel, Long tarBizModel, Long tarOrgView, Long receiveVersion, Long receiveDatatype, String msgReceivers) {
            this.dimMappingEntryList = new ArrayList<>(10);
            this.id = id;
            this.tarModel = tarModel;
            this.tarBizModel = tarBizModel;
            this.tarOrgView = tarOrgView;
            this.receiveVersion = receiveVersion;
            this.receiveDatatype = receiveDatatype;
            this.msgReceivers = msgReceivers;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getTarModel() {
            return tarModel;
        }

        public void setTarModel(Long tarModel) {
            this.tarModel = tarModel;
        }

        public Long getTarBizModel() {
            return tarBizModel;
        }

        public void setTarBizModel(Long tarBizModel) {
            this.tarBizModel = tarBizModel;
        }

        public Long getTarOrgView() {
            return tarOrgView;
        }

        public void setTarOrgView(Long tarOrgView) {
            this.tarOrgView = tarOrgView;
        }

        public Long getReceiveVersion() {
            return receiveVersion;
        }

        public void setReceiveVersion(Long receiveVersion) {
            this.receiveVersion = receiveVersion;
        }

        public Long getReceiveDatatype() {
            return receiveDatatype;
        }

        public void setReceiveDatatype(Long receiveDatatype) {
            this.receiveDatatype = receiveDatatype;
        }

        public String getMsgReceivers() {
            return msgReceivers;
        }

        public void setMsgReceivers(String msgReceivers) {
            this.msgReceivers = msgReceivers;
        }

        public List<DimMappingEntry> getDimMappingEntryList() {
            return dimMappingEntryList;
        }

        public void setDimMappingEntryList(List<DimMappingEntry> dimMappingEntryList) {
            this.dimMappingEntryList = dimMappingEntryList;
        }

        /**
         * One dimension mapping row inside a target. It links a source dimension to a target
         * dimension and target member, together with the mapOnly flag, a memberMap id, a target
         * member type and a member exclusion string. It has only the default constructor, so every
         * field starts as null, or false for mapOnly, until its setter is called.
         */
        public static class DimMappingEntry implements Serializable {
            private static final long serialVersionUID = 1L;

            private Long id;
            private Long srcDimension;
            private Long tarDimension;
            private Long tarMember;
            private boolean mapOnly;
            private Long memberMap;
            private String tarMemberType;
            private String memberExclude;

            public Long getId() {
                return id;
            }

            public void setId(Long id) {
                this.id = id;
            }

            public Long getSrcDimension() {
                return srcDimension;
            }

            public void setSrcDimension(Long srcDimension) {
                this.srcDimension = srcDimension;
            }

            public void setTarMember(Long tarMember) {
                this.tarMember = tarMember;
            }

            public Long getTarDimension() {
                return tarDimension;
            }

            public void setTarDimension(Long tarDimension) {
                this.tarDimension = tarDimension;
            }

            public boolean isMapOnly() {
                return mapOnly;
            }

            public Long getTarMember() {
                return tarMember;
            }

            public void setMapOnly(boolean mapOnly) {
                this.mapOnly = mapOnly;
            }

            public Long getMemberMap() {
                return memberMap;
            }

            public void setMemberMap(Long memberMap) {
                this.memberMap = memberMap;
            }

            public String getTarMemberType() {
                return tarMemberType;
            }

            public void setTarMemberType(String tarMemberType) {
                this.tarMemberType = tarMemberType;
            }

            public String getMemberExclude() {
                return memberExclude;
            }

            public void setMemberExclude(String memberExclude) {
                this.memberExclude = memberExclude;
            }
        }
    }

}
