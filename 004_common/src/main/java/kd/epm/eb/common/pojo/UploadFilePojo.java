/*
 * Holds an uploaded import file's name and address as strings. Both stay null until set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 导入时上传的文件：名称与地址。
 */
public class UploadFilePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameString;
    /**
     * 文件地址
     */
    private String urlString;

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * Stores the address as given, without checking its form.
     */
    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
