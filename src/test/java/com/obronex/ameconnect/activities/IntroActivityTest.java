/*
 * Robolectric tests of the intro screen: its English texts on first start, the Next button opening
 * discovery, and the language menu, whose choice turns the screen's texts and is written to the
 * "hive" shared preferences.
 */
package com.obronex.ameconnect.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obronex.ameconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Builds and sets up a new IntroActivity_ for each test.
     */
    private Activity startIntro() {
        return Robolectric.buildActivity(IntroActivity_.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the selector, then calls the popup's click listener with each item whose title equals
     * the given text; if none matches, nothing is chosen.
     */
    private static void chooseLanguage(Activity activity, String language) {
        activity.findViewById(R.id.layout_language_selector).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(language)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        // Runs what the choice posted to the main looper before the caller reads the texts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherShowsIntroTexts() {
        Activity activity = startIntro();

        assertEquals("Welcome to AME Connect", text(activity, R.id.text_description_header));
        assertTrue(text(activity, R.id.text_description_paragraph1).startsWith("Connect to your valve actuator"));
        assertTrue(text(activity, R.id.text_description_paragraph2).length() > 0);
        // With nothing stored yet, English is the language shown.
        assertEquals("ENGLISH", text(activity, R.id.text_language));
        assertEquals("Next", text(activity, R.id.button_next));
    }

    @Test
    public void nextOpensDiscovery() {
        Activity activity = startIntro();

        // performClick runs the listener at once, so the started intent is recorded without
        // idling.
        activity.findViewById(R.id.button_next).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void choosingLanguageTurnsTextsAndStoresIt() {
        Activity activity = startIntro();
        activity.findViewById(R.id.layout_language_selector).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Four languages are offered, with Russian in the last place.
        assertEquals(4, popup.getMenu().size());
        assertEquals("RUSSIAN", popup.getMenu().getItem(3).getTitle().toString());

        chooseLanguage(activity, "GERMAN");

        assertEquals("Willkommen bei AME Connect", text(activity, R.id.text_description_header));
        assertEquals("Weiter", text(activity, R.id.button_next));
        assertEquals("GERMAN", text(activity, R.id.text_language));
        // The German choice stores its locale code under app_locale.
        assertEquals("de", activity.getSharedPreferences("hive", Context.MODE_PRIVATE).getString("app_locale", null));

        chooseLanguage(activity, "ENGLISH");

        assertEquals("Welcome to AME Connect", text(activity, R.id.text_description_header));
        // Switching back also stores the language's name under app_language in the same
        // preferences file.
        assertEquals("ENGLISH", activity.getSharedPreferences("hive", Context.MODE_PRIVATE).getString("app_language", null));
    }
}
