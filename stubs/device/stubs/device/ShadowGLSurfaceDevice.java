// Stand-in for a device's GPU and window surface under Robolectric (test class path only): once a
// GLSurfaceView with a renderer is attached and laid out with a size, a device thread calls its
// config chooser and renderer as GLSurfaceView's GL thread does on a device, with a GL10 whose
// glGenTextures hands out fresh names and whose other calls do nothing. GLSurfaceView's own GL
// thread still runs the queueEvent tasks.
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceDevice extends ShadowGLSurfaceView {
    private static final AtomicInteger textureNames = new AtomicInteger();

    @RealObject
    private GLSurfaceView view;
    private volatile Device device;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The surface comes after the window's first layout pass.
                v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (device != null || v.getWidth() == 0 || v.getHeight() == 0) return;
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        device = new Device(renderer, v.getWidth(), v.getHeight());
                        device.start();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Device stopping = device;
                device = null;
                if (stopping != null) stopping.finish();
            }
        });
    }

    @Implementation
    protected void requestRender() {
        reflector(GLSurfaceViewReflector.class, view).requestRender();
        Device current = device;
        if (current != null) current.request();
    }

    private static Object gl(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (int) args[0]; i++) names[(int) args[2] + i] = textureNames.incrementAndGet();
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return null;
    }

    private final class Device extends Thread {
        private final GLSurfaceView.Renderer renderer;
        private final int width;
        private final int height;
        // As on a device, one frame is drawn once the surface exists.
        private int requests = 1;
        private boolean finished;

        Device(GLSurfaceView.Renderer renderer, int width, int height) {
            super("GLDevice");
            setDaemon(true);
            this.renderer = renderer;
            this.width = width;
            this.height = height;
        }

        synchronized void request() {
            requests++;
            notifyAll();
        }

        synchronized void finish() {
            finished = true;
            notifyAll();
        }

        private synchronized boolean awaitFrame() throws InterruptedException {
            while (!finished && requests == 0) wait();
            requests = 0;
            return !finished;
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                    ShadowGLSurfaceDevice::gl);
            renderer.onSurfaceCreated(gl, chooser.chooseConfig(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)));
            renderer.onSurfaceChanged(gl, width, height);
            try {
                while (awaitFrame()) renderer.onDrawFrame(gl);
            } catch (InterruptedException e) {
                // The device is gone.
            }
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);

        @Direct
        void requestRender();
    }
}
