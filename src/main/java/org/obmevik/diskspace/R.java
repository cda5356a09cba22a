package org.obmevik.diskspace;

public final class R {
  private R() {}
}
