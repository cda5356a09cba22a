package org.obmevik.backupexclusion;

public final class R {
  private R() {}
}
