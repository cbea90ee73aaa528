/*
 * A month-view date picker panel that keeps one selected date in calendarCurrent and redraws
 * itself from it through updateDate. A text field with an OK button, year and month step buttons,
 * a clear button and a 6x7 grid of day buttons each change that date, and updateDate then
 * refreshes the grid, the date label and the text field. Callers supply the date with setCalendar
 * and read it back with getCalendar. Changes are reported through the property events
 * "updateCalendar" and "updateTitle".
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGMaskTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Календарь.
 */
public class CalendarPanel_v2 extends JPanel {

    /**
     * Column headings for the day grid, Monday first, matching the Monday-first alignment computed
     * in updateDate.
     */
    final private static String[] weekDays = new String[] { "Пн.", "Вт.", "Ср.", "Чт.", "Пт.", "Сб.", "Вс." };

    final private static Font fontBold = new Font("Dialog", Font.BOLD, 12);
    final private static Font fontPlain = new Font("Dialog", Font.PLAIN, 10);
    final private static Font fontLabel = new Font("Dialog", Font.PLAIN, 9);

    /**
     * The calendar last passed to setCalendar, kept as the same reference (possibly null) rather
     * than a copy.
     */
    private Calendar calendarOld = null;
    /**
     * The selected date; null until setCalendar is called and again after the clear action, in
     * which case updateDate and the step buttons change nothing.
     */
    protected Calendar calendarCurrent = null;
    /**
     * The day just before the grid's first cell, so cell i shows firstDate plus i + 1 days; set
     * only by updateDate.
     */
    private Calendar firstDate = null;

