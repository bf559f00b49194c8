/*
 * Makes caption elements for one folder. A prototype is chosen for the folder's uri by the given
 * prototyper and measured once for the layout. create clones it, sets layout and icon flag and
 * renders the element, so every caption from one factory has the same size.
 */
package com.google.tv.mediabrowser.leonardo.captions;

import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.leonardo.Configuration;
import com.google.tv.mediabrowser.leonardo.FolderLayout;

/**
 * Creates caption elements by cloning a measured prototype.
 *
 */
public class CaptionElementFactory {

  private final CaptionElement mPrototype;
  private final FolderLayout mLayout;
  private final CaptionElementPrototyper mPrototypeFactory;

  public CaptionElementFactory(LeonardoContext context,
      MediaFolder folder, FolderLayout layout, CaptionElementPrototyper prototypeFactory,
      Configuration configuration) {
    mPrototypeFactory = prototypeFactory;
    mPrototype = prototypeFactory.buildPrototype(folder.getUri(), context, configuration);
    mLayout = layout;
    // The layout must be set before measure, which reads it to get the item width.
    mPrototype.setLayout(mLayout);
    mPrototype.measure();
  }

  public final int elementWidth() {
    return mPrototype.width();
  }

  public final int elementHeight() {
    return mPrototype.height();
  }

  public final CaptionElement create(MediaElement element, boolean showIcon) {
    // Cloning reuses the measured size; setShowIcon is needed because clone does not copy it.
    CaptionElement ce = mPrototype.clone();
    ce.setLayout(mLayout);
    ce.setShowIcon(showIcon);
    ce.render(element);
    return ce;
  }
}
