/*
 * Connects an Android View to a FolderElement that draws and navigates a folder's media grid.
 * Listeners on the view turn focus changes, mouse scrolls, clicks and key presses into selection
 * moves and presses on the element. The element reports a finished press through
 * onMediaElementUnpress, together with the pressedPlay flag set just before the press. Subclasses
 * receive it as onMediaElementSelect, including whether the element came from a shelf.
 * setMediaFolder creates or updates the element and hands it to the subclass through
 * setLeonardoElement, sizing it with leonardoWidth and leonardoHeight.
 */
package com.google.tv.mediabrowser.leonardo;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.tv.libraries.leonardo.ContainerElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;

/**
 * Defines basic Leonardo folder. The "basic" part is that this folder does not have any of the
 * "shelf" or "tab" models ever applied, and thus the underlying Leonardo structure could be shared
 * between both the main media folder view, and the browse sources view.
 */
public abstract class LeonardoFolder {
  private final Configuration mConfiguration;

  private final LeonardoContext leonardoContext;
  private final View view;
  private ContainerElement containerPanel;
  private FolderElement folderElement;
  private FolderLayout layout;
  /**
   * Running total of vertical scroll, fractions included, so small wheel steps add up to whole
   * moves.
   */
  private float motionScroll;
  /**
   * Last pointer position seen by the motion listener. A click carries no coordinates of its own,
   * so onClick hit-tests with these.
   */
  private int pointerLeft;
  private int pointerTop;
  /**
   * Set just before each press and read when the element reports the unpress, telling
   * onMediaElementSelect whether to play.
   */
  protected boolean pressedPlay;

  private MediaFolder mediaFolder;

