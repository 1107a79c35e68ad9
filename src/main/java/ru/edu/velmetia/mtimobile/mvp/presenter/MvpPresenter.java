/*
 * Contract for presenters that outlive their views: attach, rebind a recreated view, detach, tag.
 */
package ru.edu.velmetia.mtimobile.mvp.presenter;

import ru.edu.velmetia.mtimobile.mvp.view.MvpView;

public interface MvpPresenter<V extends MvpView> {

    void attachView(V view);
    void updateView(V view);
    void detachView(boolean viewIsBeingDestroyedPermanently);
    MvpView getView();
    String getPresenterTag();
}
