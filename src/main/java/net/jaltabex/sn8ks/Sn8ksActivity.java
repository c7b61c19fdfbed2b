/*
 * Mirrors an editable text field held by callers of this activity through a hidden, transparent
 * EditText that drives the soft keyboard. Edits, selection and composition changes become JSON
 * "state" events, and Done/Enter becomes a "submit" event. Each event is tagged with the current
 * session and queued under queueLock until drainInputMethod collects it. syncInputMethod takes a
 * request and a geometry JSON string and applies them on the UI thread: it starts or ends a
 * session, pushes text when safe, and places the field over a cell grid. Any exception disables
 * the whole mechanism.
 */
package net.jaltabex.sn8ks;

import android.app.NativeActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sn8ksActivity extends NativeActivity
{
    /**
     * Null until onCreate assigns it, including while the EditText constructor itself runs.
     */
    private TextControl field;
    /**
     * Zero means no active session; state and action events are not emitted then.
     */
    private long session;
    private boolean failed;
    private boolean suspended;
    private boolean applying;
    private final Object queueLock = new Object();
    /**
     * emitted counts queued events; drained holds emitted as of the last drain, so equal values
     * mean the caller has seen every event.
     */
    private long emitted;
    private long drained;
    private JSONArray events = new JSONArray();
    /**
     * JSON string of the last state emitted or applied, used to drop duplicate state events.
     */
    private String observed = "";
    /**
     * Arguments of the last sync that scheduled an apply; synced starts at -1 so it never equals a
     * real drained count on the first call.
     */
    private String lastRequest = "";
    private String lastGeometry = "";
    private long synced = -1;

    /**
     * Reports span changes, such as composition or selection spans, that may not alter the text
     * itself.
     */
    private final SpanWatcher spanWatcher = new SpanWatcher()
    {
        @Override public void onSpanAdded(Spannable text, Object what, int start, int end)
        {
            changed(what);
        }

        @Override public void onSpanRemoved(Spannable text, Object what, int start, int end)
        {
            changed(what);
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int oldStart, int oldEnd,
                                  int start, int end)
        {
            changed(what);
        }

        private void changed(Object what)
        {
            // Changes to the watcher's own span, such as when watchSpans attaches it, are ignored.
            if (what != this)
            {
                // Posted so the state is read after the current edit has finished.
                field.post(() -> emitState());
            }
        }
    };

    private final class TextControl extends EditText
    {
        TextControl()
        {
            super(Sn8ksActivity.this);
        }

        @Override protected void onSelectionChanged(int selStart, int selEnd)
        {
            super.onSelectionChanged(selStart, selEnd);
            // The super constructor can call this before field is assigned.
            if (field != null)
            {
                emitState();
            }
        }

        /**
         * Touches therefore fall through to the native activity underneath.
         */
        @Override public boolean onTouchEvent(MotionEvent event)
        {
            // The hidden field never consumes touches.
            return false;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        field = new TextControl();
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setTextSize(16);
        field.setPadding(0, 0, 0, 0);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setTextColor(Color.TRANSPARENT);
        field.setCursorVisible(false);
        field.setHighlightColor(Color.TRANSPARENT);
        // Stays unfocusable until apply receives an active session.
        field.setFocusable(false);
        // Starts at 1x1 pixels; apply resizes and positions it.
        addContentView(field, new FrameLayout.LayoutParams(1, 1));
        field.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override public void afterTextChanged(Editable s)
            {
                // The watcher may be missing from the current Editable after a text change, so it
                // is reattached before state is read.
                watchSpans();
                emitState();
            }
        });
        field.setOnEditorActionListener((v, action, event) ->
        {
            // Without a key event, only IME_ACTION_DONE counts; with one, only an Enter key-down
            // counts.
            if (event == null ? action != EditorInfo.IME_ACTION_DONE :
                    !(event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                            event.getAction() == KeyEvent.ACTION_DOWN))
            {
                return false;
            }
            // A submit posted under one session is dropped if the session has changed by the time
            // it runs.
            long queued = session;
            field.post(() ->
            {
                if (session != queued)
                {
                    return;
                }
                // Finishing the composition first means the emitted state has composing null
                // before "submit" follows.
                BaseInputConnection.removeComposingSpans(field.getText());
                emitState();
                emitAction("submit");
            });
            return true;
        });
        watchSpans();
    }

    private void watchSpans()
    {
        Editable text = field.getText();
        // A negative start means the watcher is not attached, which avoids adding it twice.
        if (text.getSpanStart(spanWatcher) < 0)
        {
            // Inclusive at both ends, so the span keeps covering text inserted at either edge.
            text.setSpan(spanWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    private InputMethodManager keyboard()
    {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Converts a UTF-16 index to a code point count, clamped to the text. For "a😀b", index 3 gives
     * 2.
     */
    private int scalar(String text, int index)
    {
        return text.codePointCount(0, Math.max(0, Math.min(index, text.length())));
    }

    /**
     * Positions are in code points; composing is [start, end], or null when there is no composing
     * span.
     */
    private JSONObject state() throws Exception
    {
        String text = field.getText().toString();
        int selectionStart = field.getSelectionStart();
        int selectionEnd = field.getSelectionEnd();
        int compositionStart = BaseInputConnection.getComposingSpanStart(field.getText());
        int compositionEnd = BaseInputConnection.getComposingSpanEnd(field.getText());
        return new JSONObject()
                .put("text", text)
                .put("anchor", scalar(text, selectionStart))
                .put("caret", scalar(text, selectionEnd))
                .put("composing", compositionStart >= 0 && compositionEnd >= 0 ?
                        new JSONArray().put(scalar(text, compositionStart))
                                .put(scalar(text, compositionEnd)) : JSONObject.NULL);
    }

    private void emitState()
    {
        // applying blocks echoing back text that apply itself is setting.
        if (failed || applying || suspended || session == 0 || field == null)
        {
            return;
        }
        try
        {
            JSONObject value = state();
            if (value.toString().equals(observed))
            {
                return;
            }
            observed = value.toString();
            enqueue(new JSONObject().put("type", "state").put("value", value));
        }
        catch (Exception error)
        {
            disable(error);
        }
    }

    private void emitAction(String action)
    {
        if (failed || session == 0 || suspended)
        {
            return;
        }
        try
        {
            enqueue(new JSONObject().put("type", action));
        }
        catch (Exception error)
        {
            disable(error);
        }
    }

    /**
     * Caller must hold a non-failed session; each entry wraps the action with the session it
     * belongs to.
     */
    private void enqueue(JSONObject action) throws Exception
    {
        synchronized (queueLock)
        {
            ++emitted;
            events.put(new JSONObject().put("session", session).put("action", action));
        }
    }

    /**
     * Returns every pending event as a JSON array string and starts a fresh queue.
     */
    public String drainInputMethod()
    {
        synchronized (queueLock)
        {
            String queued = events.toString();
            events = new JSONArray();
            drained = emitted;
            return queued;
        }
    }

    public void syncInputMethod(String request, String geometry, boolean observedSuspended)
    {
        final long queued;
        synchronized (queueLock)
        {
            queued = drained;
        }
        // Skips the UI-thread work when nothing is new: same drain count, request and geometry,
        // and no suspension was observed.
        if (!observedSuspended && queued == synced && request.equals(lastRequest) &&
                geometry.equals(lastGeometry))
        {
            return;
        }
        lastRequest = request;
        lastGeometry = geometry;
        synced = queued;
        runOnUiThread(() -> apply(request, geometry, queued, observedSuspended));
    }

    private void apply(String request, String geometry, long queued, boolean observedSuspended)
    {
        if (failed || field == null)
        {
            return;
        }
        try
        {
            // A request without "active" ends the session, hides the keyboard and clears the
            // dedupe state.
            JSONObject active = new JSONObject(request).optJSONObject("active");
            if (active == null)
            {
                session = 0;
                keyboard().hideSoftInputFromWindow(field.getWindowToken(), 0);
                field.setFocusable(false);
                field.clearFocus();
                observed = "";
                return;
            }
            long activeSession = active.getLong("id");
            boolean sessionChanged = session != activeSession;
            session = activeSession;
            JSONObject display = active.getJSONObject("state");
            boolean allDrained;
            synchronized (queueLock)
            {
                // False if events were emitted after the drain this request was based on; the
                // request is then stale and would overwrite newer local edits.
                allDrained = queued == emitted;
            }
            // && binds tighter than ||, so a session change alone forces the replace. Otherwise
            // the text is replaced only when drained, not composing, and different.
            if (sessionChanged || allDrained &&
                    BaseInputConnection.getComposingSpanStart(field.getText()) < 0 &&
                    !display.toString().equals(observed))
            {
                applying = true;
                String value = display.getString("text");
                field.setText(value);
                // anchor and caret arrive in code points and are clamped to the length. For "a😀b",
                // caret 2 maps to UTF-16 index 3.
                int length = value.codePointCount(0, value.length());
                field.setSelection(
                        value.offsetByCodePoints(0, Math.min(length, display.getInt("anchor"))),
                        value.offsetByCodePoints(0, Math.min(length, display.getInt("caret"))));
                watchSpans();
                // Records the applied state so only later real changes are emitted.
                observed = state().toString();
                applying = false;
            }
            JSONObject mapping = new JSONObject(geometry);
            JSONObject rect = active.getJSONObject("rect");
            JSONObject origin = rect.getJSONObject("origin");
            JSONObject size = rect.getJSONObject("size");
            // cw and ch scale cells to pixels, and x and y offset the grid. For example, origin x
            // 3 with cw 10 and x 5 gives leftMargin 35. Each size is at least 1 pixel.
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    Math.max(1, size.getInt("width") * mapping.getInt("cw")),
                    Math.max(1, size.getInt("height") * mapping.getInt("ch")));
            layout.leftMargin = mapping.getInt("x") + origin.getInt("x") * mapping.getInt("cw");
            layout.topMargin = mapping.getInt("y") + origin.getInt("y") * mapping.getInt("ch");
            field.setLayoutParams(layout);
            // The keyboard is raised for a new session, or again after a suspension the caller
            // observed, unless still suspended.
            if ((sessionChanged || observedSuspended) && !suspended)
            {
                field.setFocusableInTouchMode(true);
                field.requestFocus();
                final long visibleSession = session;
                // Posted so the focus request takes effect first; the checks drop the call if the
                // session ended or changed meanwhile.
                field.post(() ->
                {
                    if (!failed && !suspended && session == visibleSession)
                    {
                        keyboard().showSoftInput(field, 0);
                    }
                });
            }
        }
        catch (Exception error)
        {
            applying = false;
            disable(error);
        }
    }

    private void disable(Exception error)
    {
        // failed is never reset, so all later emits and applies return early.
        failed = true;
        Log.e("sn8ks", "Android input method disabled", error);
        if (field != null)
        {
            keyboard().hideSoftInputFromWindow(field.getWindowToken(), 0);
            field.setFocusable(false);
        }
    }

    /**
     * Runs on the UI thread like the other state changes. Resuming only clears the flag; the
     * keyboard returns through a sync call with observedSuspended set.
     */
    public void suspendInputMethod(boolean value)
    {
        runOnUiThread(() ->
        {
            suspended = value;
            if (value && field != null)
            {
                keyboard().hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        });
    }
}
