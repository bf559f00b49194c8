package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElement;
import com.google.tv.libraries.leonardo.impl.gl.GLRawImageElement;

/**
 * Renders an image that has been set via {@link #setImage}.
 */
public class RawImageElement extends Element {
  /**
   * A {@link Property} for the {@link #image} {@link Image}.
   */
  private static final Property<RawImageElement, Image> imageProperty =
      new Property<RawImageElement, Image>() {
        @Override
        protected void saveValue(RawImageElement object, Image value) {
          object.image = value;
        }

        @Override
        protected Image loadValue(RawImageElement object) {
          return object.image;
        }
      };

  Image image;

  public RawImageElement(LeonardoContext context) {
    super(context);
  }

  public RawImageElement(Image image) {
    this(image.context);
    setImage(image);
  }

  public final void setImage(Image image) {
    context.checkThread();
    // Rejects an image from another context before any retain or release is done.
    checkSameContextIfNotNull(image);
    Image oldImage = imageProperty.value(this);
    boolean isReferenced = isReferenced();

    // Assignment of an image should release the old image
    // Avoid retain / release if no real change will result
    if (image != oldImage) {
      // We do not need to do anything re: children if we are not referenced
      // I.e. keep this a weak reference while we are not referenced.
      if ((oldImage != null) && isReferenced) {
        // Releases before overwriting, while the old image can still be reached; skipped while
        // unreferenced so the counts stay balanced.
        oldImage.release();
      }

      imageProperty.setValue(this, image);

      // We do not need to do anything re: children if we are not referenced
      // I.e. keep this a weak reference while we are not referenced.
      if ((image != null) && isReferenced) {
        // Retains only while referenced; retainChildren does it later otherwise.
        image.retain();
      }
    }
  }

  @Override
  final void retainChildren() {
    // Balanced by releaseChildren; both skip a null image.
    if (image != null) {
      image.retain();
    }
  }

  @Override
  final void releaseChildren() {
    if (image != null) {
      image.release();
    }
  }

  @Override
  final void glElementSync() {
    GLRawImageElement glRawImageElement = glRawImageElement();
    glRawImageElement.image = Image.glImageOrNull(image);
  }

  @Override
  final GLElement createGLElement() {
    return new GLRawImageElement(context.glContext());
  }

  private GLRawImageElement glRawImageElement() {
    // Safe only because createGLElement always returns a GLRawImageElement.
    return (GLRawImageElement) glElement();
  }
}
