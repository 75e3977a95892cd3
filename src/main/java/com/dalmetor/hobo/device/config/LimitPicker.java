/*
 * Builds a compound view for one optional numeric limit: a switch turns the limit on, and a text
 * box and a seek bar, kept in step, choose a value between a minimum and a maximum shown as labels
 * at either end. Values are held as integers and shown divided by scale, and the seek bar's
 * progress is the integer value minus min. The switch's listener enables the box and the bar and
 * reports to state listeners. Bar changes report scaled values to value listeners, and checkLimits
 * checks and clamps the text box when editing finishes. Saved state keeps the switch and the
 * integer value across recreation.
 */
package com.dalmetor.hobo.device.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalmetor.hobo.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.HashMap;
import java.util.regex.Pattern;

public class LimitPicker extends RelativeLayout {
	
	/**
	 * Range bounds and starting value in integer units, before division by scale; the seek bar
	 * spans 0 to max - min.
	 */
	private int min;
	private int max;
	private int defaultTo;
	/**
	 * Optional format patterns for the end labels, each given the scaled bound; null falls back to
	 * numberFormat.
	 */
	private String minLabel;
	private String maxLabel;
	private String numberFormat;
	/**
	 * Divisor from integer units to shown values, e.g. 10 shows 125 as 12.50 with the default
	 * format.
	 */
	private double scale;

    private final Switch toggle;
	private final TextView startLabel;
	private final TextView endLabel;
	private final EditText input;
	private final SeekBar limit;
	private final Context context;
	/**
	 * Listeners are held for the picker's life (three screens keep theirs only as locals of onCreate).
	 * Subscribing the same listener twice registers it once, and call order is unspecified.
	 */
	private final Map<OnCheckedStateChanged, Void> listeners = new HashMap<OnCheckedStateChanged, Void>();
	/**
	 * Value listeners receive the scaled value as a float on every bar change, whether made by the
	 * user or by code, and each time the switch turns on.
	 */
	private final Map<OnSeekBarValueChanged, Void> valueListeners = new HashMap<OnSeekBarValueChanged, Void>();
	
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	public LimitPicker(Context context) {
		this(context, null);
	}

	public LimitPicker(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@SuppressWarnings("deprecation")
	public LimitPicker(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		// attributes are read by their index in the LimitPicker styleable
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LimitPicker);
		// Scale starts at 1, so XML values are shown unchanged in the "%.2f" format, e.g. max 100
		// as 100.00.
		scale = 1.0d;
		// Index 0 is taken as max, 1 as min, 2 as the default, 3 as the max label and 4 as the min
		// label; missing numbers fall back to 100, 0 and 0.
		min = ta.getInt(1, 0);
		max = ta.getInt(0, 100);
		defaultTo = ta.getInt(2, 0);
		minLabel = ta.getString(4);
		maxLabel = ta.getString(3);
		numberFormat = "%.2f";
		ta.recycle();
		
		// enable label
		TextView enableLabel = new TextView(context);
		// Generated ids let the RelativeLayout rules below refer to sibling views.
		enableLabel.setId(View.generateViewId());
		enableLabel.setText(R.string.enable);
		enableLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		RelativeLayout.LayoutParams enableLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		enableLabelParams.setMargins(32, 8, 4, 4);
		enableLabelParams.addRule(RelativeLayout.ALIGN_PARENT_START);

		// enable toggle switch
		toggle = new Switch(context);
		toggle.setId(View.generateViewId());
		RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		toggleParams.setMargins(4, 4, 32, 4);
		toggleParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		
		// separator
		View separator = new View(context);
		separator.setId(View.generateViewId());
		separator.setBackgroundColor(getResources().getColor(R.color.light_grey_color));
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
		separatorParams.setMargins(32, 4, 0, 4);
		// The separator sits under the switch, the labels and the input sit under the separator,
		// and the bar sits under the input.
		separatorParams.addRule(RelativeLayout.BELOW, toggle.getId());

		// minimum limit label
		startLabel = new TextView(context);
		startLabel.setId(View.generateViewId());
		startLabel.setText(minLabel == null ? String.format(numberFormat, (min / scale)) : String.format(minLabel, (min / scale)));
		RelativeLayout.LayoutParams startLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		startLabelParams.setMarginStart(32);
		startLabelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		startLabelParams.addRule(RelativeLayout.BELOW, separator.getId());
		
		// maximum limit label
		endLabel = new TextView(context);
		endLabel.setId(View.generateViewId());
		endLabel.setText(maxLabel == null ? String.format(numberFormat, (max / scale)) : String.format(maxLabel, (max / scale)));
		RelativeLayout.LayoutParams endLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		endLabelParams.setMargins(4, 4, 32, 4);
		endLabelParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		endLabelParams.addRule(RelativeLayout.BELOW, separator.getId());
		
		// user input box
		input = (EditText) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.limit_picker_edit_text, null);
		input.setId(View.generateViewId());
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The box and the bar start disabled and only become usable once the switch is turned on.
		input.setEnabled(false);
		input.setText(String.format(numberFormat, (defaultTo / scale)));
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		inputParams.addRule(RelativeLayout.END_OF, startLabel.getId());
		inputParams.addRule(RelativeLayout.START_OF, endLabel.getId());
		inputParams.addRule(RelativeLayout.BELOW, separator.getId());

