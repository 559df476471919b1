/*
 * Intro screen built with AndroidAnnotations: the generated subclass sets the activity_intro
 * layout, injects the @ViewById fields and connects the @Click methods. After injection, init
 * fills a popup menu with every SupportedLanguage name. Picking a language applies it through
 * UIManager and reloads all texts with refreshUI. The next button opens DiscoveryActivity.
 */
package com.obronex.ameconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.enums.SupportedLanguage;
import com.obronex.ameconnect.helpers.UIManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Activity that holds intro about app
 */
@EActivity(R.layout.activity_intro)
public class IntroActivity extends AppCompatActivity {
    @ViewById(R.id.button_next)
    Button mNextButton;

    @ViewById(R.id.layout_language_selector)
    RelativeLayout mLayoutSelector;

    @ViewById(R.id.text_description_header)
    TextView mDescriptionHeaderTextView;

    @ViewById(R.id.text_description_paragraph1)
    TextView mDescriptionFirstParagraphTextView;

    @ViewById(R.id.text_description_paragraph2)
    TextView mDescriptionSecondParagraphTextView;

    @ViewById(R.id.text_language_header)
    TextView mLanguageHeaderTextView;

    @ViewById(R.id.text_language)
    TextView mLanguageTextView;

    @ViewById(R.id.text_language_sub_header)
    TextView mLanguageSubHeaderTextView;

    @ViewById(R.id.button_language_selector)
    ImageButton mLanguageSelector;

    private android.widget.PopupMenu mPopupMenu;

    //------------------------------------------------- On click listeners -------------------------------------------------//

    @Click(R.id.layout_language_selector)
    void showLanguageMenu() {
        mPopupMenu.show();
    }

    @Click(R.id.button_next)
    void buttonNextClick() {
        Intent intent = new Intent(this, DiscoveryActivity.class);
        // This screen is not finished, so it stays on the back stack behind discovery.
        startActivity(intent);
    }

    //------------------------------------- Annotations for after view initialisation -------------------------------------//

    @AfterViews
    void init() {
        mPopupMenu = new PopupMenu(this, mLanguageSelector);

        // Menu titles are the enum constant names, so the click handler can turn a title back into
        // a constant with valueOf.
        for (SupportedLanguage language : SupportedLanguage.values()) {
            mPopupMenu.getMenu().add(language.name());
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item text is the constant name added in the loop above, so "ENGLISH" maps
                // back to SupportedLanguage.ENGLISH.
                UIManager.setAppLanguage(IntroActivity.this, SupportedLanguage.valueOf(item.toString()));
                refreshUI();
                // Returning false reports that the click was not fully consumed here.
                return false;
            }
        });
    }

    /**
     * Method used for refreshing UI on application language change
     */
    private void refreshUI() {
        // Texts are set again from resources so they resolve under the newly applied language.
        mDescriptionHeaderTextView.setText(R.string.intro_description_title);
        mDescriptionFirstParagraphTextView.setText(R.string.intro_description_paragraph1);
        mDescriptionSecondParagraphTextView.setText(R.string.intro_description_paragraph2);
        mLanguageHeaderTextView.setText(R.string.intro_language_title);
        mLanguageSubHeaderTextView.setText(R.string.intro_language_subtitle);

        SharedPreferences preferences = this.getSharedPreferences(UIManager.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Shows the stored language name, or ENGLISH's name when none is saved yet.
        mLanguageTextView.setText(preferences.getString(UIManager.APP_LANGUAGE, SupportedLanguage.ENGLISH.name()));
        mNextButton.setText(R.string.intro_button_label);
    }
}
