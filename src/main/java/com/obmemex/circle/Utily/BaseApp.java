/*
 * Keeps the running Application in a static field, which stays null until onCreate runs.
 */
package com.obmemex.circle.Utily;

import android.app.Application;

public class BaseApp extends Application {

    public static BaseApp instance;
    @Override
    public void onCreate() {
        super.onCreate();

        //记录Application单例
        instance=this;


    }
}
