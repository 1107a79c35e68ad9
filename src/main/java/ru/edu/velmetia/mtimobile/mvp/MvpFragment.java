package ru.edu.velmetia.mtimobile.mvp;

import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.edu.velmetia.mtimobile.mvp.presenter.MvpPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;

/**
 * Uses the same id scheme as MvpActivity, but restores the id in onViewCreated and attaches the
 * presenter each time the view is created.
 */
public abstract class MvpFragment<V extends MvpView, P extends MvpPresenter> extends Fragment implements MvpView {
    private P presenter;
    private final String PRESENTER_ID = "presenter_id";
    private final String PROCESS_ID = "process_id";
    private int presenterId = -1;

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // An id saved by a process that has died is dropped, as in MvpActivity.
            presenterId = savedInstanceState.getInt(PROCESS_ID) == Process.myPid() ? savedInstanceState.getInt(PRESENTER_ID, -1) : -1;
        } else {
            // With no saved state this is a fresh fragment, so an id left from an earlier view is
            // dropped and a new presenter is made.
            presenterId = -1;
        }

        if (presenterId < 0) {
            presenter = createPresenter();
            presenterId = PresentersManager.getInstance().savePresenter(presenter);
        } else {
            presenter = (P)PresentersManager.getInstance().getPresenter(presenterId);
            if (presenter == null) {
                presenter = createPresenter();
                presenterId = PresentersManager.getInstance().savePresenter(presenter);
            }
        }

        // Unlike MvpActivity, this always calls attachView and never updateView.
        presenter.attachView(this);
    }

    protected abstract P createPresenter();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PRESENTER_ID, presenterId);
        outState.putInt(PROCESS_ID, Process.myPid());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (!getActivity().isChangingConfigurations()) { // Если фрагмент не будет пересоздан, то удаляем его ссылку на презентер из PresentersManager
            PresentersManager.getInstance().removePresenter(presenterId);
        }

        presenter.detachView(!getActivity().isChangingConfigurations()); // Если фрагмент не будет пересоздан, то отвязываем старое вью и очищаем ссылку на него в объекте презентера

    }


}
