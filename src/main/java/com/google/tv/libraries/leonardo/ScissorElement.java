/*
 * Keeps four integer edges of a clip box and an optional animation per edge, each behind a static
 * property object bound to a package-private field. Setters for values and animations route
 * through those objects. glFilterElementSync copies all eight fields onto the GLScissorElement
 * built by createGLFilterElement, converting each animation with Animation.glAnimationOrNull.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;
import com.google.tv.libraries.leonardo.impl.gl.GLScissorElement;

/**
 * A {@link FilterElement} that clips its child to a scissor box given by four
 * integer values, {@link #setLeft}, {@link #setTop}, {@link #setRight} and
 * {@link #setBottom}. Each value can be animated. E.g.
 *
 * {@code
 * scissorElement.setLeftTopRightBottom(10, 5, 10, 5);
 * }
 */
public class ScissorElement extends FilterElement<Element> {
  /**
   * Values cross the property as float but are stored as int by truncating toward zero, so 10.8
   * becomes 10 and -10.8 becomes -10; loadValue widens the int back.
   */
  private static final AnimatedProperty<ScissorElement> animatedLeft = new AnimatedProperty<ScissorElement>() {
    @Override
    protected void saveValue(ScissorElement object, float value) {
      object.left = (int) value;
    }

    @Override
    protected void saveAnimation(ScissorElement object, Animation animation) {
      object.leftAnimation = animation;
    }

    @Override
    protected float loadValue(ScissorElement object) {
      return object.left;
    }

    @Override
    protected Animation loadAnimation(ScissorElement object) {
      return object.leftAnimation;
    }
  };

  /**
   * Same truncating storage for the top edge and its animation.
   */
  private static final AnimatedProperty<ScissorElement> animatedTop = new AnimatedProperty<ScissorElement>() {
    @Override
    protected void saveValue(ScissorElement object, float value) {
      object.top = (int) value;
    }

    @Override
    protected void saveAnimation(ScissorElement object, Animation animation) {
      object.topAnimation = animation;
    }

    @Override
    protected float loadValue(ScissorElement object) {
      return object.top;
    }

    @Override
    protected Animation loadAnimation(ScissorElement object) {
      return object.topAnimation;
    }
  };

  /**
   * Same truncating storage for the right edge.
   */
  private static final AnimatedProperty<ScissorElement> animatedRight = new AnimatedProperty<ScissorElement>() {
    @Override
    protected void saveValue(ScissorElement object, float value) {
      object.right = (int) value;
    }

    @Override
    protected void saveAnimation(ScissorElement object, Animation animation) {
      object.rightAnimation = animation;
    }

    @Override
    protected float loadValue(ScissorElement object) {
      return object.right;
    }

    @Override
    protected Animation loadAnimation(ScissorElement object) {
      return object.rightAnimation;
    }
  };

  /**
   * Same truncating storage for the bottom edge.
   */
  private static final AnimatedProperty<ScissorElement> animatedBottom = new AnimatedProperty<ScissorElement>() {
    @Override
    protected void saveValue(ScissorElement object, float value) {
      object.bottom = (int) value;
    }

    @Override
    protected void saveAnimation(ScissorElement object, Animation animation) {
      object.bottomAnimation = animation;
    }

    @Override
    protected float loadValue(ScissorElement object) {
      return object.bottom;
    }

    @Override
    protected Animation loadAnimation(ScissorElement object) {
      return object.bottomAnimation;
    }
  };

  /**
   * Read directly by glFilterElementSync; a null animation field means that edge holds no
   * animation.
   */
  int left;
  Animation leftAnimation;

  int top;
  Animation topAnimation;

  int right;
  Animation rightAnimation;

  int bottom;
  Animation bottomAnimation;

  public ScissorElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Adopts the child's context before attaching the child, so the element and its child share one
   * context.
   */
  public ScissorElement(Element child) {
    this(child.context);
    setChild(child);
  }

  public final void setLeft(int left) {
    animatedLeft.setValue(this, left);
  }

  public final void setTop(int top) {
    animatedTop.setValue(this, top);
  }

  public final void setRight(int right) {
    animatedRight.setValue(this, right);
  }

  public final void setBottom(int bottom) {
    animatedBottom.setValue(this, bottom);
  }

  /**
   * Calls the four edge setters in left, top, right, bottom order; each edge is written separately
   * through its own property.
   */
  public final void setLeftTopRightBottom(int left, int top, int right, int bottom) {
    setLeft(left);
    setTop(top);
    setRight(right);
    setBottom(bottom);
  }

  public final void setLeftAnimation(Animation left) {
    animatedLeft.setAnimation(this, left);
  }

  public final void setTopAnimation(Animation top) {
    animatedTop.setAnimation(this, top);
  }

  public final void setRightAnimation(Animation right) {
    animatedRight.setAnimation(this, right);
  }

  public final void setBottomAnimation(Animation bottom) {
    animatedBottom.setAnimation(this, bottom);
  }

  /**
   * Edge values are copied as plain ints and animations are converted separately, so the GL side
   * receives both the current box and any animation per edge.
   */
  @Override
  final void glFilterElementSync() {
    GLScissorElement glScissorElement = glScissorElement();
    glScissorElement.left = left;
    glScissorElement.top = top;
    glScissorElement.right = right;
    glScissorElement.bottom = bottom;
    glScissorElement.leftAnimation = Animation.glAnimationOrNull(leftAnimation);
    glScissorElement.topAnimation = Animation.glAnimationOrNull(topAnimation);
    glScissorElement.rightAnimation = Animation.glAnimationOrNull(rightAnimation);
    glScissorElement.bottomAnimation = Animation.glAnimationOrNull(bottomAnimation);
  }

  /**
   * Builds the GL counterpart on this element's GL context.
   */
  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLScissorElement(context.glContext());
  }

  /**
   * Package-private accessor; the cast relies on glElement returning the GLScissorElement made by
   * createGLFilterElement.
   */
  final GLScissorElement glScissorElement() {
    return (GLScissorElement) glElement();
  }
}
