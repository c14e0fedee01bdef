package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralralor.appcloner.classes.secondary.util.FloatingKeyboardView;
import com.ralralor.appcloner.classes.secondary.util.ShowDialogHook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import static com.ralralor.appcloner.classes.Clone.activity;
import static com.ralralor.appcloner.classes.Clone.idle;
import static com.ralralor.appcloner.classes.Clone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/** Options that visit the views of each activity on every layout, and the layout inspector. */
@RunWith(RobolectricTestRunner.class)
public class ViewVisitorOptionsTest {
    // Children of the plain activity's layout: TextView "Hello world", EditText, Button "OK".
    static View child(Activity a, int i) {
        // The content frame's first child is the activity's layout. Its i-th child is returned.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    static void layout(View v) {
        // Visitors run on layout, so a pass is requested from the root and the looper is then
        // idled.
        v.getRootView().requestLayout();
        idle(0);
    }

    static String rule(String search, String searchBy, String modification, int parent) {
        // -256 is 0xFFFFFF00. "parent" is how many levels above the matched view the rule acts: 1
        // targets the layout holding the match.
        return "{\"search\": \"" + search + "\", \"regExp\": false, \"searchBy\": \"" + searchBy + "\", \"modification\": \""
                + modification + "\", \"highlightColor\": -256, \"parent\": " + parent + "}";
    }

    // Every visitor leaves a dialog listener behind.
    @After
    public void clearDialogListeners() {
        ((List<?>) getStaticField(ShowDialogHook.class, "sHooks")).clear();
    }

    @Test
    public void disableNestedScrolling() throws Exception {
        start("{\"disableNestedScrolling\": true}");
        Activity a = activity().get();
        View layout = (View) child(a, 0).getParent();
        // Enabled after the start, so only the layout pass below can turn it off again.
        layout.setNestedScrollingEnabled(true);
        child(a, 1).setNestedScrollingEnabled(true);
        layout(layout);
        assertFalse(layout.isNestedScrollingEnabled());
        assertFalse(child(a, 1).isNestedScrollingEnabled());
    }

    public static class CustomInput extends View {
        public CustomInput(Context context) {
            super(context);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // A set action the incognito hook must keep when it adds its flag.
            outAttrs.imeOptions = EditorInfo.IME_ACTION_GO;
            return null;
        }
    }

