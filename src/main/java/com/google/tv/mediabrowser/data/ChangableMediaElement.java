package com.google.tv.mediabrowser.data;

/**
 * This interface can be used by MediaElements which allow editing their
 * children, i.e. MediaFolders that hold their own list of MediaElements.
 * 
 * Previously held references in a MediaElement's children can get overwritten
 * by an implementing data source. In this case, updates done on the MediaFolder
 * may not take effect in internal list of the MediaFolder.
 * 
 * The implementing data source has to change the list itself.
 * 
 */
public interface ChangableMediaElement {
  /**
   * Replaces a MediaElement at a specified position. This may be used by data
   * sources to indicate for example that a photo has downloaded its image now
   * so that we have a better resolution that can be shown in the UI.
   * 
   * @param index
   *          The position of the element to replace.
   * @param mediaElement
   *          The new element.
   */
  public void setElement(int index, MediaElement mediaElement);
}
