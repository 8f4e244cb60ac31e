// Stand-in for ActiveAndroid's Application (not served by Maven Central): opens the app's SQLite
// database when the process starts, so Models can be saved and selected.
package com.activeandroid.app;

import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Model.open(this);
    }
}
