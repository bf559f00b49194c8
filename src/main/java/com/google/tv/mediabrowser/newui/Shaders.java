/*
 * Lazily builds and caches two vertical text gradients shared by all callers. Each accessor runs
 * the one-time setup first, so the first call with any context creates both shaders.
 */
package com.google.tv.mediabrowser.newui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

public class Shaders {

    private static boolean isInitialized;
    
	private static Shader lightTextGradient;

	private static Shader darkTextGradient;

	private static void ensureInitialized(Context context) {
		if (!isInitialized) {
			context.getResources();
			// The gradient runs from grey 248 at y=0 to 144 at y=20. CLAMP keeps the end colour
			// below y=20 and the start colour above y=0.
			lightTextGradient = new LinearGradient(0, 0, 0, 20,
					new int[] { Color.rgb(248, 248, 248), Color.rgb(144, 144, 144) },
					new float[] { 0,1 }, Shader.TileMode.CLAMP);
			darkTextGradient = new LinearGradient(0, 0, 0, 20,
					new int[] { Color.rgb(128, 128, 128), Color.rgb(92, 92, 92) }, 
					new float[] { 0,1 }, Shader.TileMode.CLAMP);
			isInitialized = true;
		}
	}

	public static Shader lightTextGradient(Context context) {
		ensureInitialized(context);
		return lightTextGradient;
	}

	public static Shader darkTextGradient(Context context) {
		ensureInitialized(context);
		return darkTextGradient;
	}

}
