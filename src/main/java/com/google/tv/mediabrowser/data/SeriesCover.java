/*
 * Marker subtype of MediaCover for series; it adds no methods.
 */
package com.google.tv.mediabrowser.data;

public interface SeriesCover extends MediaCover {

}
