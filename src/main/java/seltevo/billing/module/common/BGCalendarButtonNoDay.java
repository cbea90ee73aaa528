/*
 * A toggle button that picks a month and year, shown as MM.yyyy, from a popup calendar panel. One
 * static popup is shared by every button. A button attaches itself as listener only while its
 * popup is open and detaches in popupMenuWillBecomeInvisible, so only the button that opened the
 * popup receives the chosen date. On an "updateCalendar" event the popup closes, a copy of the
 * selected calendar is stored with its day set to 1, and an "updateCalendar" property change is
 * fired to the button's own listeners. The previous value is kept so that undoCalendar can restore
 * it.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.LookAndFeelUtils;

public class BGCalendarButtonNoDay extends JToggleButton implements PropertyChangeListener, PopupMenuListener {
    /**
     * The value before the last setCalendar call, used by undoCalendar and as the old value in the
     * fired event.
     */
    private Calendar oldDateCalendar;
    private int columns = 0;
    private int columnWidth = 0;
    private Calendar calendar;
    private DateFormat df = new SimpleDateFormat("MM.yyyy");

    /**
     * The popup is shared and not always part of a visible component tree, so the look-and-feel
     * listener below updates it directly.
     */
    private static Popup popup;

    static {
        Popup cp = null;
        try {
            cp = new Popup();
        } catch (Throwable ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        popup = cp;

        UIManager.addPropertyChangeListener(e -> {
            if ("lookAndFeel".equals(e.getPropertyName())) {
                SwingUtilities.updateComponentTreeUI(popup);
            }
        });
    }

    public BGCalendarButtonNoDay() {
        try {
            setMargin(new Insets(2, 5, 2, 5));

            // Seven columns of width 'm' gives room for text such as 03.2024.
            setColumns(7);
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void jbInit() {
        setActionCommand("popup");
        addActionListener(e -> setPopupVisible(true));
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        if ("updateCalendar".equals(propertyName)) {
            setPopupVisible(false);
            // A copy is stored, so later changes inside the popup panel do not change this
            // button's value.
            setCalendar(popup.getCalendar() == null ? null : (Calendar) popup.getCalendar().clone());
            // If the old and new calendars are equal and both non-null, Swing does not deliver the
            // event.
            firePropertyChange("updateCalendar", oldDateCalendar, calendar);
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Clears the toggle's selected and pressed state so the button pops back up however the
        // popup was closed.
        getModel().setSelected(false);
        getModel().setPressed(false);
        // Detaching here means the next button to open the shared popup does not also notify this
        // one.
        popup.calendarPanel.removePropertyChangeListener(this);
        popup.removePopupMenuListener(this);
    }

    /**
     * Returns the number of columns of the button.
     *
     * @return the number of columns
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Sets the number of columns of the button,
     * and then invalidates the layout.
     *
     * @param columns the number of columns
     */
    public void setColumns(int columns) {
        int oldVal = this.columns;
        if (columns != oldVal) {
            this.columns = columns;
            invalidate();
        }
    }

    /**
     * Returns the column width, which is the width
     * of the character 'm' in the current font.
     *
     * @return the column width
     */
    protected int getColumnWidth() {
        // The width is measured once and cached. A later font change does not update it.
        if (columnWidth == 0) {
            FontMetrics metrics = getFontMetrics(getFont());
            columnWidth = metrics.charWidth('m');
        }
        return columnWidth;
    }

    /**
     * Calculates the preferred size.
     * If columns is set, the preferred width is columns wide;
     * the height is the look and feel button height.
     *
     * @return the dimension object
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();

        if (columns != 0) {
            Insets insets = getInsets();
            // For example, 7 columns with an 'm' 9 pixels wide and insets of 5 on each side give 7
            // × 9 + 10 = 73 pixels.
            size.width = columns * getColumnWidth() + insets.left + insets.right;
        }

        // The height always comes from the look-and-feel setting, whatever the font.
        size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();

        return size;
    }

    /**
     * Returns the minimum size, equal to the preferred size.
     *
     * @return the dimension object
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void setPopupVisible(boolean visible) {
        if (visible) {
            // When no month has been chosen, the popup opens on the current date.
            Calendar c = calendar != null ? calendar : new GregorianCalendar();
            // The popup's calendar is replaced only when its date differs, so a date already shown
            // in the panel is not reset on every opening.
            if (popup.getCalendar() == null || !dateEqual(c, popup.getCalendar())) {
                popup.setCalendar(c);
            }
            popup.calendarPanel.addPropertyChangeListener(this);
            popup.addPopupMenuListener(this);
            // Opens the popup 1 pixel below the button's bottom edge.
            popup.show(this, 0, getHeight() + 1);
            Component comp = popup.calendarPanel.getDateField().getComponent(1);
            if (comp != null) {
                comp.requestFocus();
            }
        }
        else {
            popup.setVisible(false);
        }
    }

    /**
     * The incoming calendar is cloned before its day is set to 1, so the caller's object is not
     * changed. The previous value is saved for undoCalendar before the new one is stored.
     */
    public void setCalendar(Calendar calendar) {
        Calendar newCalendar = calendar;
        if (newCalendar != null) {
            newCalendar = (Calendar) newCalendar.clone();
            newCalendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        oldDateCalendar = this.calendar == null ? null : (Calendar) this.calendar.clone();
        setOnlyCalendar(newCalendar);
    }

    @Override
    public void setText(String text) {
        // Text is turned into a calendar and stored through setCalendar, so the stored value and
        // the label always come from one calendar with day 1.
        setCalendar(TimeUtils.convertStringToCalendar(text));
    }

    /**
     * Stores the value and updates the label without changing oldDateCalendar, which is what lets
     * undoCalendar restore without overwriting its own backup.
     */
    private void setOnlyCalendar(Calendar calendar) {
        this.calendar = calendar;
        if (calendar != null) {
            super.setText(df.format(calendar.getTime()));
        }
        else {
            super.setText("");
        }
    }

    public void undoCalendar() {
        setOnlyCalendar(oldDateCalendar);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public Date getDate() {
        return calendar != null ? calendar.getTime() : null;
    }

    @Override
    public String getText() {
        // The text comes from the stored calendar, not from the label, so it is empty whenever no
        // month is set.
        return calendar != null ? df.format(calendar.getTime()) : "";
    }

    private static boolean dateEqual(Calendar date1, Calendar date2) {
        // Two calendars count as the same date when day of year, year and era all match. Time of
        // day is ignored.
        return (date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR) && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.ERA) == date2.get(Calendar.ERA));
    }

    /**
     * Wraps a calendar panel with its date label hidden and a 5-pixel empty border.
     */
    private static class Popup extends JPopupMenu {
        private CalendarPanelNoDay calendarPanel = new CalendarPanelNoDay();

        public Popup() {
            try {
                calendarPanel.setVisibleLabelDate(false);
                calendarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                setLayout(new BorderLayout());
                add("Center", calendarPanel);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        public Calendar getCalendar() {
            return calendarPanel.getCalendar();
        }

        public void setCalendar(Calendar calendar) {
            calendarPanel.setCalendar(calendar);
        }
    }
}
