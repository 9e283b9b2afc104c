// Stand-in for React Native's bridge loading under Robolectric (test class path only): the native
// bridge library is not loaded, so the classes that would load it stay plain Java.
package stubs.react;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
