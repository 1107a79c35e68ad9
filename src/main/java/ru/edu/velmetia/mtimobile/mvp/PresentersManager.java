/*
 * Keeps presenters alive across screen recreation within one process by storing them in a single
 * shared map under integer ids. savePresenter issues the next id and stores the presenter,
 * getPresenter looks it up, and removePresenter drops it. The activity and fragment base classes
 * keep the id in their saved state.
 */
package ru.edu.velmetia.mtimobile.mvp;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.edu.velmetia.mtimobile.mvp.presenter.MvpPresenter;

public class PresentersManager {
    private static PresentersManager instance;

    private HashMap<Integer, MvpPresenter> presenters;
    private AtomicInteger atomicInteger;

    private PresentersManager() {
        atomicInteger = new AtomicInteger(0);
        presenters = new HashMap<>();
    }

    public synchronized static PresentersManager getInstance() {
        if (instance == null) {
            instance = new PresentersManager();
        }

        return instance;
    }

    /**
     * Ids count up from 0, one per save: the first presenter gets 0, the next gets 1.
     */
    public synchronized int savePresenter(MvpPresenter mvpPresenter) {
        int presenterId = getUniqueId();
        presenters.put(presenterId, mvpPresenter);

        return presenterId;
    }

    public MvpPresenter getPresenter(int presenterId) {
        return presenters.get(presenterId);
    }

    public boolean removePresenter(int presenterId) {
        return presenters.remove(presenterId) != null;
    }

    private int getUniqueId() {
        return atomicInteger.getAndIncrement();
    }
}
