package org.obmevik.packdownloader;

public final class R {
  private R() {}
}
