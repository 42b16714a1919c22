package com.pelnevel.premium.plugin.common;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Locates the format-choose fragment behind an extraction task by walking fields with reflection,
 * matching on shape (modifiers, synthetic flags, types) rather than names.
 */
public class ExtractSourceTracker {
    private static final String TAG = "ExtractSourceTracker";

    //format-choose fragment的接口
    private volatile Class<?> listenerType;

    /**
     * Result of tracking a task: whether it was tracked, its context and a cancel action
     */
    public static class TrackResult {
        private boolean tracked;
        private Runnable cancelTask;
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public boolean isTracked() {
            return tracked;
        }

        public Runnable getCancelTask() {
            return cancelTask;
        }

        public void setCancelTask(Runnable cancelTask) {
            this.cancelTask = cancelTask;
        }

        public void setTracked(boolean tracked) {
            this.tracked = tracked;
        }
    }

    /**
     * Returns the first public final no-arg void method declared anywhere from the runtime class
     * up to Object, which is left out, taken as the cancel action. The order of getDeclaredMethods
     * is unspecified, so with several matches the choice is not stable.
     */
    private Method findCancelMethod(Object object) {
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isSynthetic()) continue;
                int modifiers = method.getModifiers();
                if (!Modifier.isPublic(modifiers) || !Modifier.isFinal(modifiers)) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 0) continue;
                Class<?> rt = method.getReturnType();
                if (rt != void.class) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no public getActivity or it throws. The cast throws
     * ClassCastException, not caught here, if the result is not a Context.
     */
    private Context getFragmentActivity(Object fragment) {
        Class<?> clazz = fragment.getClass();
        Method mdGetActivity = null;
        try {
            mdGetActivity = clazz.getMethod("getActivity");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "cannot find getActivity from fragment object", e);
        }
        if (null != mdGetActivity) {
            try {
                return (Context) mdGetActivity.invoke(fragment);
            } catch (Throwable t) {
                Log.e(TAG, "call getActivity failed", t);
                return null;
            }
        }
        return null;
    }

    /**
     * 1. find the synthetic fields of the fragment
     * 2. iterate the interfaces for the class of the field value, the interface must have a single void method
     *    with one non-String parameter
     */
    private Class<?> findListenerInterface(Object fragment) {
        Class<?> clazz = fragment.getClass();
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            Log.d(TAG, "getListenerInterface =" + field);
            //only focus synthetic fields
            if (!field.isSynthetic()) continue;
            //we need the filed even when it's private
            field.setAccessible(true);
            try {
                Object instance = field.get(fragment);
                Class<?> wrapperClz = instance.getClass();
                for (Class<?> inf : wrapperClz.getInterfaces()) {
                    Method[] methods = inf.getMethods();
                    //only interfaces with a single method
                    if (methods.length != 1) continue;
                    Method mm = methods[0];
                    //the method must be void with one non-String parameter
                    if (mm.getReturnType() != void.class ||
                            mm.getParameterTypes().length != 1 ||
                            mm.getParameterTypes()[0] == String.class) continue;
                    return inf;
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, "get field of IPartialExtractResultListenerWrapper failed", e);
            }
        }

        return null;
    }

    /**
     * Treats the first parameter of the first declared constructor as the enclosing type, then
     * returns the synthetic field of exactly that type. It returns null for no parameters, no
     * matching field, or an access failure.
     */
    private Object getParentObject(Object object) {
        if (null == object) {
            Log.d(TAG, "getParentObject: object is null");
            return null;
        }
        Log.d(TAG, "getParentObject: object type=" + object.toString());
        try {
            Class<?> clazz = object.getClass();
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            // This throws when the class declares no constructors, for example for some array or
            // interface types.
            Class<?>[] params = constructors[0].getParameterTypes();
            if (null == params || params.length <= 0) {
                Log.d(TAG, "getParentObject: parentType not found");
                return null;
            }
            Class<?> parentType = params[0];
            Log.d(TAG, "getParentObject: parentType found = " + parentType);
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                Log.d(TAG, "getParentObject: field=" + field.toString());
                if (!field.isSynthetic() || field.getType() != parentType) continue;
                field.setAccessible(true);
                Object parent = field.get(object);
                Log.d(TAG, "getParentObject: parentObject found = " + parent);
                return parent;
            }
            Log.d(TAG, "getParentObject: field not found");
            return null;
        }catch(IllegalAccessException e){
            Log.d(TAG, "getParentObject: IllegalAccessException");
        }
        return null;
    }

    /**
     * Matches only when a private static final String field on the runtime class holds exactly
     * "ChooseFormatPopupFragment". The object instance is ignored for static fields.
     */
    private boolean isChooseFormatPopupFragment(Object object) {
        Class<?> clazz = object.getClass();
        for (Field field : clazz.getDeclaredFields()) {
            Log.d(TAG, "isChooseFormatPopupFragment: field="+field);
            if (!field.getType().equals(String.class) ||
                    !Modifier.isPrivate(field.getModifiers()) ||
                    !Modifier.isStatic(field.getModifiers()) ||
                    !Modifier.isFinal(field.getModifiers()))
                continue;
            field.setAccessible(true);
            Object psfs = null;
            try {
                psfs = field.get(object);
                Log.d(TAG, "isChooseFormatPopupFragment: string value="+psfs);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "read psfs failed", e);
            }
            if ("ChooseFormatPopupFragment".equals(psfs))
                return true;
        }
        return false;
    }

    /**
     * Applies only to classes with a single-Context constructor. The first non-synthetic volatile
     * array field holding exactly two non-null entries has slot 1 nulled in place, so the live
     * array is changed. Returns true only when that write happened.
     */
    private boolean removeNativeExtractor(Object object) {
        //find extractors in a non-synthetic volatile field, its declare type must be array
        Class<?> clazz = object.getClass();

        //check if has context in construtcor
        boolean hasContext = false;
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class<?>[] classes = constructor.getParameterTypes();
            if (classes.length == 1 && classes[0] == Context.class) {
                hasContext = true;
                break;
            }
        }

        if (!hasContext) return false;

        for (Field field : clazz.getDeclaredFields()) {
            if (field.isSynthetic()) continue;
            if (!Modifier.isVolatile(field.getModifiers())) continue;
            Class<?> type = field.getType();
            if (!type.isArray()) continue;
            field.setAccessible(true);
            Object[] extractors = null;
            try {
                extractors = (Object[]) field.get(object);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "get extractors failed", e);
            }
            if (null == extractors || extractors.length != 2) continue;
            if (null == extractors[0] || null == extractors[1]) continue;
            // Slot 0 is kept. Only the second of the two entries is dropped.
            extractors[1] = null;
            Log.i(TAG, "native extractor removed");
            return true;
        }
        return false;
    }

    /**
     * Never returns null. tracked is true only when a fragment was found, and the context may
     * still be null then. The cancel task is set only when a cancel method was found.
     */
    public TrackResult track(Object task) {
        Log.d(TAG, "Track " + task);

        TrackResult result = new TrackResult();
        result.setTracked(false);

        // Read into a local so a concurrent first lookup does not make the volatile value change
        // between the check and its use.
        Class<?> listener = listenerType;
        if (listener == null && null != task) {
            synchronized (this) {
                listener = listenerType;
                if (listener == null) {
                    listener = findListenerInterface(task);
                    listenerType = listener;
                }
            }
        }
        if (null != listener) {
            Object fragment = getChooseFormatFragment(task, listener, result);
            if (null != fragment) {
                result.setTracked(true);
                result.setContext(getFragmentActivity(fragment));
            }
        } else {
            Log.w(TAG, "get listener type failed");
        }

        return result;
    }

    /**
     * Scans the private WeakReference fields of task. Cleared references and non-matching
     * referents are skipped, and the first referent that passes isChooseFormatPopupFragment is
     * returned.
     */
    private Object getChooseFormatFragmentFromTask(Object task, TrackResult result) {
        Class<?> clazz = task.getClass();
        for (Field field : clazz.getDeclaredFields()) {
            Log.d(TAG, "getChooseFormatFragmentFromTask: field="+field);
            //synthetic field is not private
            if (!Modifier.isPrivate(field.getModifiers())) continue;
            if (!WeakReference.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            WeakReference<?> listenerRef = null;
            try {
                listenerRef = (WeakReference<?>) field.get(task);
                Object target = null == listenerRef ? null : listenerRef.get();
                if(null ==  target){
                    Log.d(TAG, "getChooseFormatFragmentFromTask: target is null");
                    continue;
                }
                Log.d(TAG, "getChooseFormatFragmentFromTask: target="+target);
                if(!isChooseFormatPopupFragment(target)){
                    Log.d(TAG, "getChooseFormatFragmentFromTask: target is NOT chooseFormatFragment");
                    continue;
                }
                Log.d(TAG, "getChooseFormatFragmentFromTask: target is chooseFormatFragment");
                // The cancel method is searched on the object holding the reference, not on the
                // fragment. Without one the fragment is still returned, with no cancel task.
                final Method cancelMethod = findCancelMethod(task);
                if (null == cancelMethod) {
                    Log.w(TAG, "cannot find cancel method");
                    return target;
                }
                // The Runnable keeps a strong reference to the object, so holding the TrackResult
                // keeps it alive.
                Runnable cancelTask = new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from the cancel call are logged and swallowed. run never
                        // throws these two checked exceptions.
                        try {
                            cancelMethod.invoke(task);
                        } catch (InvocationTargetException e) {
                            Log.w(TAG, "invoke cancel method faield", e);
                        } catch (IllegalAccessException e) {
                            Log.w(TAG, "invoke cancel method faield", e);
                        }
                    }
                };
                result.setCancelTask(cancelTask);
                return target;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "read weak reference failed", e);
            }

        }
        return null;
    }

    /**
     * Depth-first search. It tries the enclosing object first, which also strips its native
     * extractor as a side effect, then recurses into each field whose type is assignable to the
     * listener interface. A cycle of listener fields would recurse without bound.
     */
    private Object getChooseFormatFragment(Object task, Class<?> listenerInterface, TrackResult result) {
        if (null == task) return null;
        Class<?> clazz = task.getClass();
        //search choose format fragment
        Object fragment = null;
        Object parentObject = getParentObject(task);
        Log.d(TAG, "getChooseFormatFragment: parentObject="+parentObject);
        //only check when not null
        if(null != parentObject){
            //check and remove native extractor
            removeNativeExtractor(parentObject);
            fragment = getChooseFormatFragmentFromTask(parentObject,result);
            Log.d(TAG, "getChooseFormatFragment: fragment="+fragment);
        }
        if (null != fragment) return fragment;
        //find listener field
        for (Field field : clazz.getDeclaredFields()) {
            if (!listenerInterface.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            try {
                fragment = getChooseFormatFragment(field.get(task), listenerInterface, result);
                if (null != fragment){
                    Log.d(TAG, "getChooseFormatFragment: caught fragment="+fragment);
                    return fragment;
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "", e);
            }
        }
        return fragment;
    }
}
