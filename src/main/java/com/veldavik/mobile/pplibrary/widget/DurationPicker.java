package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

/**
 * Duration picker in minutes with day, hour and minute spinners. Listeners are told on every
 * redisplay.
 */
public class DurationPicker extends LinearLayout {

	/**
	 * The minutes in an hour.
	 */
	private static final int MINUTES_IN_AN_HOUR               = 60;
	private static final int MINUTES_IN_A_DAY                 = 24 * MINUTES_IN_AN_HOUR;
	
	/**
	 * The duration, in minutes.
	 */
	private int currentDuration                               = 0;
	private int maxDuration                                   = 0;
	private int minDuration                                   = 0;
	
	/**
	 * The number to increment minutes by.  This exists because not everyone wants to increment minutes by 1.
	 */
	private int incrementalMinutes                            = 0;
    
    private View dayPicker;
    private TextView dayText;
    
    /**
     * The hour spinner.
     */
    private View hourPicker;
    
    /**
     * The hours text field.
     */
    private TextView hourText;
    
    /**
     * The minute spinner.
     */
    private View minutePicker;
    
    /**
     * The minute text field.
     */
    private TextView minuteText;
    
    /**
     * Custom interface callback that the parent element may optionally supply
     */
    public interface DurationChangeListener {
    	public void onDurationChange(int newDuration);
    }

    /**
     * Log tag.
     */
    private final static String TAG = "Duration Picker";
    
    private static final int MINUTE_STEP = 1;
    
    /**
     * Collection of all update listeners.
     */
    private final ArrayList<DurationChangeListener> listeners = new ArrayList<DurationChangeListener>();
	
