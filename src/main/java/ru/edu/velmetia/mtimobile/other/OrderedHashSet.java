/*
 * A LinkedHashSet in which adding an element that is already present moves it to the end of
 * iteration order, and add returns false.
 */
package ru.edu.velmetia.mtimobile.other;

import java.util.LinkedHashSet;

public class OrderedHashSet<T> extends LinkedHashSet<T> {

    @Override
    public boolean add(T e) {
        final boolean objectAlreadyExists = this.remove(e);
        super.add(e);
        return !objectAlreadyExists;
    }
}
