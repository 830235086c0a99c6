package kd.epm.eb.cube.dimension;

import java.util.List;
import java.util.Map;

public class ImportAndExport {

    public static class CustomEntity {

        public String getNumber() {
            // GAP: body to write
            return null;
        }

        public List<ImportAndExport.CustomEntity> getParent() {
            // GAP: body to write
            return null;
        }

        public void setNumber(String number) {
            // GAP: body to write
        }

        public void setName(String name) {
            // GAP: body to write
        }

        public void setParent(List parent) {
            // GAP: body to write
        }

        public String getName() {
            // GAP: body to write
            return null;
        }

        public Long getId() {
            // GAP: body to write
            return null;
        }

        public Long getProperty() {
            // GAP: body to write
            return null;
        }

        public void setId(Long id) {
            // GAP: body to write
        }

        public void setSource(int source) {
            // GAP: body to write
        }

        public void setProperty(Long property) {
            // GAP: body to write
        }

        public void setDseq(int dseq) {
            // GAP: body to write
        }
    }


    public static class Export {

        public static class DimMemberExportBasePlugin {

            public String exportData() {
                // GAP: body to write
                return null;
            }
        }

    }


    public static class MemberEntity {

        public void setNumber(String number) {
            // GAP: body to write
        }

        public void setId(Long id) {
            // GAP: body to write
        }

        public void setName(String name) {
            // GAP: body to write
        }

        public void setParentnumber(Object value) {
            // GAP: body to write
        }

        public void setLongnumber(Object longnumber) {
            // GAP: body to write
        }

        public String getLongnumber() {
            // GAP: body to write
            return null;
        }

        public void setLevel(Object level) {
            // GAP: body to write
        }

        public int getLevel() {
            // GAP: body to write
            return 0;
        }

        public void setDseq(Object dseq) {
            // GAP: body to write
        }

        public void setParent(Object parent) {
            // GAP: body to write
        }

        public void setIsleaf(boolean isleaf) {
            // GAP: body to write
        }

        public List<ImportAndExport.MemberEntity> getChildren() {
            // GAP: body to write
            return null;
        }

        public Map<String, Object> getData() {
            // GAP: body to write
            return null;
        }

        public void setRowIndex(int rowIndex) {
            // GAP: body to write
        }

        public Long getId() {
            // GAP: body to write
            return null;
        }

        public String getNumber() {
            // GAP: body to write
            return null;
        }

        public String getName() {
            // GAP: body to write
            return null;
        }

        public ImportAndExport.MemberEntity getParent() {
            // GAP: body to write
            return null;
        }

        public int getDseq() {
            // GAP: body to write
            return 0;
        }

        public boolean isIsleaf() {
            // GAP: body to write
            return false;
        }

        public String getParentnumber() {
            // GAP: body to write
            return null;
        }

        public void setAggoprt(String aggoprt) {
            // GAP: body to write
        }

        public int getRowIndex() {
            // GAP: body to write
            return 0;
        }

        public boolean isDisable() {
            // GAP: body to write
            return false;
        }

        public Object getDescription() {
            // GAP: body to write
            return null;
        }

        public void setDisable(boolean disable) {
            // GAP: body to write
        }

        public void setDescription(String _description) {
            // GAP: body to write
        }
    }

}
