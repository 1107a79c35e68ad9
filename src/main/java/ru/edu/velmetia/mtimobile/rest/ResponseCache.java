/*
 * Stores and looks up raw response text, keyed by request URL.
 */
package ru.edu.velmetia.mtimobile.rest;

public interface ResponseCache {
    String findCache (String url);
    boolean saveCache (String url, String response);
}
