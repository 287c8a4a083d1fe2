/*
 * Shows the splash layout for about four seconds on a background thread, then opens LoginActivity
 * and finishes itself.
 */
package com.zalteno.fikisha.realestatetz;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        displaySplash();

    }

    //Method to display the splash
    public void displaySplash() {

        Thread mythread = new Thread() {
            public void run() {

                // The finally block runs after the wait ends or is interrupted, so login opens in
                // both cases unless the screen is finishing or destroyed.
                try {
                    int waittime = 0;
                    int displaytime = 4000;

                    // Sleeps in 100 ms steps until 4000 ms have passed, which is 40 sleeps.
                    while (waittime < displaytime) {

                        sleep(100);
                        waittime = waittime + 100;

                    }

                    super.run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {

                    // A splash left by back or replaced on rotation opens nothing.
                    if (!isFinishing() && !isDestroyed()) {
                        Intent myintent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(myintent);
                        finish();
                    }
                }
            }
        };

        mythread.start();

    }


}