    @Test
    public void incognitoKeyboard() throws Throwable {
        Context c = start("{\"incognitoKeyboard\": true}");
        Activity a = activity().get();
        // The EditText gets the no-personalized-learning flag on top of its own options.
        assertTrue((((TextView) child(a, 1)).getImeOptions() & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);

        // A custom input view met by showSoftInput gets the next spare hook class.
        assertNotNull(getStaticField(IncognitoKeyboard.Hook.class, "showSoftInputBackup"));
        Class<?> next = ((List<Class<?>>) getStaticField(IncognitoKeyboard.class, "sHookClasses")).get(0);
        IncognitoKeyboard.Hook.showSoftInputHook((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE), new CustomInput(a), 0, null);
        // The spare class now backs up the custom view's own onCreateInputConnection.
        assertEquals(CustomInput.class.getDeclaredMethod("onCreateInputConnection", EditorInfo.class), getStaticField(next, "onCreateInputConnectionBackup"));
        EditorInfo info = new EditorInfo();
        next.getMethod("onCreateInputConnectionHook", View.class, EditorInfo.class).invoke(null, new CustomInput(a), info);
        // The view's own action survives. The flag is ORed in.
        assertEquals(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING, info.imeOptions);
    }

    static Button key(FloatingKeyboardView keyboard, String label) {
        for (int r = 0; r < keyboard.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                Button button = (Button) row.getChildAt(k);
                if (button.getText().toString().equals(label)) {
                    return button;
                }
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void inAppFloatingKeyboard() throws Throwable {
        start("{\"inAppFloatingKeyboard\": \"ON\"}");
        Activity a = activity().get();
        EditText editText = (EditText) child(a, 1);
        // The keyboard view is kept as a tag on the EditText under this key.
        FloatingKeyboardView keyboard = (FloatingKeyboardView) editText.getTag(685894033);
        TextView other = (TextView) child(a, 0);
        // Made focusable so focus can leave the EditText, which must hide the keyboard.
        other.setFocusableInTouchMode(true);
        other.requestFocus();
        assertEquals(View.GONE, keyboard.getVisibility());
        editText.requestFocus();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // h, i, space, x, delete of the x, then 1 gives "hi 1".
        for (String label : new String[]{"h", "i", "Space", "x", "Del", "1"}) {
            key(keyboard, label).performClick();
        }
        assertEquals("hi 1", editText.getText().toString());
        assertTrue(editText.hasFocus());

        // The input method service proxy keeps the system keyboard away from that window.
        Object service = getField(a.getSystemService(InputMethodManager.class), "mService");
        InvocationHandler proxy = Proxy.getInvocationHandler(service);
        // The third argument is the window token. For the keyboard's window the call answers null.
        assertNull(proxy.invoke(service, method(service, "startInputOrWindowGainedFocus"), new Object[]{0, null, editText.getWindowToken()}));
        // showSoftInput is answered false whatever its arguments.
        assertEquals(false, proxy.invoke(service, method(service, "showSoftInput"), new Object[3]));
    }

    static Method method(Object o, String name) {
        // The first public method with that name. Overloads are not told apart.
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void replaceTextOnScreen() throws Exception {
        // The first entry lacks its flags and is skipped; the others still apply.
        start("{\"screenTextReplacements\": [{\"replace\": \"Hello\", \"with\": \"Bye\"},"
                + "{\"replace\": \"HELLO\", \"with\": \"$0 Hi\", \"ignoreCase\": true, \"regExp\": false},"
                + "{\"replace\": \"w(or)ld\", \"with\": \"<$1>\", \"ignoreCase\": false, \"regExp\": true}]}");
        Activity a = activity().get();
        // "HELLO" matches ignoring case, and with regExp false "$0" stays literal, giving "$0 Hi
        // world". Then "w(or)ld" uses group 1, giving "$0 Hi <or>".
        assertEquals("$0 Hi <or>", ((TextView) child(a, 0)).getText().toString());
    }

    @Test
    public void replacedTextIsNotReplacedAgain() throws Exception {
        start("{\"screenTextReplacements\": [{\"replace\": \"world\", \"with\": \"world!\", \"ignoreCase\": false, \"regExp\": false}]}");
        Activity a = activity().get();
        layout(child(a, 0));
        // After a second layout pass the text is still "Hello world!", not "Hello world!!".
        assertEquals("Hello world!", ((TextView) child(a, 0)).getText().toString());
    }

    @Test
    public void modifyViews() throws Exception {
        // The first entry lacks "parent" and is skipped.
        start("{\"viewModifications\": [{\"search\": \"Hello\", \"regExp\": false, \"searchBy\": \"VIEW_TEXT\", \"modification\": \"HIDE\"},"
                + rule("OK", "VIEW_TEXT", "HIDE", 0) + "]}");
        Activity a = activity().get();
        Button button = (Button) child(a, 2);
        assertEquals(View.GONE, button.getVisibility());
        // The skipped "Hello" rule leaves the text view shown.
        assertEquals(View.VISIBLE, child(a, 0).getVisibility());
        button.setText("Cancel");
        layout(button);
        // Rules are checked again on each layout. Once the text no longer matches, the view is
        // shown again.
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void modifyViewsParentIsOnlyThatRulesTarget() throws Exception {
        // Lower-case "hello" still matches "Hello world". Its parent 1 disables the layout, not
        // the text view.
        start("{\"viewModifications\": [" + rule("hello", "VIEW_TEXT", "DISABLE", 1) + "," + rule("world", "VIEW_TEXT", "HIDE", 0) + "]}");
        Activity a = activity().get();
        View layout = (View) child(a, 0).getParent();
        assertFalse(layout.isEnabled());
        assertEquals(View.GONE, child(a, 0).getVisibility());
        // The second rule's parent 0 hides only the text view. The first rule's parent does not
        // shift it.
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void modifyViewsHighlightUndoneToOwnFilter() throws Exception {
        start("{\"viewModifications\": [" + rule("ok", "VIEW_TEXT", "HIGHLIGHT", 0) + "]}");
        Activity a = activity().get();
        Button button = (Button) child(a, 2);
        PorterDuffColorFilter own = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
        button.setBackground(new ColorDrawable(Color.WHITE));
        button.getBackground().setColorFilter(own);
        layout(button);
        // A second pass while highlighted must not record the highlight as the view's own filter,
        // or undoing it would bring the highlight back.
        layout(button);
        // The highlight colour is applied at 0xcc alpha with MULTIPLY.
        assertEquals(new PorterDuffColorFilter(0xccffff00, PorterDuff.Mode.MULTIPLY), button.getBackground().getColorFilter());
        button.setText("Cancel");
        layout(button);
        assertEquals(own, button.getBackground().getColorFilter());
    }

    @Test
    public void muteForTextOnScreen() throws Exception {
        // Entries are trimmed and blanks dropped. " WORLD " matches "Hello world" ignoring case,
        // so the start mutes music.
        Context c = start("{\"strings\": \" WORLD , ,xyz\"}");
        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        Activity a = activity().get();
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        ((TextView) child(a, 0)).setText("Bye");
        layout(child(a, 0));
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        // Un-muting is announced with a toast.
        assertEquals("Un-muted.", ShadowToast.getTextOfLatestToast());
    }

    static Map<String, Object> find(Map<String, Object> info, String text) {
        if (text.equals(info.get("text"))) {
            return info;
        }
        // Depth-first. The first view whose text equals the search is returned.
        for (Map<String, Object> child : (List<Map<String, Object>>) info.getOrDefault("children", List.of())) {
            Map<String, Object> found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void layoutInspector() throws Exception {
        Activity a = activity().get();
        boolean[] clicked = new boolean[1];
        child(a, 2).setOnClickListener(v -> clicked[0] = true);
        List<Map<String, Object>> windows = LayoutInspector.inspectLayout();
        // Only the activity's window is open.
        assertEquals(1, windows.size());
        Map<String, Object> ok = find(windows.get(0), "OK");
        assertEquals("Button", ok.get("class"));
        assertTrue(LayoutInspector.performViewAction((Integer) ok.get("hash"), "CLICK", null));
        assertTrue(LayoutInspector.performViewAction((Integer) ok.get("hash"), "HIDE", null));
        assertTrue(LayoutInspector.performViewAction((Integer) find(windows.get(0), "Hello world").get("hash"), "SET_TEXT", "Bye"));
        // A hash no view has returns false.
        assertFalse(LayoutInspector.performViewAction(System.identityHashCode(this), "HIDE", null));
        // Effects of the actions are checked only after the looper has run.
        idle(0);
        assertTrue(clicked[0]);
        assertEquals(View.GONE, child(a, 2).getVisibility());
        assertEquals("Bye", ((TextView) child(a, 0)).getText().toString());
    }

    @Test
    public void everyViewVisitorSeesDialogs() throws Throwable {
        // Listeners left by other tests would act on the dialog too.
        clearDialogListeners();
        start("{\"screenTextReplacements\": [{\"replace\": \"world\", \"with\": \"there\", \"ignoreCase\": false, \"regExp\": false}],"
                + "\"viewModifications\": [" + rule("close", "VIEW_TEXT", "HIDE", 0) + "]}");
        Activity a = activity().get();
        Dialog dialog = new Dialog(a);
        LinearLayout layout = new LinearLayout(a);
        TextView text = new TextView(a);
        text.setText("Hello world");
        layout.addView(text);
        Button button = new Button(a);
        button.setText("Close");
        layout.addView(button);
        dialog.setContentView(layout);
        // Called directly in place of the app's show(). It must show the dialog and run every
        // visitor on it.
        ShowDialogHook.Hook.showHook(dialog);
        idle(0);
        assertTrue(dialog.isShowing());
        assertEquals("Hello there", text.getText().toString());
        // "Close" is hidden by the lower-case "close" rule.
        assertEquals(View.GONE, button.getVisibility());
    }
}
