/*
 * Lets the user pick one calendar month plus an optional day range inside it. The month lives in
 * `date`. The arrow buttons shift it one month at a time. The month-year button opens a BGPopup.
 * Both paths go through setDate, which recomputes maxDay and the caption, and then notify the
 * registered listeners. The two day fields hold the range: an empty field stands for the first or
 * last day of the month. getBeginDate and getEndDate re-read the fields on every call and clamp
 * them to the current month. Listeners added here hear both month changes and the day fields' own
 * actions.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class BGControlPanelMonthAndDays extends JPanel {
    /**
     * Used only by getDateString1 and getDateString2, giving zero-padded day.month.year text.
     */
    private DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Number of the last day of the month in `date`, recomputed by setDate. The constructor calls
     * setDate, so the starting 1 is replaced before the panel is used.
     */
    private int maxDay = 1;

    // текущий месяц
    private LocalDate date = LocalDate.now();

    /**
     * Cached results of the last getBeginDate/getEndDate. They are returned unchanged while `date`
     * is null.
     */
    private LocalDate beginDate;
    private LocalDate endDate;

    /**
     * Last clamped day numbers. endDay is checked against beginDay, so the begin value must be
     * refreshed first.
     */
    private int beginDay;
    private int endDay;

    /**
     * The fields accept 1 to 31 whatever the month. The real month limit, maxDay, is applied only
     * when the fields are read or set through setBeginDay/setEndDay.
     */
    private IntTextField fromDay = new IntTextField();
    private IntTextField toDay = new IntTextField();

    private BGButton decMonth = new BGButton();
    private BGButton addMonth = new BGButton();
    private BGButton monthYearButton = new BGButton();
    /**
     * Chooses between the one-row and two-row layouts built in jbInit.
     */
    private boolean inRow = false;

    /**
     * A new popup is built on every opening; it is set back to null when setPopupVisible(false)
     * closes it.
     */
    private BGPopup popup = null;

    /**
     * Receives month changes from the arrows and from the popup's final selection.
     */
    private Vector<ActionListener> listeners = new Vector<>();

    public BGControlPanelMonthAndDays() {
        this(false);
    }

    /**
     * When ayInRow is true, the arrows, caption and day fields share one row. When false, the day
     * fields go on a second row under the month controls.
     */
    public BGControlPanelMonthAndDays(boolean ayInRow) {
        this.inRow = ayInRow;

        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // Runs after jbInit so maxDay and the month caption reflect today before the panel is
        // shown.
        setDate(LocalDate.now());

        Dimension dimension = monthYearButton.getPreferredSize();
        // Only the width is forced, to 150. The height keeps the button's own preferred value, so
        // month names of different lengths do not change the requested width.
        dimension.width = 150;
        monthYearButton.setPreferredSize(dimension);
        monthYearButton.addActionListener(e -> setPopupVisible(true));
    }

    private void jbInit() throws Exception {
        // One listener serves both arrows. Each button's action command carries its month step as
        // text, "1" or "-1", which is parsed back to an int here.
        ActionListener monthActionListener = e -> month_actionPerformed(Integer.parseInt(e.getActionCommand()));
        addMonth.setIcon(ClientUtils.getIcon("to_next.gif"));
        addMonth.setText("");
        addMonth.setActionCommand("1");
        addMonth.addActionListener(monthActionListener);

        decMonth.setIcon(ClientUtils.getIcon("to_prev.gif"));
        decMonth.setText("");
        decMonth.setActionCommand("-1");
        decMonth.addActionListener(monthActionListener);

        fromDay.setColumns(5);
        fromDay.setHorizontalAlignment(SwingConstants.CENTER);
        fromDay.setMaxValue(31);
        fromDay.setMinValue(1);

        toDay.setColumns(5);
        toDay.setHorizontalAlignment(SwingConstants.CENTER);
        toDay.setMaxValue(31);
        toDay.setMinValue(1);

        JPanel daysPanel = new JPanel(new GridBagLayout());
        daysPanel.add(new JLabel("дни: c "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(fromDay, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(new JLabel(" по "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(toDay, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        setLayout(new GridBagLayout());

        if (inRow) {
            add(decMonth, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
            add(monthYearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            add(addMonth, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            add(daysPanel, new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        } else {
            add(decMonth, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            add(monthYearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
            add(addMonth, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
            // In the two-row layout the days panel spans all three columns of row 1 and is aligned
            // to the right edge.
            add(daysPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 0, 5, 0), 0, 0));
        }
    }

    /**
     * LocalDate.plusMonths keeps the day where it can and clamps it otherwise, e.g. Jan 31 plus 1
     * gives Feb 28 or 29. Only the month matters here, because the getters replace the day. The
     * day fields are not cleared, so a 31 typed for a 30-day month is re-clamped when read.
     */
    private void month_actionPerformed(int step) {
        if (step != 0) {
            date = date.plusMonths(step);

            setDate(date);
            fireActionPerformed();
        }
    }

    /**
     * Out-of-range input becomes 1. Day 1 is shown as an empty field rather than "1". Example:
     * with maxDay 30, setBeginDay(31) stores 1 and clears the field.
     */
    public void setBeginDay(int ayBeginDay) {
        beginDay = (ayBeginDay < 1 || ayBeginDay > maxDay) ? 1 : ayBeginDay;
        if (beginDay == 1) {
            try {
                Document doc = fromDay.getDocument();
                //удалить всё содержимое
                doc.remove(0, doc.getLength());
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        } else {
            fromDay.setValue(beginDay);
        }
    }

    /**
     * Clamps against the beginDay left by the last setBeginDay or getBeginDate call, so set the
     * begin day first. The month's last day is shown as an empty field. Example: beginDay 10 and
     * setEndDay(5) stores maxDay and clears the field.
     */
    public void setEndDay(int ayEndDay) {
        endDay = (ayEndDay < beginDay || ayEndDay > maxDay) ? maxDay : ayEndDay;
        if (endDay == maxDay) {
            try {
                Document doc = toDay.getDocument();
                //удалить всё содержимое
                doc.remove(0, doc.getLength());
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        } else {
            toDay.setValue(endDay);
        }
    }

    public LocalDate getBeginDate() {
        if (date != null) {
            // Any value outside 1..maxDay, including the 0 fallback passed to Utils.parseInt,
            // becomes day 1. This matches the empty field written by setBeginDay.
            int value = Utils.parseInt(fromDay.getText(), 0);

            beginDay = (value < 1 || value > maxDay) ? 1 : value;

            beginDate = date;
            beginDate = beginDate.withDayOfMonth(beginDay);
        }

        return beginDate;
    }

    public String getBeginDateToString(DateTimeFormatter ayFormat) {
        return getDateToString(getBeginDate(), ayFormat);
    }

    public LocalDate getEndDate() {
        if (date != null) {
            int value = Utils.parseInt(toDay.getText(), 0);

            // A value below the current beginDay or above maxDay becomes the last day. Example:
            // February 2024 has maxDay 29; with beginDay 20 and "15" in the field, endDay is 29.
            endDay = (value < beginDay || value > maxDay) ? maxDay : value;

            endDate = date;
            endDate = endDate.withDayOfMonth(endDay);
        }

        return endDate;
    }

    public String getEndDateToString(DateTimeFormatter ayFormat) {
        return getDateToString(getEndDate(), ayFormat);
    }

    /**
     * Returns "" only when no begin date has ever been computed and `date` is null.
     */
    public String getDateString1() {
        LocalDate date = getBeginDate();

        return date == null ? "" : format.format(date);
    }

    public String getDateString2() {
        LocalDate date = getEndDate();

        return date == null ? "" : format.format(date);
    }

    /**
     * Accepts null. In that case maxDay and the caption keep their previous values, and the date
     * getters return their last cached results.
     */
    public void setDate(LocalDate date) {
        this.date = date;

        if (date != null) {
            // Example: 2024-02-10 → 2024-03-10 → 2024-03-01 → 2024-02-29, so maxDay is 29.
            maxDay = date.plusMonths(1).withDayOfMonth(1).minusDays(1).getDayOfMonth();
            // "LLLL" gives the stand-alone full month name in the default locale, followed by the
            // four-digit year.
            monthYearButton.setText(DateTimeFormatter.ofPattern("LLLL yyyy").format(date));
        }
    }

    /**
     * Returns null if either the date or the format is null.
     */
    protected String getDateToString(LocalDate ayDate, DateTimeFormatter ayFormat) {
        String result = null;

        if (ayFormat != null && ayDate != null) {
            result = ayFormat.format(ayDate);
        }

        return result;
    }

    /**
     * The listener is registered in three places: both day fields and the listener vector.
     * removeActionListener undoes all three.
     */
    public void addActionListener(ActionListener l) {
        fromDay.addActionListener(l);
        toDay.addActionListener(l);

        listeners.addElement(l);
    }

    private void fireActionPerformed() {
        // Every month change sends the same event with this panel as source and an empty command,
        // so listeners cannot tell an arrow click from a popup pick.
        ActionEvent e = new ActionEvent(this, 0, "");

        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
    }

    public void removeActionListener(ActionListener l) {
        fromDay.removeActionListener(l);
        toDay.removeActionListener(l);

        listeners.remove(l);
    }

    /**
     * Java evaluates arguments left to right, so getBeginDate refreshes beginDay before getEndDate
     * checks against it.
     */
    public Period getPeriod() {
        return new Period(getBeginDate(), getEndDate());
    }

    /**
     * The popup is anchored just below the previous-month arrow. It starts at the current month,
     * or at today when `date` is null.
     */
    public void setPopupVisible(boolean visible) {
        if (visible) {
            popup = new BGPopup();
            popup.addPropertyChangeListener(new MYPropertyChangeListener());
            popup.setLocalDate(date == null ? LocalDate.now() : date);
            popup.show(decMonth, 0, decMonth.getHeight() + 1);
        } else if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    /**
     * "currentSelectDate" only moves the month (caption and maxDay) without notifying anyone.
     * "selectDate" moves it and notifies the listeners. Both cast the new value to LocalDate.
     */
    private class MYPropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            String propertyName = event.getPropertyName();
            if ("currentSelectDate".equals(propertyName)) {
                setDate((LocalDate) event.getNewValue());
            } else if ("selectDate".equals(propertyName)) {
                setDate((LocalDate) event.getNewValue());
                fireActionPerformed();
            }
        }
    }

}
