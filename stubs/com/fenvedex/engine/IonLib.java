package com.fenvedex.engine;

/**
 * STAND-IN for the native Ion renderer (libion, a native library that cannot be had here). It
 * draws nothing: it keeps what it was told, so that a run can see the engine drive it.
 */
public class IonLib {
	public static volatile boolean initialized;
	public static volatile boolean initFromPack;
	public static volatile int width;
	public static volatile int height;
	public static volatile long steps;

	public static void Init(boolean fromPack) {
		initialized = true;
		initFromPack = fromPack;
	}

	public static void Resize(int w, int h) {
		width = w;
		height = h;
	}

	public static void Step() {
		steps++;
	}
}
