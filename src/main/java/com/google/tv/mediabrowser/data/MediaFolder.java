package com.google.tv.mediabrowser.data;

/**
 * Represents a folder of {@link MediaElement}s. Caution is recommended because
 * this gives your client implementation no possibilities for force retrieving
 * all {@link MediaElement}s of the folder. So your implementation should not
 * rely on those methods (even if implemented) and instead should use resource
 * efficient loading strategies.
 */
public interface MediaFolder extends MediaElement {
  /**
   * Returns the number of elements in this folder. In some cases it might be
   * wiser to use lazy loading implementations and return a negative number here
   * to indicate there is data that is not loaded yet.
   * 
   * @return The number of media element items in this folder or 0 if empty.
   */
  int getElementCount();

  /**
   * Returns a specific element represented in this folder. Usually elements
   * should be sortable and indexable but it is not possible to construct filter
   * requests, e.g. returning only red elements form this folder.
   * <p>
   * If the data of this {@link MediaFolder} has not yet been loaded you can protest by
   * returning NULL.
   * <p>
   * To load all data elements, clients need to call a method on the data source
   * provider service.
   * 
   * @param position
   *          The absolute position (0-based) of the media element in this folder
   *          whose {@link MediaElement} we wish to have.
   * @return The {@link MediaElement} at that position, that could be a {@link MediaFolder} too. When
   *         loaded data is paginated then you might be allowed to return a
   *         temporary place holding {@link MediaElement}. When data is lazy loaded you COULD
   *         return NULL but even there it might be easier to return a
   *         temporary mock (placeholder) {@link MediaElement} and set up asynchronous
   *         loading
   */
  MediaElement getElement(int position);
}
