/*
 * Names the per-folder layouts; the grid element passes GRID to its factories.
 */
package com.google.tv.mediabrowser.leonardo;

/**
 * The folder layout type to be applied on a per-folder basis.
 */
public enum FolderLayout {
    GRID,
    SHELVES,
    STRIPE
}
