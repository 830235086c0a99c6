/*
 * Describes the submitting user for an Excel report submit. It holds the current position,
 * department and company (each with id, number and name), a picture URL, and a list of the user's
 * posts as nested entries. Both classes are serializable beans without logic, and an entry is
 * marked as the selected one through isChecked.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.io.Serializable;
import java.util.List;

/**
 * Excel 插件提交报表时的提交人信息：岗位、部门、公司、头像和全部任职，供选择提交部门。
 */
public class ExcelDimRangeUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until set; each entry describes one post of the user.
     */
    private List<ExcelDimRangeUserInfoEntry> userInfoEntry;

    private String position;

    /**
     * The department and company ids here are boxed Long and may be null, unlike the primitive ids
     * in the entries, which read 0 when unset.
     */
    private Long deptId;

    private String deptNumber;

    private String deptName;

    private Long compId;

    private String compNumber;

    private String compName;

    /**
     * The picture URL is stored exactly as given.
     */
    private String userPicsUrl;

    public List<ExcelDimRangeUserInfoEntry> getUserInfoEntry() {
        return userInfoEntry;
    }

    public void setUserInfoEntry(List<ExcelDimRangeUserInfoEntry> userInfoEntry) {
        this.userInfoEntry = userInfoEntry;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getDeptNumber() {
        return deptNumber;
    }

    public void setDeptNumber(String deptNumber) {
        this.deptNumber = deptNumber;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Long getCompId() {
        return compId;
    }

    public void setCompId(Long compId) {
        this.compId = compId;
    }

    public String getCompNumber() {
        return compNumber;
    }

    public void setCompNumber(String compNumber) {
        this.compNumber = compNumber;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getUserPicsUrl() {
        return userPicsUrl;
    }

    public void setUserPicsUrl(String userPicsUrl) {
        this.userPicsUrl = userPicsUrl;
    }

    /**
     * 提交人的一条任职：组织、部门、岗位及是否兼职、是否负责人、是否为当前选中的部门（0/1）。
     */
    public static class ExcelDimRangeUserInfoEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A primitive long, so an entry built without setting it reports company id 0.
         */
        private long companyId;

        private String companyName;

        private String companyNummber;

        /**
         * Like companyId, this reads 0 when it is not set.
         */
        private long departmentId;

        private String departmentName;

        private String departmentNummber;

        /**
         * Set separately from departmentName, and nothing keeps the two consistent.
         */
        private String departmentFullName;

        /**
         * An int flag that is 0 when unset, so an entry whose flag was never set reads as not a
         * part-time post.
         */
        private int ispartjob;

        private String position;

        /**
         * Uses the same int convention, so the default of 0 reads as not in charge.
         */
        private int isIncharge;

        /**
         * A default of 0 means unchecked, and nothing here limits how many entries can be set to
         * 1.
         */
        private int isChecked;

        public long getCompanyId() {
            return companyId;
        }

        public void setCompanyId(long companyId) {
            this.companyId = companyId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getCompanyNummber() {
            return companyNummber;
        }

        public void setCompanyNummber(String companyNummber) {
            this.companyNummber = companyNummber;
        }

        public long getDepartmentId() {
            return departmentId;
        }

        public void setDepartmentId(long departmentId) {
            this.departmentId = departmentId;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }

        public String getDepartmentNummber() {
            return departmentNummber;
        }

        public void setDepartmentNummber(String departmentNummber) {
            this.departmentNummber = departmentNummber;
        }

        public String getDepartmentFullName() {
            return departmentFullName;
        }

        public void setDepartmentFullName(String departmentFullName) {
            this.departmentFullName = departmentFullName;
        }

        public int getIspartjob() {
            return ispartjob;
        }

        public void setIspartjob(int ispartjob) {
            this.ispartjob = ispartjob;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public int getIsIncharge() {
            return isIncharge;
        }

        public void setIsIncharge(int isIncharge) {
            this.isIncharge = isIncharge;
        }

        public int getIsChecked() {
            return isChecked;
        }

        public void setIsChecked(int isChecked) {
            this.isChecked = isChecked;
        }
    }

}
