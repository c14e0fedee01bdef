/*
 * Rewrites the text shown in TextViews from a configured list of rules. install turns each rule
 * into either a plain substring pair or a compiled Pattern with its replacement, stored in three
 * arrays that share one index, then calls init of the base listener. processView, its override,
 * applies every rule in order to a TextView's text and keeps a hash in a view tag to skip text it
 * has already handled.
 */
package com.ralralor.appcloner.classes.secondary;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceTextOnScreen extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = ReplaceTextOnScreen.class.getSimpleName();
    private static final int TAG_KEY = 675894033;

    /**
     * Parallel arrays indexed by rule: mReplace is set only for plain case-sensitive rules,
     * mPattern for the other two kinds, and mWith for all of them.
     */
    private String[] mReplace;
    private String[] mWith;
    private Pattern[] mPattern;

    public void install(List<Map<String, Object>> screenTextReplacements) {
        int length = screenTextReplacements.size();
        mReplace = new String[length];
        mWith = new String[length];
        mPattern = new Pattern[length];

        int i = 0;
        for (Map<String, Object> screenTextReplacement : screenTextReplacements) {
            try {
                String replace = (String) screenTextReplacement.get("replace");
                String with = (String) screenTextReplacement.get("with");
                // A missing ignoreCase or regExp fails the unboxing, so that entry is logged and
                // skipped; i advances only on success, so later rules move down and unused
                // trailing slots stay null.
                boolean ignoreCase = (Boolean) screenTextReplacement.get("ignoreCase");
                boolean regExp = (Boolean) screenTextReplacement.get("regExp");
                Log.i(TAG, "install; replace: " + replace + ", with: " + with + ", ignoreCase: " + ignoreCase + ", regExp: " + regExp);
                // With regExp, the replacement keeps its regex meaning, so $1 refers to a group;
                // with ignoreCase alone, both sides are quoted, so "a.b" matches only that literal
                // text in any case.
                if (regExp) {
                    mPattern[i] = Pattern.compile(replace, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
                    mWith[i] = with;
                } else if (ignoreCase) {
                    mPattern[i] = Pattern.compile(Pattern.quote(replace), Pattern.CASE_INSENSITIVE);
                    mWith[i] = Matcher.quoteReplacement(with);
                } else {
                    mReplace[i] = replace;
                    mWith[i] = with;
                }
                i++;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        init();
    }

    @Override
    protected boolean processView(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null) {
                // The tag holds the hash of the text last seen or set on this view, so unchanged
                // text is not scanned again on each visit.
                Integer hashCode = text.hashCode();
                Integer taggedHashCode = (Integer) textView.getTag(TAG_KEY);
                if (!hashCode.equals(taggedHashCode)) {
                    CharSequence replaced = text;

                    String[] replaceVarargs = new String[1];
                    CharSequence[] withVarargs = new CharSequence[1];
                    // Each rule runs on the output of the one before it; for example, rules
                    // cat→dog then dog→fox turn "cat" into "fox".
                    for (int i = 0; i < mReplace.length; i++) {
                        String replace = mReplace[i];
                        String with = mWith[i];
                        // replace substring
                        if (replace != null && replace.length() > 0) {
                            replaceVarargs[0] = replace;
                            withVarargs[0] = with;
                            replaced = TextUtils.replace(replaced, replaceVarargs, withVarargs);
                        // replace using pattern
                        } else {
                            Pattern pattern = mPattern[i];
                            if (pattern != null) {
                                // replaceAll returns a plain String, so styling on the text is
                                // lost once a pattern rule runs.
                                replaced = pattern.matcher(replaced).replaceAll(with);
                            }
                        }
                    }
                    // Text is set only when a rule actually changed its contents; the new text's
                    // hash is then tagged so the next visit skips it.
                    if (!replaced.toString().equals(text.toString())) {
                        textView.setText(replaced);
                        int newHashCode = replaced.hashCode();
                        textView.setTag(TAG_KEY, newHashCode);
                        Log.i(TAG, "processView; replaced text: " + text + " -> " + replaced + ", newHashCode: " + newHashCode);
                    } else {
                        textView.setTag(TAG_KEY, hashCode);
                    }
                }
            }
        }
        return true;
    }
}
