/*
 * Maps a response body to a status and decides whether it passes.
 */
package ru.edu.velmetia.mtimobile.rest;

public interface ResponseValidator {
    Enum getValidationStatus (String response);
    boolean validate(Enum status);
}
