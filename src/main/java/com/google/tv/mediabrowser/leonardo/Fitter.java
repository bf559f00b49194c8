/*
 * Scales elementSize uniformly so it fits inside containerSize while touching at least one edge,
 * and writes the result to fittingElementSize; callers set the two input fields, then call fit.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.common.SizeF;

/**
 * Helper for fitting an element size into a container size.
 */
public final class Fitter {
    /**
     * The size of the container (bound) object.
     */
    public final SizeF containerSize = new SizeF();

    /**
     * The size of the element that must fit inside {@code containerSize}.
     */
    public final SizeF elementSize = new SizeF();

    /**
     * The result of calling {@code fit} with values set for
     * {@code containerSize} and {@code elementSize}.
     */
    public final SizeF fittingElementSize = new SizeF();

    /**
     * Processes the size fitting of {@code fittingElementSize}.
     */
    public void fit() {
        float w = (elementSize.width / containerSize.width);
        float h = (elementSize.height / containerSize.height);

        // Grow dimension with larger ratio.
        // This allows both small and large objects to fit into container bounds.
        float ratio = Math.max(w, h);

        // Example: a 200x100 element in a 100x100 container gives ratios 2 and 1, so the ratio is
        // 2 and the result is 100x50; a 50x25 element gives 0.5 and 0.25, ratio 0.5, also 100x50.
        // The int cast truncates fractions.
        fittingElementSize.width = (int) (elementSize.width / ratio);
        fittingElementSize.height = (int) (elementSize.height / ratio);
    }
}
