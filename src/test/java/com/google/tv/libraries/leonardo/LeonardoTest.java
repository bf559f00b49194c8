/*
 * Drives a Leonardo view under Robolectric with GLThreadDriver and checks image loading and
 * release, bitmap accounting, an animated frame edge and the placement of nested elements. It
 * reads back the quads logged under the tag GLLeonardoContext. setUp builds an activity, installs
 * the view, gives its renderer a 200x100 surface and turns the draw log on. Callbacks of images
 * and transitions append to events, and each test compares that list's string form with the order
 * it expects.
 */
package com.google.tv.libraries.leonardo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeonardoTest {

  private Leonardo leonardo;
  private LeonardoContext context;
  private final GLThreadDriver gl = new GLThreadDriver();
  private final List<String> events = new ArrayList<String>();

  @Before
  public void setUp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    leonardo = new Leonardo(activity);
    context = leonardo.context();
    activity.setContentView(leonardo.view());
    // The 200x100 surface sets the root frame that the tests expect, for example the outer quad
    // [0,0][200,100].
    gl.attach(leonardo.view(), 200, 100);
    // The quads that lastDraws reads come from this log, so it is turned on before any frame runs.
    leonardo.setDrawLogEnabled(true);
  }

  @Test
  public void imageLoadsWhenActiveAndIsGivenBackWhenRemoved() {
    Image image = recordingImage();
    new Image.Listener(image) {
      @Override protected void onLoad() {
        events.add("onLoad");
      }
    };
    // Loads while hidden, with nothing drawn, as AsyncImage needs.
    VisibilityElement visibility = new VisibilityElement(new ImageElement(image));
    visibility.setVisibility(VisibilityElement.Visibility.HIDDEN);
    leonardo.setContentElement(visibility);
    // Four frames let the load finish; while the element is hidden, no GL image is counted.
    gl.runFrames(4);
    assertEquals("[start, onLoad]", events.toString());
    assertEquals(Image.State.LOADED, image.state());
    assertEquals(0, leonardo.loadedGLImageCount());

    visibility.setVisibility(VisibilityElement.Visibility.VISIBLE);
    gl.runFrames(2);
    // The image quad takes the bitmap's own 30x20 size at the origin, and the identity hash ties
    // it to this Image's GL image.
    assertEquals("frame [0.0,0.0][200.0,100.0] image [0.0,0.0][30.0,20.0] #"
        + System.identityHashCode(image.glImage()), lastDraws(1));
    assertEquals(1, leonardo.loadedGLImageCount());

    // Removing the content releases the image: unloadBitmap gets the same bitmap back, the state
    // returns to NOT_LOADED, and the peak still counts the single GL image.
    leonardo.setContentElement(null);
    gl.runFrames(4);
    assertEquals("[start, onLoad, given back]", events.toString());
    assertEquals(Image.State.NOT_LOADED, image.state());
    assertEquals(0, leonardo.loadedGLImageCount());
    assertEquals(1, leonardo.peakLoadedGLImageCount());
  }

  @Test
  public void potCopyIsCountedWhileLoadedInPlaceOfTheOriginal() {
    Image image = recordingImage();
    // With power-of-two fill on, the 30x20 bitmap is counted as a 32x32 ARGB copy, 32*32*4 = 4096
    // bytes, while the original is already given back during the load.
    image.setBitmapPotFillEnabled(true);
    leonardo.setContentElement(new ImageElement(image));
    gl.runFrames(4);
    assertEquals("[start, given back]", events.toString());
    assertEquals(1, leonardo.loadedImageBitmapCount());
    assertEquals(32 * 32 * 4, leonardo.loadedImageBitmapsByteCount());

    leonardo.setContentElement(null);
    gl.runFrames(4);
    assertEquals(0, leonardo.loadedImageBitmapCount());
    assertEquals(0, leonardo.loadedImageBitmapsByteCount());
  }

  @Test
  public void transitionRunsOverFramesAndFinishesOnce() {
    Transition transition = new Transition(context) {
      @Override protected void onFinish() {
        events.add("finish");
      }
    };
    // At 16 ms a frame, 0.2 s is about 12.5 frames: after 6 frames (96 ms) the edge is still
    // between 100 and 200, and after 12 more (288 ms in all) it has finished.
    transition.setDuration(0.2f);
    transition.setTiming(Transition.Timing.LINEAR);
    FrameElement frame = new FrameElement(new SolidElement(context));
    frame.setFrameLeftTopRightBottom(0, 0, 100, 10);
    frame.setFrameRightAnimation(transition);
    leonardo.setContentElement(frame);
    // These frames first lay out the right edge at 100, so the later setFrameRight animates from
    // there.
    gl.runFrames(2);

    frame.setFrameRight(200);
    gl.runFrames(6);
    assertEquals("[]", events.toString());
    // The regex keeps the number between "][" and the next comma, which is the right edge of the
    // last quad.
    float right = Float.parseFloat(lastDraws(1).replaceAll(".*\\]\\[(.*),.*", "$1"));
    assertTrue(right > 100 && right < 200);

    gl.runFrames(12);
    assertEquals("[finish]", events.toString());
    assertEquals("frame [0.0,0.0][200.0,10.0]", lastDraws(1));
    // Further frames after the end must not fire onFinish a second time.
    gl.runFrames(5);
    assertEquals("[finish]", events.toString());
  }

  @Test
  public void offsetPaddingAspectAndListPlaceTheirChildren() {
    OffsetElement offset = new OffsetElement(new SolidElement(context), 10, 5);
    PaddingElement padding = new PaddingElement(new SolidElement(context));
    padding.setPaddingLeftTopRightBottom(10, 5, 20, 15);
    AspectElement aspect = new AspectElement(new SolidElement(context));
    aspect.setFillFactor(0.5f);
    aspect.setAlignmentY(0);
    ListElement.Item item = new ListElement.Item(aspect);
    item.setStart(60);
    item.setEnd(100);
    ListElement list = new ListElement(context);
    list.addChildLast(item);

    // Drawn in the order offset, padding, list.
    StackElement stack = new StackElement(context);
    // addChildBefore puts offset ahead of list, and addChildAfter then puts padding between them.
    stack.addChildLast(list);
    stack.addChildBefore(list, offset);
    stack.addChildAfter(offset, padding);
    leonardo.setContentElement(stack);
    gl.runFrames(2);

    // The offset shifts the whole 200x100 by (10,5). The padding trims 20 on the right and 15 at
    // the bottom, giving [10,5][180,85].
    assertEquals("frame [10.0,5.0][210.0,105.0]\n"
        + "frame [10.0,5.0][180.0,85.0]\n"
        + "frame [40.0,60.0][160.0,180.0]", lastDraws(3));
  }

  /** An image of a 30x20 bitmap that records its start, cancel and the bitmap it gives back. */
  private Image recordingImage() {
    // An ARGB_8888 bitmap of 30x20 gives the image quad its size.
    final Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    return new Image(context) {
      @Override protected void startLoadingBitmap() {
        events.add("start");
        // Delivers the bitmap at once, so the load completes within the frames a test runs.
        bitmapLoaded(bitmap);
      }

      @Override protected void cancelLoadingBitmap() {
        events.add("cancel");
      }

      @Override protected void unloadBitmap(Bitmap loadedBitmap) {
        events.add(loadedBitmap == bitmap ? "given back" : "other bitmap");
      }
    };
  }

  /** The last {@code count} quads of the draw log, one a line. */
  private static String lastDraws(int count) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GLLeonardoContext");
    StringBuilder draws = new StringBuilder();
    // Needs at least count logged lines; with fewer, subList throws.
    for (ShadowLog.LogItem log : logs.subList(logs.size() - count, logs.size())) {
      draws.append(draws.length() == 0 ? "" : "\n").append(log.msg);
    }
    return draws.toString();
  }
}
