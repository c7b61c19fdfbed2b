/*
 * Robolectric tests drive Sn8ksActivity's input-method bridge the way native code would. Each test
 * sends JSON requests through syncInputMethod, types into the activity's EditText through an
 * InputConnection or key events, and reads back the JSON array that drainInputMethod returns.
 * Positions in requests and events count code points, while the field's selection counts UTF-16
 * chars. After most calls the main looper is idled so that work the activity posts to the UI
 * thread has run before anything is checked.
 */
package net.jaltabex.sn8ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class Sn8ksActivityTest
{
    /**
     * Screen geometry passed with every sync: origin (5,6) in pixels and an 8x16 cell size, used
     * to place the field.
     */
    private static final String GEOMETRY = "{\"x\":5,\"y\":6,\"cw\":8,\"ch\":16}";
    /**
     * One code point made of two UTF-16 chars, so code-point and char offsets differ.
     */
    private static final String EMOJI = "\uD83D\uDE00";

    private Sn8ksActivity activity;
    private EditText field;

    private void start()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.jaltabex.sn8ks");
        activity = Robolectric.buildActivity(Sn8ksActivity.class, launch).setup().get();
        // The hidden EditText is the first child of the content view.
        field = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sync(String request)
    {
        activity.syncInputMethod(request, GEOMETRY, false);
        idle();
    }

    private String drain()
    {
        // Idling first lets posted edits queue their events before the drain reads them.
        idle();
        return activity.drainInputMethod();
    }

    private InputConnection type()
    {
        return field.onCreateInputConnection(new EditorInfo());
    }

    private boolean keyboardShown()
    {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    private static String request(long id, String text, int anchor, int caret)
    {
        // The rect is in cells: origin (2,3), size 10x1.
        return "{\"active\":{\"id\":" + id + ",\"state\":" + state(text, anchor, caret, "null")
                + ",\"rect\":{\"origin\":{\"x\":2,\"y\":3},\"size\":{\"width\":10,\"height\":1}}}}";
    }

    private static String state(String text, int anchor, int caret, String composing)
    {
        return "{\"text\":\"" + text + "\",\"anchor\":" + anchor + ",\"caret\":" + caret
                + ",\"composing\":" + composing + "}";
    }

    private static String event(long session, String action)
    {
        return "{\"session\":" + session + ",\"action\":" + action + "}";
    }

    private static String stateEvent(long session, String text, int caret, String composing)
    {
        // Anchor and caret are both set to caret, so these events describe a selection with no
        // extent.
        return event(session, "{\"type\":\"state\",\"value\":" + state(text, caret, caret, composing) + "}");
    }

    @Test public void launcherEntryStartsActivityWithHiddenField() throws Exception
    {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage("net.jaltabex.sn8ks");
        assertEquals(Sn8ksActivity.class.getName(), launch.getComponent().getClassName());
        // NativeActivity reads the android.app.lib_name meta-data to choose the native library to
        // load.
        assertEquals("sn8ks", packages.getActivityInfo(launch.getComponent(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.lib_name"));
        start();
        assertFalse(field.isFocusable());
        assertFalse(keyboardShown());
    }

    @Test public void openingSessionAppliesStatePlacesFieldAndShowsKeyboard()
    {
        start();
        sync(request(7, "a" + EMOJI + "bc", 1, 3));
        assertEquals("a" + EMOJI + "bc", field.getText().toString());
        // Code points 1 and 3 become chars 1 and 4, because the emoji before index 3 takes two
        // chars.
        assertEquals(Arrays.asList(1, 4), Arrays.asList(field.getSelectionStart(), field.getSelectionEnd()));
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) field.getLayoutParams();
        // Worked example: width 10*8=80, height 1*16=16, left 5+2*8=21, top 6+3*16=54.
        assertEquals(Arrays.asList(80, 16, 21, 54),
                Arrays.asList(layout.width, layout.height, layout.leftMargin, layout.topMargin));
        assertTrue(field.isFocused());
        assertTrue(keyboardShown());
        // Applying state from a request queues no events.
        assertEquals("[]", drain());
    }

    @Test public void typingIsReportedInCodePoints()
    {
        start();
        sync(request(7, EMOJI, 1, 1));
        InputConnection input = type();
        input.setComposingText("b", 1);
        input.commitText("c", 1);
        // Composing "b" after the emoji gives caret 2 and composing [1,2] in code points.
        // Committing "c" replaces that region and clears composing.
        assertEquals("[" + stateEvent(7, EMOJI + "b", 2, "[1,2]") + ","
                + stateEvent(7, EMOJI + "c", 2, "null") + "]", drain());
        assertEquals("[]", drain());
    }

    @Test public void doneAndHardwareEnterSubmitOnce()
    {
        start();
        sync(request(7, "", 0, 0));
        InputConnection input = type();
        input.setComposingText("a", 1);
        // This drain discards the composing event so that only the Done output is checked.
        drain();
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        String submit = event(7, "{\"type\":\"submit\"}");
        // Done first finishes the composition, which reports a state with composing null, and then
        // submits.
        assertEquals("[" + stateEvent(7, "a", 1, "null") + "," + submit + "]", drain());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A down and up pair of Enter gives one submit, not two.
        assertEquals("[" + submit + "]", drain());
    }

    @Test public void nativeStateAppliesOnlyOnceEventsAreDrained()
    {
        start();
        sync(request(7, "ab", 2, 2));
        type().commitText("c", 1);
        // Input still waits to be drained, so this request's "zz" is not applied over the typed
        // text.
        sync(request(7, "zz", 2, 2));
        assertEquals("abc", field.getText().toString());
        drain();
        sync(request(7, "zz", 2, 2));
        assertEquals("zz", field.getText().toString());
        // A new id replaces the state even right after the last sync, and later events carry
        // session 8.
        sync(request(8, "new", 3, 3));
        assertEquals("new", field.getText().toString());
        type().commitText("x", 1);
        assertEquals("[" + stateEvent(8, "newx", 4, "null") + "]", drain());
    }

    @Test public void closingHidesKeyboardAndStopsEvents()
    {
        start();
        sync(request(7, "ab", 2, 2));
        // A null active session ends the bridge, so typing afterwards reports nothing.
        sync("{\"active\":null}");
        assertFalse(keyboardShown());
        assertFalse(field.isFocusable());
        type().commitText("x", 1);
        assertEquals("[]", drain());
    }

    @Test public void suspendingHidesKeyboardUntilResumed()
    {
        start();
        sync(request(7, "ab", 2, 2));
        // While suspended the keyboard is hidden and typed text is not reported.
        activity.suspendInputMethod(true);
        idle();
        assertFalse(keyboardShown());
        type().commitText("x", 1);
        assertEquals("[]", drain());
        activity.suspendInputMethod(false);
        activity.syncInputMethod(request(7, "ab", 2, 2), GEOMETRY, true);
        idle();
        assertTrue(keyboardShown());
    }

    @Test public void brokenRequestLogsAndDisablesBridge()
    {
        start();
        sync(request(7, "ab", 2, 2));
        // A request with no state or rect is logged as an error under tag "sn8ks" and shuts the
        // bridge.
        sync("{\"active\":{\"id\":8}}");
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("sn8ks").get(0).type);
        assertFalse(keyboardShown());
        type().commitText("x", 1);
        assertEquals("[]", drain());
    }
}
