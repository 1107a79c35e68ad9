/*
 * Extends the base response contract with the shared params block and an exception object.
 */
package ru.edu.velmetia.mtimobile.v2.model.pojo;

import ru.edu.velmetia.mtimobile.v2.arch.ResponseInterface;

public interface MtiResponseInterface extends ResponseInterface {
    Params getParams();

    JsonException getJsonException();
}
