/*
 * Keeps a process-wide list of network listeners held through weak references and pushes the
 * current active NetworkInfo to them. refreshNetworkState queries ConnectivityManager and feeds
 * the result to notifyListeners. notifyListeners prunes cleared references under the list lock,
 * then calls the surviving listeners outside it. A listener only receives callbacks while
 * something else holds it strongly.
 */
package com.pelnevel.lite.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkChangeNotifier {


    private static NetworkChangeNotifier instance = new NetworkChangeNotifier();
    private final List<Listener> backgroundListeners = new ArrayList<>();
    private final List<WeakReference<Listener>> listeners = new ArrayList<>();
    private final List<Listener> listenersToRemove = new ArrayList<>();
    private final List<Listener> listenersToAdd = new ArrayList<>();

    private NetworkChangeNotifier() {
    }

    public static NetworkChangeNotifier getInstance() {
        return instance;
    }

    /**
     * A null listener is ignored, and one already present (compared with equals) is not added
     * twice. The listeners lock is the same one notifyListeners holds while copying.
     */
    public void addListener(Listener listener){
        if (listener == null) return;
        synchronized (listeners) {
            for (WeakReference<Listener> reference : listeners) {
                if (listener.equals(reference.get())) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void notifyListeners(NetworkInfo active) {
        // The live listeners are copied first so callbacks run outside the lock, and a callback
        // that calls addListener cannot change the list while it is being iterated.
        List<Listener> networkListeners = new ArrayList<>();
        synchronized (listeners) {
            Iterator<WeakReference<Listener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Listener networkListener = iterator.next().get();
                if (networkListener != null) {
                    networkListeners.add(networkListener);
                } else {
                    // Entries whose listener has been garbage collected are dropped here, so
                    // notification is also where the list is cleaned.
                    iterator.remove();
                }
            }
        }
        for (Listener networkListener : networkListeners) {
            networkListener.onNetworkChanged(active);
        }
    }
    
    public void refreshNetworkState(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        // If getActiveNetworkInfo throws, the exception goes to Crashlytics and listeners are
        // still notified, with null. Null is also what that call returns when no network is
        // active.
        try {
            active = connectivityManager.getActiveNetworkInfo();
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        notifyListeners(active);
    }
    
    public interface Listener{
        void onNetworkChanged(NetworkInfo activeNetwork);
    }
}
