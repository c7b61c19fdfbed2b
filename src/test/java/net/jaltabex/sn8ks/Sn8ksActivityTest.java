package net.jaltabex.sn8ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class Sn8ksActivityTest
{
    private Sn8ksActivity activity;
    private EditText field;

    private void start()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.jaltabex.sn8ks");
        activity = Robolectric.buildActivity(Sn8ksActivity.class, launch).setup().get();
        field = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean keyboardShown()
    {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    @Test public void launcherEntryStartsActivityWithHiddenField() throws Exception
    {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage("net.jaltabex.sn8ks");
        assertEquals(Sn8ksActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("sn8ks", packages.getActivityInfo(launch.getComponent(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.lib_name"));
        start();
        assertFalse(field.isFocusable());
        assertFalse(keyboardShown());
    }
}
