/*
 * Declares two book-removal actions for an implementer to carry out.
 */
package ru.edu.velmetia.mtimobile.interfaces;

public interface IBooksRemover {
    void doRemoveAllBooks();
    void doRemoveOtherBooks();
}
