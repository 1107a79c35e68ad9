/*
 * Empty marker interface for views. It declares no methods.
 */
package ru.edu.velmetia.mtimobile.mvp.temp;

@Deprecated
public interface MvpView {

}
