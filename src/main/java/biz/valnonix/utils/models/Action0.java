/*
 * Callback that takes no arguments and returns nothing, run through call().
 */
package biz.valnonix.utils.models;

public interface Action0 {
    void call();
}
