package org.obmevik.rcpaywall;

public final class R {
  private R() {}
}
