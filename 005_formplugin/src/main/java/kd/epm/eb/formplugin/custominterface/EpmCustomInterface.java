package kd.epm.eb.formplugin.custominterface;

/**
 * A plugin of a customer that tells the adjustment bills how to behave. By default the
 * organization of the bill is checked.
 */
public class EpmCustomInterface {

    public Boolean isCheckOrg() {
        return Boolean.TRUE;
    }
}
