package net.brararel.bombsquad;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
