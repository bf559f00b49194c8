/*
 * Assembles the photos version of the shared folder-browsing Configuration by giving its
 * constructor one photos-specific piece for each concern: shelf headers, empty-folder advice, key
 * handling, captions, URI-to-type mapping and thumbnails, plus a column count and a final flag.
 * Each call returns a new Configuration with new collaborators, so no two results share state.
 */
package com.google.tv.mediabrowser.photos;

import android.net.Uri;

import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.leonardo.Configuration;
import com.google.tv.mediabrowser.leonardo.FolderElement;
import com.google.tv.mediabrowser.leonardo.FolderOnKeyListener;
import com.google.tv.mediabrowser.leonardo.LeonardoBuilder;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElement;
import com.google.tv.mediabrowser.leonardo.captions.CaptionElementPrototyper;

/**
 * Builds the photos specific {@link Configuration}.
 */
public class PhotosConfigurationFactory {

  /**
   * Column count given to every Configuration this factory builds.
   */
  private static final int COLUMN_COUNT = 5;


  public static Configuration build() {
    return new Configuration(
        new PhotosShelfHeaderConfigurator(),
        new PhotosEmptyFolderAdviceConfigurator(),
        new FolderOnKeyListener() {
          @Override
          public boolean onKeyDown(int keyCode, MediaElement mediaElement, FolderElement folderElement) {
            // Reports no key as handled, whatever the key code, element or folder.
            return false;
          }
        },
        new LeonardoBuilder<CaptionElementPrototyper>() {
          @Override
          public CaptionElementPrototyper build(final LeonardoContext leonardoContext) {
            return new CaptionElementPrototyper() {
              @Override
              public CaptionElement buildPrototype(Uri mediaElementUri,
                  LeonardoContext leonardoContext, Configuration configuration) {
                // The URI is ignored, so every element gets a PhotosCaptionElement; the context
                // passed to this call shadows the one given to build and is the one used.
                return new PhotosCaptionElement(leonardoContext, configuration);
              }
            };
          }
        },
        new PhotosUriPrototyper(),
        new PhotosThumbnailConfigurator(),
        COLUMN_COUNT,
        false);
  }
}