	/**
	 * Create a new duration picker.
	 * 
	 * @param context The context to use.
	 * @param attrs   The attribute set.
	 */
    public DurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.duration_picker, this);
        initComponents();
        // Listeners cannot be attached yet, so this first notification reaches none.
        updateDurationDisplay();
    }
    
    /**
     * Initialize the components of the duration picker.
     */
    private void initComponents() {
    	setupDayPicker();
        setupHourPicker();
        setupMinutePicker();
    }
    
    /**
     * Setup the minute picker.
     */
    private void setupMinutePicker() {
    	minutePicker = findViewById(R.id.minutePicker);
        minuteText = ((TextView) minutePicker.findViewById(R.id.spinner_text));
        ((TextView) minutePicker.findViewById(R.id.spinner_label)).setText(Strings.get(R.string.minutes));
        ImageButton minUpBtn = ((ImageButton) minutePicker.findViewById(R.id.spinner_up_button));
        ImageButton minDownBtn = ((ImageButton) minutePicker.findViewById(R.id.spinner_down_button));
        minDownBtn.setOnClickListener(minutesDown);
        minUpBtn.setOnClickListener(minutesUp);
    }
    
    /**
     * Setup the hour picker.
     */
    private void setupHourPicker() {
        hourPicker = findViewById(R.id.hourPicker);
        hourText = ((TextView) hourPicker.findViewById(R.id.spinner_text));
        ((TextView) hourPicker.findViewById(R.id.spinner_label)).setText(Strings.get(R.string.hours));
        ImageButton hourUpBtn = ((ImageButton) hourPicker.findViewById(R.id.spinner_up_button));
        ImageButton hourDownBtn = ((ImageButton) hourPicker.findViewById(R.id.spinner_down_button));
        hourDownBtn.setOnClickListener(hoursDown);
        hourUpBtn.setOnClickListener(hoursUp);
    }
    
    private void setupDayPicker() {
        dayPicker = findViewById(R.id.dayPicker);
        dayText = ((TextView) dayPicker.findViewById(R.id.spinner_text));
        ((TextView) dayPicker.findViewById(R.id.spinner_label)).setText(Strings.get(R.string.days));
        ImageButton dayUpBtn = ((ImageButton) dayPicker.findViewById(R.id.spinner_up_button));
        ImageButton dayDownBtn = ((ImageButton) dayPicker.findViewById(R.id.spinner_down_button));
        dayDownBtn.setOnClickListener(daysDown);
        dayUpBtn.setOnClickListener(daysUp);
    }
    
    /**
     * Update the duration display.
     */
    private void updateDurationDisplay() {
        // Example: 1565 minutes gives 1 day, then 125 minutes left gives 2 hours, leaving 5
        // minutes.
        int days = currentDuration / MINUTES_IN_A_DAY;
        dayText.setText("" + days);
        
        int hours = (currentDuration % MINUTES_IN_A_DAY) / MINUTES_IN_AN_HOUR;
        hourText.setText("" + hours);
        
        int minutes = currentDuration - (days * MINUTES_IN_A_DAY) - (hours * MINUTES_IN_AN_HOUR);
        minuteText.setText("" + minutes);

        PLog.i("Calling duration changed - currentDuration = " + currentDuration);

        
        // Fires on every redisplay, even when the value did not change.
        durationChanged(currentDuration);
    }
    
    /**
     * Set the defaults for the minute picker.  Maximum duration is currently being compared to one day.
     * 
     * @param minimumDuration   The minimum duration.
     * @param maximumDuration   The maximum duration.
     * @param durationIncrement The value to increase the minutes by.
     * @param startingDuration  The default starting duration in minutes.
     */
    public void setDurationDefaults(int minimumDuration, int maximumDuration, int durationIncrement, int startingDuration) {
    	
    	// Limits arrive in seconds and are stored in whole minutes, rounded up: 90 becomes 2, 120 stays 2.
    	if (maximumDuration % MINUTES_IN_AN_HOUR != 0){
    		this.maxDuration = (maximumDuration / MINUTES_IN_AN_HOUR) + 1;
    	} else {
    		this.maxDuration = maximumDuration / MINUTES_IN_AN_HOUR;
    	}
    	
    	if (minimumDuration % MINUTES_IN_AN_HOUR != 0){
    		this.minDuration = (minimumDuration / MINUTES_IN_AN_HOUR) + 1;
    	} else {
    		this.minDuration = minimumDuration / MINUTES_IN_AN_HOUR;
    	}
    	
    	
        
        this.currentDuration = startingDuration;
        this.incrementalMinutes = durationIncrement;
        
        // The hour spinner hides only when the increment is a whole number of days. An increment
        // of 0 also hides it.
        if (incrementalMinutes % MINUTES_IN_A_DAY == 0) {
        	this.hourPicker.setVisibility(GONE);
        }
        else {
        	this.hourPicker.setVisibility(VISIBLE);
        }

        // The day spinner shows when the stored maximum is 0 or at least 1440.
        if (this.maxDuration <= 0 || this.maxDuration >= MINUTES_IN_A_DAY) {
            this.dayPicker.setVisibility(VISIBLE);
        } else {
            this.dayPicker.setVisibility(GONE);
        }

        // Increments of whole hours, including 0, hide the minute spinner.
        if (this.incrementalMinutes % MINUTES_IN_AN_HOUR == 0) {
            this.minutePicker.setVisibility(GONE);
        } else{
            this.minutePicker.setVisibility(VISIBLE);
        }
        
        // The minimum never exceeds the maximum.
        if ((maxDuration < minDuration)) {
          minDuration = maxDuration;
        }
        updateDurationDisplay();
    }
    
    /**
     * Increment the duration in minutes.
     */
    private final OnClickListener minutesUp = new OnClickListener() {
    	@Override
		public void onClick(View v) {
            PLog.i(TAG, "minutes up");
            // Steps by the increment when it is above 1, otherwise by 1 minute.
            if (incrementalMinutes > MINUTE_STEP) {
            	currentDuration += incrementalMinutes;
            }
            else  {
            	currentDuration += 1;
            }
            
            // The cap applies only when maxDuration is positive; 0 means no upper limit.
            if (currentDuration > maxDuration && maxDuration > 0) {
            	currentDuration = maxDuration;
            }
            updateDurationDisplay();

    	}
    };
    
    /**
     * Decrease the duration in minutes.
     */
    private final OnClickListener minutesDown = new OnClickListener(){
    	@Override
		public void onClick(View v) {
            Log.i(TAG, "minutes down");
            // Above the maximum, snaps down to a multiple of the increment: 125 with increment 15
            // gives 120.
            if (currentDuration > maxDuration && maxDuration > 0) {
            	currentDuration = (currentDuration / incrementalMinutes) * incrementalMinutes;
            }
            else {
                // Increments below 1 step down by 1 minute; any other increment steps by itself.
                if (incrementalMinutes < MINUTE_STEP) {
                  currentDuration -= 1;
                }
                else {
                  currentDuration -= incrementalMinutes ;
                }
            
                if (currentDuration < minDuration) {
                  currentDuration = minDuration;
                }
            }
            updateDurationDisplay();

    	}
    };
    
    /**
     * Increase the number of hours.
     */
    private final OnClickListener hoursUp = new OnClickListener() {
    	@Override
		public void onClick(View v) {
            Log.i(TAG, "hours up");
            // Increments above an hour step by the increment, otherwise by 60 minutes.
            if (incrementalMinutes > MINUTES_IN_AN_HOUR) {
            	currentDuration += incrementalMinutes;
            }
            else {
            	currentDuration += MINUTES_IN_AN_HOUR;
            }
            
            if (currentDuration > maxDuration && maxDuration > 0) {
            	currentDuration = maxDuration;
            }
            updateDurationDisplay();

    	}
    };
    
    /**
     * Decrease the number of hours.
     */
    private final OnClickListener hoursDown = new OnClickListener(){
    	@Override
		public void onClick(View v) {
      Log.i(TAG, "hours down");

            // Below one hour, jumps straight to minDuration.
            if (currentDuration >= MINUTES_IN_AN_HOUR) {
            	if (incrementalMinutes < MINUTES_IN_AN_HOUR) {
            		currentDuration -= MINUTES_IN_AN_HOUR;
            	}
            	else {
            		currentDuration -= incrementalMinutes;
            	}
      
                if (currentDuration < minDuration) {
                  currentDuration = minDuration;
                }
                PLog.i("Update duration display hours down");
            }
            else  {
                currentDuration = minDuration;
            }
            updateDurationDisplay();

    	}
    };

  /**
   * Increase the number of days.
   */
  private final  OnClickListener daysUp = new OnClickListener(){
    @Override
    public void onClick(View view) {
      Log.i(TAG, "days up");

      // Increments above a day step by the increment, otherwise by 1440 minutes.
      if (incrementalMinutes > MINUTES_IN_A_DAY) {
        currentDuration += incrementalMinutes;
      } else {
        currentDuration += MINUTES_IN_A_DAY;
      }

      if (currentDuration > maxDuration && maxDuration > 0) {
        currentDuration = maxDuration;
      }
      updateDurationDisplay();
    }
  };




  /**
   * Decrease the number of days.
   */
  private final  OnClickListener daysDown = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Log.i(TAG,"days down");

      // Below one day the value is kept, but listeners are still notified.
      if (currentDuration >=MINUTES_IN_A_DAY)  {
        if (incrementalMinutes < MINUTES_IN_A_DAY) {
          currentDuration -= MINUTES_IN_A_DAY;
        } else {
          currentDuration -= incrementalMinutes;
        }

        if (currentDuration < minDuration) {
          currentDuration = minDuration;
        }
      }
      updateDurationDisplay();
    }
  };


	/**
	 * Adds a duration change listener to the list of callbacks to call when the selected duration changes.
	 * @param listener The listener object to call.
	 */
	public void addDurationChangeListener(DurationChangeListener listener) {
		// Duplicates are kept, and each copy is called.
		listeners.add(listener);
	}
	
	/**
	 * Call the DurationChangeListeners that a duration change has occurred.
	 * @param newDuration The new duration.
	 */
	private void durationChanged(int newDuration) {
		// Called in the order the listeners were added.
		for (DurationChangeListener listener : listeners) {
			listener.onDurationChange(newDuration);
		}
	}
	
	/**
	 * Gets the duration currently selected.
	 */
	public int getValue() {
		return currentDuration;
	}
	
	/***
	 * Determines if minutes can be selected via the picker.
	 * 
	 * @return true if the minute selection widget is visible.
	 */
	public boolean minutesEnabled(){
		return minutePicker.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Determines if hours can be selected via the picker.
	 * 
	 * @return true if the hour selection widget is visible.
	 */
	public boolean hoursEnabled(){
		return hourPicker.getVisibility() == View.VISIBLE;
	}

  /**
   * Determines if days can be selected via the picker.
   *
   * @return true if the days selection widget is visible.
   */
  public boolean daysEnabled() { return dayPicker.getVisibility() == View.VISIBLE; }

}
