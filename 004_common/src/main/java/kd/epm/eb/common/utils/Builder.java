/*
 * Collects setter calls as deferred actions and replays them, in the order added, on a fresh
 * instance from the supplier each time build runs, so one builder can produce several objects
 * carrying the same values.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 通用构建器：Builder.of(X::new).with(X::setA, a).with(X::setB, b).build()
 *
 * @param <T> 构建的对象类型
 */
public class Builder<T> {

    private final Supplier<T> instantiator;

    private final List<Consumer<T>> modifiers = new ArrayList<>(16);

    private Builder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> Builder<T> of(Supplier<T> instantiator) {
        return new Builder<>(instantiator);
    }

    /**
     * 记录一次赋值，在 build 时按加入顺序执行
     */
    public <P> Builder<T> with(BiConsumer<T, P> consumer, P value) {
        // The value is captured at this call; a later with on the same setter runs after this one
        // and its value is the one left on the built object.
        modifiers.add(instance -> consumer.accept(instance, value));
        return this;
    }

    /**
     * 新建对象并依次执行所有赋值
     */
    public T build() {
        T instance = instantiator.get();
        modifiers.forEach(modifier -> modifier.accept(instance));
        return instance;
    }
}
