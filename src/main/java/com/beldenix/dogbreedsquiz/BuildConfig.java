package com.beldenix.dogbreedsquiz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
