/*
 * Builds a Swing date picker: a masked dd.MM.yyyy field with an optional Ok button set between
 * month and year step buttons, a label spelling out the chosen date, and grids of six years,
 * twelve months and 42 days. calendarCurrent holds the selection, and clicks, key bindings and
 * text entry change it and then call updateDate. updateDate redraws all three grids, the label and
 * the field from calendarCurrent and stores firstDate, the Sunday just before the first day cell.
 * Day clicks and Ok read firstDate back to turn a cell index or typed text into a calendar.
 * Listeners learn of a finished choice through an updateCalendar property change and of each
 * redraw through updateTitle, while typeButtonPress records how the last choice was made.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class CalendarPanel_v3 extends JPanel {
    /**
     * Keys shared by the ActionMap, the InputMap bindings and jbInit, which looks up actions by
     * these keys to build its buttons; ENTER is used only in the Ok button's own maps.
     */
    private static final String ENTER      = "ENTER";
    private static final String CLEAR      = "CLEAR";
    private static final String YEAR_INC   = "YEAR_INC";
    private static final String MONTH_INC  = "MONTH_INC";
    private static final String MONTH_DEC  = "MONTH_DEC";
    private static final String YEAR_DEC   = "YEAR_DEC";

    /**
     * Monday-first header row, matching the offset updateDate uses to place the first day cell.
     */
    private static final String[]  weekDays = {"Пн.", "Вт.", "Ср.", "Чт.", "Пт.", "Сб.", "Вс."};
    private static final Font      fontBold = new Font("Dialog", Font.BOLD, 12),
                                   fontPlain = new Font("Dialog", Font.PLAIN, 10),
                                   fontLabel = new Font("Dialog", Font.PLAIN, 9);

    /**
     * calendarOld is the caller's own object from setCalendar, kept without copying.
     * calendarCurrent is the panel's selection, null before a date is set and after clear.
     * firstDate is rebuilt by each updateDate and is always a Sunday.
     */
    private Calendar calendarOld = null,
                     calendarCurrent = null,
                     firstDate = null;

    private String typeButtonPress = null;


    /**
     * Each grid reserves its leading cells for labels. The 7x7 grid holds 7 weekday headings plus
     * 42 day buttons, the 7x2 grid 2 blank labels plus 12 month buttons, and the 7x1 grid 1 blank
     * label plus 6 year buttons. updateDate counts from these offsets.
     */
    private JPanel panelDays = new JPanel(new GridLayout(7, 7)),
                   panelMonth = new JPanel(new GridLayout(7, 2)),
                   panelYear = new JPanel(new GridLayout(7, 1));

    private JLabel labelDate = new JLabel();

    /**
     * Anonymous action classes fire events through this alias because this inside them would mean
     * the action, not the panel.
     */
    private JPanel thisPanel = this;

    /**
     * jbInit reads this, so the constructor must assign it before calling jbInit.
     */
    private boolean okShow = true;

    private class DateField extends BGMaskTextField {
        DateField() {
            // The mask lays out dd.MM.yyyy with dot separators and takes one validator per
            // segment; updateDate writes text in the same format and doOk reads it back.
            super("  .  .    ", ".", new IntegerValidator(1, 31, 2),
                  new IntegerValidator(1, 12, 2),
                  new IntegerValidator());
            setHorizontalAlignment(JTextField.CENTER);
        }
    }

    private DateField dateField = new DateField();

    public CalendarPanel_v3() {
        this(true);
    }

    /**
     * Registers the navigation and clear actions first because jbInit fetches them by key to build
     * its buttons. An exception while building the UI is shown in a dialog and construction
     * carries on.
     */
    public CalendarPanel_v3(boolean okShow) {
        super();
        this.okShow = okShow;

        getActionMap().put(MONTH_DEC, new AbstractAction(" < "){
            public void actionPerformed(ActionEvent e) {
                // With no selection, updateDate returns at once, so stepping does nothing after
                // clear. Calendar.add clamps the day when the target month is shorter, e.g. day 31
                // stepping into a 30-day month becomes 30. Steps fire no updateCalendar and leave
                // typeButtonPress as it was.
                if (calendarCurrent != null) {
                    calendarCurrent.add(Calendar.MONTH, -1);
                }
                updateDate();
            }
        });
        getActionMap().put(MONTH_INC, new AbstractAction(" > "){
            public void actionPerformed(ActionEvent e) {
                if (calendarCurrent != null) {
                    calendarCurrent.add(Calendar.MONTH, 1);
                }
                updateDate();
            }
        });
        getActionMap().put(YEAR_DEC, new AbstractAction("<<"){
            public void actionPerformed(ActionEvent e) {
                if (calendarCurrent != null) {
                    calendarCurrent.add(Calendar.YEAR, -1);
                }
                updateDate();
            }
        });
        getActionMap().put(YEAR_INC, new AbstractAction(">>"){
            public void actionPerformed(ActionEvent e) {
                if (calendarCurrent != null) {
                    calendarCurrent.add(Calendar.YEAR, 1);
                }
                updateDate();
            }
        });

        getActionMap().put(CLEAR, new AbstractAction(" X "){
            public void actionPerformed(ActionEvent e) {
                // Clearing counts as a choice: listeners get updateCalendar and getCalendar now
                // returns null. firstDate is left as it was, so the grid keeps its last month and
                // a day click still picks from it.
                typeButtonPress = "x";
                calendarCurrent = null;
                labelDate.setText(" ");
                dateField.setText("");
                // The old and new values differ, so the event is always delivered; it carries no
                // date, so listeners must call getCalendar.
                thisPanel.firePropertyChange("updateCalendar", true, false);
            }
        });

        try {
            jbInit();
            buildButtons();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }


        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while focus is in any child,
        // such as the date field. Ctrl+Left and Ctrl+Right step months, Ctrl+Down and Ctrl+Up step
        // years, and Escape clears.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), MONTH_DEC);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), MONTH_INC);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), YEAR_DEC);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), YEAR_INC);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLEAR);

        // calendarCurrent is still null here, so this call returns without drawing and the grids
        // stay blank until a date is set.
        updateDate();

    }

    /**
     * Wraps the date field and optional Ok button in an inner panel and places it in a navigation
     * row between the year and month step buttons and the clear button. The panel then stacks that
     * row, the date label and, in columns 0, 1 and 2, the year, month and day grids.
     */
    private void jbInit() throws Exception {
        NavButton buttonYearDec = new NavButton(getActionMap().get(YEAR_DEC)),
                  buttonMonthDec = new NavButton(getActionMap().get(MONTH_DEC)),
                  buttonClear = new NavButton(getActionMap().get(CLEAR)),
                  buttonMonthInc = new NavButton(getActionMap().get(MONTH_INC)),
                  buttonYearInc = new NavButton(getActionMap().get(YEAR_INC));

        labelDate.setFont(fontBold);
        labelDate.setText(" ");
        panelDays.setOpaque(false);

        // Clicking Ok, Enter on the Ok button and Enter in the field all run this action, which
        // commits the typed text and then notifies listeners with updateCalendar.
        Action enterAction = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent e) {
                doOk();
                thisPanel.firePropertyChange("updateCalendar", true, false);
            }
        };

        final NavButton ok = new NavButton(enterAction);

        ok.getActionMap().put(ENTER, enterAction);
        // The button's own default input map applies only while it has focus, so this Enter
        // binding works only on the focused Ok button.
        ok.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ENTER);


        // The field reports Enter through a property change; routing it here keeps Enter working
        // even when okShow hides the Ok button.
        dateField.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("PressEnterByMaskTextField")) {
                enterAction.actionPerformed(null);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());


        panel.add(dateField, new GridBagConstraints(0, 0, 1, 1, 1, 1
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0, 0, 0, 0), 0, 0));

        if (okShow) {
            panel.add(ok, new GridBagConstraints(1, 0, 1, 1, 0, 0
                    ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,new Insets(0, 5, 0, 0), 0, 0));
        }
        
        
        
        JPanel navigationPanel = new JPanel(new GridBagLayout());
        navigationPanel.setOpaque(false);
        navigationPanel.add(buttonYearDec, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
        navigationPanel.add(buttonMonthDec, new GridBagConstraints(1, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
        navigationPanel.add(panel, new GridBagConstraints(2, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0, 5, 0, 0), 0, 0));
        navigationPanel.add(buttonClear, new GridBagConstraints(3, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 5, 0, 5), 0, 0));
        navigationPanel.add(buttonMonthInc, new GridBagConstraints(4, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
        navigationPanel.add(buttonYearInc, new GridBagConstraints(5, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));
        
        
        

        this.setLayout(new GridBagLayout());
        this.add(navigationPanel, new GridBagConstraints(0, 0, 3, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 5, 0, 5), 0, 0));
        this.add(labelDate, new GridBagConstraints(0, 1, 3, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(5, 0, 5, 0), 0, 0));
        this.add(panelDays, new GridBagConstraints(2, 2, 1, 1, 0, 1
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0, 0, 0, 0), 0, 0));
        this.add(panelMonth, new GridBagConstraints(1, 2, 1, 1, 0, 1
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0, 10, 0, 10), 0, 0));
        this.add(panelYear, new GridBagConstraints(0, 2, 1, 1, 0, 1
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Public so a caller can commit the typed text, but unlike the Ok action it fires no
     * updateCalendar event. Null text leaves everything unchanged.
     */
    public void doOk() {
        String date = dateField.getText();

        if (date != null) {
            typeButtonPress = "ok";
            // Cloning firstDate, when there is one, keeps the calendar's class and settings for
            // the new date. setTime then replaces the instant with the parsed date.
            calendarCurrent = firstDate != null ? (Calendar)firstDate.clone() : new GregorianCalendar();
            calendarCurrent.setTime(TimeUtils.convertStringToDate(date));
            updateDate();
        }
    }

    /**
     * Each day button's action command is its cell index 0 to 41 and each month button's is the
     * zero-based month. Year commands are set later by updateDate.
     */
    private void buildButtons() {
        JButton button;
        JLabel label = null;

        Insets insets = new Insets(0, 0, 0, 0);
        Dimension dimension = new Dimension(26, 20);
        ActionListener
            dbal = actionEvent -> dayClick(actionEvent),
            mbal = actionEvent -> monthClick(actionEvent),
            ybal = actionEvent -> yearClick(actionEvent);

        for(int i = 0; i < 7; i++) {
            label = new JLabel(weekDays[i]);
            label.setFont(fontLabel);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            panelDays.add(label, null);
        }

        for(int i = 0; i < 42; i++) {
            button = new JButton("  ");
            button.setActionCommand(String.valueOf(i));
            button.setFont(fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);
            panelDays.add(button, null);
            button.addActionListener(dbal);
        }

        for(int i = 0; i < 2; i++) {
            label = new JLabel(" ");
            label.setFont(fontLabel);
            panelMonth.add(label, null);
        }

        // Buttons are added in pairs that fill one grid row each. The left column therefore reads
        // 01 to 06 with commands 0 to 5, and the right column reads 07 to 12 with commands 6 to
        // 11.
        for(int i = 0; i < 6; i++) {
            button = new JButton("  ");
            button.setActionCommand(String.valueOf(i));
            button.setText("0" + String.valueOf(i + 1));
            button.setFont(fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);
            panelMonth.add(button, null);
            button.addActionListener(mbal);

            button = new JButton("  ");
            button.setActionCommand(String.valueOf(i + 6));
            if ((i + 7) < 10) {
                button.setText("0" + String.valueOf(i + 7));
            } else {
                button.setText(String.valueOf(i + 7));
            }
            button.setFont(fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);
            panelMonth.add(button, null);
            button.addActionListener(mbal);
        }

        label = new JLabel(" ");
        label.setFont(fontLabel);
        panelYear.add(label, null);

        dimension = new Dimension(40, 20);

        // Component 0 of panelYear is the blank label, so the buttons are components 1 to 6.
        // updateDate puts the selected year on component 5, which is why only that one gets the
        // bold font below.
        for(int i = 0; i < 6; i++) {
            button = new JButton("  ");
            button.setFont(fontPlain);
            button.setMargin(insets);
            button.setMinimumSize(dimension);
            button.setPreferredSize(dimension);
            panelYear.add(button, null);
            button.addActionListener(ybal);
        }

        ((JButton)panelYear.getComponent(5)).setFont(fontBold);
    }

    /**
     * Redraws everything from calendarCurrent and does nothing while it is null. firstDate is
     * rebuilt on every call, so day clicks always index from the month currently shown.
     */
    private void updateDate() {
        if (calendarCurrent == null) {
            return;
        }
        int year = calendarCurrent.get(Calendar.YEAR);
        int month = calendarCurrent.get(Calendar.MONTH);
        JButton button;
        Calendar calendar = new GregorianCalendar(year, month, 1);
        int DAY_OF_WEEK = calendar.get(Calendar.DAY_OF_WEEK);
        // Steps back to the Sunday before the first Monday cell. A 1st on Wednesday (DAY_OF_WEEK
        // 4) moves back 3 days and a 1st on Monday (2) moves back 1. A 1st on Sunday (1) moves
        // back 7, so the 1st lands in the last column of the first row.
        calendar.add(Calendar.DATE, DAY_OF_WEEK == Calendar.SUNDAY ? - 7 : 1 - DAY_OF_WEEK);
        // Built with the GregorianCalendar(year, month, 1) constructor, so its time is midnight
        // and dates picked by dayClick inherit that.
        firstDate = (Calendar)calendar.clone();

        // Buttons 1 to 6 show year-4 through year+1, so for a selected year Y, button 5 shows Y.
        for(int i = 1; i < panelYear.getComponentCount(); i++) {
            button = (JButton)panelYear.getComponent(i);
            button.setActionCommand(String.valueOf(year - 5 + i));
            button.setText(String.valueOf(year - 5 + i));
        }

        // Month commands hold the zero-based month, so comparing against get(MONTH) as a string
        // picks out the selected one; starting at index 2 skips the two blank labels.
        String monthString = String.valueOf(month);
        for(int i = 2; i < panelMonth.getComponentCount(); i++) {
            button = (JButton)panelMonth.getComponent(i);
            button.setFont(monthString.equals(button.getActionCommand()) ? fontBold : fontPlain);
        }

        // The date is advanced before each cell, so cell k shows firstDate plus k+1 days; starting
        // at index 7 skips the weekday labels. Days outside the shown month are drawn plain and
        // dark gray.
        for(int i = 7; i < panelDays.getComponentCount(); i++) {
            calendar.add(Calendar.DATE, 1);
            button = (JButton)panelDays.getComponent(i);
            button.setText("" + calendar.get(Calendar.DATE));
            if(calendar.get(Calendar.MONTH) == month) {
                button.setFont(fontBold);
                button.setForeground(Color.black);
            } else {
                button.setFont(fontPlain);
                button.setForeground(Color.darkGray);
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append(calendarCurrent.get(Calendar.DATE));
        buf.append(' ');
        // monthNames is indexed by the zero-based MONTH value, so day 5 with month index 2 gives
        // "5 " + monthNames[2] + " " + year.
        buf.append(TimeUtils.monthNames[month]);
        buf.append(' ');
        buf.append(year);

        labelDate.setText(buf.toString());

        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        dateField.setText(f.format(calendarCurrent.getTime()));

        // The old value is empty and the new one never is, so this event arrives on each redraw,
        // including steps that fire no updateCalendar.
        firePropertyChange("updateTitle", "", buf.toString());
    }

    /**
     * Needs firstDate from an earlier updateDate. Cell index k becomes firstDate plus k+1 days,
     * the same sum updateDate used to label the cell, so cell 0 of a month whose 1st is a Monday
     * picks the 1st. A new object replaces calendarCurrent.
     */
    private void dayClick(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();
        calendarCurrent = (Calendar)firstDate.clone();
        typeButtonPress = "day";
        calendarCurrent.add(Calendar.DATE, Utils.parseInt(actionCommand, 0) + 1);
        updateDate();
        firePropertyChange("updateCalendar", true, false);
    }

    /**
     * Keeps the year and swaps in the month parsed from the command, passing 0 as parseInt's
     * fallback; ignored while nothing is selected.
     */
    private void monthClick(ActionEvent actionEvent) {
        if (calendarCurrent == null) {
            return;
        }
        changeMonthYear(Utils.parseInt(actionEvent.getActionCommand(), 0), calendarCurrent.get(Calendar.YEAR));
        updateDate();
    }

    /**
     * Mirrors monthClick for the year, passing 2000 as parseInt's fallback.
     */
    private void yearClick(ActionEvent actionEvent) {
        if (calendarCurrent == null) {
            return;
        }
        changeMonthYear(calendarCurrent.get(Calendar.MONTH), Utils.parseInt(actionEvent.getActionCommand(), 2000));
        updateDate();
    }

    /**
     *
     * @param month 0..11
     */
    private void changeMonthYear(final int month, final int year) {
        // Setting day 1 first keeps the lenient Calendar from carrying an old day past the new
        // month's end. Day 31 moved to month index 3 would otherwise resolve into month index 4,
        // and getActualMaximum would measure that month; instead the saved day comes back capped
        // at 30.
        int day = calendarCurrent.get(Calendar.DAY_OF_MONTH);

        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.set(Calendar.MONTH, month);
        calendarCurrent.set(Calendar.YEAR, year);

        // день не больше числа дней в новом месяце
        calendarCurrent.set(Calendar.DAY_OF_MONTH, Math.min(day, calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The argument is kept as calendarOld for getOldCalendar, and edits go to a clone of it; null
     * selects the current moment. Clearing HOUR_OF_DAY, HOUR and AM_PM together leaves no hour for
     * Calendar to resolve, so the time falls to midnight.
     */
    public void setCalendar(Calendar calendar) {
        calendarOld = calendar;

        calendarCurrent = calendar == null
            ? new GregorianCalendar()
            : (Calendar)calendar.clone();

        // установка время в "ноль"
        calendarCurrent.clear(Calendar.MILLISECOND);
        calendarCurrent.clear(Calendar.SECOND);
        calendarCurrent.clear(Calendar.MINUTE);
        calendarCurrent.clear(Calendar.HOUR_OF_DAY);
        calendarCurrent.clear(Calendar.HOUR);
        calendarCurrent.clear(Calendar.AM_PM);
        calendarCurrent.clear(Calendar.ERA);

        updateDate();
    }

    public Calendar getCalendar() {
        // Returns the live selection, not a copy: null before any date and after clear. Month and
        // year steps change this same object in place.
        return calendarCurrent;
    }

    public Calendar getOldCalendar() {
        return calendarOld;
    }

    public void setVisibleLabelDate(boolean value) {
        labelDate.setVisible(value);
    }

    /** 
      * Получение поля ввода дат
      *
      * @return Поле ввода даты
      */    
    public BGMaskTextField getDateField() {
        return dateField;
    }

    /**
     * Тип нажатой кнопки
     *
     * возвращает "ok"   - введена дата в поле
     *            "day"  - выбрана дата из таблицы
     *            "x"    - нажата клавиша X
     *            null   - календарь еще не нажимали
     */
    public String getTypeButtonPress() {
        // Month and year navigation leave this unchanged, so it reports the last Ok, day or clear
        // action.
        return typeButtonPress;
    }

    /**
     * setAction takes the button's text and click handling from the Action, so each
     * AbstractAction's name, such as " < ", becomes its label.
     */
    class NavButton extends JButton {
        public NavButton(Action action) {
            setMargin(new Insets(2, 2, 2, 2));
            setFont(fontBold);
            setAction(action);
        }
    }
}
