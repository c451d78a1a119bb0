package com.jalvolix.app;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Part of the phone: finishAffinity() finishes the whole task, as Android does, not just the one screen. */
@Implements(Activity.class)
public class TaskFinish extends ShadowActivity {
    /**
     * Static. Phone.followScreens reads it on its next step, finishes the whole stack, and clears
     * it.
     */
    static boolean taskFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        taskFinished = true;
        // Also finishes this screen as usual.
        super.finishAffinity();
    }
}
