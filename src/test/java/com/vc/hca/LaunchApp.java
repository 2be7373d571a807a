package com.vc.hca;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;

/**
 * The app's start (see README.md), not a test: opens the launcher activity under Robolectric
 * against the backend stand-in and prints the screen it reaches. With -Duid=... -Dotp=... it logs
 * in first and prints the appointment screen.
 */
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() {
        Activity screen;
        String uid = System.getProperty("uid");
        if (uid == null) {
            screen = startApp();
        } else {
            screen = loginAs(uid, System.getProperty("otp", ""));
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
