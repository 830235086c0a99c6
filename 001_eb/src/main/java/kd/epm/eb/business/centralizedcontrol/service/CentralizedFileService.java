/*
 * Declares three operations on centralized-control data for a model, each driven by a form view
 * and its page cache: export of selected ids, import, and template download.
 */
package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 集中控制数据的导出、导入及模板下载
 */
public interface CentralizedFileService {

    void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId);

    void importExcel(IPageCache pageCache, IFormView view, long modelId);

    void downLoadExcel(IFormView view, IPageCache pageCache, long modelId);
}
