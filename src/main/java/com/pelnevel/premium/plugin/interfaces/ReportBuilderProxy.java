/*
 * Supplies a ReportBuilder backed by a reporting class that is loaded by name from the
 * application's class loader and driven through reflection. getDefault falls back to
 * ReportBuilder.NO_OP when there is no context, class, instance or method set, so it never returns
 * null. Each setter and report prints any failure instead of throwing, and the setters return this
 * proxy for chaining.
 */
package com.pelnevel.premium.plugin.interfaces;

import android.content.Context;

import app.context.AppContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportBuilderProxy extends ReflectiveProxy implements ReportBuilder {
    private ReportBuilderProxy(Class<?> clazz, Object target, Map<String, Method> methodMap) {
        super(clazz, target, methodMap);
    }

    public static ReportBuilder wrap(Object obj) {
        Class<?> clazz = obj.getClass();
        Map<String, Method> methodMap;
        try {
            methodMap = ReflectiveProxy.resolveMethods(clazz, buildMethodMap());

        } catch (Throwable th) {
            th.printStackTrace();

            return null;
        }
        return new ReportBuilderProxy(clazz, obj, methodMap);
    }

    private static Map<String, List> buildMethodMap() {
        Map<String, List> mapConfig = new HashMap();
        ReflectiveProxy.putSignature(mapConfig, "setEventName#String", String.class);
        ReflectiveProxy.putSignature(mapConfig, "setAction#String", String.class);
        ReflectiveProxy.putSignature(mapConfig, "setProperty#String", String.class, Object.class);
        ReflectiveProxy.putSignature(mapConfig, "reportEvent#");
        return mapConfig;
    }


    public static ReportBuilder getDefault() {
        Context context = AppContext.getContext();
        if (context == null) {
            return ReportBuilder.NO_OP;
        }
        ReportBuilder rpBuilder = createFromLoader(context.getClassLoader());
        if (rpBuilder == null) {
            return ReportBuilder.NO_OP;
        }
        return rpBuilder;
    }

    public static ReportBuilder createFromLoader(ClassLoader classLoader) {
        Class<?> reportCls;
        try {
            // Returns null if this loader cannot find or load the class.
            reportCls = classLoader.loadClass("com.alvatix.premium.log.ReportPropertyBuilder");
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
        Object obj;
        try {
            // newInstance needs an accessible no-argument constructor. Any failure it raises,
            // including one thrown by that constructor, gives null.
            obj = reportCls.newInstance();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
        return wrap(obj);
    }


    @Override
    public ReportBuilder setEventName(String name) {
        try {
            // The target's return value is only type-checked against Object and then discarded.
            // Chaining continues on this proxy, not on the target.
            invokeMethod("setEventName#String", Object.class, null, new Object[]{name});
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return this;
    }

    @Override
    public ReportBuilder setProperty(String key, Object value) {
        try {
            invokeMethod("setProperty#String", Object.class, null, new Object[]{key, value});
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return this;
    }


    @Override
    public void report() {
        try {
            // The report is sent through the target's zero-argument reportEvent method.
            invokeMethod("reportEvent#", Void.class, null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public ReportBuilder setAction(String value) {
        try {
            invokeMethod("setAction#String", Object.class, null, new Object[]{value});
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return this;
    }
}
