package com.google.tv.mediabrowser.newui;

/**
 * The photos {@link com.google.tv.mediabrowser.photos.MainActivity} under the
 * newui package name.
 */
public class MainActivity extends com.google.tv.mediabrowser.photos.MainActivity {
}
