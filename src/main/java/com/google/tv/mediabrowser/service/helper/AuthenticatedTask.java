package com.google.tv.mediabrowser.service.helper;

import com.google.tv.mediabrowser.service.AuthenticationToken;

/**
 * Interface for running a callback once a valid token is obtained
 */
public interface AuthenticatedTask<T> {

    /**
     * Executes the authenticated request with the given auth token
     */
    T execute(AuthenticationToken token) throws Exception;

}
