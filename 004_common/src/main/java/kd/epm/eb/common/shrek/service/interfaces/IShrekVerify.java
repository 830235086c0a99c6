/*
 * Collects argument checks for the shrek services as default methods, which any implementing class
 * calls directly before building commands. Most checks throw at the first bad value. Null or blank
 * plain arguments raise NullPointerException with a fixed English message, while bad model,
 * dataset, dimension or member objects raise KDBizException with text loaded through ResManager.
 * verifyElement is the generic entry point and routes each argument by runtime type to the
 * specific checks. verifyQuery alone returns a result instead of throwing.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.domain.ShrekCube;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 验证Shrek接口参数
 */
public interface IShrekVerify {

    /**
     * Interface fields are implicitly public static final, so every implementing class shares this
     * one logger.
     */
    Log log = LogFactory.getLog(IShrekVerify.class);

    /**
     * The suppression covers the cast of a raw Collection to Collection<Object> in the collection
     * branch.
     */
    @SuppressWarnings("unchecked")
    default void verifyElement(Object... elements) {
        // A null array, as from verifyElement((Object[]) null), is accepted silently. A single
        // null argument, such as a null connection, arrives as a one-element array and fails in
        // the loop.
        if (elements == null) {
            return;
        }
        for (Object element : elements) {
            if (element == null) {
                throw new NullPointerException("error shrek service parameter. element is null.");
            }
            // Branches are tried in order and the first matching type wins. A String, for example,
            // matches none and ends in the "unsupported element." KDBizException.
            if (element instanceof ShrekConfig) {
                ShrekConfig config = (ShrekConfig) element;
                verify(config);
            }
            else if (element instanceof OlapConnection) {
                verify((OlapConnection) element);
            }
            else if (element instanceof ShrekCube) {
                ShrekCube shrek = (ShrekCube) element;
                verifyShrek(shrek);
            }
            else if (element instanceof Model) {
                Model model = (Model) element;
                verifyModel(model);
            }
            else if (element instanceof IModelCacheHelper) {
                IModelCacheHelper cacheHelper = (IModelCacheHelper) element;
                // A cache helper passes when it is non-null and returns a non-null model object.
                verifyModel(cacheHelper);
            }
            else if (element instanceof Dataset) {
                verifyDataset((Dataset) element);
            }
            else if (element instanceof Member) {
                verifyMember((Member) element);
            }
            else if (element instanceof SelectCommandInfo) {
                verifyQuery((SelectCommandInfo) element);
            }
            else if (element instanceof Collection) {
                // A collection must be non-empty and free of null items. Items other than Member,
                // Dataset or Dimension are accepted without further checks, and nested collections
                // are not looked into.
                Collection<Object> elementList = (Collection<Object>) element;
                if (elementList.isEmpty()) {
                    throw new NullPointerException("error shrek service parameter. elements isEmpty.");
                }
                for (Object item : elementList) {
                    if (item == null) {
                        throw new NullPointerException("error shrek service parameter. elements.element is null.");
                    }
                    if(item instanceof Member){
                        verifyMember((Member) item);
                    }
                    else if (item instanceof Dataset) {
                        verifyDataset((Dataset)item);
                    }
                    else if (item instanceof Dimension) {
                        verifyDimension((Dimension) item);
                    }
                }
            }
            else {
                throw new KDBizException("unsupported element.");
            }
        }
    }

	/**
	 * A dataset id given as a Long treats 0 like null, so both are rejected.
	 */
	default void verifyDataset(Long dataset) {
		if (dataset == null || dataset == 0) {
			throw new NullPointerException("error shrek service parameter. dataset is null.");
		}
	}

    /**
     * Unlike verifyMemberList and verifyDatasets, this rejects an empty collection as well as
     * null, then checks each member's number.
     */
    default void verifyMembers(Collection<Member> members) {
        if (members == null || members.isEmpty()) {
            throw new NullPointerException("error shrek service parameter. members is null.");
        }
        for (Member member : members) {
            verifyMember(member);
        }
    }

    /**
     * An empty list passes. Each entry must be non-blank, so " " is rejected.
     */
    default void verifyMemberList(Collection<String> members) {
        if (members == null) {
            throw new NullPointerException("error shrek service parameter. members is null.");
        }
        for (String member : members) {
            if (StringUtils.isBlank(member)) {
                throw new NullPointerException("error shrek service parameter. member is null.");
            }
        }
    }

    /**
     * A null array is rejected, but calling with no arguments passes because the loop never runs.
     */
    default void verifyMembers(String... members) {
        if (members == null) {
            throw new NullPointerException("error shrek service parameter. members is null.");
        }
        for (String member : members) {
            if (StringUtils.isBlank(member)) {
                throw new NullPointerException("error shrek service parameter. member is null.");
            }
        }
    }

