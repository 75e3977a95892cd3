/*
 * Settings screen for readouts. The user picks one of four export file formats, marked by a single
 * visible checkmark, and can turn on automatic email sharing with recipients and a subject. Every
 * choice is written straight into the injected UserPreferences, with no separate save step.
 * Listeners and displayed values are set up in onResume rather than onCreate, so values edited in
 * the recipient and subject screens appear when the user comes back. Every back route ends in the
 * overridden onBackPressed, which adds a slide-out animation.
 */
package com.dalmetor.hobo.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.datafiles.Format;

import java.util.HashSet;
import java.util.Set;

import roboguice.inject.InjectView;

public class TSReadoutActivity extends DefaultHoboActivity {

	/**
	 * Holds and persists every setting shown here; recipients and subject are read from it again
	 * on each refresh.
	 */
	private @Inject
	UserPreferences prefManager;
	@InjectView(R.id.settings_hobo_bottom_bar_layout)
	private HoboBottomBar bottomBar;

	// File format rows/checkmarks
	@InjectView(R.id.xlsx_file_format_row)
	private View xlsxFormatRow;

	@InjectView(R.id.csv_file_format_row)
	private View csvFormatRow;

	@InjectView(R.id.txt_file_format_row)
	private View txtFormatRow;

	@InjectView(R.id.hobo_file_format_row)
	private View hoboFormatRow;

	@InjectView(R.id.xlsx_format_checkmark)
	private ImageView xlsxCheckmark;

	@InjectView(R.id.csv_format_checkmark)
	private ImageView csvCheckmark;

	@InjectView(R.id.txt_format_checkmark)
	private ImageView txtCheckmark;

	@InjectView(R.id.hobo_format_checkmark)
	private ImageView hoboCheckmark;

	// Auto share row elements
	@InjectView(R.id.auto_share_email_switch)
	private Switch autoShareEmailSwitch;

	@InjectView(R.id.auto_share_recipients_row)
	private View autoShareRecipientsRow;

	@InjectView(R.id.auto_share_recipients_label)
	private TextView autoShareRecipientsLabel;
	@InjectView(R.id.auto_share_recipients_value)
	private TextView autoShareRecipientsValue;

	@InjectView(R.id.auto_share_subject_row)
	private View autoShareSubjectRow;

