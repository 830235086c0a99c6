/*
 * Wires model filtering and cached single-member F7 controls into a page. initialize,
 * propertyChanged, preOpenForm, getEntityType and onGetControl forward to the bcmInit,
 * bcmProChange, bcmPreOpen, getBcmEntityType and getBcmControl methods. The page cache supplies
 * two things: a serialized map from dimension keys to F7 types, and an optional map from page keys
 * to dimension keys. onGetControl builds each single-member F7 once and reuses it from
 * cacheControls. beforeF7Select adds model filters to the model field's picker.
 */
package kd.epm.eb.budget.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 制定基础plugin，如需增加控件下钻功能的自定义插件需继承本类
 */
public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BeforeF7SelectListener, BCMBaseFunction {

	protected static final String F7KEY2DIM = "f7Key2Dim";
	/**
	 * Holds controls built by onGetControl. Lookups ignore case, so keys that differ only in case
	 * share one entry.
	 */
	protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
	/**
	 * Filled once from the page cache by getDimKeysFromCache and then kept for this plugin
	 * instance. Later changes to the cache entry are not reread.
	 */
	private Map<String,SingleF7TypeEnum> map;

	@Override
	public void registerListener(EventObject e) {
		// 控件绑定的数据模型为model
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl(this.getModelSign());
		// Pages without a control under the model sign register no F7 listener.
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		this.bcmInit();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		bcmProChange(e);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 非EPM应用走通用预处理，EPM应用直接授予权限
		if(!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())){
			bcmPreOpen(e);
		}else{
			FormShowParameter fs=(FormShowParameter)e.getSource();
			fs.setHasRight(true);
		}
	}

	/** 控件绑定的数据模型为model，如果数据模型id不为model，则继承类需要覆盖该方法 */
	public String getModelSign() {
		return "model";
	}

	/**
	 * 初始化单成员F7管理策略
	 * 
	 * @param dimkeys 维度编码
	 * @param f7type  F7策略
	 */
	protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
		// Every listed key gets the same F7 type. A null list becomes an empty map, which is still
		// passed on.
		Map<String, SingleF7TypeEnum> f7map = new HashMap<>();
		if (dimkeys == null) {
			dimkeys = new ArrayList<>();
		}
		dimkeys.forEach(dimkey -> {
			f7map.put(dimkey, f7type);
		});
		this.initSingleMemberF7(f7map);
	}

	/**
	 * 初始化单成员F7，在任何过程中添加到页面上的F7都必须经过此方法
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		getBcmControl(e);

		String f7Key = e.getKey();
		// 保留原始页面key，f7Key 可能被下钻映射替换
		String pagekey = e.getKey();

		if (getDimKeysFromCache().containsKey(f7Key)) {
			SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);

			Map<String, String> f7Key2Dim = null;
			// 按缓存的下钻映射替换维度key
			if (StringUtils.isNotEmpty(this.getPageCache().get(F7KEY2DIM))) {
				f7Key2Dim = (Map<String, String>) deSerializedBytes(this.getPageCache().get(F7KEY2DIM));
				// For example, with a mapping entity1 -> Entity, a request for entity1 looks up
				// and builds the Entity control. Keys that are absent or mapped to an empty string
				// stay unchanged.
				f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
			}

			Control ctrl = cacheControls.get(f7Key);

			if (ctrl != null) {
				e.setControl(ctrl);
			} else {
				// The select callback hands all configured dimension keys to
				// getSingleMemberF7Handle. It reads them when the select happens, not when the
				// control is built.
				BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(),
						getModelId(), f7Key, pagekey,
						ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet()))
								.beforeSingleMemberF7Select(ev),
						false, type);
				f7.setDisplayProp("name");
				e.setControl(f7);

				// When no remapping applies, a later request for the same key returns this
				// instance instead of building a new F7.
				cacheControls.put(pagekey, f7);
			}
		}
	}

	private Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
		if (map == null) {
			String searialDimKeys = this.getPageCache().get("dimKeyMap2Type");
			// A missing or empty dimKeyMap2Type entry gives an empty map, so onGetControl then
			// builds no single-member F7.
			map = StringUtils.isNotEmpty(searialDimKeys) ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys) : new HashMap<>(0);
		}
		return map;
	}

	/**
	 * 单成员F7筛选逻辑，如果筛选的F7需要与模型相关 inject模型的过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 模型字段的F7追加模型过滤条件
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())
				&& StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
			// Only the model field's picker is filtered. Its own QFilters are combined with
			// ModelUtil's model filter for this view and set as the list filter.
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
			// A null filter list is replaced with an empty one so the model filters can still be
			// added.
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Pages implementing DynamicPage build their entity type through getBcmEntityType; all
		// others keep the superclass behaviour.
		if (this instanceof DynamicPage) {
			this.getBcmEntityType(e);
		} else
			super.getEntityType(e);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	@Override
	public void destory() {
		super.destory();
		// The model cache context is cleared after the superclass teardown has run.
		ModelCacheContext.remove();
	}
}
