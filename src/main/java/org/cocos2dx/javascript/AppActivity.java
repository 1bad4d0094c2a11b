package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

// The launcher; the game engine that normally runs inside it is not part of this project
public class AppActivity extends Activity {
    public static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
    }
}
