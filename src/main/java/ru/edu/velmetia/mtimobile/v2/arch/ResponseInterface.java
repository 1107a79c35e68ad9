/*
 * Marker interface bounding the response type ResponseValidator accepts.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

public interface ResponseInterface {
}
