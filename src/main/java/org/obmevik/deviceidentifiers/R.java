package org.obmevik.deviceidentifiers;

public final class R {
  private R() {}
}
