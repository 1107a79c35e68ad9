package ru.edu.velmetia.mtimobile.mvp;

import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import ru.edu.velmetia.mtimobile.mvp.presenter.MvpPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.MvpView;

/**
 * Holds its presenter in PresentersManager under an integer id, so one presenter outlives activity
 * recreation while the process lives. An id of -1 means no presenter has been stored yet.
 */
public abstract class MvpActivity<V extends MvpView, P extends MvpPresenter> extends AppCompatActivity implements MvpView {

    private P presenter;
    private final String PRESENTER_ID = "presenter_id";
    private final String PROCESS_ID = "process_id";
    private int presenterId = -1;

    @Override
    protected void onResume() {
        super.onResume();
        if (presenterId < 0) { // Если это первый запуск процесса
            presenter = createPresenter();
            // onRestoreInstanceState runs before onResume, so an activity recreated in the same
            // process already has its saved id here and takes the else branch.
            presenterId = PresentersManager.getInstance().savePresenter(presenter);
        } else { // Если нет, то пытаемся получить ссылку на презентер из PresentersManager'а
            presenter = (P)PresentersManager.getInstance().getPresenter(presenterId);
            if (presenter == null) { // Если не получилось, то это повторный запуск активити после закрытия процесса, в таком случае создаем новый презентер
                presenter = createPresenter();
                presenterId = PresentersManager.getInstance().savePresenter(presenter);
            }
        }

        if (presenter.getView() == null) { // Если это первый запуск процесса, то привязываем активити к презентеру
            presenter.attachView(this);
        } else { // Если нет...
            if (!presenter.getView().equals(this)) { // Если все же текущий процесс активити и текущий процесс активити с презентером не совпадают, то
                presenter.updateView(this); // отвязываем старое активити и привязываем текущее
            }
        }
    }

    /**
     * Looks the presenter up by id again, so this returns null once onDestroy has removed it, even
     * though the field still holds it.
     */
    public P getPresenter() {
        return (P)PresentersManager.getInstance().getPresenter(presenterId);
    }

    protected abstract P createPresenter();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PRESENTER_ID, presenterId);
        outState.putInt(PROCESS_ID, Process.myPid());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // -1 when the key is absent or was saved by a process that has died (a new process hands
        // the same ids to other screens), which makes onResume create a new presenter.
        presenterId = savedInstanceState.getInt(PROCESS_ID) == Process.myPid() ? savedInstanceState.getInt(PRESENTER_ID, -1) : -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a finishing activity frees its id. On a configuration change the presenter stays
        // stored for the next instance.
        if (isFinishing()) {
            PresentersManager.getInstance().removePresenter(presenterId);
        }
        if (presenter != null) {
            presenter.detachView(isFinishing());
        }
    }


}
