package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;

public class ExcelDimRangeUserInfo {

    public void setUserInfoEntry(List userInfoEntrys) {
        // GAP: body to write
    }

    public void setPosition(String entryValue) {
        // GAP: body to write
    }

    public void setDeptId(Long deptId) {
        // GAP: body to write
    }

    public void setDeptNumber(String deptNumber) {
        // GAP: body to write
    }

    public void setDeptName(String deptName) {
        // GAP: body to write
    }

    public void setCompId(Long compId) {
        // GAP: body to write
    }

    public void setCompNumber(String compNumber) {
        // GAP: body to write
    }

    public void setCompName(String compName) {
        // GAP: body to write
    }

    public void setUserPicsUrl(String userPicsUrl) {
        // GAP: body to write
    }

    public Object getDeptId() {
        // GAP: body to write
        return null;
    }

    public static class ExcelDimRangeUserInfoEntry {

        public void setCompanyId(long companyId) {
            // GAP: body to write
        }

        public void setCompanyName(Object companyName) {
            // GAP: body to write
        }

        public void setCompanyNummber(Object companyNummber) {
            // GAP: body to write
        }

        public void setDepartmentId(long departmentId) {
            // GAP: body to write
        }

        public void setDepartmentName(Object departmentName) {
            // GAP: body to write
        }

        public void setDepartmentNummber(Object departmentNummber) {
            // GAP: body to write
        }

        public void setDepartmentFullName(Object departmentFullName) {
            // GAP: body to write
        }

        public void setIspartjob(int ispartjob) {
            // GAP: body to write
        }

        public void setPosition(String position) {
            // GAP: body to write
        }

        public void setIsIncharge(int isIncharge) {
            // GAP: body to write
        }

        public void setIsChecked(int isChecked) {
            // GAP: body to write
        }

        public Object getDepartmentId() {
            // GAP: body to write
            return null;
        }
    }

}