		// limit seek bar
		limit = new SeekBar(context);
		limit.setId(View.generateViewId());
		// The bar runs from 0 to max - min, e.g. min 10, max 60 and default 35 give a bar max of
		// 50 and a progress of 25.
		limit.setMax(max - min);
		limit.setEnabled(false);
		limit.setProgress(defaultTo - min);
		RelativeLayout.LayoutParams limitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		limitParams.setMarginStart(32);
		limitParams.setMarginEnd(32);
		limitParams.addRule(RelativeLayout.BELOW, input.getId());
		
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean enabled) {
				limit.setEnabled(enabled);
				input.setEnabled(enabled);
				// State listeners hear every switch change, on or off.
				for (OnCheckedStateChanged listener : listeners.keySet()) {
					listener.onChange(enabled);
				}
                // Turning on also sends the current value to value listeners so they start from
                // what the bar shows; turning off sends them nothing.
                if (enabled) {
                    for (OnSeekBarValueChanged listener : valueListeners.keySet()) {
						int progress = limit.getProgress();
						progress += min;
                        listener.onValueChange((float) (progress / scale));
                    }
                }
			}
		});

		limit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
				// Only user drags rewrite the text; setProgress calls from checkLimits, setValue
				// or restore leave the text as those methods set it.
				if(user) {
					input.setText(String.format(numberFormat, ((value + min) / scale)));					
				}
				
				// Listeners are told of every change, including changes made by code, and whatever
				// the switch state is.
				for (OnSeekBarValueChanged listener: valueListeners.keySet()) {
					listener.onValueChange((float) ((value + min) / scale));
				}
			}
		});
		
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				
				// Only the Done action is consumed; other actions return false and fall through to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkLimits();
					hideKeyboard();
					ret = true;
				}
				
				return ret;
			}
		});
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the box validates it, and the keyboard is hidden both on gaining and on
				// losing focus.
				if (!hasFocus) {
					checkLimits();
				}
				hideKeyboard();
			}
		});

		addView(enableLabel, enableLabelParams);
		addView(separator, separatorParams);
		addView(startLabel, startLabelParams);
		addView(input, inputParams);
		addView(endLabel, endLabelParams);
		addView(toggle, toggleParams);
		addView(limit, limitParams);
	}
	
	/**
	 * Hides the soft keyboard for the window that holds the text box.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
	/**
	 * Parses the typed text, clamps it to min..max in integer units and moves the bar to match;
	 * the text is rewritten only when parsing fails or the value is clamped.
	 */
	public void checkLimits() {
		String inputNumber = input.getText().toString();
		// Parsing follows the default locale's decimal separator, and parse reads a leading number
		// and ignores trailing text, so "12kg" gives 12.
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		Number inputValue = defaultTo / scale;
		try {
			// Empty or non-numeric text throws here, so the text is reset to the default and the
			// default value already in inputValue is used.
			inputValue = format.parse(inputNumber);
		} catch (ParseException e) {
			input.setText(String.format(numberFormat, (defaultTo / scale)));
		}

		// Converted back to integer units and truncated, e.g. with scale 10 "12.34" gives 123.
		int progress = (int) (inputValue.doubleValue() * scale);
		// E.g. min 0, max 500 and scale 10: "75" gives 750, so the text becomes 50.00 and the bar
		// moves to its end.
		if (progress > max) {
			String formattedNumber = String.format(numberFormat, (max / scale));
			input.setText(formattedNumber);
			limit.setProgress(max - min);
		} else if (progress < min) {
			String minText = String.format(numberFormat, (min / scale));
			input.setText(minText);
			limit.setProgress(0);
		} else {
			// In range, the typed text is left as it is and only the bar moves.
			limit.setProgress(progress - min);
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// Stores the integer value (progress + min), not the bar position, together with the
		// switch state.
		return new LimitPickerState(super.onSaveInstanceState(), toggle.isChecked(), (limit.getProgress() + min));
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    if(!(state instanceof LimitPickerState)){
	        super.onRestoreInstanceState(state);
	        return;
	    } else {

	        LimitPickerState myState = (LimitPickerState) state;
	        super.onRestoreInstanceState(myState.getSuperState());
	        // The bar is set before the switch, so if the switch turns on here, value listeners
	        // get the restored value; the bar and the text use the current min and scale.
	        limit.setProgress(myState.value - min);
	        toggle.setChecked(myState.enabled);
            input.setText(String.format(numberFormat, (myState.value / scale)));
	    }

	}
	
	/**
	 * Parcel form of the picker's state on top of the superclass state: the switch as an int, 1 or
	 * 0, then the integer value.
	 */
	static final class LimitPickerState extends BaseSavedState {
		public static final Parcelable.Creator<LimitPickerState> CREATOR = new Parcelable.Creator<LimitPickerState>() {
		        @Override
		        public LimitPickerState createFromParcel(Parcel in) {
		                return new LimitPickerState(in);
		        }

		        @Override
		        public LimitPickerState[] newArray(int size) {
		                return new LimitPickerState[size];
		        }
		};

		private final boolean enabled;
		private final int value;
		
		LimitPickerState(Parcelable superState, boolean enabled, int value) {
            super(superState);
            this.enabled = enabled;
            this.value = value;
        }
		
		private LimitPickerState(Parcel in) {
                super(in);
                // Reads in the same order writeToParcel writes; any value other than 1 is read as
                // off.
                int e = in.readInt();
                enabled = e == 1;
                value = in.readInt();
        }
		
		@Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(enabled ? 1 : 0);
            out.writeInt(value);
        }

	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Routes through the switch rather than View.setEnabled, so its listener enables the box
		// and bar and notifies listeners; CompoundButton fires that listener only when the checked
		// state actually changes.
		toggle.setChecked(enabled);
	}
	
	@Override
	public boolean isEnabled() {
		// Reports the switch state, not the View's own enabled flag.
		return toggle.isChecked();
	}
	
	public void setValue(double value)
	{
		// value is in shown units and is scaled and truncated to integer units, e.g. scale 10 and
		// 12.34 put the bar at 123 - min while the text shows 12.34 in numberFormat.
		int theValue = (int) (value * scale);
		
		limit.setProgress(theValue - min);
		input.setText(String.format(numberFormat, value));
	}
	
	public void overrideLimitPickerDefaults(int minimum, int maximum, int default_to, String min_label, String max_label, String number_format, boolean initializeSeekBarToMin)
	{
		// Replaces range, labels and format in integer units while keeping the current scale, then
		// redraws the labels, bar and text.
		min = minimum;
		max = maximum;
		defaultTo = default_to;
		minLabel = min_label;
		maxLabel = max_label;
		numberFormat = number_format;		
		
		startLabel.setText(minLabel == null ? String.format(numberFormat, (((double) min / scale))) : String.format(minLabel, ((double) min / scale)));
		endLabel.setText(maxLabel == null ? String.format(numberFormat, ((double)max / scale)) : String.format(maxLabel, ((double) max / scale)));
		// setMax comes before setProgress because the bar clamps progress to its current max.
		limit.setMax(max - min);	
		// With initializeSeekBarToMin the bar starts at min while the text still shows defaultTo;
		// either setProgress call notifies value listeners when the position changes.
		limit.setProgress(initializeSeekBarToMin ? 0 : defaultTo - min);
		input.setText(String.format(numberFormat, (defaultTo / scale)));
	}
	
	public void overrideLimitPickerDefaults(int minimum, int maximum, int default_to, String min_label, String max_label, String number_format, int decimalPlace, boolean initializeSeekBarToMin)
	{
		// decimalPlace becomes the divisor as given, and it is set first so the labels and text
		// drawn by the other overload use it.
		scale = (double) decimalPlace;
		overrideLimitPickerDefaults(minimum,  maximum, default_to, min_label, max_label, number_format, initializeSeekBarToMin);
	}
	
	/**
	 * The picker holds the listener as long as it lives; the caller need not keep it.
	 */
	public void subscribe(OnCheckedStateChanged listener) {
		this.listeners.put(listener, null);
	}

	public void subscribeToValues(OnSeekBarValueChanged listener) {
		this.valueListeners.put(listener, null);
	}

	/**
	 * Told the new switch state on every toggle.
	 */
	public interface OnCheckedStateChanged {
		void onChange(boolean enabled);
	}

	/**
	 * Receives the scaled value as a float.
	 */
	public interface OnSeekBarValueChanged {
		void onValueChange(float val);
	}
}
