/*
 * Hooks run before a request and after it, receiving the result string.
 */
package ru.edu.velmetia.mtimobile.interfaces;

public interface MTIRequestListener {
    void doOnPreExecute();
    void doOnPostExecute(String result);
}
