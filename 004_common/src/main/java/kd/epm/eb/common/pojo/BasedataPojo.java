package kd.epm.eb.common.pojo;

public class BasedataPojo {

    public BasedataPojo() {
        // GAP: body to write
    }

    public BasedataPojo(Long id, String name, String number) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
