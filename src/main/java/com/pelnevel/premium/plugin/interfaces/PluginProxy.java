/*
 * Wraps a PluginProvider and hands out ExtractorProxy and MuxSelectorProxy instances built from
 * the objects returned by its getExtractor and getVideoAudioMux methods. Each proxy is created
 * lazily with double-checked locking on this instance and is then cached in a volatile field.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.PluginProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginProxy extends ReflectiveProxy {

    private volatile ExtractorProxy extractor;
    private volatile MuxSelectorProxy muxSelector;

    protected PluginProxy(Class<?> clazz, Object target, Map<String, Method> methodMap) {
        super(clazz, target, methodMap);
    }


    /**
     * Methods are looked up on clazz but invoked on pluginProvider, so the provider must be an
     * instance of clazz. A missing method makes this return null.
     */
    public static PluginProxy create(PluginProvider pluginProvider, Class<?> clazz) {
        try {
            return new PluginProxy(clazz, pluginProvider, ReflectiveProxy.resolveMethods(clazz, buildMethodMap()));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Map<String, List> buildMethodMap() {
        Map<String, List> mapConfig = new HashMap<>();


        // Giving no parameter classes stores a null signature list, which resolveMethods treats as
        // a zero-argument lookup.
        putSignature(mapConfig, "getExtractor#");
        putSignature(mapConfig, "getVideoAudioMux#");
        return mapConfig;
    }

    public ExtractorProxy getExtractor() throws InvocationTargetException, IllegalAccessException, UnsupportedClassVersionError, NoSuchMethodException {
        ExtractorProxy proxy = this.extractor;
        // If wrap yields null, the field stays null and the next call retries the whole creation.
        if (proxy == null) {
            synchronized (this) {
                proxy = this.extractor;
                if (proxy == null) {
                    proxy = ExtractorProxy.wrap(invokeMethod("getExtractor#", Object.class, null));
                    this.extractor = proxy;
                }
            }
        }
        return proxy;
    }

    public MuxSelectorProxy getMuxSelector() throws InvocationTargetException, IllegalAccessException, UnsupportedClassVersionError, NoSuchMethodException {
        MuxSelectorProxy proxy = this.muxSelector;
        if (proxy == null) {
            synchronized (this) {
                proxy = this.muxSelector;
                if (proxy == null) {
                    proxy = MuxSelectorProxy.wrap(invokeMethod("getVideoAudioMux#", Object.class, null));
                    this.muxSelector = proxy;
                }
            }
        }
        return proxy;
    }

}
