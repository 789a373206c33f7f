/*
 * Edits console appearance settings next to a live preview made of four text views: output prompt,
 * output text, input prompt and input text. onCreate inflates the layout, places a preference
 * fragment in the settings container, then paints the preview from stored default shared
 * preferences. The nested fragment's static listeners write each change straight into the static
 * preview fields, so those fields must be assigned before any listener runs. Leaving the screen
 * simply finishes the activity.
 */
package tech.dalsalor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.jaredrummler.android.colorpicker.ColorPreference;

import tech.dalsalor.android.R;
import tech.dalsalor.android.util.CustomTypefaceSpan;

public class ConfigConsoleActivity extends AppCompatActivity {

    private static final String TAG = "ConfigConsoleActivity";

    /**
     * Static so the static listeners in the nested fragment can reach them; they hold the views of
     * the most recently created instance of this activity.
     */
    private static TextView outputPromptView;
    private static TextView outputTextView;
    private static TextView inputPromptView;
    private static TextView inputTextView;


    private Context context;

    /**
     * Applies one size to all four preview views; the int is widened to float and read as scaled
     * pixels, the default unit of setTextSize.
     */
    private void setConsoleFontSize(int font_size) {
        outputPromptView.setTextSize(font_size);
        outputTextView.setTextSize(font_size);
        inputPromptView.setTextSize(font_size);
        inputTextView.setTextSize(font_size);
    }

