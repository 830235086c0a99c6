/*
 * Functional helpers that wrap Runnable and Supplier calls with optional error and finally
 * handlers, search lists, collections and arrays by predicate, split or index elements, and build
 * collectors and stateful predicates. The run and get overloads all delegate to their
 * three-argument forms. There a null error handler means the throwable is rethrown, and the
 * finally handler sees the throwable or null. The getTarget and getTargetPojo helpers return null
 * for null or empty input or a null predicate rather than throwing.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.ParamPojo;
import kd.epm.eb.common.pojo.TargetPojo;
import kd.epm.eb.common.utils.base.interfaces.ListPredicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class LambdaUtils {
    public static void run(Runnable runnable) {
        run(runnable, null, null);
    }

    public static void run(Runnable runnable, Consumer<Throwable> throwableConsumer) {
        run(runnable, throwableConsumer, null);
    }

    /**
     * With no throwableConsumer the throwable is rethrown; otherwise it is passed to the consumer
     * and swallowed. finallyConsumer runs in every case and gets the caught throwable, or null on
     * success.
     */
    public static void run(Runnable runnable, Consumer<Throwable> throwableConsumer, Consumer<Throwable> finallyConsumer) {
        Throwable finallyThrowable = null;
        try{
            runnable.run();
        }catch (Throwable throwable) {
            finallyThrowable = throwable;
            if (throwableConsumer == null) {
                throw throwable;
            }
            throwableConsumer.accept(throwable);
        }finally {
            if (finallyConsumer != null) {
                finallyConsumer.accept(finallyThrowable);
            }
        }
    }

    public static <T> T get(Supplier<T> supplier) {
        return get(supplier, null, null);
    }

    public static <T> T get(Supplier<T> supplier, Function<Throwable, T> throwableFunction) {
        return get(supplier, throwableFunction, null);
    }

    public static <T> T get(Supplier<T> supplier, BiConsumer<Throwable, T> finallyBiConsumer) {
        return get(supplier, null, finallyBiConsumer);
    }

    /**
     * Returns the supplier's value, or, when a throwableFunction is given, the value it maps the
     * failure to. finallyBiConsumer receives the throwable and t, where t stays null whenever the
     * supplier threw, even if throwableFunction supplied a fallback.
     */
    public static <T> T get(Supplier<T> supplier,
                            Function<Throwable, T> throwableFunction,
                            BiConsumer<Throwable, T> finallyBiConsumer) {
        Throwable finallyThrowable = null;
        T t = null;
        try {
            t = supplier.get();
            return t;
        }catch (Throwable throwable) {
            finallyThrowable = throwable;
            if (throwableFunction == null) {
                throw throwable;
            }

            return throwableFunction.apply(throwable);
        }finally {
            if (finallyBiConsumer != null) {
                finallyBiConsumer.accept(finallyThrowable, t);
            }
        }
    }

    public static <T> T doNothing() {
        return null;
    }

    public static <T> T doNothing(T t) {
        return t;
    }

    public static ParamPojo getParamPojo(Object... objectArray) {
        return new ParamPojo(objectArray);
    }

    public static <T, R> R apply(T t, Function<T, R> function) {
        return function.apply(t);
    }

    public static <T> void accept(T t, Consumer<T> consumer) {
        consumer.accept(t);
    }

    public static <T> Function<T, T> selfFunction() {
        return item -> item;
    }

    /**
     * Returns true when the runnable threw anything, Errors included, and swallows it; false means
     * it completed.
     */
    public static boolean runWithError(Runnable runnable) {
        try {
            runnable.run();
            return false;
        }catch (Throwable throwable) {
            return true;
        }
    }

    public static <T> T getTarget(List<T> list, Predicate<T> predicate) {
        if (list == null || list.isEmpty() || predicate == null) {
            return null;
        }

        for (T t : list) {
            if (predicate.test(t)) {
                return t;
            }
        }

        return null;
    }

    public static <T> T getTarget(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || collection.isEmpty() || predicate == null) {
            return null;
        }

        for (T t : collection) {
            if (predicate.test(t)) {
                return t;
            }
        }

        return null;
    }

    public static <T> T getTarget(T[] array, Predicate<T> predicate) {
        if (array == null || array.length == 0 || predicate == null) {
            return null;
        }

        for (T t : array) {
            if (predicate.test(t)) {
                return t;
            }
        }

        return null;
    }

    public static <T> Integer getTargetIndexInteger(List<T> list, Predicate<T> predicate) {
        TargetPojo<T> targetPojo = getTargetPojo(list, predicate);
        if (targetPojo == null) {
            return null;
        }

        return targetPojo.getIndexInteger();
    }

    /**
     * Returns the first match together with its zero-based index, for example index 2 for the
     * third element. Returns null when nothing matches or when the input is null or empty or the
     * predicate is null.
     */
    public static <T> TargetPojo<T> getTargetPojo(List<T> list, Predicate<T> predicate) {
        if (list == null || list.isEmpty() || predicate == null) {
            return null;
        }

        int listSizeInt = list.size();
        for (int i = 0; i < listSizeInt; i++) {
            if (predicate.test(list.get(i))) {
                return new TargetPojo<T>().setTarget(list.get(i)).setIndexInteger(i);
            }
        }
        return null;
    }

    /**
     * Pairs each element with its position in list order. A null or empty list gives null, not an
     * empty list.
     */
    public static <T> List<TargetPojo<T>> getTargetPojoList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        List<TargetPojo<T>> targetPojoList = new ArrayList<>(list.size());
        int listSizeInt = list.size();
        for (int i = 0; i < listSizeInt; i++) {
            targetPojoList.add(new TargetPojo<T>().setTarget(list.get(i)).setIndexInteger(i));
        }
        return targetPojoList;
    }

    /**
     * The predicate sees both the index and the element, so it can filter by position. A null or
     * empty list, or a null predicate, returns the same list object instead of a copy.
     */
    public static <T> List<T> getTargetList(List<T> list, ListPredicate<T> listPredicate) {
        if (list == null || list.isEmpty() || listPredicate == null) {
            return list;
        }

        List<T> targetList = new ArrayList<>(list.size());
        int listSizeInt = list.size();
        for (int i = 0; i < listSizeInt; i++) {
            T t = list.get(i);
            if (listPredicate.test(i, t)) {
                targetList.add(t);
            }
        }
        return targetList;
    }

    /**
     * When t is null, notPresentFunction is called with null, or null is returned if that function
     * is absent.
     */
    public static <T, R> R ifPresent(T t, Function<T, R> presentFunction, Function<T, R> notPresentFunction) {
        if (t != null) {
            return presentFunction.apply(t);
        }

        if (notPresentFunction == null) {
            return null;
        }
        return notPresentFunction.apply(null);
    }

    public static <T, R> R ifPresent(T t, Function<T, R> presentFunction) {
        return ifPresent(t, presentFunction, null);
    }

    /**
     * Builds a list of sizeInteger elements from function(0) up to function(size-1). A null size
     * or one below 1 gives null.
     */
    public static <T> List<T> getList(Integer sizeInteger, Function<Integer, T> function) {
        if (sizeInteger == null || sizeInteger < 1) {
            return null;
        }

        List<T> list = new ArrayList<>(sizeInteger);
        for (int i = 0; i < sizeInteger; i++) {
            list.add(function.apply(i));
        }
        return list;
    }

    /**
     * Splits the input, in iteration order, into matching (left) and non-matching (right) lists.
     * Null or empty input or a null predicate yields two empty immutable lists.
     */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || collection.isEmpty() || predicate == null) {
            return Pair.of(Collections.emptyList(), Collections.emptyList());
        }

        List<T> matchedList = new LinkedList<>();
        List<T> notMatchedList = new LinkedList<>();
        for (T t : collection) {
            if (predicate.test(t)) {
                matchedList.add(t);
            }else {
                notMatchedList.add(t);
            }
        }
        return Pair.of(matchedList, notMatchedList);
    }

    /**
     * Unlike plain Collectors.toMap, the map keeps encounter order, and a repeated key throws
     * IllegalStateException instead of overwriting.
     */
    public static <T, K, V> Collector<T,?, LinkedHashMap<K,V>> toLinkedHashMap(
            Function<T, K> keyMapper,
            Function<T, V> valueMapper){
        return Collectors.toMap(keyMapper, valueMapper, throwingMerger(), LinkedHashMap::new);
    }

    /**
     * Collectors.toMap passes the two clashing values to this operator, so the message shows the
     * value already stored for the key.
     */
    public static <T> BinaryOperator<T> throwingMerger() {
        return (k1, k2) -> {
            throw new IllegalStateException("Duplicate key " + k1);
        };
    }


    /**
     * Passes a zero-based running index with each element, in the collection's iteration order.
     * Null or empty collections are skipped.
     */
    public static <T> void forEach(Collection<T> collection, BiConsumer<Integer,T> consumer) {
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        int i = 0;
        for (T t : collection) {
            consumer.accept(i, t);
            i++;
        }
    }

    /**
     * Each call creates its own seen-key map, so the returned predicate is stateful. It passes
     * only the first element for each key, as in stream().filter(distinct(...)). The key function
     * must not return null, since ConcurrentHashMap rejects null keys.
     */
    public static <T> java.util.function.Predicate<T> distinct(Function<? super T, Object> distinctFunction) {
        Map<Object, Boolean> concurrentHashMap = new ConcurrentHashMap<>(16);
        return object -> concurrentHashMap.putIfAbsent(distinctFunction.apply(object), Boolean.TRUE) == null;
    }
}
