package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;

/**
 * Base class for Elements that apply on child.
 *
 */
abstract class FilterElement<E extends Element> extends ElementWithChildren<E> {
    /**
     * Creates a new FilterElement.
     *
     * @param context
     *            the Leonardo context to which the created element will belong
     */
    public FilterElement(LeonardoContext context) {
        // Subclasses supply the rendering behaviour through the two hooks below.
        super(context);
    }

    // ==================================================================================
    // Internal methods
    // ==================================================================================

    @Override
    final void glElementWithChildrenSync() {
        // Final so every filter subclass routes its sync through glFilterElementSync.
        glFilterElementSync();
    }

    /**
     * Empty by default, so a filter with no extra state needs no override.
     */
    void glFilterElementSync() {}

    @Override
    final GLElementWithChildren createGLElementWithChildren() {
        // Final so subclasses can only supply a GLFilterElement, which keeps the cast in
        // glFilterElement() valid.
        return createGLFilterElement();
    }

    // ==================================================================================
    // Helper methods
    // ==================================================================================

    final GLFilterElement glFilterElement() {
        // The cast holds because createGLElementWithChildren always returns
        // createGLFilterElement().
        return (GLFilterElement) glElement();
    }
    
    /**
     * Implementations create the GL counterpart that glFilterElementSync later fills in.
     */
    abstract GLFilterElement createGLFilterElement();
}
