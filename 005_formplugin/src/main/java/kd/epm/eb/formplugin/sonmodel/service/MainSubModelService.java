package kd.epm.eb.formplugin.sonmodel.service;

public class MainSubModelService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
