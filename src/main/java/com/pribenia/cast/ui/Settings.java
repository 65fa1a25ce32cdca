/*
 * Shows the transcoding and caption settings as tappable checkbox images and seekbars, and saves
 * each change to a private SharedPreferences file as soon as it is made. onCreateView loads the
 * label arrays, then setupViews reads the stored values into the views and attaches listeners. A
 * checkbox saves on each tap, and a seekbar saves only when the touch is released. Every seekbar
 * stores both its index and the label it shows. The static getters open the same file by name, so
 * other code can read the settings without this fragment. Caption changes, and the Apply button,
 * call updateTextTrackStyle so the new style takes effect.
 */
package com.pribenia.cast.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.Logger;

public class Settings extends Fragment {

    /**
     * Speed labels, indexed by the progress of the three speed seekbars; their count sets the
     * maximum of all three. Filled by loadStringArrays.
     */
    private String[] speedNames;
    /**
     * Font size labels, indexed by the font seekbar's progress; their count sets that seekbar's
     * maximum.
     */
    private String[] fontSizes;
    /**
     * Opacity labels, indexed by the background transparency seekbar's progress.
     */
    private String[] opacityValues;

    /**
     * Assigned in onCreateView before any listener is attached, so every handler below can use it.
     */
    private SharedPreferences preferences;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_settings, container, false);

        // The file name must match the one used by every static getter, or
        // reads and writes would go to different files.
        preferences = ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE);

        // Must run before setupViews, which sizes every seekbar from these arrays; the other order
        // would dereference null arrays.
        loadStringArrays();
        setupViews(view);

        Button btnApply = view.findViewById(R.id.settingsApply);

        Button btnDefault = view.findViewById(R.id.settingsDefault);

        btnApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pushes the stored caption settings again before leaving, even if no caption
                // seekbar was touched.
                ChromecastApplication.getInstance().updateTextTrackStyle();
                // The fragment must be hosted by MainActivity, or this cast throws
                // ClassCastException.
                MainActivity activity = (MainActivity) getActivity();
                activity.showVideoFragment();
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // refreshViews right after already reads the defaults.
                SharedPreferences.Editor editor = preferences.edit();
                writeDefaults(editor);
                editor.apply();

                refreshViews(view);
            }
        });

        // Lets the framework call onCreateOptionsMenu, which only defers to the superclass and
        // adds no items.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds each view to its key: it first shows the stored values, then attaches listeners that
     * write back to the same keys.
     */
    private void setupViews(View view) {
        ImageView keepFiles = view.findViewById(R.id.keepFiles);
        ImageView forceMp4 = view.findViewById(R.id.forcemp4);
        ImageView force_mkv_51 = view.findViewById(R.id.force_mkv_51);
        ImageView disableRewinding = view.findViewById(R.id.disable_rewinding);
        ImageView audioFix = view.findViewById(R.id.audio_fix);

        // Each checkbox defaults to false, the same default used by the static getters and
        // writeDefaults.
        setupImageView(keepFiles, "keep files", false);
        setupImageView(forceMp4, "force mp4 transcoding", false);
        setupImageView(force_mkv_51, "force mkv transcoding", false);
        setupImageView(disableRewinding, "disable_rewinding_transcoding", false);
        setupImageView(audioFix, "force audio transcoding", false);

        keepFiles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the drawable id of the image now shown, so the handler can learn
                // the state by comparing ids; setupImageView sets it before any tap can arrive.
                ImageView image = (ImageView) v;
                int imageTag = (Integer) image.getTag();

                if (imageTag == R.drawable.checkbox_on) {
                    image.setImageResource(R.drawable.checkbox_off);
                    image.setTag(R.drawable.checkbox_off);

                    // commit() writes synchronously, so the static getter sees the new value as
                    // soon as the tap is handled.
                    preferences.edit().putBoolean("keep files", false).commit();

                } else {
                    image.setImageResource(R.drawable.checkbox_on);
                    image.setTag(R.drawable.checkbox_on);

                    preferences.edit().putBoolean("keep files", true).commit();

                }
            }
        });

        // Same toggle as keep files, stored under "force mp4 transcoding".
        forceMp4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                int imageTag = (Integer) image.getTag();

                if (imageTag == R.drawable.checkbox_on) {
                    image.setImageResource(R.drawable.checkbox_off);
                    image.setTag(R.drawable.checkbox_off);

                    preferences.edit().putBoolean("force mp4 transcoding", false).commit();

                } else {
                    image.setImageResource(R.drawable.checkbox_on);
                    image.setTag(R.drawable.checkbox_on);

                    preferences.edit().putBoolean("force mp4 transcoding", true).commit();

                }
            }
        });


        // Same toggle, stored under "force mkv transcoding".
        force_mkv_51.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                int imageTag = (Integer) image.getTag();

                if (imageTag == R.drawable.checkbox_on) {
                    image.setImageResource(R.drawable.checkbox_off);
                    image.setTag(R.drawable.checkbox_off);

                    preferences.edit().putBoolean("force mkv transcoding", false).commit();

                } else {
                    image.setImageResource(R.drawable.checkbox_on);
                    image.setTag(R.drawable.checkbox_on);

                    preferences.edit().putBoolean("force mkv transcoding", true).commit();

                }
            }
        });

        // Same toggle, stored under "disable_rewinding_transcoding".
        disableRewinding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                int imageTag = (Integer) image.getTag();

                if (imageTag == R.drawable.checkbox_on) {
                    image.setImageResource(R.drawable.checkbox_off);
                    image.setTag(R.drawable.checkbox_off);

                    preferences.edit().putBoolean("disable_rewinding_transcoding", false).commit();

                } else {
                    image.setImageResource(R.drawable.checkbox_on);
                    image.setTag(R.drawable.checkbox_on);

                    preferences.edit().putBoolean("disable_rewinding_transcoding", true).commit();

                }
            }
        });

        // Same toggle, stored under "force audio transcoding", which enableAudioTranscoding can
        // also set to true from outside this fragment.
        audioFix.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                int imageTag = (Integer) image.getTag();

                if (imageTag == R.drawable.checkbox_on) {
                    image.setImageResource(R.drawable.checkbox_off);
                    image.setTag(R.drawable.checkbox_off);

                    preferences.edit().putBoolean("force audio transcoding", false).commit();

                } else {
                    image.setImageResource(R.drawable.checkbox_on);
                    image.setTag(R.drawable.checkbox_on);

                    preferences.edit().putBoolean("force audio transcoding", true).commit();

                }
            }
        });


        // speed seekbar SD
        SeekBar SeekbarSD = view.findViewById(R.id.SeekbarSD);

        // Index 8 with label "Ultra Fast" is the default here, in writeDefaults and in the
        // getters. The 720p and 1080p keys are spelled "transocing", and they must be spelled the
        // same way everywhere they are read or written.
        setupSeekbar(SeekbarSD, "int sd transcoding speed", 8, view.findViewById(R.id.seekbarvalueSD), "text sd transcoding speed", "Ultra Fast");

        // speed seekbar 720
        SeekBar Seekbar720 = view.findViewById(R.id.Seekbar720);

        setupSeekbar(Seekbar720, "int 720p transocing speed", 8, view.findViewById(R.id.seekbarvalue720), "text 720p transocing speed", "Ultra Fast");

        // speed seekbar 1080
        SeekBar Seekbar1080 = view.findViewById(R.id.Seekbar1080);

        setupSeekbar(Seekbar1080, "int 1080p transocing speed", 8, view.findViewById(R.id.seekbarvalue1080), "text 1080p transocing speed", "Ultra Fast");

        // font size
        SeekBar SeekbarFontSize = view.findViewById(R.id.seekbar_font_size);
        final TextView fontSizeSeekbarValue = view.findViewById(R.id.seekbar_value_font_size);

        SeekBar SeekbarBackgroundTransparency = view.findViewById(R.id.seekbar_background_tranparency);
        final TextView background_seekbar_value = view.findViewById(R.id.background_seekbar_value);

        // A maximum of length - 1 keeps every progress value a valid index into opacityValues in
        // onProgressChanged.
        SeekbarBackgroundTransparency.setMax(opacityValues.length - 1);
        // Progress is set before the listener is attached, so no onProgressChanged fires here and
        // the stored label below is what the user sees.
        SeekbarBackgroundTransparency.setProgress(preferences.getInt("ccl_prefs_caption_opacity_values", 4));
        background_seekbar_value.setText(preferences.getString("ccl_prefs_caption_opacity_names", "100%"));

        SeekbarBackgroundTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                // Stores the shown label for the next time the view is built, and the index that
                // getCaptionOpacity returns.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ccl_prefs_caption_opacity_names", background_seekbar_value.getText().toString());
                editor.putInt("ccl_prefs_caption_opacity_values", seekbar.getProgress());

                editor.commit();

                // Applies the new caption opacity at once. The speed seekbars only save their
                // values.
                ChromecastApplication.getInstance().updateTextTrackStyle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser) {
                // Fires on every move while dragging, and also when progress is set from code;
                // nothing is saved until the touch ends.
                background_seekbar_value.setText(opacityValues[progressValue]);
            }
        });

        // The default index is 3 with label "16". getFontScale maps index 3 to a scale of 1.05.
        SeekbarFontSize.setMax(fontSizes.length - 1);
        SeekbarFontSize.setProgress(preferences.getInt("int_font_size", 3));
        fontSizeSeekbarValue.setText(preferences.getString("string_font_size", "16"));

        SeekbarFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("string_font_size", fontSizeSeekbarValue.getText().toString());
                // The index is what getFontScale turns into a scale. The string is only used to
                // show the label again.
                editor.putInt("int_font_size", seekbar.getProgress());

                editor.commit();

                // Applies the new font scale to captions at once.
                ChromecastApplication.getInstance().updateTextTrackStyle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser) {
                fontSizeSeekbarValue.setText(fontSizes[progressValue]);
            }
        });

        // The speed listeners look up their label view by id on each call, through the view
        // captured from onCreateView.
        SeekbarSD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                SharedPreferences.Editor editor = preferences.edit();
                // The label text, not the index, is what getSdTranscodingSpeed returns to other
                // code. So the speed name shown is the value that is used.
                editor.putString("text sd transcoding speed", ((TextView) view.findViewById(R.id.seekbarvalueSD)).getText().toString());
                editor.putInt("int sd transcoding speed", seekbar.getProgress());

                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser) {
                ((TextView) view.findViewById(R.id.seekbarvalueSD)).setText(speedNames[progressValue]);
            }
        });

        // Same as the SD listener, but for the 720p keys and label.
        Seekbar720.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("text 720p transocing speed", ((TextView) view.findViewById(R.id.seekbarvalue720)).getText().toString());
                editor.putInt("int 720p transocing speed", seekbar.getProgress());

                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser) {
                ((TextView) view.findViewById(R.id.seekbarvalue720)).setText(speedNames[progressValue]);
            }
        });

        // Same as the SD listener, but for the 1080p keys and label.
        Seekbar1080.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("text 1080p transocing speed", ((TextView) view.findViewById(R.id.seekbarvalue1080)).getText().toString());
                editor.putInt("int 1080p transocing speed", seekbar.getProgress());

                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser) {
                ((TextView) view.findViewById(R.id.seekbarvalue1080)).setText(speedNames[progressValue]);
            }
        });
    }

    /**
     * Shows the stored boolean for the given key, or defaultValue when it is absent. The tag and
     * image are always set to the same drawable id so that the click handlers can compare against
     * the tag.
     */
    private void setupImageView(ImageView checkbox, String key, boolean defaultValue) {
        if (preferences.getBoolean(key, defaultValue)) {

            checkbox.setTag(R.drawable.checkbox_on);
            checkbox.setImageResource(R.drawable.checkbox_on);
        } else {
            checkbox.setTag(R.drawable.checkbox_off);
            checkbox.setImageResource(R.drawable.checkbox_off);
        }
    }

    /**
     * indexKey is the key of the stored index and defaultIndex is its default. label shows the text
     * stored under labelKey, falling back to defaultLabel. The maximum comes from speedNames, so
     * loadStringArrays must already have run.
     */
    private void setupSeekbar(SeekBar seekBar, String indexKey, int defaultIndex, TextView label, String labelKey, String defaultLabel) {
        seekBar.setMax(speedNames.length - 1);
        // SeekBar clamps a stored index that lies outside 0..max, but the label below still shows
        // the stored text.
        seekBar.setProgress(preferences.getInt(indexKey, defaultIndex));
        label.setText(preferences.getString(labelKey, defaultLabel));
    }

    private void loadStringArrays() {
        Resources res = getResources();

        speedNames = res.getStringArray(R.array.speed);
        fontSizes = res.getStringArray(R.array.font_sizes);
        opacityValues = res.getStringArray(R.array.ccl_prefs_caption_opacity_values);
    }

    /**
     * Each static getter opens the preferences file by name on each call, so it works without an
     * instance of this fragment. A missing key returns false.
     */
    public static boolean isKeepFiles() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getBoolean("keep files", false);
    }

    public static boolean isForceMp4Transcoding() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getBoolean("force mp4 transcoding", false);
    }

    public static boolean isForceMkvTranscoding() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getBoolean("force mkv transcoding", false);
    }

    public static boolean isDisableRewinding() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getBoolean("disable_rewinding_transcoding", false);
    }

    /**
     * Returns false without reading any preference.
     */
    public static boolean isLegacyAudioFix() {
        return false;
    }

    /**
     * Sets the same key that the audio checkbox toggles, so the checkbox shows as checked the next
     * time the view is built. commit() writes before this method returns.
     */
    public static void enableAudioTranscoding() {
        SharedPreferences.Editor prefsEditor = ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("force audio transcoding", true);
        prefsEditor.commit();
    }

    /**
     * Turns the stored font index into a caption scale factor. For example, the default 3 gives
     * 1.05 and 0 gives 0.6, while any value outside 0 to 7 gives 1.0.
     */
    public static float getFontScale() {
        int fontSizeValue = ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getInt("int_font_size", 3);
        float textScale;

        // Logs the raw index before it is mapped.
        Logger.d("Settings", "Font size = " + fontSizeValue);

        switch (fontSizeValue) {
            case 0:
                textScale = (float) 0.6;
                break;
            case 1:
                textScale = (float) 0.75;
                break;

            case 2:
                textScale = (float) 0.9;
                break;

            case 3:
                textScale = (float) 1.05;
                break;

            case 4:
                textScale = (float) 1.2;
                break;

            case 5:
                textScale = (float) 1.4;
                break;

            case 6:
                textScale = (float) 1.6;
                break;

            case 7:
                textScale = (float) 1.8;
                break;

            default:
                textScale = (float) 1.0;
                break;
        }

        return textScale;
    }

    /**
     * Returns the seekbar index, not a percentage. The default is 4, which pairs with the label
     * "100%".
     */
    public static int getCaptionOpacity() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getInt("ccl_prefs_caption_opacity_values", 4);
    }

    /**
     * Returns the stored label string. It is "Ultra Fast" when the key is missing.
     */
    public static String getSdTranscodingSpeed() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getString("text sd transcoding speed", "Ultra Fast");
    }

    public static String get720pTranscodingSpeed() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getString("text 720p transocing speed", "Ultra Fast");
    }

    public static String get1080pTranscodingSpeed() {
        return ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", Context.MODE_PRIVATE).getString("text 1080p transocing speed", "Ultra Fast");
    }

    /**
     * Brings the views in line with the stored values after defaults have been written.
     */
    private void refreshViews(View view) {
        refreshCheckboxes(view);
        refreshSeekBars(view);
    }

    /**
     * Only stages values in the caller's editor; the caller commits or applies them. The values
     * match the defaults used when the views are set up and in the getters.
     */
    private void writeDefaults(SharedPreferences.Editor editor) {
        editor.putBoolean("keep files", false);
        editor.putBoolean("force mp4 transcoding", false);
        editor.putBoolean("force mkv transcoding", false);
        editor.putBoolean("disable_rewinding_transcoding", false);
        editor.putBoolean("force audio transcoding", false);
        editor.putString("ccl_prefs_caption_opacity_names", "100%");
        editor.putString("text sd transcoding speed", "Ultra Fast");
        editor.putInt("int sd transcoding speed", 8);
        editor.putString("text 720p transocing speed", "Ultra Fast");
        editor.putInt("int 720p transocing speed", 8);
        editor.putString("text 1080p transocing speed", "Ultra Fast");
        editor.putInt("int 1080p transocing speed", 8);
        editor.putString("string_font_size", "16");
        editor.putInt("int_font_size", 3);
        editor.putString("ccl_prefs_caption_opacity_names", "100%");
        editor.putInt("ccl_prefs_caption_opacity_values", 4);
    }

    // Every checkbox is set from the stored "keep files" value.
    private void refreshCheckboxes(View view) {
        // One read decides every checkbox below, so they all end up in the same state.
        boolean keepFilesChecked = preferences.getBoolean("keep files", false);
        ImageView keepFiles = view.findViewById(R.id.keepFiles);

        if (!keepFilesChecked) {
            keepFiles.setImageResource(R.drawable.checkbox_off);
            keepFiles.setTag(R.drawable.checkbox_off);

            // Writes the shown state back, so the stored value stays equal to the image and its
            // tag.
            preferences.edit().putBoolean("keep files", false).commit();
        } else {
            keepFiles.setImageResource(R.drawable.checkbox_on);
            keepFiles.setTag(R.drawable.checkbox_on);

            preferences.edit().putBoolean("keep files", true).commit();
        }

        ImageView forceMp4 = view.findViewById(R.id.forcemp4);

        if (!keepFilesChecked) {
            forceMp4.setImageResource(R.drawable.checkbox_off);
            forceMp4.setTag(R.drawable.checkbox_off);

            // The derived state is saved too, so after a refresh "force mp4 transcoding" holds the
            // same value as "keep files".
            preferences.edit().putBoolean("force mp4 transcoding", false).commit();
        } else {
            forceMp4.setImageResource(R.drawable.checkbox_on);
            forceMp4.setTag(R.drawable.checkbox_on);

            preferences.edit().putBoolean("force mp4 transcoding", true).commit();
        }

        ImageView mkv = view.findViewById(R.id.force_mkv_51);

        if (!keepFilesChecked) {
            mkv.setImageResource(R.drawable.checkbox_off);
            mkv.setTag(R.drawable.checkbox_off);

            preferences.edit().putBoolean("force mkv transcoding", false).commit();
        } else {
            mkv.setImageResource(R.drawable.checkbox_on);
            mkv.setTag(R.drawable.checkbox_on);

            preferences.edit().putBoolean("force mkv transcoding", true).commit();
        }

        ImageView rewinding = view.findViewById(R.id.disable_rewinding);

        if (!keepFilesChecked) {
            rewinding.setImageResource(R.drawable.checkbox_off);
            rewinding.setTag(R.drawable.checkbox_off);

            preferences.edit().putBoolean("disable_rewinding_transcoding", false).commit();
        } else {
            rewinding.setImageResource(R.drawable.checkbox_on);
            rewinding.setTag(R.drawable.checkbox_on);

            preferences.edit().putBoolean("disable_rewinding_transcoding", true).commit();
        }

        ImageView audioFix = view.findViewById(R.id.audio_fix);

        if (!keepFilesChecked) {
            audioFix.setImageResource(R.drawable.checkbox_off);
            audioFix.setTag(R.drawable.checkbox_off);

            preferences.edit().putBoolean("force audio transcoding", false).commit();
        } else {
            audioFix.setImageResource(R.drawable.checkbox_on);
            audioFix.setTag(R.drawable.checkbox_on);

            preferences.edit().putBoolean("force audio transcoding", true).commit();
        }
    }

    /**
     * Each label is set before its progress. setProgress fires onProgressChanged when the value
     * changes, and that call replaces the label with the array entry for the new index.
     */
    private void refreshSeekBars(View view) {
        ((TextView) view.findViewById(R.id.seekbarvalueSD)).setText(preferences.getString("text sd transcoding speed", "Ultra Fast"));
        ((SeekBar) view.findViewById(R.id.SeekbarSD)).setProgress(preferences.getInt("int sd transcoding speed", 8));

        ((TextView) view.findViewById(R.id.seekbarvalue720)).setText(preferences.getString("text 720p transocing speed", "Ultra Fast"));
        ((SeekBar) view.findViewById(R.id.Seekbar720)).setProgress(preferences.getInt("int 720p transocing speed", 8));

        ((TextView) view.findViewById(R.id.seekbarvalue1080)).setText(preferences.getString("text 1080p transocing speed", "Ultra Fast"));
        ((SeekBar) view.findViewById(R.id.Seekbar1080)).setProgress(preferences.getInt("int 1080p transocing speed", 8));

        ((TextView) view.findViewById(R.id.seekbar_value_font_size)).setText(preferences.getString("string_font_size", "16"));
        ((SeekBar) view.findViewById(R.id.seekbar_font_size)).setProgress(preferences.getInt("int_font_size", 3));

        ((TextView) view.findViewById(R.id.background_seekbar_value)).setText(preferences.getString("ccl_prefs_caption_opacity_names", "100%"));
        ((SeekBar) view.findViewById(R.id.seekbar_background_tranparency)).setProgress(preferences.getInt("ccl_prefs_caption_opacity_values", 4));
    }
}
