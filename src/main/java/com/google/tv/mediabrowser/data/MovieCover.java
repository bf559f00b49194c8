/*
 * Marker subtype of MediaCover for movies; it adds no methods.
 */
package com.google.tv.mediabrowser.data;

public interface MovieCover extends MediaCover {

}
