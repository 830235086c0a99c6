package kd.epm.eb.business.rpa;

public class RpaConstants {

    public enum FileType {
        XLS;
    
        public Object getValue() {
            // GAP: body to write
            return null;
        }
}


    public enum RpaLogType {
        MANUAL, RPA;
    }


    public enum Status {
        ENABLE, DISABLE;
    
        public boolean getBoolVal() {
            // GAP: body to write
            return false;
        }
}

}
