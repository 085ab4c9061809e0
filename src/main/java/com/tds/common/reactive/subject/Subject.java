package com.tds.common.reactive.subject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Pushes each onNext value to its subscribers, in subscription order, on the calling thread.
 */
public final class Subject<T> {

    private final List<Consumer<? super T>> subscribers = new CopyOnWriteArrayList<>();

    private Subject() {
    }

    public static <T> Subject<T> create() {
        return new Subject<>();
    }

    public void subscribe(Consumer<? super T> subscriber) {
        subscribers.add(subscriber);
    }

    public void onNext(T value) {
        for (Consumer<? super T> subscriber : subscribers) {
            subscriber.accept(value);
        }
    }
}
