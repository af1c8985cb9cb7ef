/*
 * Stand-in for the listener of the slidedatetimepicker library (com.github.jjobes), which no
 * registry serves: told the chosen date and time, or that the picker was cancelled.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public interface SlideDateTimeListener {

    void onDateTimeSet(Date date);

    void onDateTimeCancel();
}
