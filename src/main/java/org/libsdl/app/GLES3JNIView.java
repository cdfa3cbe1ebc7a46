/*
 * Chooses a 16- or 32-bit GLES 2 surface from a stored preference and hands the frame, resize and
 * creation callbacks to native code. When running 16-bit, the renderer checks the GL version and
 * renderer strings on its first callback. On a match it stores the preference and asks the
 * activity, on the UI thread, to build a new view. That renderer then skips every native call from
 * then on.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GL view that picks a 16- or 32-bit config and forwards rendering to native code.
class GLES3JNIView extends GLSurfaceView {
	private static class Renderer implements GLSurfaceView.Renderer {
		// Set when a 16-bit context turns out to be running on a fast GPU;
		// rendering is skipped until the view is recreated.
		private boolean _needs32BitRecreate;
		private boolean _haveCheckedIfNeedsRecreate = false;
		private boolean _is32Bit;

		/**
		 * The check runs only on the first callback of each Renderer and the result is cached, so
		 * later frames just read the flag; a 32-bit renderer never sets it.
		 */
		private boolean _isZombie(GL10 gl) {
			if (!_haveCheckedIfNeedsRecreate) {
				_haveCheckedIfNeedsRecreate = true;
				_needs32BitRecreate = false;
				if (!_is32Bit) {
					String glVersionStr = gl.glGetString(GL10.GL_VERSION);
					if (glVersionStr.contains("OpenGL ES 3.") && gl.glGetString(GL10.GL_RENDERER).equals("NVIDIA Tegra")) {
						_needs32BitRecreate = true;
					}
				}
				if (_needs32BitRecreate) {
					// Let's hang on to this for future runs
					SharedPreferences preferences = SDLActivity.getContext().getSharedPreferences("BSPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// commit writes synchronously, so the key is stored before the view rebuild is
					// posted and later reads see true.
					editor.putBoolean("HighQualityGLContext",true);
					editor.commit();
					// This must happen on the UI thread
					SDLActivity.getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v("BS","Recreating GL view with higher quality (looks like we have a speedy gpu)");
							SDLActivity.getContext().createGLView();
						}
					});
				}
			}
			return _needs32BitRecreate;
		}

		Renderer(boolean do32Bit) {
			_is32Bit = do32Bit;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (!_isZombie(gl)) {
				SDLActivity.nativeOnDrawFrame();
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			if (!_isZombie(gl)) {
				SDLActivity.nativeOnSurfaceChanged(width, height);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (!_isZombie(gl)) {
				SDLActivity.nativeOnSurfaceCreated();
			}
		}
	}

	private static boolean _shouldDo32BitContext() {

		SharedPreferences preferences = SDLActivity.getContext().getSharedPreferences("BSPrefs", Context.MODE_PRIVATE);
		if (preferences != null) {
			// A missing key reads as false, so a fresh install starts with the 5/6/5 config.
			return preferences.getBoolean("HighQualityGLContext", false);
		}
		return false;
	}

	public GLES3JNIView(Context context) {
		super(context);

		setPreserveEGLContextOnPause(true);

		// GLSurfaceView requires the context version and config chooser to be set before
		// setRenderer.
		setEGLContextClientVersion(2);
		boolean do32Bit = _shouldDo32BitContext();

		if (do32Bit) {
			Log.v("BS","Requesting 8/8/8/24 GL config");
			setEGLConfigChooser(8, 8, 8, 0, 24, 0);
		} else {
			Log.v("BS","Requesting 5/6/5/16 GL config");
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		}

		setRenderer(new Renderer(do32Bit));
	}
}
