package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface CentralizedFileService {

    default void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId) {
        // GAP: body to write
    }

    default void importExcel(IPageCache pageCache, IFormView view, long modelId) {
        // GAP: body to write
    }

    default void downLoadExcel(IFormView view, IPageCache pageCache, long modelId) {
        // GAP: body to write
    }
}
