/*
 * Holds presenters of the temp MvpPresenter type in one shared map under integer ids from a
 * counter that starts at 0. It offers the same save, get and remove calls as PresentersManager,
 * plus a lookup by tag.
 */
package ru.edu.velmetia.mtimobile.mvp;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.edu.velmetia.mtimobile.mvp.temp.MvpPresenter;

public class PresentersManagerOLD {
    private static PresentersManagerOLD ourInstance = new PresentersManagerOLD();

    private HashMap<Integer, MvpPresenter> presenters;
    private AtomicInteger atomicInteger;

    private PresentersManagerOLD() {
        atomicInteger = new AtomicInteger(0);
        presenters = new HashMap<>();
    }

    public synchronized static PresentersManagerOLD getInstance() {
        if (ourInstance == null) {
            ourInstance = new PresentersManagerOLD();
        }

        return ourInstance;
    }

    public synchronized int savePresenter(MvpPresenter mvpPresenter) {
        int presenterId = getUniqueId();
        presenters.put(presenterId, mvpPresenter);

        return presenterId;
    }

    public MvpPresenter getPresenter(int presenterId) {
        return presenters.get(presenterId);
    }

    /**
     * Scans every stored presenter and returns the first whose tag is non-null and equals tag, or
     * null if none matches. HashMap order is unspecified, so when two presenters share a tag,
     * either one may be returned.
     */
    public MvpPresenter getPresenterByTag(String tag) {
        for (MvpPresenter presenter : presenters.values()) {
            if (presenter.getPresenterTag() != null && presenter.getPresenterTag().equals(tag)) return presenter;
        }

        return null;
    }

    public boolean removePresenter(int presenterId) {
        return presenters.remove(presenterId) != null;
    }

    private int getUniqueId() {
        return atomicInteger.getAndIncrement();
    }
}
