package org.obmevik.localasr;

public final class R {
  private R() {}
}
