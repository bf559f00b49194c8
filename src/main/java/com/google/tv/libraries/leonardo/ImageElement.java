/*
 * Draws one Image and keeps it retained only while this element is referenced: setImage swaps
 * retains on the fly, and retainChildren and releaseChildren handle the element becoming
 * referenced or not. On sync, the image's GL object and the nine-patch edge mode are copied onto
 * the GLImageElement made by createGLElement.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElement;
import com.google.tv.libraries.leonardo.impl.gl.GLImageElement;

/**
 * An element that draws an Image.
 */
public class ImageElement extends Element {

    /**
     * Read directly by the retain, release and sync hooks; written only through imageProperty.
     */
    Image image;
    public static enum NinePatchEdges {
        INSET(GLImageElement.NinePatchEdges.INSET),
        OUTSET(GLImageElement.NinePatchEdges.OUTSET);

        final GLImageElement.NinePatchEdges glEdges;

        private NinePatchEdges(GLImageElement.NinePatchEdges glEdges) {
            this.glEdges = glEdges;
        }
    }
    /**
     * Starts as INSET; only its GL counterpart reaches the GL element.
     */
    NinePatchEdges ninePatchEdges;

    public ImageElement(LeonardoContext context) {
        super(context);
        this.ninePatchEdges = NinePatchEdges.INSET;
    }

    @SuppressWarnings("LeakingThis")
    public ImageElement(Image image) {
        this(image.context);
        setImage(image);
    }

    // Image property

    @SuppressWarnings("unchecked")
    private static final Property<ImageElement, Image> imageProperty =
            new Property<ImageElement, Image>() {
        @Override protected void saveValue(ImageElement object, Image value) {
            object.image = value;
        }

        @Override protected Image loadValue(ImageElement object) {
            return object.image;
        }
    };

    @SuppressWarnings({"LocalVariableHidesMemberVariable", "ObjectEquality"})
    public final void setImage(Image image) {
        context.checkThread();
        checkSameContextIfNotNull(image);
        Image oldImage = imageProperty.value(this);
        boolean isReferenced = isReferenced();
        // Setting the same image again does nothing, so it is never retained twice. While
        // unreferenced, no retain or release happens here; retainChildren retains the current
        // image once the element becomes referenced.
        if (image != oldImage) {
            if (oldImage != null && isReferenced) {
                oldImage.release();
            }
            imageProperty.setValue(this, image);
            if (image != null && isReferenced) {
                image.retain();
            }
        }
    }

    /**
     * Gets the element's image.
     */
    public final Image image() {
        return imageProperty.value(this);
    }

    // Child retain logic implementation

    @Override
    final void retainChildren() {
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

    // Syncing

    @Override
    final void glElementSync() {
        GLImageElement glImageElement = glImageElement();
        // A null image gives a null GL image, so the GL element then has no image.
        glImageElement.image = Image.glImageOrNull(image);
        glImageElement.ninePatchEdges = ninePatchEdges.glEdges;
    }

    @Override
    final GLElement createGLElement() {
        return new GLImageElement(context.glContext());
    }

    final GLImageElement glImageElement() {
        return (GLImageElement) glElement();
    }
}
