package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Root of the GL side's objects, each the counterpart of a Leonardo object. They are used on the GL
 * thread while drawing and by the sync passes of the UI side, both under the kernel's sync lock.
 */
public abstract class GLObject {

  final GLLeonardoContext context;

  GLObject(GLLeonardoContext context) {
    this.context = context;
  }
}
