/*
 * Provides a Swing month-and-year picker with no day selection. Its parts are a navigation row
 * with previous and next month buttons, a masked MM.yyyy field with an OK button and a clear
 * button, a caption label, a column of six year buttons and a grid of twelve month buttons. Every
 * edit changes calendarCurrent, and updateDate then redraws the year buttons, month highlight,
 * caption and field from it and records firstDate. Until setCalendar is called, or after clearing,
 * calendarCurrent is null, so navigation does nothing and updateDate leaves the display unchanged.
 * Changes are announced through the property events updateCalendar and updateTitle.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGMaskTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class
    CalendarPanelNoDay
    extends JPanel
{
    private static final Font fontBold = new Font("Dialog", Font.BOLD, 12);
    private static final Font fontPlain = new Font("Dialog", Font.PLAIN, 10);
    private static final Font fontLabel = new Font("Dialog", Font.PLAIN, 9);

    /**
     * Holds the very Calendar passed to setCalendar, not a copy, so getOldCalendar hands back the
     * caller's own object.
     */
    private Calendar calendarOld = null;
    /**
     * The selected date, null before setCalendar and after clearing; each navigation method checks
     * for null before changing it.
     */
    private Calendar calendarCurrent = null;
    /**
     * First day of the selected month, rebuilt by each updateDate that runs with a non-null date;
     * the OK button and the month buttons clone it as their base, so it must have been set before
     * they are used.
     */
    private Calendar firstDate = null;

    private JButton buttonMonthDec = new JButton();
    private JButton buttonClear = new JButton();
    private JButton buttonMonthInc = new JButton();
    private JPanel panelNavigation = new JPanel(new GridBagLayout());
    /**
     * Seven rows of two: a first row of two blank labels, then months 01 to 06 in the left column
     * beside 07 to 12 on the right.
     */
    private JPanel panelMonth = new JPanel(new GridLayout(7, 2));
    /**
     * A blank label above six year buttons, so the year buttons are components 1 to 6.
     */
    private JPanel panelYear = new JPanel(new GridLayout(7, 1));
    private JLabel labelDate = new JLabel();

    private class DateField extends BGMaskTextField
    {
        DateField()
        {
            // Mask for the MM.yyyy text: the part before the dot gets a validator bounded from 1
            // to 12, the part after it an unbounded one.
            super(
                "  .    ",
                ".",
                new IntegerValidator(1L, 12L, 2),
                new IntegerValidator());

            setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    private DateField dateField = new DateField();
    /**
     * Shared shortcuts attached to the field, the OK, clear and arrow buttons and the month
     * buttons: Ctrl+Up/Down change the year, Ctrl+Right/Left change the month, and Escape without
     * Ctrl clears the selection.
     */
    private KeyListener keyListener = new KeyAdapter()
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Ctrl held alone or together with other modifiers selects the navigation branch.
            if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
            {
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_UP:
                        buttonYearInc_actionPerformed();
                        break;
                    case KeyEvent.VK_DOWN:
                        buttonYearDec_actionPerformed();
                        break;
                    case KeyEvent.VK_RIGHT:
                        buttonMonthInc_actionPerformed();
                        break;
                    case KeyEvent.VK_LEFT:
                        buttonMonthDec_actionPerformed();
                        break;
                }
            }
            else
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_ESCAPE:
                        buttonClear_actionPerformed();
                        break;
                }
        }
    };

    public
        CalendarPanelNoDay()
    {
        // A failure while building components is shown in a dialog instead of being thrown, which
        // can leave a partly built panel.
        try
        {
            jbInit();
            buildButtons();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // calendarCurrent is still null here, so this call returns at once; the display fills in
        // only after setCalendar.
        updateDate();
    }

    private void
        jbInit()
            throws Exception
    {
        this.buttonMonthDec.setFont(fontBold);
        this.buttonMonthDec.setMargin(new Insets(2, 2, 2, 2));
        this.buttonMonthDec.setText(" < ");
        this.buttonMonthDec.addActionListener(
            e -> buttonMonthDec_actionPerformed() );

        this.buttonClear.setFont(fontBold);
        this.buttonClear.setMargin(new Insets(2, 2, 2, 2));
        this.buttonClear.setText(" X ");
        this.buttonClear.addActionListener(e->{buttonClear_actionPerformed(); } );

        this.buttonMonthInc.setFont(fontBold);
        this.buttonMonthInc.setMargin(new Insets(2, 2, 2, 2));
        this.buttonMonthInc.setText(" > ");
        this.buttonMonthInc.addActionListener(
            e -> {buttonMonthInc_actionPerformed(); } );

        labelDate.setFont(fontBold);
        labelDate.setText(" ");

        panelNavigation.setOpaque(false);

        final JButton ok = new JButton("OK");
        ok.setFont(fontBold);
        ok.setMargin(new Insets(2, 2, 2, 2));

        // Enter and Escape in the field or on OK both press OK, applying the typed text; Escape on
        // these two is also handled by keyListener, which clears the selection.
        KeyListener l = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_ENTER:
                        ok.doClick();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        ok.doClick();
                        break;
                }
            }
        };

        dateField.addKeyListener(l);
        dateField.addKeyListener(keyListener);
        ok.addKeyListener(l);
        ok.addKeyListener(keyListener);

        ok.addActionListener( e->{
            String date = dateField.getText();
            // setTime replaces the clone's whole instant with the parsed MM.yyyy value, so only
            // firstDate's calendar settings carry over; firePropertyChange always fires here
            // because true and false differ.
            if(date != null)
            {
                calendarCurrent = (Calendar)this.firstDate.clone();
                calendarCurrent.setTime(
                    TimeUtils.convertStringToDate(date, "MM.yyyy"));
                updateDate();
                firePropertyChange("updateCalendar", true, false);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(
            dateField,
                new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(
            ok,
                new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));

        this.panelNavigation.add(
            buttonMonthDec,
                new GridBagConstraints(
                    0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.panelNavigation.add(
            panel,
                new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panelNavigation.add(
            buttonClear,
                new GridBagConstraints(
                    2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.panelNavigation.add(
            buttonMonthInc,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

        // The navigation row and caption span both columns; below them the year column (x 0) sits
        // left of the month grid (x 1), and both take the extra height.
        this.setLayout(new GridBagLayout());
        this.add(
            panelNavigation,
                new GridBagConstraints(
                    0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(
            labelDate,
                new GridBagConstraints(
                    0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        this.add(
            panelMonth,
                new GridBagConstraints(
                    1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        this.add(
               panelYear,
                    new GridBagConstraints(
                        0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        buttonMonthInc.addKeyListener(keyListener);
        buttonMonthDec.addKeyListener(keyListener);
        buttonClear.addKeyListener(keyListener);
    }

    private void
        buildButtons()
    {
        JButton button = null;
        JLabel label = null;
        Insets  insets = new Insets(0, 0, 0, 0);
        Dimension dimension = new Dimension(26, 20);
        ActionListener mbal = e -> monthClick(e);
        ActionListener ybal = e -> yearClick(e);

        // These placeholders fill the month grid's first row, which is why updateDate starts its
        // month loop at component 2.
        for(int i=0; i<2; i++)
        {
            label = new JLabel(" ");
            label.setFont(CalendarPanelNoDay.fontLabel);

            this.panelMonth.add(label, null);
        }

        // Each pass adds one grid row, month i on the left and month i+6 on the right; commands
        // are zero-based Calendar months and captions one-based, e.g. i = 2 gives command "2" with
        // caption "03" and command "8" with caption "09".
        for(int i=0; i<6; i++)
        {
            button = new JButton("  ");
            button.setActionCommand(String.valueOf(i));
            button.setText("0" + String.valueOf(i+1));
            button.setFont(CalendarPanelNoDay.fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);

            this.panelMonth.add(button, null);

            button.addActionListener(mbal);
            button.addKeyListener(keyListener);

            button = new JButton("  ");
            button.setActionCommand(String.valueOf(i+6));
            
            // Pads captions 07 to 09 to two digits; 10 to 12 need no padding.
            if (i+7 <10)
            {
                button.setText("0" + String.valueOf(i+7));
            }
            else
                button.setText(String.valueOf(i+7));
            button.setFont(CalendarPanelNoDay.fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);

            this.panelMonth.add(button, null);

            button.addActionListener(mbal);
            button.addKeyListener(keyListener);
        }

        label = new JLabel(" ");
        label.setFont(CalendarPanelNoDay.fontLabel);

        this.panelYear.add(label, null);

        dimension = new Dimension(40, 20);

        // Year buttons get their captions and commands only in updateDate, and unlike month
        // buttons they get no key listener.
        for(int i=0; i<6; i++)
        {
            button = new JButton("  ");
            button.setFont(CalendarPanelNoDay.fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);

            this.panelYear.add(button, null);

            button.addActionListener(ybal);
        }

        ((JButton)this.panelYear.getComponent(5)).
            setFont(CalendarPanelNoDay.fontBold);
    }

    private void
        buttonYearDec_actionPerformed()
    {
        // When cleared the date stays null and updateDate then returns early, so the shortcut has
        // no effect.
        if(calendarCurrent != null)
        {
            calendarCurrent.add(Calendar.YEAR, -1);
        }
        updateDate();
    }

    private void
        buttonYearInc_actionPerformed()
    {
        if(calendarCurrent != null)
        {
            calendarCurrent.add(Calendar.YEAR, 1);
        }
        updateDate();
    }

    private void
        buttonMonthInc_actionPerformed()
    {
        if(calendarCurrent != null)
        {
            calendarCurrent.add(Calendar.MONTH, 1);
        }
        updateDate();
    }

    private void
        buttonMonthDec_actionPerformed()
    {
        if(calendarCurrent != null)
        {
            // Calendar.add carries into the year, so January minus one month gives December of the
            // previous year.
            calendarCurrent.add(Calendar.MONTH, -1);
        }
        updateDate();
    }

    private void
        updateDate()
    {
        if(calendarCurrent == null)
        {
            return;
        }
        int year = this.calendarCurrent.get(Calendar.YEAR);
        int month = this.calendarCurrent.get(Calendar.MONTH);
        // Rebuilds the first of the month from year and month alone, dropping the day and time.
        Calendar calendar = new GregorianCalendar(year, month, 1);

        firstDate = (Calendar)calendar.clone();

        JButton button;

        // Labels the six year buttons year-4 to year+1: for 2021, i = 1 shows 2017 and i = 5, the
        // button set bold in buildButtons, shows 2021.
        for(int i=1; i<this.panelYear.getComponentCount(); i++)
        {
            button = (JButton)this.panelYear.getComponent(i);
            button.setActionCommand(String.valueOf(year-5+i));
            button.setText(String.valueOf(year-5+i));
        }

        // Calendar months are zero-based like the month buttons' commands, so March (2) bolds the
        // button with command "2" and caption "03".
        String monthString = String.valueOf(month);

        for(int i=2; i<this.panelMonth.getComponentCount(); i++)
        {
            button = (JButton)this.panelMonth.getComponent(i);

            if(monthString.equals(button.getActionCommand()))
            {
                button.setFont(CalendarPanelNoDay.fontBold);
            }
            else
            {
                button.setFont(CalendarPanelNoDay.fontPlain);
            }
        }
        StringBuilder buf = new StringBuilder();
        // The caption uses the current date's day of month, not firstDate's: 15 March 2021 gives
        // 15, the name at monthNames[2], then 2021.
        buf.append(this.calendarCurrent.get(Calendar.DAY_OF_MONTH));
        buf.append(' ');
        buf.append(TimeUtils.monthNames[month]);
        buf.append(' ');
        buf.append(year);
        labelDate.setText(buf.toString());

        // The field shows the same month and year, e.g. "03.2021".
        SimpleDateFormat f = new SimpleDateFormat("MM.yyyy");
        dateField.setText(f.format(this.calendarCurrent.getTime()));

        // The new title is never empty, so the event always fires against the "" old value.
        firePropertyChange("updateTitle", "", buf.toString());
    }

    private void
        monthClick(ActionEvent e)
    {
        // Starts from the first of the displayed month, so a chosen month keeps the displayed year
        // and lands on day 1; because clearing leaves firstDate intact, this also restores a date
        // after clearing.
        calendarCurrent = (Calendar)this.firstDate.clone();

        String actionCommand = e.getActionCommand();

        // Utils.parseInt is given 0 as its fallback, which is January.
        calendarCurrent.set(
            Calendar.MONTH, Utils.parseInt(actionCommand, 0));
        updateDate();
        firePropertyChange("updateCalendar", true, false);
    }

    private void
        yearClick(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        // Unlike month buttons, year buttons do nothing once the selection is cleared; 2000 is the
        // fallback passed to parseInt.
        if(calendarCurrent != null)
        {
            calendarCurrent.set(
                Calendar.YEAR, Utils.parseInt(actionCommand, 2000) );
        }
        updateDate();
    }

    /**
     * Устанавливает текущую дату календаря.
     */
    public void
        setCalendar(Calendar calendar)
    {
        // A null argument selects the present moment; otherwise a clone is edited, so the caller's
        // Calendar is left unchanged.
        this.calendarOld = calendar;
        this.calendarCurrent =
            calendar == null ?
                new GregorianCalendar() :
                (Calendar)calendar.clone();

        // Clears minutes, seconds and milliseconds and sets the hour to 0, putting the date at
        // midnight; ERA is cleared as well.
        this.calendarCurrent.clear(Calendar.MILLISECOND);
        this.calendarCurrent.clear(Calendar.SECOND);
        this.calendarCurrent.clear(Calendar.MINUTE);
        this.calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        this.calendarCurrent.clear(Calendar.ERA);
        updateDate();
    }

    /** 
     * Возвращает текущую дату календаря
     */
    public Calendar
        getCalendar()
    {
        // Returns the live object rather than a copy, so changes a caller makes alter the panel's
        // state without a redraw; it is null before setCalendar and after clearing.
        return this.calendarCurrent;
    }
    public Calendar
        getOldCalendar()
    {
        return this.calendarOld;
    }

    private void
        buttonClear_actionPerformed()
    {
        // Clears only the date and caption; the field text, month highlight, year buttons and
        // firstDate keep their values.
        calendarCurrent = null;
        labelDate.setText(" ");
        firePropertyChange("updateCalendar", true, false);
    }

    public void
        setVisibleLabelDate(boolean value)
    {
        labelDate.setVisible(value);
    }

    public BGMaskTextField getDateField()
    {
        return dateField;
    }
}
