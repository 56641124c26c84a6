package com.cytedor.liquidalite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class Spl_ScreenActivity extends Activity {
    private static final long SPLASH_SCREEN_DELAY = 3000;
    private Timer timer;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spl_screen);
        TimerTask task = new TimerTask() {
            @Override public void run() {
                Intent mainIntent = new Intent().setClass(
                Spl_ScreenActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish(); // Don't forget to finish this Splash Activity, so the user can't return to it!
            }
        };
    timer = new Timer();
    timer.schedule(task, SPLASH_SCREEN_DELAY);
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        timer.cancel(); // Left before the delay: don't open the main screen
    }
}