    // Colors are stored as ints; the preview parses them back from their hex form.
    private String getHexIntPref(String key, int def){
        // toHexString gives unsigned hex with no leading zeros, so the default Color.BLACK
        // (0xFF000000) becomes "ff000000", which the caller prefixes with '#' for
        // Color.parseColor.
        return Integer.toHexString(PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def));
    }

    /**
     * The font size is read through this as a string, so callers parse it themselves.
     */
    private String getStringPref (String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    @Override
    public void onBackPressed() {
        // Only finishes; each preference is already saved as its listener returns true.
        finish();
    }

    /**
     * The home id and the save button both close the screen, then the default exit animation is
     * replaced with hold and fade_out, which must come right after finishing.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case android.R.id.home:
            case R.id.btnSaveSettings:
                this.onBackPressed();
                this.overridePendingTransition(R.anim.hold, R.anim.fade_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_console);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        context = this;

        // Returns true for every item, so all toolbar menu clicks count as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
            }
            return true;
            }
        });

        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment goes into container_settings, replacing anything already there.
        fragmentTransaction.replace(R.id.container_settings, settingsFragment).commit();

        outputPromptView = findViewById(R.id.txtPreviewOutputPrompt);
        outputTextView = findViewById(R.id.txtPreviewOutputText);
        inputPromptView = findViewById(R.id.txtPreviewInputPrompt);
        inputTextView = findViewById(R.id.txtPreviewInputText);
        // Integer.valueOf throws NumberFormatException if the stored size is not a whole number;
        // "20" is used only when nothing is stored.
        setConsoleFontSize(Integer.valueOf(getStringPref("console_font_size","20")));
        inputPromptView.setText(getStringPref("input_name","Dispositivo: "));
        outputPromptView.setText(getStringPref("output_symbol",">: "));
        // One stored output_color colors both the output prompt and the output text.
        outputPromptView.setTextColor(Color.parseColor("#"+getHexIntPref("output_color",Color.BLACK)));
        outputTextView.setTextColor(Color.parseColor("#"+getHexIntPref("output_color",Color.BLACK)));
        // 0xFF0087CA and 0xFF3F9D4D are opaque ARGB defaults, shown as "#ff0087ca" and
        // "#ff3f9d4d".
        inputPromptView.setTextColor(Color.parseColor("#"+getHexIntPref("input_name_color",0xFF0087CA)));
        inputTextView.setTextColor(Color.parseColor("#"+getHexIntPref("input_response_color",0xFF3F9D4D)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    public static class SettingsFragment extends PreferenceFragment {


        /**
         * toString drops any spans already on the title or summary, then one span covering the
         * whole text applies the condensed font; a null title or summary is left alone.
         */
        private void applyCustomTypeface (Preference preference) {
            Typeface myriad = ResourcesCompat.getFont(getActivity(), R.font.myriad_pro_condensed);
            CustomTypefaceSpan customFont = new CustomTypefaceSpan("", myriad);
            if(preference.getTitle() != null) {
                SpannableStringBuilder defaultString = new SpannableStringBuilder(preference.getTitle().toString());
                defaultString.setSpan(customFont, 0, defaultString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                preference.setTitle(defaultString);
            }
            if(preference.getSummary() != null) {
                SpannableStringBuilder defaultString = new SpannableStringBuilder(preference.getSummary().toString());
                defaultString.setSpan(customFont, 0, defaultString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                preference.setSummary(defaultString);
            }
        }

        /**
         * ColorPreference passes the picked color as an Integer ARGB value, so the cast depends on
         * that; e.g. 0xFF3F9D4D becomes "ff3f9d4d" and is parsed back with '#'.
         */
        private static final Preference.OnPreferenceChangeListener colorChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String colorValue = Integer.toHexString((Integer) value);

                switch(preference.getKey()){
                    case "output_color":
                        outputPromptView.setTextColor(Color.parseColor("#"+colorValue));
                        outputTextView.setTextColor(Color.parseColor("#"+colorValue));
                        break;
                    case "input_name_color":
                        inputPromptView.setTextColor(Color.parseColor("#"+colorValue));
                        break;
                    case "input_response_color":
                        inputTextView.setTextColor(Color.parseColor("#"+colorValue));
                        break;
                        default:
                            break;
                }
                // Returning true lets the new color be saved.
                return true;
            }
        };

        /**
         * Every ListPreference is treated as the font size: its value sets the summary label and
         * is parsed as a float for all four preview views.
         */
        private static Preference.OnPreferenceChangeListener generalChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);


                    // findIndexOfValue returns -1 when the value is not among the entry values,
                    // and then the summary is cleared instead of showing a label; e.g. value "20"
                    // at index 2 shows entries[2].
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                    // Float.valueOf throws if the value is not numeric, so every list value must
                    // be a number.
                    outputPromptView.setTextSize(Float.valueOf(stringValue));
                    outputTextView.setTextSize(Float.valueOf(stringValue));
                    inputPromptView.setTextSize(Float.valueOf(stringValue));
                    inputTextView.setTextSize(Float.valueOf(stringValue));

                }
                else {
                    // Plain text preferences show their own value as the summary.
                    preference.setSummary(stringValue);

                    // Only input_name and output_symbol change the preview; other keys just update
                    // the summary.
                    switch (preference.getKey()) {
                        case "input_name":
                            inputPromptView.setText(stringValue);
                            break;
                        case "output_symbol":
                            outputPromptView.setText(stringValue);
                            break;
                        default:
                            break;

                    }
                }

                return true;
            }
        };

        // Applies the stored value once so the summary and preview reflect it right away.
        private void bindPreference(Preference preference)
        {
            // The listener is attached before the manual call so later edits take the same path.
            preference.setOnPreferenceChangeListener(generalChangeListener);
            // The stored value is read as a string with "" as the default and passed to the
            // listener as if it had just been chosen.
            generalChangeListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The preference XML must be loaded before any findPreference call, or those calls
            // find nothing.
            addPreferencesFromResource(R.xml.pref_general);
            Preference console_font_size = findPreference("console_font_size");
            bindPreference(console_font_size);
            Preference output_symbol = findPreference("output_symbol");
            bindPreference(output_symbol);
            Preference input_name = findPreference("input_name");
            bindPreference(input_name);

            // These casts assume the XML declares the three color keys as ColorPreference; the
            // listener below is shared and uses the key to decide which views to recolor.
            ColorPreference outputTextPref = (ColorPreference) findPreference("output_color");
            ColorPreference inputNamePref= (ColorPreference) findPreference("input_name_color");
            ColorPreference responseTextPref = (ColorPreference) findPreference("input_response_color");
            outputTextPref.setOnPreferenceChangeListener(colorChangeListener);
            inputNamePref.setOnPreferenceChangeListener(colorChangeListener);
            responseTextPref.setOnPreferenceChangeListener(colorChangeListener);
            // Runs after binding, so the summaries the listener just set get the custom font; the
            // font size preference is not styled. When a listener later replaces a summary with a
            // plain value, that summary loses the span.
            applyCustomTypeface(output_symbol);
            applyCustomTypeface(input_name);
            applyCustomTypeface(outputTextPref);
            applyCustomTypeface(inputNamePref);
            applyCustomTypeface(responseTextPref);
        }
    }
}