	@InjectView(R.id.auto_share_subject_label)
	private TextView autoShareSubjectLabel;
	@InjectView(R.id.auto_share_subject_value)
	private TextView autoShareSubjectValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesave_readout);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		bottomBar.registerListeners(R.id.settings_button,
				this, false, false);
		// Replaces the bottom bar's settings-button action so that pressing it leaves this screen
		// instead of opening settings.
		bottomBar.setSettingsButtonListener(new BottomBarReturnOnClickListener());
	}

	public class BottomBarReturnOnClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			TSReadoutActivity.this.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the checkmark from the stored format; this call also writes that same format
		// back to preferences.
		updateAutoShareFileFormat(prefManager.getReadoutFileFormatType());

		xlsxFormatRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateAutoShareFileFormat(Format.XLSX);
			}
		});

		csvFormatRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateAutoShareFileFormat(Format.CSV);
			}
		});

		txtFormatRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateAutoShareFileFormat(Format.TEXT);
			}
		});

		hoboFormatRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateAutoShareFileFormat(Format.HOBO);
			}
		});

		// The switch reflects the stored flag before the change listener below is attached.
		autoShareEmailSwitch
				.setChecked(prefManager.isAutoShareEmailEnabled());
		autoShareEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				if (isChecked) {
					prefManager.enableAutoShareEmail();
				} else {
					// Turning sharing off also clears the recipients to an empty set and the
					// subject to null, which the refresh below then shows as the "no recipients"
					// and "no subject" texts.
					prefManager.disableAutoShareEmail();
					prefManager.setReadoutRecipients(new HashSet<String>());
					prefManager.setReadoutSubject(null);
				}
				toggleAutoShareEmail(isChecked);
			}
		});

		// Applies the enabled or greyed look for the switch's current state, since setting the
		// checked state above does not.
		toggleAutoShareEmail(autoShareEmailSwitch.isChecked());

		autoShareRecipientsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sub-screens open only while sharing is switched on.
				if (autoShareEmailSwitch.isChecked()) {
					Intent next = new Intent(TSReadoutActivity.this, TSAutoShareRecipientActivity.class);
					startActivity(next);
					TSReadoutActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		autoShareSubjectRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (autoShareEmailSwitch.isChecked()) {
					Intent next = new Intent(TSReadoutActivity.this, TSAutoShareSetSubjectActivity.class);
					startActivity(next);
					TSReadoutActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
	}

	/**
	 * Greys out and disables both detail rows when sharing is off, and uses white rows with black
	 * text when it is on. In both states it then refreshes the displayed recipient and subject
	 * values from preferences.
	 */
	private void toggleAutoShareEmail(boolean enabled) {
		// Toggle clickability
		autoShareRecipientsRow.setEnabled(enabled);
		autoShareSubjectRow.setEnabled(enabled);

		// Toggle background color
		autoShareRecipientsRow.setBackgroundColor(!enabled ?
				getResources().getColor(R.color.disabled_background_grey) : Color.WHITE);
		autoShareSubjectRow.setBackgroundColor(!enabled ?
				getResources().getColor(R.color.disabled_background_grey) : Color.WHITE);

		// Toggle text color
		autoShareRecipientsLabel.setTextColor(!enabled ?
				getResources().getColor(R.color.light_grey_color) : Color.BLACK);
		autoShareRecipientsValue.setTextColor(!enabled ?
				getResources().getColor(R.color.light_grey_color) : Color.BLACK);
		autoShareSubjectLabel.setTextColor(!enabled ?
				getResources().getColor(R.color.light_grey_color) : Color.BLACK);
		autoShareSubjectValue.setTextColor(!enabled ?
				getResources().getColor(R.color.light_grey_color) : Color.BLACK);

		// Set row values
		Set<String> emailRecipients = prefManager.getReadoutRecipients();
		// The recipient set must be non-null here. No entries shows a placeholder, one entry shows
		// the address in quotes, and three entries show the multiple-recipients text filled with
		// the count 3.
		if (emailRecipients.isEmpty()) {
			autoShareRecipientsValue.setText(R.string.auto_share_no_recipients);
		} else {
			autoShareRecipientsValue.setText(emailRecipients.size() == 1 ?
					String.format("\"%s\"", emailRecipients.iterator().next()) :
					String.format(getString(R.string.auto_share_multiple_recipients),
							emailRecipients.size()));
		}
		// A null subject shows the placeholder; any other value is shown in quotes.
		autoShareSubjectValue.setText(prefManager.getReadoutSubject() == null  ?
				getString(R.string.auto_share_no_subject) :
				String.format("\"%s\"", prefManager.getReadoutSubject()));
	}

	/**
	 * Shows only the checkmark that matches the format and hides the other three. A Format value
	 * not listed here leaves the checkmarks unchanged but is still saved.
	 */
	private void updateAutoShareFileFormat(Format fileFormat) {
		switch (fileFormat) {
			case XLSX:
				xlsxCheckmark.setVisibility(View.VISIBLE);
				csvCheckmark.setVisibility(View.GONE);
				txtCheckmark.setVisibility(View.GONE);
				hoboCheckmark.setVisibility(View.GONE);
				break;
			case CSV:
				xlsxCheckmark.setVisibility(View.GONE);
				csvCheckmark.setVisibility(View.VISIBLE);
				txtCheckmark.setVisibility(View.GONE);
				hoboCheckmark.setVisibility(View.GONE);
				break;
			case TEXT:
				xlsxCheckmark.setVisibility(View.GONE);
				csvCheckmark.setVisibility(View.GONE);
				txtCheckmark.setVisibility(View.VISIBLE);
				hoboCheckmark.setVisibility(View.GONE);
				break;
			case HOBO:
				xlsxCheckmark.setVisibility(View.GONE);
				csvCheckmark.setVisibility(View.GONE);
				txtCheckmark.setVisibility(View.GONE);
				hoboCheckmark.setVisibility(View.VISIBLE);
				break;
		}
		prefManager.setReadoutFileFormatType(fileFormat);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// The up arrow goes through onBackPressed, so it gets the same slide animation.
			case android.R.id.home:
				onBackPressed();

				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The animation is set after super so that the hardware back key, the up arrow and the bottom
	 * bar all slide back to the right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
