/*
 * Edits five app colors with a live preview and stores them when the activity finishes. onCreate
 * fills the five int fields from AppSettings, lets any saved instance state override them, then
 * calls refreshPreview. A color button opens a picker through onClick and pickColor, a menu item
 * applies a preset through applyPreset, and the restore button reloads stored values. Each path
 * changes the fields and then calls refreshPreview, which paints the preview from those fields
 * alone. onSaveInstanceState carries picks that are not yet stored across recreation, and onPause
 * writes them to settings only when finishing.
 */
package com.weltevio.bustracker.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.dialogs.ColorPickerDialog;
import com.weltevio.bustracker.util.CommonUtils;

/**
 * Edits five app colors with a live preview. The values live in fields and are written to
 * AppSettings only when the activity finishes.
 */
public class ColorActivity extends BaseActivity implements View.OnClickListener {

	protected Button darkButton;
	protected Button lightButton;
	protected Button backDarkButton;
	protected Button backLightButton;
	protected Button textButton;
	private TextView topText;

	private AppSettings settings;
	private View scrollView;
	private TextView colorsText;

	/**
	 * Working copy of the colors. AppSettings keeps the last stored copy until onPause runs while
	 * finishing.
	 */
	private int darkColor;
	private int lightColor;
	private int backDarkColor;
	private int backLightColor;
	private int textColor;

	/**
	 * Names the field that a picker reads its starting color from and writes its result back to.
	 */
	private enum ColorSlot {
		Dark, Light, BackDark, BackLight, Text
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.Layout.activity_color);
		setActionBarTitleRes(AppResources.Strings.color_title);

		settings = new AppSettings(this);

		scrollView = findViewById(AppResources.Ids.scroll_view);

		darkButton = (Button) findViewById(AppResources.Ids.button_color_dark);
		// These tags are matched as strings in onClick. A tag must change in both places.
		darkButton.setTag("dark");
		darkButton.setOnClickListener(this);

		lightButton = (Button) findViewById(AppResources.Ids.button_color_light);
		lightButton.setTag("light");
		lightButton.setOnClickListener(this);

		backDarkButton = (Button) findViewById(AppResources.Ids.button_color_back_dark);
		backDarkButton.setTag("back_dark");
		backDarkButton.setOnClickListener(this);

		backLightButton = (Button) findViewById(AppResources.Ids.button_color_back_light);
		backLightButton.setTag("back_light");
		backLightButton.setOnClickListener(this);

		textButton = (Button) findViewById(AppResources.Ids.button_color_text);
		textButton.setTag("text");
		textButton.setOnClickListener(this);

		topText = (TextView) findViewById(AppResources.Ids.text_toptext);
		colorsText = (TextView) findViewById(AppResources.Ids.text_colors);

