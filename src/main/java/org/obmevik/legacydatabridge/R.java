package org.obmevik.legacydatabridge;

public final class R {
  private R() {}
}
