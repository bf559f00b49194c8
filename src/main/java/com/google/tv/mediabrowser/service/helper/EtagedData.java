/*
 * Pairs an etag with loaded data. A null data value marks "not modified", whether it comes from
 * notModified() or is passed to the public constructor.
 */
package com.google.tv.mediabrowser.service.helper;

/**
 * Immutable class containing the etag and the data plus a factory method for creating a data not
 * modified type.
 */
public class EtagedData<T> {

    final String etag;

    final T data;

    private EtagedData() {
        this(null, null);
    }

    public EtagedData(String etag, T data) {
        this.etag = etag;
        this.data = data;
    }

    public String getEtag() {
        return etag;
    }

    public T getData() {
        return data;
    }

    public boolean isNotModified() {
        return data == null;
    }

    public static final <T> EtagedData<T> notModified() {
        return new EtagedData<T>();
    }
}