		((Button) findViewById(AppResources.Ids.button_restore)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike picks, restore changes the stored colors at once. loadColors then reads
				// what AppSettings returns after clearing, which also discards unsaved picks.
				settings.clearAppColors();
				loadColors();
				refreshPreview();
			}
		});

		// The order matters. Loading first makes each getInt default the stored value when a key
		// is missing, and saved state then wins, so picks made before a rotation survive.
		loadColors();
		if (savedInstanceState != null) {
			darkColor = savedInstanceState.getInt("darkColor", darkColor);
			lightColor = savedInstanceState.getInt("lightColor", lightColor);
			backDarkColor = savedInstanceState.getInt("backDarkColor", backDarkColor);
			backLightColor = savedInstanceState.getInt("backLightColor", backLightColor);
			textColor = savedInstanceState.getInt("textColor", textColor);
		}
		refreshPreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("darkColor", darkColor);
		outState.putInt("lightColor", lightColor);
		outState.putInt("backDarkColor", backDarkColor);
		outState.putInt("backLightColor", backLightColor);
		outState.putInt("textColor", textColor);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves only when finishing, not on every pause, and shows the restart notice at the same
		// time.
		if (isFinishing()) {
			CommonUtils.showToast(this, AppResources.Strings.settings_toast_restart);

			// The backDark and backLight fields go to the DarkBack and LightBack setters, the same
			// pairing loadColors reads with the getters.
			settings.setDarkColor(darkColor);
			settings.setLightColor(lightColor);
			settings.setDarkBackColor(backDarkColor);
			settings.setLightBackColor(backLightColor);
			settings.setTextColor(textColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(AppResources.Menu2.color, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An id that matches no preset leaves the colors unchanged and goes to the superclass.
		int i = item.getItemId();

		if (i == AppResources.Ids.menu_color_blue) {
			// Presets change only the dark and light colors. Backgrounds and text color are kept.
			applyPreset("#0D47A1", "#1E88E5");
		} else if (i == AppResources.Ids.menu_color_cyan) {
			applyPreset("#006064", "#00ACC1");
		} else if (i == AppResources.Ids.menu_color_green) {
			applyPreset("#1B5E20", "#43A047");
		} else if (i == AppResources.Ids.menu_color_orange) {
			applyPreset("#E65100", "#FB8C00");
		} else if (i == AppResources.Ids.menu_color_purple) {
			applyPreset("#4A148C", "#8E24AA");
		} else if (i == AppResources.Ids.menu_color_red) {
			applyPreset("#B71C1C", "#E53935");
		} else if (i == AppResources.Ids.menu_color_black) {
			applyPreset("#212121", "#757575");
		}

		// The result always comes from the superclass, including after a preset has been applied.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Each listener other than restore reaches this method, and the switch has no default, so
		// a tag outside the five cases does nothing.
		String tag = (String) view.getTag();

		switch (tag) {
		case "dark":
			pickColor(ColorSlot.Dark);
			break;
		case "light":
			pickColor(ColorSlot.Light);
			break;
		case "text":
			pickColor(ColorSlot.Text);
			break;
		case "back_dark":
			pickColor(ColorSlot.BackDark);
			break;
		case "back_light":
			pickColor(ColorSlot.BackLight);
			break;
		}
	}

	private void loadColors() {
		darkColor = settings.getDarkColor();
		lightColor = settings.getLightColor();
		backDarkColor = settings.getDarkBackColor();
		backLightColor = settings.getLightBackColor();
		textColor = settings.getTextColor();
	}

	private void pickColor(final ColorSlot slot) {
		// slot is final, so the listener writes the result back to the slot whose picker was
		// opened.
		int currentColor = 0;

		// Seeds the picker with the current working color of the chosen slot, not the stored one.
		switch (slot) {
		case Dark:
			currentColor = darkColor;
			break;
		case Light:
			currentColor = lightColor;
			break;
		case BackDark:
			currentColor = backDarkColor;
			break;
		case BackLight:
			currentColor = backLightColor;
			break;
		case Text:
			currentColor = textColor;
			break;
		}

		// The listener runs later, when the user picks a color, and updates only the working
		// field. Nothing is stored until the activity finishes.
		ColorPickerDialog colorPicker = new ColorPickerDialog(this,
				currentColor, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(Integer color) {
						switch (slot) {
						case Dark:
							darkColor = color;
							break;
						case Light:
							lightColor = color;
							break;
						case BackDark:
							backDarkColor = color;
							break;
						case BackLight:
							backLightColor = color;
							break;
						case Text:
							textColor = color;
							break;
						}

						refreshPreview();
					}
				});

		colorPicker.setTitle("Pick a color");
		colorPicker.show();
	}

	private void applyPreset(String darkHex, String lightHex) {
		// parseColor on a six-digit "#RRGGBB" string sets alpha to FF, so "#0D47A1" becomes
		// 0xFF0D47A1 and prints as "FF0D47A1" in the preview text.
		darkColor = Color.parseColor(darkHex);
		lightColor = Color.parseColor(lightHex);
		refreshPreview();
	}

	private void refreshPreview() {
		// Only the dark and light slots color a button. The text color shows on topText, and the
		// two background colors show as the gradient below.
		darkButton.setBackgroundColor(darkColor);
		lightButton.setBackgroundColor(lightColor);

		// toHexString prints the ARGB value without leading zeros. 0xFF0D47A1 gives "FF0D47A1",
		// but a color with zero alpha such as 0x00123456 gives only "123456".
		String text = "Dark:  #" + Integer.toHexString(darkColor).toUpperCase()
				+ "\nLight: #"
				+ Integer.toHexString(lightColor).toUpperCase()
				+ "\nBack 1: #"
				+ Integer.toHexString(backDarkColor).toUpperCase() + "\nBack 2: #"
				+ Integer.toHexString(backLightColor).toUpperCase() + "\nText: #"
				+ Integer.toHexString(textColor).toUpperCase() + "\n";

		topText.setTextColor(textColor);
		colorsText.setText(text);

		// Redraws the scroll view's gradient from backDarkColor to backLightColor, so the
		// background changes on every pick, preset or restore.
		CommonUtils.setGradientBackground(this, scrollView, backDarkColor, backLightColor);
	}
}
