package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLAspectElement;
import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;

/**
 * An element that applies aspect ratio effects to a single child element.
 */
public class AspectElement extends FilterElement<Element> {
  /**
   * Each animatable float gets its own static accessor that pairs the field with its animation.
   */
  private static final AnimatedProperty<AspectElement> aspectRatioProperty =
      new AnimatedProperty<AspectElement>() {
        @Override
        protected void saveValue(AspectElement object, float value) {
          object.aspectRatio = value;
        }
        @Override
        protected void saveAnimation(AspectElement object, Animation animation) {
          object.aspectRatioAnimation = animation;
        }
        @Override
        protected float loadValue(AspectElement object) {
          return object.aspectRatio;
        }
        @Override
        protected Animation loadAnimation(AspectElement object) {
          return object.aspectRatioAnimation;
        }
      };

  private static final AnimatedProperty<AspectElement> fillFactorProperty =
      new AnimatedProperty<AspectElement>() {
        @Override
        protected float loadValue(AspectElement object) {
          return object.fillFactor;
        }
        @Override
        protected void saveValue(AspectElement object, float value) {
          object.fillFactor = value;
        }
        @Override
        protected Animation loadAnimation(AspectElement object) {
          return object.fillFactorAnimation;
        }
        @Override
        protected void saveAnimation(AspectElement object, Animation animation) {
          object.fillFactorAnimation = animation;
        }
      };

  private static final AnimatedProperty<AspectElement> alignmentXProperty =
      new AnimatedProperty<AspectElement>() {
        @Override
        protected float loadValue(AspectElement object) {
          return object.alignmentX;
        }
        @Override
        protected void saveValue(AspectElement object, float value) {
          object.alignmentX = value;
        }
        @Override
        protected Animation loadAnimation(AspectElement object) {
          return object.alignmentXAnimation;
        }
        @Override
        protected void saveAnimation(AspectElement object, Animation animation) {
          object.alignmentXAnimation = animation;
        }
      };

  private static final AnimatedProperty<AspectElement> alignmentYProperty =
      new AnimatedProperty<AspectElement>() {
        @Override
        protected float loadValue(AspectElement object) {
          return object.alignmentY;
        }
        @Override
        protected void saveValue(AspectElement object, float value) {
          object.alignmentY = value;
        }
        @Override
        protected Animation loadAnimation(AspectElement object) {
          return object.alignmentYAnimation;
        }
        @Override
        protected void saveAnimation(AspectElement object, Animation animation) {
          object.alignmentYAnimation = animation;
        }
      };

  /**
   * Unlike the float properties, this writes and marks sync even when the value is unchanged.
   */
  private static final BooleanProperty<AspectElement> areFloatsEnabledProperty =
      new BooleanProperty<AspectElement>() {
        @Override
        protected boolean loadValue(AspectElement object) {
          return object.areFloatsEnabled;
        }
        @Override
        protected void saveValue(AspectElement object, boolean value) {
          object.areFloatsEnabled = value;
        }
      };

  /**
   * Image values go through the generic Property accessor, with no animation.
   */
  private static final Property<AspectElement, Image> aspectRatioImageProperty =
      new Property<AspectElement, Image>() {
        @Override
        protected Image loadValue(AspectElement object) {
          return object.aspectRatioImage;
        }
        @Override
        protected void saveValue(AspectElement object, Image value) {
          object.aspectRatioImage = value;
        }
      };

    /**
     * Defaults are a 1:1 ratio, a zero fill factor (which favors scaling over cropping), and
     * centered alignment on both axes.
     */
    float aspectRatio = 1.0f;
    Animation aspectRatioAnimation;
    float fillFactor = 0.0f;
    Animation fillFactorAnimation;
    float alignmentX = 0.5f;
    Animation alignmentXAnimation;
    float alignmentY = 0.5f;
    Animation alignmentYAnimation;
    boolean areFloatsEnabled;
    Image aspectRatioImage;

  /**
   * Construct an empty aspect ratio element. Be sure to specify a child with
   * {@link #setChild setChild()} before adding the new element to a scene.
   *
   * @param context The Leonardo context for this object.
   */
  public AspectElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Constructs an aspect ratio element with the given child.
   *
   * @param child The child for the new aspect ratio element.
   */
  public AspectElement(Element child) {
    // Takes the child's context, so the child must not be null.
    this(child.context);
    setChild(child);
  }

  /**
   * Overrides the default vertical alignment of the child content. This value
   * defaults to 0.5, which results in equal amounts of blank space appearing
   * above and below the child.
   *
   * @param alignment The vertical alignment value.
   */
  public final void setAlignmentY(float alignment) {
    // At the default of 0.5, blank space is split equally above and below the child.
    alignmentYProperty.setValue(this, alignment);
  }


  /**
   * Sets the fill factor. This value determines whether the child should be
   * cropped and an exact aspect ratio maintained, or whether the child should
   * be scaled so as to be wholly contained within the desired aspect ratio.
   * Higher values favor cropping while lower values favor scaling.
   *
   * @param factor The new fill factor.
   */
  public final void setFillFactor(float factor) {
    fillFactorProperty.setValue(this, factor);
  }

  /**
   * Set the image to be used to determine the aspect ratio for this element. If
   * present, this will override the explicitly set aspect ratio.
   *
   * @param newImage The Image to be used to determine the aspect ratio.
   */
  public final void setAspectRatioImage(Image newImage) {
    // An image from another context is rejected before it is stored; null clears the image.
    checkSameContextIfNotNull(newImage);
    aspectRatioImageProperty.setValue(this, newImage);
  }

  @Override  final void glFilterElementSync() {
    GLAspectElement glElement = glAspectElement();
    glElement.aspectRatio = aspectRatio;
    glElement.fillFactor = fillFactor;
    // The two alignment floats are sent to the GL element together as one pair.
    glElement.alignment.set(alignmentX, alignmentY);
    // A null image becomes a null GL image, and the explicit aspect ratio then applies.
    glElement.aspectRatioImage = Image.glImageOrNull(aspectRatioImage);
    glElement.areFloatsEnabled = areFloatsEnabled;
    // Each property's animation is sent as null when none is attached, which clears it on the GL
    // side.
    glElement.aspectRatioAnimation = aspectRatioProperty.glAnimation(this);
    glElement.fillFactorAnimation = fillFactorProperty.glAnimation(this);
    glElement.alignmentXAnimation = alignmentXProperty.glAnimation(this);
    glElement.alignmentYAnimation = alignmentYProperty.glAnimation(this);
  }

  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLAspectElement(context.glContext());
  }

  /**
   * The cast holds because createGLFilterElement always returns a GLAspectElement.
   */
  final GLAspectElement glAspectElement() {
    return (GLAspectElement) glElement();
  }
}
