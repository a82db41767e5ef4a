/*
 * Callback that receives one value of type T and returns nothing.
 */
package biz.valnonix.utils.models;

public interface Action1<T> {
    void call(T t);
}
