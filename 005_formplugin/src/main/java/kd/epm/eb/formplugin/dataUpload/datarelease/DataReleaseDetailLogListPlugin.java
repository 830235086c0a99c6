/*
 * Restricts the release detail log list to a single release log, target model and target business
 * model. The three ids arrive as custom parameters from the caller.
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据拆分 - 到报表规则日志界面
 */
public class DataReleaseDetailLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Long dataReleaseLogId = (Long) getView().getFormShowParameter().getCustomParam("dataReleaseLogId");
        Long tarmodel = (Long) getView().getFormShowParameter().getCustomParam("tarmodel");
        Long tarbizmodel = (Long) getView().getFormShowParameter().getCustomParam("tarbizmodel");
        // 通过数据发布日志ID、目标模型、目标业务模型过滤
        if (IDUtils.isNull(dataReleaseLogId) || IDUtils.isNull(tarmodel) || IDUtils.isNull(tarbizmodel)) {
            // If any of the three ids is missing, no filter is added, so the list shows every
            // detail log row.
            return;
        }
        e.getQFilters().add(new QFilter("datareleaselog","=",dataReleaseLogId));
        e.getQFilters().add(new QFilter("tarmodel","=",tarmodel));
        e.getQFilters().add(new QFilter("tarbizmodel","=",tarbizmodel));
    }
}
