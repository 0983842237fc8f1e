/*
 * Receives a request's outcome: the response body text, or an error description.
 */
package com.belvalin.request;

public interface ResultCallback {
    void success(String result);
    void error(String error);
}
