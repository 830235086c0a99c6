package kd.epm.eb.formplugin.sonmodel;

public interface BgmdMainSubController {

    default String getMainSubModelNumber() {
        // GAP: body to write
        return null;
    }
}
