package net.melnetor.elan;

/**
 * Yes-click callback carrying a menu id and a profile URL.
 */
public interface CalendarClickListener {
    void onCalendarClickYes(final int menuId, final String profileUrl);
}
