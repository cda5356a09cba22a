package org.obmevik.photogallery;

public final class R {
  private R() {}
}
