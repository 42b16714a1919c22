// Stand-in for the autolinking-generated com.facebook.react.PackageList: no autolinked packages here,
// so it hands out a new mutable list for the app to add its own.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
