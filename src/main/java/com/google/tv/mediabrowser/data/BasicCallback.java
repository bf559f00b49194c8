package com.google.tv.mediabrowser.data;

/**
 * Abstract base class for implementations of {@link Callback}.
 * 
 * @param <T>
 *          the result type of the call
 */
public abstract class BasicCallback<T> implements Callback<T> {

}
