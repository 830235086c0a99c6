/*
 * String keys for the buttons, toolbar items, fields and containers of the data-lock case forms,
 * plus one integer size constant.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public interface DataLockConstant {


    String BTN_RESET = "btnreset";
    String BTN_QUERY = "btnquery";
    String BTN_SAVECASE = "btnsavecase";
    String BTN_NEWCASE = "btnnewcase";

    String BAR_SAVE ="barsave";

    String BAR_SETDEFAULT="barsetdefault";
    String BAR_DELETE ="bardelete";
    String BAR_RESET = "barreset";
    String BAR_EXIT= "barexit";

    /**
     * Field keys of the case entity; the four dimension keys match the property names the service
     * reads and writes.
     */
    String MODEL = "model";
    String BIZMODEL = "bizmodel";
    String ENTITYVIEW = "entityview";
    String PERIOD = "period";
    String VERSION = "version";
    String DATATYPE = "datatype";
    String AUDITTRAIL = "audittrail";

    String CASENAME = "casename";

    String CHANGE_MODEL = "changeModel";

    String KEY_MYFIELDCONTAINER = "myfieldcontainer";
    String KEY_AUTOBUTTON = "autobutton_";
    /**
     * Same value as CASENAME, so both names resolve to the same key.
     */
    String CASE_NAME = "casename";
    String entryentity = "entryentity";

    String NUMBER = "number";
    String NAME = "name";

    int PREBUTTONSIZE = 60;

    String toolbarap = "toolbarap";
    String flexpanelap4 = "flexpanelap4";
}
