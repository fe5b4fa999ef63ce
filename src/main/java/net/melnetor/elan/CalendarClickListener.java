package net.melnetor.elan;

/**
 * Yes-click callback carrying a return type and a date.
 */
public interface CalendarClickListener {
    void onCalendarClickYes(final int returnType, final String date);
}
