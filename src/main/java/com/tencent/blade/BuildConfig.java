package com.tencent.blade;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
