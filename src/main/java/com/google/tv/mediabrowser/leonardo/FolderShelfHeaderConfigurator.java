package com.google.tv.mediabrowser.leonardo;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.mediabrowser.data.MediaFolder;

/**
 * A strategy for configuring a header for a folder shelf.
 */
public interface FolderShelfHeaderConfigurator {
  /**
   * Configure the items in a folder shelf header.
   * @param folder the folder that needs a header
   * @param label label for the folder
   * @param count count of elements in the folder
   * @param icon the ImageView to populate in the header
   * @param title the main title for the folder
   * @param subtitle a more detailed string of information about the content
   */
  void configure(MediaFolder folder, String label, int count,
      ImageView icon, TextView title, TextView subtitle);
}
