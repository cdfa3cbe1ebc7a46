/*
 * Checks how the game's GL view picks a colour depth and hands rendering to the engine. render
 * calls the view's renderer with a fake GL10 whose version and renderer strings the test picks,
 * then reads the engine calls that follow. A stored HighQualityGLContext preference, or a GPU the
 * game rates fast enough, leads to the 8/8/8/24 config in place of 5/6/5/16.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest {
    /**
     * These are the engine calls expected for one surface creation, a 640 by 360 resize and one
     * frame.
     */
    static final List<String> NATIVE = List.of("nativeOnSurfaceCreated[]", "nativeOnSurfaceChanged[640, 360]", "nativeOnDrawFrame[]");

    static View view() { return shadowOf(App.controller.get()).getContentView(); }

    /** Calls the view's renderer from a thread of its own, as the GL thread would; returns the engine's new calls. */
    static List<String> render(String version, String renderer) throws Exception {
        // The renderer is a private field of GLSurfaceView, so it is read by reflection from the
        // current content view.
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) f.get(view());
        // Any GL call whose first argument is GL_VERSION or GL_RENDERER gets the chosen string;
        // every other answer is null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (p, m, a) -> a[0].equals(GL10.GL_VERSION) ? version : a[0].equals(GL10.GL_RENDERER) ? renderer : null);
        int n = App.engine().size();
        Thread t = new Thread(() -> { r.onSurfaceCreated(gl, null); r.onSurfaceChanged(gl, 640, 360); r.onDrawFrame(gl); });
        t.start();
        // Joins before idling so that work the renderer posted to the main looper runs before the
        // new calls are read.
        t.join();
        App.idle();
        return App.since(n);
    }

    @Test
    public void requests16BitAndHandsRenderingToEngine() throws Exception {
        App.launch();
        assertTrue(App.logged("Requesting 5/6/5/16 GL config"));
        assertEquals(NATIVE, render("OpenGL ES 3.1", "Mali"));
    }

    @Test
    public void fast16BitGpuStoresPreferenceAndRecreatesView() throws Exception {
        BombSquad a = App.launch();
        View old = view();
        // For this GPU the renderer sends the engine nothing. Instead it stores the preference and
        // replaces the view with a new GameGLView that asks for 8/8/8/24.
        assertEquals(List.of(), render("OpenGL ES 3.2 build 1", "NVIDIA Tegra"));
        assertTrue(a.getSharedPreferences("BSPrefs", 0).getBoolean("HighQualityGLContext", false));
        assertNotSame(old, view());
        assertEquals("GameGLView", view().getClass().getSimpleName());
        assertTrue(App.logged("Requesting 8/8/8/24 GL config"));
    }

    @Test
    public void storedPreferenceRequests32BitAndKeepsView() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("BSPrefs", 0).edit()
                .putBoolean("HighQualityGLContext", true).commit();
        App.launch();
        assertTrue(App.logged("Requesting 8/8/8/24 GL config"));
        View v = view();
        assertEquals(NATIVE, render("OpenGL ES 3.2 build 1", "NVIDIA Tegra"));
        assertSame(v, view());
    }
}
