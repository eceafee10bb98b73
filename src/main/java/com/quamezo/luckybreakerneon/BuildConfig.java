package com.quamezo.luckybreakerneon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
