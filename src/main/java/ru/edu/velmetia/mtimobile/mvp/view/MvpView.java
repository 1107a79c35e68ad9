/*
 * Empty marker interface that the discussion, forum and news view contracts all extend.
 */
package ru.edu.velmetia.mtimobile.mvp.view;

public interface MvpView {
}