    private JButton buttonYearDec = new JButton();
    private JButton buttonMonthDec = new JButton();
    private JButton buttonClear = new JButton();
    private JButton buttonMonthInc = new JButton();
    private JButton buttonYearInc = new JButton();
    private JPanel panelNavigation = new JPanel(new GridBagLayout());
    /**
     * Seven rows of seven: the first row holds the weekday labels and the remaining 42 cells hold
     * day buttons, an order updateDate relies on.
     */
    private JPanel panelDays = new JPanel(new GridLayout(7, 7));
    private JLabel labelDate = new JLabel();
    /**
     * Masked input shaped as dd.mm.yyyy, with the day segment limited to 1-31 and the month to
     * 1-12, two digits each.
     */
    private class DateField extends BGMaskTextField
    {
        DateField()
        {
            super("  .  .    ", ".", new IntegerValidator(1L, 31L, 2), new IntegerValidator(1L, 12L, 2),
                    new IntegerValidator());
            setHorizontalAlignment(JTextField.CENTER);
        }
    }
    protected DateField dateField = new DateField();
    /**
     * Keyboard shortcuts shared by the field, the OK button and all navigation and day buttons:
     * Ctrl+Left/Right steps a month, Ctrl+Down/Up steps a year.
     */
    private KeyListener keyListener = new KeyAdapter()
    {
        @Override
        public void keyPressed( KeyEvent e )
        {
            if( (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 )
            {
                switch( e.getKeyCode() )
                {
                    case KeyEvent.VK_RIGHT:
                        buttonMonthInc_actionPerformed();
                        break;

                    case KeyEvent.VK_LEFT:
                        buttonMonthDec_actionPerformed();
                        break;

                    case KeyEvent.VK_DOWN:
                        buttonYearDec_actionPerformed();
                        break;

                    case KeyEvent.VK_UP:
                        buttonYearInc_actionPerformed();
                        break;
                }
            }
            else
            {
                switch( e.getKeyCode() )
                {
                    // Escape without Ctrl clears the selection just like the X button.
                    case KeyEvent.VK_ESCAPE:
                        buttonClear_actionPerformed();
                        break;
                }
            }
        }
    };

    /**
     * Build errors are reported in a dialog rather than thrown, so the panel is still created even
     * if setup fails partway.
     */
    public CalendarPanel_v2() {
        try {
            jbInit();
            buildButtons();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // calendarCurrent is still null here, so this returns at once; the grid stays blank until
        // setCalendar is called.
        updateDate();
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        buttonYearDec.setFont(fontBold);
        buttonYearDec.setMargin(new Insets(2, 2, 2, 2));
        buttonYearDec.setText("<<");
        buttonYearDec.addActionListener(e -> buttonYearDec_actionPerformed());


        buttonMonthDec.setFont(fontBold);
        buttonMonthDec.setMargin(new Insets(2, 2, 2, 2));
        buttonMonthDec.setText(" < ");
        buttonMonthDec.addActionListener(e -> buttonMonthDec_actionPerformed());


        buttonClear.setFont(fontBold);
        buttonClear.setMargin(new Insets(2, 2, 2, 2));
        buttonClear.setText(" X ");
        buttonClear.addActionListener(e -> buttonClear_actionPerformed());


        buttonMonthInc.setFont(fontBold);
        buttonMonthInc.setMargin(new Insets(2, 2, 2, 2));
        buttonMonthInc.setText(" > ");
        buttonMonthInc.addActionListener(e -> buttonMonthInc_actionPerformed());


        buttonYearInc.setFont(fontBold);
        buttonYearInc.setMargin(new Insets(2, 2, 2, 2));
        buttonYearInc.setText(">>");
        buttonYearInc.addActionListener(e -> buttonYearInc_actionPerformed());


        labelDate.setFont(fontBold);
        labelDate.setText(" ");

        panelNavigation.setOpaque(false);
        panelDays.setOpaque(false);
        final JButton ok = new JButton();
        ok.setFont(fontBold);
        ok.setMargin(new Insets(2, 2, 2, 2));
        ok.setText("OK");
        // Enter or Escape in the date field or on the OK button submits the typed date by clicking
        // OK.
        KeyListener l = new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                switch( e.getKeyCode() )
                {
                    case KeyEvent.VK_ESCAPE:
                        ok.doClick();
                        break;

                    case KeyEvent.VK_ENTER:
                        ok.doClick();
                        break;
                }
            }
        };
        // Both listeners are registered on the field and the OK button, so Escape there reaches
        // the submit handler and the clear shortcut alike.
        dateField.addKeyListener(l);
        dateField.addKeyListener(keyListener);
        ok.addKeyListener(l);
        ok.addKeyListener(keyListener);
        ok.addActionListener(e -> {
            String date = dateField.getText();
            if( date != null )
            {
                // A clone of firstDate is used as the target so the parsed value gets a Calendar
                // of the same kind; setTime then overwrites its date completely.
                Calendar parsed = (Calendar)firstDate.clone();

                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
                try
                {
                    parsed.setTime(f.parse(date));
                    calendarCurrent = parsed;
                    updateDate();
                    firePropertyChange("updateCalendar", true, false);
                }
                catch( ParseException e1 )
                {
                    // Text that does not parse as dd.MM.yyyy is ignored: the selection stays as it
                    // was and no event is fired.
                    return;
                }
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(dateField, new GridBagConstraints(0, 0,	1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(ok, new GridBagConstraints(1, 0,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));
        panelNavigation.add(panel, new GridBagConstraints(0, 0,	5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panelNavigation.add(buttonYearDec,	new GridBagConstraints(0, 1,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelNavigation.add(buttonMonthDec,	new GridBagConstraints(1, 1,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelNavigation.add(buttonClear,	new GridBagConstraints(2, 1,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelNavigation.add(buttonMonthInc,	new GridBagConstraints(3, 1,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelNavigation.add(buttonYearInc,	new GridBagConstraints(4, 1,	1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.add(panelNavigation,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(labelDate, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        this.add(panelDays, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        buttonMonthInc.addKeyListener(keyListener);
        buttonMonthDec.addKeyListener(keyListener);
        buttonYearInc.addKeyListener(keyListener);
        buttonYearDec.addKeyListener(keyListener);
        buttonClear.addKeyListener(keyListener);
    }

    /**
     * Fills panelDays with 7 headings followed by 42 day buttons, enough for six full weeks.
     */
    private void buildButtons() {
        Insets insets = new Insets(0, 0, 0, 0);
        ActionListener bal = e -> dayClick(e);
        for (int i = 0; i < 7; i++) {
            JLabel label = new JLabel(weekDays[i]);
            label.setFont(fontLabel);
            label.setHorizontalAlignment(JLabel.CENTER);
            panelDays.add(label, null);
        }
        for (int i = 0; i < 42; i++) {
            JButton button = new JButton("  ");
            // The action command stores the cell index 0-41, which dayClick turns back into a date
            // offset from firstDate.
            button.setActionCommand(String.valueOf(i));
            button.setFont(fontPlain);
            button.setMargin(insets);
            panelDays.add(button, null);
            button.addActionListener(bal);
            button.addKeyListener(keyListener);
        }
    }

    /**
     * Calendar.add clamps the day when it no longer fits, e.g. 29 Feb 2024 minus one year becomes
     * 28 Feb 2023.
     */
    private void buttonYearDec_actionPerformed() {
        if (calendarCurrent != null)
            calendarCurrent.add(Calendar.YEAR, -1);
        updateDate();
    }

    private void buttonYearInc_actionPerformed() {
        if (calendarCurrent != null)
            calendarCurrent.add(Calendar.YEAR, 1);
        updateDate();
    }

    /**
     * As with years, the day is clamped: 31 Jan plus one month becomes the last day of February.
     */
    private void buttonMonthInc_actionPerformed() {
        if (calendarCurrent != null)
            calendarCurrent.add(Calendar.MONTH, 1);
        updateDate();
    }

    private void buttonMonthDec_actionPerformed() {
        if (calendarCurrent != null)
            calendarCurrent.add(Calendar.MONTH, -1);
        updateDate();
    }

    /**
     * Rebuilds the view from calendarCurrent: it finds the grid start for its month, labels all 42
     * day buttons, then updates the date label and the text field and fires "updateTitle".
     */
    protected void updateDate() {
        if (calendarCurrent == null)
            return;
        final int year = calendarCurrent.get(Calendar.YEAR);
        final int month = calendarCurrent.get(Calendar.MONTH);

        Calendar calendar = new GregorianCalendar(year, month, 1);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. If the 1st is a Wednesday (4), the date
        // moves back 3 days to the Sunday before, so cell 0 is the Monday and the 1st lands in
        // cell 2. If the 1st is a Sunday, the date moves back a full week, so the 1st lands in
        // cell 6.
        if (dayOfWeek == Calendar.SUNDAY)
            calendar.add(Calendar.DATE, -7);
        else
            calendar.add(Calendar.DATE, 1 - dayOfWeek);

        // Cloned because the loop below keeps advancing calendar.
        firstDate = (Calendar)calendar.clone();

        // Starts at 7 to skip the weekday labels; every later component is assumed to be a day
        // button.
        for (int i = 7; i < panelDays.getComponentCount(); i++) {
            // The date advances before it is shown, which is why cell 0 is firstDate plus one day.
            calendar.add(Calendar.DATE, 1);

            final JButton button = (JButton) panelDays.getComponent(i);
            button.setText("" + calendar.get(Calendar.DATE));

            // Days of the shown month are bold black; overflow days from the months before and
            // after are plain dark gray.
            if (calendar.get(Calendar.MONTH) == month) {
                button.setFont(fontBold);
                button.setForeground(Color.black);
            } else {
                button.setFont(fontPlain);
                button.setForeground(Color.darkGray);
            }

        }

        final StringBuilder buf = new StringBuilder();
        buf.append(calendarCurrent.get(Calendar.DATE));
        buf.append(' ');
        // MONTH is zero-based, so it indexes the month name array directly.
        buf.append(TimeUtils.monthNames[month]);
        buf.append(' ');
        buf.append(year);
        labelDate.setText(buf.toString());

        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        dateField.setText(f.format(calendarCurrent.getTime()));

        // Fired with an empty old value, so the event is delivered whenever the label text is
        // non-empty, which it always is here.
        firePropertyChange("updateTitle", "", buf.toString());
    }

    /**
     * Selects the clicked cell's date, which may fall in a neighbouring month, and the redraw then
     * switches the grid to that month.
     */
    private void dayClick(ActionEvent e) {
        final String actionCommand = e.getActionCommand();
        calendarCurrent = (Calendar) firstDate.clone();
        // For cell 0 the offset is 1, giving the Monday that opens the grid; cell 10 gives
        // firstDate plus 11 days.
        calendarCurrent.add(Calendar.DATE, Utils.parseInt(actionCommand, 0) + 1);
        updateDate();

        firePropertyChange("updateCalendar", true, false);
    }

    /**
     * A null argument selects the current moment; otherwise a clone is taken, so later edits in
     * the panel do not touch the caller's object.
     */
    public void setCalendar(Calendar c) {
        calendarOld = c;
        calendarCurrent = (c == null) ? new GregorianCalendar() : (Calendar) c.clone();

        // The time-of-day fields and ERA are cleared so the selection holds a date only.
        calendarCurrent.clear(Calendar.MILLISECOND);
        calendarCurrent.clear(Calendar.SECOND);
        calendarCurrent.clear(Calendar.MINUTE);
        calendarCurrent.clear(Calendar.HOUR_OF_DAY);
        calendarCurrent.clear(Calendar.HOUR);
        calendarCurrent.clear(Calendar.AM_PM);
        calendarCurrent.clear(Calendar.ERA);

        updateDate();
    }

    /**
     * Returns the live internal object, or null after clearing, so a caller that changes it
     * changes the panel's selection without a redraw.
     */
    public Calendar getCalendar() {
        return calendarCurrent;
    }

    public Calendar getOldCalendar() {
        return calendarOld;
    }

    /**
     * Only the label is blanked; the grid and text field keep showing the last date, and firstDate
     * stays set, so clicking a day afterwards still works.
     */
    private void buttonClear_actionPerformed() {
        calendarCurrent = null;
        labelDate.setText(" ");
        firePropertyChange("updateCalendar", true, false);
    }

    /**
     * Установка видимости (true\false) метки на которой отображается дата.
     *
     */
    public void setVisibleLabelDate(boolean isVisible) {
        labelDate.setVisible(isVisible);
    }
}