  public LeonardoFolder(
      LeonardoContext leonardoContext, View webView, Configuration configuration) {
    this.leonardoContext = leonardoContext;
    this.view = webView;
    this.mConfiguration = configuration;

    webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Configure the folder element to show the selected state only if the view
        // actually has focus.
        if (folderElement != null) {
          folderElement.setFocusVisible(hasFocus);
        }
      }
    });

    webView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
      @Override
      public boolean onGenericMotion(View view, MotionEvent event) {
        pointerLeft = (int) event.getX();
        pointerTop = (int) event.getY();
        if ((folderElement != null) && ((event.getAction() & MotionEvent.ACTION_SCROLL) != 0)) {
          // Only the change in the rounded total moves the selection. From 0.4 with an axis value
          // of 0.3 the total is 0.7; round(0.7) minus round(0.4) is 1, so there is one UP move. A
          // further 0.3, taking the total to 1.0, moves nothing more.
          float newMouseScroll = motionScroll + event.getAxisValue(MotionEvent.AXIS_VSCROLL);
          int wholeScroll = Math.round(newMouseScroll) - Math.round(motionScroll);
          while (wholeScroll > 0) {
            folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.UP);
            wholeScroll--;
          }
          while (wholeScroll < 0) {
            folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.DOWN);
            wholeScroll++;
          }

          // update old, but maintain the partial amount
          motionScroll = newMouseScroll;
        }

        // Returns false so the motion event still reaches other handlers.
        return false;
      }
    });
    webView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (folderElement != null) {
          MediaElement clickedElement = folderElement.mediaElementAt(pointerLeft, pointerTop);
          if (clickedElement != null) {
            // A pointer click never means play, so the flag is cleared before the press.
            pressedPlay = false;
            folderElement.pressMediaElement(clickedElement);
          }
        }
      }
    });
    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean consumed = false;
        if ((folderElement != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // The element gets the first chance at every key, and the switch handles only keys it
          // declines.
          if (folderElement.onKeyDown(keyCode)) {
            consumed = true;
          } else {
            switch (keyCode) {
              case KeyEvent.KEYCODE_DPAD_CENTER:
              case KeyEvent.KEYCODE_SPACE:
              case KeyEvent.KEYCODE_ENTER:
                // A held key opens the element only once; the repeats are still consumed so they
                // do nothing else.
                if (event.getRepeatCount() == 0) {
                  pressSelectedMediaElement(false);
                }
                consumed = true;
                break;

                // If media is selected, it handles PLAY key
              case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (event.getRepeatCount() == 0) {
                  pressSelectedMediaElement(true);
                }
                consumed = true;
                break;

              case KeyEvent.KEYCODE_DPAD_DOWN:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  // A first press that cannot move, such as DOWN on the last row, stays unconsumed
                  // so focus can leave the view. Repeats are always consumed, so holding a key at
                  // the edge does not jump out.
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.DOWN)
                      || (event.getRepeatCount() != 0);
                }
                break;

              case KeyEvent.KEYCODE_DPAD_UP:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.UP)
                      || (event.getRepeatCount() != 0);
                }
                break;

              case KeyEvent.KEYCODE_DPAD_LEFT:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.LEFT)
                      || (event.getRepeatCount() != 0);
                }
                break;

              case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.RIGHT)
                      || (event.getRepeatCount() != 0);
                }
                break;

              case KeyEvent.KEYCODE_MEDIA_NEXT:
              case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.NEXT)
                      || (event.getRepeatCount() != 0);
                }
                break;

              case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
              case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (KeyEvents.shouldSkipNavigationEvent(event)) {
                  consumed = true;
                } else {
                  consumed = folderElement.moveSelectedMediaElement(FolderLayoutElement.MoveDir.PREV)
                      || (event.getRepeatCount() != 0);
                }
                break;
            }
          }
        }
        return consumed;
      }
    });
  }

  // Configuration methods to be called by the subclass.

  public final void setLayout(FolderLayout layout) {
    // Kept so that an element created later in setMediaFolder gets the layout too.
    this.layout = layout;
    if (folderElement != null) {
      folderElement.setLayout(layout);
    }
  }

  protected abstract int leonardoWidth();

  protected abstract int leonardoHeight();

  private void pressSelectedMediaElement(final boolean play) {
    // Stored before the press because the unpress callback reads it.
    pressedPlay = play;
    MediaElement selectedElement = folderElement.selectedMediaElement();
    if (selectedElement != null) {
      folderElement.pressMediaElement(selectedElement);
    }
  }

  // Public methods for use by subclasses.

  public final Element leonardoElement() {
    return containerPanel;
  }

  public final void setMediaFolder(MediaFolder mediaFolder) {
    this.mediaFolder = mediaFolder;

    if (mediaFolder != null) {
        // Without smooth grid updates the old element is discarded, so every folder gets a fresh
        // element. With them, the existing element is updated in place and keeps its layout, size
        // and focus state.
        if (!mConfiguration.hasSmoothGridUpdate()) {
        folderElement = null;
      }
      if (folderElement == null) {
          // Using a new, not-updated-before folder element, make sure to set layout first.
          folderElement = new FolderElement(leonardoContext, mediaFolder, leonardoHeight(), view, mConfiguration ) {
            @Override
            protected void onMediaElementUnpress(MediaElement mediaElement) {
              onMediaSelectionKeyPressed(mediaElement, pressedPlay);
            }
          };
          // A new element starts with its focus display matching the view's current focus, since
          // the focus listener only reports later changes.
          folderElement.setFocusVisible(view.isFocused());
          folderElement.setLayout(layout);
          folderElement.setWidth(leonardoWidth());
          folderElement.setHeight(leonardoHeight());
        } else {
          folderElement.update(mediaFolder);
        }
    } else {
      folderElement = null;
    }
    // Also called with null when the folder is null, which removes the grid from the subclass.
    setLeonardoElement(folderElement);
  }

  public final MediaFolder mediaFolder() {
    return mediaFolder;
  }

  private void onMediaSelectionKeyPressed(MediaElement mediaElement, final boolean play) {
    if ((folderElement != null) && (mediaElement != null)) {
      MediaFolder selectedFolder = folderElement.selectedMediaElementFolder();
      // The element was opened from a shelf when its folder differs from the displayed folder.
      boolean fromShelf = !selectedFolder.getUri().equals(folderElement.mediaFolder().getUri());
      onMediaElementSelect(mediaElement, folderElement.selectedMediaElementFolder(), fromShelf, play);
    }
  }

  // Callback methods to be implemented by the subclass.

  protected abstract void setLeonardoElement(Element element);

  // Methods to be optionally overridden by the subclass.

  protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder elementFolder,
      boolean openFromShelf, boolean play) {
  }

  protected final void onLeonardoResize() {
    // Does nothing until a folder has been set; a new element takes its size when it is created.
    if (folderElement != null) {
      folderElement.setWidth(leonardoWidth());
      folderElement.setHeight(leonardoHeight());
    }
  }

    public int getRow() {
        // 0 when no folder is shown, which is what FolderPage saves in that case.
        return folderElement != null ? folderElement.getRow() : 0;
    }

    public int getColumn() {
        return folderElement != null ? folderElement.getColumn() : 0;
    }

    public void setRowAndColumn(int row, int column) {
        // Ignored when there is no element, so the folder must be set first for the position or
        // focus to take effect.
        if (folderElement != null) {
            folderElement.setRowAndColumn(row, column);
        }
    }

    public void setFocusOnElement(String mSelectedElement) {
        if (folderElement != null) {
            folderElement.setFocusOnElement(mSelectedElement);
        }
    }
}
