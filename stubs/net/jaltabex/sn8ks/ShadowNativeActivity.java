// Stand-in for the native library libsn8ks.so, which is not in this repository: NativeActivity's onCreate runs only Activity's.
package net.jaltabex.sn8ks;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public final class ShadowNativeActivity extends ShadowActivity
{
    @RealObject private NativeActivity activity;

    @Implementation protected void onCreate(Bundle savedInstanceState)
    {
        // Only Activity.onCreate runs, unlike NativeActivity, which also loads the named native
        // library.
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
    }

    @ForType(value = Activity.class, direct = true)
    private interface ActivityReflector
    {
        void onCreate(Bundle savedInstanceState);
    }
}
