package kd.epm.eb.business.servicehelper;

import java.util.List;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;

public class EbBatchSave {

    public void open(String value, SaveCommandInfo saveCommandInfo) {
        // GAP: body to write
    }

    public void add(List dimesnionNums, BgData bgData, Object value) {
        // GAP: body to write
    }

    public void flush() {
        // GAP: body to write
    }

    public void close() {
        // GAP: body to write
    }

    public void add(List dimesnionNums, BgData bgData) {
        // GAP: body to write
    }
}
