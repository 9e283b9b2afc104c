// Stand-in for React Native's native bridge to JS (test class path only): a CatalystInstance in
// plain Java whose getJSModule hands out the JS modules that the JS side registers here.
package stubs.react;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class JavaOnlyBridge {

    private JavaOnlyBridge() {
    }

    public static void connect(ReactApplicationContext context, JavaScriptModule... jsModules) {
        InvocationHandler queues = (proxy, method, args) -> null;
        InvocationHandler bridge = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getJSModule":
                    for (JavaScriptModule module : jsModules) {
                        if (((Class<?>) args[0]).isInstance(module)) return module;
                    }
                    return null;
                case "getReactQueueConfiguration":
                    return Proxy.newProxyInstance(ReactQueueConfiguration.class.getClassLoader(),
                            new Class<?>[]{ReactQueueConfiguration.class}, queues);
                default:
                    return method.getReturnType() == boolean.class ? false : null;
            }
        };
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
                CatalystInstance.class.getClassLoader(), new Class<?>[]{CatalystInstance.class}, bridge));
    }
}
