/*
 * Declares the callback that turns a parsed JSON answer, with its HTTP status code, into a
 * request's result.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.NotNull;

import org.json.JSONObject;

/**
 * Turns a JSON answer into the value that a request hands to its event creator. Throwing
 * NetworkRequests.NoDataException makes the request fail.
 */
public interface JSONParser<T> {

    T parse(@NotNull JSONObject json, int responseCode);
}
