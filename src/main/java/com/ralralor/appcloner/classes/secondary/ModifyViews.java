/*
 * Applies configurable rules that find views by text, class name or resource-id name and then
 * highlight, show, hide, enable or disable them, optionally moving up to an ancestor first.
 * install compiles the rules into parallel arrays. On each pass over an activity's views,
 * beforeProcessViews moves the last pass's modified views into "old" sets. processView applies
 * matching rules and records views in the current sets. afterProcessViews restores only views that
 * were modified before but are no longer matched. Prior visibility, enabled state and background
 * filters are kept in view tags so they can be put back.
 */
package com.ralralor.appcloner.classes.secondary;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ModifyViews extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = ModifyViews.class.getSimpleName();

    /**
     * Keys for View.setTag that hold each view's state from before modification; each must differ
     * from the others and from any tag keys the app itself uses.
     */
    private static final int TAG_BACKGROUND_COLOR_FILTER = 515894032;
    private static final int TAG_SHOW_VISIBILITY = 515894033;
    private static final int TAG_HIDE_VISIBILITY = 515894034;
    private static final int TAG_ENABLE_ENABLED = 515894035;
    private static final int TAG_DISABLE_ENABLED = 515894064;

    /**
     * Parallel arrays indexed by rule; for each rule, at most one of mSearch or mPattern is set,
     * depending on regExp.
     */
    private String[] mSearch;
    private Pattern[] mPattern;
    private String[] mSearchBy;
    private String[] mModification;
    private int[] mHighlightColor;
    private int[] mParent;

    /**
     * Views modified in the current pass; each Old set holds the previous pass's views between
     * beforeProcessViews and afterProcessViews, and repeats from several rules collapse into one
     * entry.
     */
    private final Set<View> mHighlightedViews = new LinkedHashSet<>();
    private final Set<View> mOldHighlightedViews = new LinkedHashSet<>();
    private final Set<View> mShownViews = new LinkedHashSet<>();
    private final Set<View> mOldShownViews = new LinkedHashSet<>();
    private final Set<View> mHiddenViews = new LinkedHashSet<>();
    private final Set<View> mOldHiddenViews = new LinkedHashSet<>();
    private final Set<View> mEnabledViews = new LinkedHashSet<>();
    private final Set<View> mOldEnabledViews = new LinkedHashSet<>();
    private final Set<View> mDisabledViews = new LinkedHashSet<>();
    private final Set<View> mOldDisabledViews = new LinkedHashSet<>();

    public void install(List<Map<String, Object>> viewModifications) {
        int size = viewModifications.size();
        mSearch = new String[size];
        mPattern = new Pattern[size];
        mSearchBy = new String[size];
        mModification = new String[size];
        mHighlightColor = new int[size];
        mParent = new int[size];

        int index = 0;
        for (Map<String, Object> viewModification : viewModifications) {
            try {
                String search = (String) viewModification.get("search");
                // A missing key makes unboxing throw NullPointerException and a wrong type throws
                // ClassCastException; both are caught and the entry is skipped.
                boolean regExp = (Boolean) viewModification.get("regExp");
                String searchBy = (String) viewModification.get("searchBy");
                String modification = (String) viewModification.get("modification");
                int highlightColor = (Integer) viewModification.get("highlightColor");
                // Forces alpha to 0xcc and keeps the RGB bits, so 0x00ff0000 becomes 0xccff0000.
                highlightColor = 0xcc000000 | (0xffffff & highlightColor);
                int parent = (Integer) viewModification.get("parent");
                Log.i(TAG, "install;"
                        + " search: " + search
                        + ", regExp: " + regExp
                        + ", searchBy: " + searchBy
                        + ", modification: " + modification
                        + ", highlightColor: " + highlightColor
                        + ", parent: " + parent);

                if (regExp) {
                    // Regex rules match case-insensitively; plain searches are lowercased so they
                    // compare against the lowercased view strings.
                    mPattern[index] = Pattern.compile(search, Pattern.CASE_INSENSITIVE);
                } else {
                    mSearch[index] = search.toLowerCase(Locale.ENGLISH);
                }

                mSearchBy[index] = searchBy;
                mModification[index] = modification;
                mHighlightColor[index] = highlightColor;
                mParent[index] = parent;

                // index advances only on success, so a bad entry's slot is reused by the next
                // entry; unused slots at the end keep a null searchBy, which processView never
                // matches.
                index++;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // Registers the listener only after all arrays are filled.
        init();
    }

    @Override
    protected void beforeProcessViews() {
        // Old sets take copies so the current sets can be cleared and refilled by processView
        // while the previous pass's views stay known.
        mOldHighlightedViews.addAll(mHighlightedViews);
        mHighlightedViews.clear();
        mOldShownViews.addAll(mShownViews);
        mShownViews.clear();
        mOldHiddenViews.addAll(mHiddenViews);
        mHiddenViews.clear();
        mOldEnabledViews.addAll(mEnabledViews);
        mEnabledViews.clear();
        mOldDisabledViews.addAll(mDisabledViews);
        mDisabledViews.clear();
    }

    @Override
    protected boolean processView(View view) {
        // Each string is computed lazily at most once per view and reused by later rules; an empty
        // string means it was computed but nothing was available.
        String viewText = null;
        String viewClass = null;
        String viewIdentifier = null;

        for (int n = 0; n < mSearch.length; n++) {
            // Each rule starts from the visited view; an ancestor reached below is that rule's only.
            View v = view;
            String viewString = null;
            String searchBy = mSearchBy[n];
            boolean subString = false;
            // Text rules match by substring, while class and identifier rules must match the whole
            // string.
            if ("VIEW_TEXT".equals(searchBy)) {
                if (viewText == null) {
                    if (v instanceof TextView) {
                        CharSequence text = ((TextView) v).getText();
                        if (text != null) {
                            viewText = text.toString().toLowerCase(Locale.ENGLISH);
                        } else {
                            viewText = "";
                        }
                    } else {
                        viewText = "";
                    }
                }
                viewString = viewText;
                subString = true;
            } else if ("VIEW_CLASS".equals(searchBy)) {
                if (viewClass == null) {
                    // Uses the simple class name only, so a Button matches "button", and a rule
                    // cannot include a package.
                    viewClass = v.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
                }
                viewString = viewClass;
            } else if ("VIEW_IDENTIFIER".equals(searchBy)) {
                if (viewIdentifier == null) {
                    int id = v.getId();
                    if (id != View.NO_ID) {
                        // Set before the lookup so that a failed lookup leaves "" and is not
                        // retried for later rules.
                        viewIdentifier = "";
                        try {
                            viewIdentifier = v.getResources().getResourceEntryName(id).toLowerCase(Locale.ENGLISH);
                        } catch (Exception e) {
                            // ignore
                        }
                    } else {
                        viewIdentifier = "";
                    }
                }
                viewString = viewIdentifier;
            }

            // An empty string skips the rule, so views without text or an id are never matched by
            // those rules.
            if (!TextUtils.isEmpty(viewString)) {
                String search = mSearch[n];
                boolean modifyView = false;
                // An empty plain search falls into the regex branch, where mPattern is null, so
                // the rule never matches.
                if (search != null && search.length() > 0) {
                    // && binds tighter than ||, so text rules accept containment and every rule
                    // accepts an exact match.
                    if (subString && viewString.contains(search) || viewString.equals(search)) {
                        modifyView = true;
                    }
                } else {
                    Pattern pattern = mPattern[n];
                    if (pattern != null && pattern.matcher(viewString).find()) {
                        modifyView = true;
                    }
                }

                if (modifyView) {
                    // Climbs at most mParent[n] levels, stopping early when the parent is no
                    // longer a View.
                    v = getParent(v, mParent[n]);

                    String modification = mModification[n];
                    if ("HIGHLIGHT".equals(modification)) {
                        highlightView(v, mHighlightColor[n]);
                        mHighlightedViews.add(v);
                    } else if ("SHOW".equals(modification)) {
                        if (v.getVisibility() != View.VISIBLE) {
                            // Records the prior visibility only when this pass changes it; a view
                            // that is already visible gets no tag and is left alone on restore
                            // unless an earlier tag remains.
                            v.setTag(TAG_SHOW_VISIBILITY, v.getVisibility());
                            v.setVisibility(View.VISIBLE);
                        }
                        mShownViews.add(v);
                    } else if ("HIDE".equals(modification)) {
                        if (v.getVisibility() != View.GONE) {
                            v.setTag(TAG_HIDE_VISIBILITY, v.getVisibility());
                            v.setVisibility(View.GONE);
                        }
                        mHiddenViews.add(v);
                    } else if ("ENABLE".equals(modification)) {
                        if (!v.isEnabled()) {
                            // Always stores false, since only disabled views reach this line.
                            v.setTag(TAG_ENABLE_ENABLED, v.isEnabled());
                            v.setEnabled(true);
                        }
                        mEnabledViews.add(v);
                    } else if ("DISABLE".equals(modification)) {
                        if (v.isEnabled()) {
                            v.setTag(TAG_DISABLE_ENABLED, v.isEnabled());
                            v.setEnabled(false);
                        }
                        mDisabledViews.add(v);
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void afterProcessViews() {
        // Views still matched in this pass keep their modification; only those dropped since the
        // last pass are restored.
        mOldHighlightedViews.removeAll(mHighlightedViews);
        for (View v : mOldHighlightedViews) {
            unHighlightView(v);
        }
        mOldHighlightedViews.clear();

        mOldShownViews.removeAll(mShownViews);
        for (View v : mOldShownViews) {
            // A null tag means this class never changed the view's visibility, so it is left as
            // is.
            Object visibility = v.getTag(TAG_SHOW_VISIBILITY);
            if (visibility != null) {
                v.setVisibility((Integer) visibility);
            }
        }
        mOldShownViews.clear();

        mOldHiddenViews.removeAll(mHiddenViews);
        for (View v : mOldHiddenViews) {
            Object visibility = v.getTag(TAG_HIDE_VISIBILITY);
            if (visibility != null) {
                v.setVisibility((Integer) visibility);
            }
        }
        mOldHiddenViews.clear();

        mOldEnabledViews.removeAll(mEnabledViews);
        for (View v : mOldEnabledViews) {
            Object enabled = v.getTag(TAG_ENABLE_ENABLED);
            if (enabled != null) {
                v.setEnabled((Boolean) enabled);
            }
        }
        mOldEnabledViews.clear();

        mOldDisabledViews.removeAll(mDisabledViews);
        for (View v : mOldDisabledViews) {
            Object enabled = v.getTag(TAG_DISABLE_ENABLED);
            if (enabled != null) {
                v.setEnabled((Boolean) enabled);
            }
        }
        mOldDisabledViews.clear();
    }

    /**
     * When the view has an app background, multiplies it by the highlight color through a color
     * filter, saving the app's previous filter in a tag first. When there is no background,
     * installs a HighlightColorDrawable of that color. A background that is already a
     * HighlightColorDrawable is left unchanged.
     */
    public static void highlightView(View v, int highlightColor) {
        Drawable drawable = v.getBackground();
        if (drawable != null && !(drawable instanceof HighlightColorDrawable)) {
            PorterDuffColorFilter highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
            // A filter already equal to the highlight was set by an earlier pass, not by the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !highlightFilter.equals(drawable.getColorFilter())) {
                // Below API 21 nothing is saved, so unHighlightView later sets a null filter.
                v.setTag(TAG_BACKGROUND_COLOR_FILTER, drawable.getColorFilter());
            }
            drawable.setColorFilter(highlightFilter);
        } else if (!(drawable instanceof HighlightColorDrawable)) {
            v.setBackgroundDrawable(new HighlightColorDrawable(highlightColor));
        }
    }

    /**
     * Puts the saved filter back on an app background, or null if none was saved; otherwise,
     * including when there is no background, the background is removed.
     */
    public static void unHighlightView(View v) {
        Drawable drawable = v.getBackground();
        if (drawable != null && !(drawable instanceof HighlightColorDrawable)) {
            drawable.setColorFilter((ColorFilter) v.getTag(TAG_BACKGROUND_COLOR_FILTER));
        } else {
            v.setBackgroundDrawable(null);
        }
    }

    /**
     * Returns v itself when count is 0 or v has no View parent.
     */
    private static View getParent(View v, int count) {
        while (count > 0 && v.getParent() instanceof View) {
            v = (View) v.getParent();
            count--;
        }
        return v;
    }

    /**
     * Adds nothing to ColorDrawable and serves as a type marker that lets the highlight code tell
     * its own backgrounds from the app's.
     */
    public static class HighlightColorDrawable extends ColorDrawable {
        public HighlightColorDrawable(int color) {
            super(color);
        }
    }
}