    /**
     * An empty collection passes. Each item goes through verifyDataset(Dataset), so a null item
     * gives KDBizException rather than NullPointerException.
     */
    default void verifyDatasets(Collection<Dataset> datasets) {
        if (datasets == null) {
            throw new NullPointerException("error shrek service parameter. datasets is null.");
        }
        for (Dataset dataset : datasets) {
            verifyDataset(dataset);
        }
    }

    default void verifyCube(String cubeNumber) {
        if (StringUtils.isBlank(cubeNumber)) {
            throw new NullPointerException("error shrek service parameter. cubeNumber is null.");
        }
    }

    /**
     * verifyDimensions("") throws, while verifyDimensions() with no arguments passes.
     */
    default void verifyDimensions(String... dimensions) {
        if (dimensions == null) {
            throw new NullPointerException("error shrek service parameter. dimensions is null.");
        }
        for (String dimension : dimensions) {
            if (StringUtils.isBlank(dimension)) {
                throw new NullPointerException("error shrek service parameter. dimensions is null.");
            }
        }
    }

    default void verifyDimensions(Collection<Dimension> dimensions) {
        if (dimensions == null) {
            throw new NullPointerException("error shrek service parameter. dimension is null.");
        }
        for (Dimension dimension : dimensions) {
            verifyDimension(dimension);
        }
    }

    /**
     * Only a null number is rejected here; an empty number passes, unlike in verifyMember.
     */
    default void verifyDimension(Dimension dimension) {
        if (dimension == null || dimension.getNumber() == null) {
            throw new KDBizException(
                ResManager.loadKDString("参数不正确，维度为空，请检查", "IShrekVerify_4", "epm-eb-common"));
        }
    }

    default void verifyMeasure(String measure) {
        if (StringUtils.isBlank(measure)) {
            throw new NullPointerException("error shrek service parameter. measure is null.");
        }
    }

    default void verifyPath(String path) {
        if (path == null) {
            throw new NullPointerException("error shrek service parameter. path is null.");
        }
    }

    default void verify(ShrekConfig config) {
        if (config == null) {
            throw new NullPointerException("error shrek service parameter. config is null.");
        }
    }

    default void verify(OlapConnection conn) {
        if (conn == null) {
            throw new NullPointerException("error shrek service parameter. connection is null.");
        }
    }

    default void verifyShrek(ShrekCube shrek) {
        if (shrek == null) {
            throw new NullPointerException("error shrek service parameter. shrek is null.");
        }
    }

    /**
     * A model needs a data source id other than null and 0.
     */
    default void verifyModel(Model model){
        if(model==null
                ||model.getDataSourceId()==null
                ||model.getDataSourceId()==0){
            throw new KDBizException(
                ResManager.loadKDString("参数不正确，体系或者体系数据源为空，请检查", "IShrekVerify_0", "epm-eb-common"));
        }
    }

    default void verifyModel(IModelCacheHelper modelCacheHelper){
        if(modelCacheHelper==null
                ||modelCacheHelper.getModelobj()==null){
            throw new KDBizException(
                ResManager.loadKDString("参数不正确，体系缓存为空，请检查", "IShrekVerify_1", "epm-eb-common"));
        }
    }

    /**
     * Does not throw: returns true when the query is null or has no dimensions, and false
     * otherwise, so callers must act on the result themselves.
     */
    default boolean verifyQuery(SelectCommandInfo query) {
        return query == null || CollectionUtils.isEmpty(query.getDimensions());
    }

    /**
     * A dataset needs a non-null, non-zero id and a non-empty number, and any failure gives the
     * same localized message.
     */
    default void verifyDataset(Dataset dataset) {
        if (dataset == null || dataset.getId() == null || dataset.getId() == 0 || kd.epm.eb.common.utils.StringUtils.isEmpty(dataset.getNumber())) {
            throw new KDBizException(
                ResManager.loadKDString("参数不正确，数据集为空，请检查", "IShrekVerify_2", "epm-eb-common"));
        }
    }

    /**
     * Uses isEmpty rather than isBlank, so a number made only of spaces passes here although
     * verifyMemberList would reject it.
     */
    default void verifyMember(Member member) {
        if (member == null || org.apache.commons.lang.StringUtils.isEmpty(member.getNumber())) {
            throw new KDBizException(
                ResManager.loadKDString("参数不正确，维度成员为空，请检查", "IShrekVerify_3", "epm-eb-common"));
        }
    }
}
