/*
 * Describes one import operation: its type, whether a template can be downloaded, how many files
 * and which file types are accepted, the uploaded files, and an optional custom check given as a
 * class name plus a parameter string. The class only stores these values. It does not check the
 * uploaded files against the limit or the type set, so the code that reads it must apply those
 * rules.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Set;

/**
 * 导入 pojo
 */

public class ImportPojo {
    private String importTypeString;// 导入类型
    private Boolean supportDownloadTemplateBoolean;//支持下载模板
    /**
     * This is a boxed Integer, so it can be null. Unboxing it to compare with a file count throws
     * NullPointerException if it was never set.
     */
    private Integer maximumQuantityInteger;//能导入最大文件数
    /**
     * Membership is decided by String equality, so type names differing only in letter case count
     * as different entries.
     */
    private Set<String> supportFileTypeStringSet;//支持的导入类型
    private List<UploadFilePojo> uploadFilePojoList;//导入文件信息
    private String checkClassNameString;//自定义检查的类名
    private String checkParamString;//自定义检查类参数

    public String getImportTypeString() {
        return importTypeString;
    }

    public void setImportTypeString(String importTypeString) {
        this.importTypeString = importTypeString;
    }

    public Boolean getSupportDownloadTemplateBoolean() {
        return supportDownloadTemplateBoolean;
    }

    public void setSupportDownloadTemplateBoolean(Boolean supportDownloadTemplateBoolean) {
        this.supportDownloadTemplateBoolean = supportDownloadTemplateBoolean;
    }

    public Integer getMaximumQuantityInteger() {
        return maximumQuantityInteger;
    }

    public void setMaximumQuantityInteger(Integer maximumQuantityInteger) {
        this.maximumQuantityInteger = maximumQuantityInteger;
    }

    public Set<String> getSupportFileTypeStringSet() {
        return supportFileTypeStringSet;
    }

    public void setSupportFileTypeStringSet(Set<String> supportFileTypeStringSet) {
        this.supportFileTypeStringSet = supportFileTypeStringSet;
    }

    public List<UploadFilePojo> getUploadFilePojoList() {
        return uploadFilePojoList;
    }

    public void setUploadFilePojoList(List<UploadFilePojo> uploadFilePojoList) {
        this.uploadFilePojoList = uploadFilePojoList;
    }

    public String getCheckClassNameString() {
        return checkClassNameString;
    }

    public void setCheckClassNameString(String checkClassNameString) {
        this.checkClassNameString = checkClassNameString;
    }

    public String getCheckParamString() {
        return checkParamString;
    }

    public void setCheckParamString(String checkParamString) {
        this.checkParamString = checkParamString;
    }
}
