/*
 * A Swing picker that edits one Calendar value through a year, month and day button grid, an hour
 * and minute button pad, and a masked text field for date or time with OK and X buttons. Every
 * edit lands in calendarCurrent, and updateDate then redraws the whole panel from it: the year
 * buttons, the bold month, the 42-cell day grid, the caption and both text fields. The grid stays
 * blank until a caller calls setCalendar, because the constructor's updateDate returns while
 * calendarCurrent is still null. Day clicks, OK and clear fire the updateCalendar property change
 * and record which of them happened in typeButtonPress; month, year, hour and minute clicks only
 * redraw.
 */
package seltevo.billing.module.common;

import java.awt.CardLayout;
import java.awt.Color;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGMaskTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class CalendarPanelWithTime
    extends JPanel
{

	/**
	 * Column headers in Monday-first order; updateDate's offset arithmetic must keep the day grid
	 * starting on Monday to match them.
	 */
	private static final String[] weekDays =
		{ "Пн.", "Вт.", "Ср.", "Чт.", "Пт.", "Сб.", "Вс." };
	private static final Font fontBold = new Font("Dialog", Font.BOLD, 12);
	private static final Font fontPlain = new Font("Dialog", Font.PLAIN, 10);
	private static final Font fontLabel = new Font("Dialog", Font.PLAIN, 9);

	/**
	 * The exact reference passed to setCalendar, kept for getOldCalendar while only
	 * calendarCurrent is edited.
	 */
	private Calendar calendarOld = null;
	/**
	 * The value being edited; it is null before setCalendar and after clear, and then updateDate
	 * and the month, year, hour and minute clicks do nothing.
	 */
	private Calendar calendarCurrent = null;
	/**
	 * Set by updateDate to midnight of the day before the first grid cell; day button i stands for
	 * firstDate plus i+1 days.
	 */
	private Calendar firstDate = null;

	/**
	 * Records which action last fired updateCalendar: "day", "ok" or "x"; it stays null until one
	 * of them runs.
	 */
	private String typeButtonPress = null;

	private BGToggleButton calendarButton = new BGToggleButton();
	private BGToggleButton timeButton = new BGToggleButton();
	private JButton buttonClear = new JButton();

	/**
	 * The first row holds the seven weekday labels and the other six rows hold 42 day buttons, so
	 * day button i is component i+7.
	 */
	private JPanel panelDays = new JPanel(new GridLayout(7, 7));
	/**
	 * Two blank labels come first, then six rows that pair months 01–06 on the left with 07–12 on
	 * the right, so month buttons start at component 2.
	 */
	private JPanel panelMonth = new JPanel(new GridLayout(7, 2));
	/**
	 * One blank label, then six year buttons at components 1 to 6.
	 */
	private JPanel panelYear = new JPanel(new GridLayout(7, 1));
	private JPanel calendarAndTimePanel = null; // Панель где находится календарь и время.
	private JPanel fieldPanel = null; // Панель где находится либо поле для ввода даты либо для времени.
	/**
	 * Row i holds hours i, i+6, i+12 and i+18, so each column covers a block of six hours.
	 */
	private JPanel hourPanel = new JPanel(new GridLayout(6, 4));
	/**
	 * Buttons step by five minutes: 00–25 in the left column and 30–55 in the right.
	 */
	private JPanel minutPanel = new JPanel(new GridLayout(6, 2));
	private JLabel labelDate = new JLabel();

	/**
	 * Swaps the calendar grid and the hour/minute pad; the toggle buttons and setCalendarView
	 * switch it together with fildCardLayout.
	 */
	private CardLayout cardLayout = new CardLayout();
	private CardLayout fildCardLayout = new CardLayout(); // Переключалка полей ввода времени и дату.

	private ButtonGroup buttonGroup = new ButtonGroup(); // группа из двух тогл кнопок.

	private DateField dateField = new DateField();
	private TimeField timeField = new TimeField();

	private class DateField
		extends BGMaskTextField
	{
		DateField()
		{
			// The integer validators are bounded 1–31 and 1–12 for the first two groups, matching
			// the dd.MM.yyyy text that updateDate writes and OK parses.
			super("  .  .    ", ".", new BGMaskTextField.IntegerValidator(1L, 31L, 2),
				new BGMaskTextField.IntegerValidator(1L, 12L, 2), new BGMaskTextField.IntegerValidator());

			setHorizontalAlignment(CENTER);
		}
	}

	private class TimeField
		extends BGMaskTextField
	{
		TimeField()
		{
			// The hour and minute groups are bounded 0–23 and 0–59, matching the HH:mm format.
			super("  :   ", ":", new BGMaskTextField.IntegerValidator(0L, 23L, 2), new BGMaskTextField.IntegerValidator(0L, 59L, 2));

			setHorizontalAlignment(CENTER);
		}
	}

	/**
	 * Escape clears the value; on components that also carry okKeyListener, Escape both presses OK
	 * and clears.
	 */
	private KeyListener keyListener = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e)
		{
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ESCAPE:
				buttonClear_actionPerformed();
				break;
			}
		}
	};

	public CalendarPanelWithTime()
	{
		super();

		// Build failures are shown in an error dialog instead of being thrown, so the panel is
		// still created even if it is incomplete.
		try {
			jbInit();
			buildButtons();
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
		// Returns at once here, because calendarCurrent is still null; the day and year buttons
		// keep blank text until setCalendar runs.
		updateDate();
	}

	private void jbInit()
		throws Exception
	{

		final JButton ok = new JButton();
		setLayout(new GridBagLayout());

		// панель в которой находится в дате.
		final JPanel calendarPanel = new JPanel(new GridBagLayout());

		labelDate.setFont(fontBold);
		labelDate.setText(" ");

		calendarPanel.setOpaque(false);
		panelDays.setOpaque(false);

		// The caption spans all three columns above the year, month and day panels, which sit left
		// to right in row 2.
		calendarPanel.add(labelDate, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
		calendarPanel.add(panelYear, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		calendarPanel.add(panelMonth, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		calendarPanel.add(panelDays, new GridBagConstraints(2, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Панель времени состоящая из двух панелей с часом и минутами.
		final JPanel timePanel = new JPanel(new GridBagLayout());

		// Панель с минутами.
		final JPanel minutBorderPanel = new JPanel(new GridBagLayout());
		minutBorderPanel.setBorder(new BGTitleBorder("Минуты:"));

		// Панель с часами.
		final JPanel hourBorderPanel = new JPanel(new GridBagLayout());
		hourBorderPanel.setBorder(new BGTitleBorder("Часы:"));

		// добавляеи панель с часами и минутами.
		hourBorderPanel.add(hourPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		minutBorderPanel.add(minutPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		timePanel.add(hourBorderPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		timePanel.add(minutBorderPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 0, 0), 0, 0));

		// Создает JPanel состоящий из двух тогл кнопок с датой и временем а также JTextField дата/время.
		final JPanel filterPanel = new JPanel(new GridBagLayout());

		buttonGroup.add(calendarButton);
		buttonGroup.add(timeButton);

		// Starts selected so that it matches the calendar and date cards shown below.
		calendarButton.setSelected(true);
		calendarButton.setIcon(ClientUtils.getIcon("calend"));
		calendarButton.setPreferredSize(new Dimension(30, 30));

		timeButton.setIcon(ClientUtils.getIcon("time.png"));
		timeButton.setPreferredSize(new Dimension(30, 30));

		filterPanel.add(calendarButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		filterPanel.add(timeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		fieldPanel = new JPanel(fildCardLayout);

		fieldPanel.add(dateField, "date");
		fieldPanel.add(timeField, "time");

		filterPanel.add(fieldPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));

		filterPanel.add(ok, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));
		filterPanel.add(buttonClear, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		calendarAndTimePanel = new JPanel(cardLayout);

		calendarAndTimePanel.add(calendarPanel, "calendar");
		calendarAndTimePanel.add(timePanel, "time");

		add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(calendarAndTimePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0,
				0));

		cardLayout.show(calendarAndTimePanel, "calendar");
		fildCardLayout.show(fieldPanel, "date");

		// Each toggle flips both card layouts together, so the visible text field always matches
		// the visible picker.
		calendarButton.addActionListener(e -> {

			cardLayout.show(calendarAndTimePanel, "calendar");
			fildCardLayout.show(fieldPanel, "date");
		});

		timeButton.addActionListener(e -> {

			cardLayout.show(calendarAndTimePanel, "time");
			fildCardLayout.show(fieldPanel, "time");
		});

		buttonClear.setFont(fontBold);
		buttonClear.setMargin(new Insets(2, 2, 2, 2));
		buttonClear.setText(" X ");
		buttonClear.addActionListener(e -> {
			buttonClear_actionPerformed();
		});

		ok.setFont(fontBold);
		ok.setMargin(new Insets(2, 2, 2, 2));
		ok.setText("OK");

		// Enter and Escape both click OK, which re-reads both text fields.
		final KeyListener okKeyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					ok.doClick();
					break;
				case KeyEvent.VK_ESCAPE:
					ok.doClick();
					break;
				}
			}
		};

		// Only dateField, timePanel and ok get these key listeners; timeField gets none.
		dateField.addKeyListener(okKeyListener);
		dateField.addKeyListener(keyListener);

		timePanel.addKeyListener(okKeyListener);
		timePanel.addKeyListener(keyListener);

		ok.addKeyListener(okKeyListener);
		ok.addKeyListener(keyListener);

		ok.addActionListener(e -> {
			final String date = dateField.getText();
			final String time = timeField.getText();

			if (date != null) {
				typeButtonPress = "ok";
				// The clone only supplies a Calendar instance; setTime then replaces its instant
				// with the date text and the time text joined by a space and parsed as dd.MM.yyyy
				// HH:mm.
				calendarCurrent = (Calendar) firstDate.clone();
				calendarCurrent.setTime(TimeUtils.convertStringToDate(date + " " + time, "dd.MM.yyyy HH:mm"));
				updateDate();
				// The fixed old and new values differ, so the event is never suppressed as
				// unchanged.
				firePropertyChange("updateCalendar", true, false);
			}

		});

	}

	/**
	 * Устанавливает вывод календаря по умолчанию.
	 */
	public void setCalendarView()
	{
		// Cards are switched directly as well as selecting the button, so the view matches without
		// relying on the button's action listener.
		calendarButton.setSelected(true);
		cardLayout.show(calendarAndTimePanel, "calendar");
		fildCardLayout.show(fieldPanel, "date");
	}

	private void buildButtons()
	{
		JButton button;
		Insets insets = new Insets(0, 0, 0, 0);
		Dimension dimension = new Dimension(26, 20);
		JLabel label = null;
		// One listener per kind is shared by all buttons of that kind; each handler decodes the
		// pressed button's action command.
		ActionListener dbal = e -> dayClick(e);
		ActionListener mbal = e -> monthClick(e);
		ActionListener ybal = e -> yearClick(e);
		ActionListener hbal = e -> hourClick(e);
		ActionListener minbal = e -> minuteClick(e);

		for (int i = 0; i < 7; i++) {
			label = new JLabel(weekDays[i]);
			label.setFont(fontLabel);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			panelDays.add(label, null);
		}
		for (int i = 0; i < 42; i++) {
			button = new JButton("  ");
			// The command is the grid index, which dayClick turns into an offset from firstDate.
			button.setActionCommand(String.valueOf(i));
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);

			panelDays.add(button, null);
			button.addActionListener(dbal);
		}

		for (int i = 0; i < 2; i++) {
			label = new JLabel(" ");
			label.setFont(fontLabel);
			panelMonth.add(label, null);
		}
		for (int i = 0; i < 6; i++) {
			button = new JButton("  ");
			// Commands are zero-based Calendar.MONTH values while labels are one-based, so command
			// 0 shows 01 and command 6 shows 07.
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

			if (i + 7 < 10) {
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

		// This wider size is also used by the minute and hour buttons built below.
		dimension = new Dimension(40, 20);
		for (int i = 0; i < 6; i++) {
			button = new JButton("  ");
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			panelYear.add(button, null);
			button.addActionListener(ybal);
		}

		((JButton) panelYear.getComponent(5)).setFont(fontBold);

		for (int i = 0; i < 6; i++) {
			button = new JButton("  ");
			// Row i yields minutes i*5 and i*5+30; for i=1 that gives 05 and 35.
			button.setActionCommand(String.valueOf(i * 5));

			if (i * 5 < 10) {
				button.setText("0" + String.valueOf(i * 5));
			} else {
				button.setText(String.valueOf(i * 5));
			}

			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			minutPanel.add(button, null);
			button.addActionListener(minbal);
			button = new JButton("  ");
			button.setActionCommand(String.valueOf((i * 5) + 30));
			button.setText(String.valueOf((i * 5) + 30));
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			minutPanel.add(button, null);
			button.addActionListener(minbal);
		}

		// For i=4 the four buttons carry commands and labels 04, 10, 16 and 22.
		for (int i = 0; i < 6; i++) {
			button = new JButton(" ");
			button.setActionCommand(String.valueOf(i));
			button.setText("0" + String.valueOf(i));
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			hourPanel.add(button, null);
			button.addActionListener(hbal);
			button = new JButton(" ");
			button.setActionCommand(String.valueOf(i + 6));

			if (i + 6 < 10) {
				button.setText("0" + String.valueOf(i + 6));
			} else {
				button.setText(String.valueOf(i + 6));
			}

			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			hourPanel.add(button, null);
			button.addActionListener(hbal);
			button = new JButton(" ");
			button.setActionCommand(String.valueOf(i + 12));
			button.setText(String.valueOf(i + 12));
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			hourPanel.add(button, null);
			button.addActionListener(hbal);
			button = new JButton(" ");
			button.setActionCommand(String.valueOf(i + 18));
			button.setText(String.valueOf(i + 18));
			button.setFont(fontPlain);
			button.setMargin(insets);
			button.setMinimumSize(dimension);
			button.setPreferredSize(dimension);
			hourPanel.add(button, null);
			button.addActionListener(hbal);
		}
	}

	private void updateDate()
	{
		if (calendarCurrent == null) {
			return;
		}
		int year = calendarCurrent.get(Calendar.YEAR);
		int month = calendarCurrent.get(Calendar.MONTH);
		// Starts at midnight on the 1st of the shown month, which also gives firstDate a 00:00
		// time.
		final Calendar calendar = new GregorianCalendar(year, month, 1);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		JButton button;

		// Steps back to the Sunday before the grid's first Monday: a month opening on Wednesday
		// (DAY_OF_WEEK 4) moves back 3 days, and one opening on Sunday moves back 7 so that its
		// 1st lands in the first row's Sunday column instead of being skipped.
		if (dayOfWeek == Calendar.SUNDAY) {
			calendar.add(Calendar.DAY_OF_MONTH, -7);
		} else {
			calendar.add(Calendar.DAY_OF_MONTH, 1 - dayOfWeek);
		}

		// Copied before the loop below advances calendar through the grid.
		firstDate = (Calendar) calendar.clone();

		// Button i reads year−5+i, so components 1 to 6 show four years back through one ahead,
		// and the bold component 5 always holds the current year.
		for (int i = 1; i < panelYear.getComponentCount(); i++) {
			button = (JButton) panelYear.getComponent(i);
			button.setActionCommand(String.valueOf(year - 5 + i));
			button.setText(String.valueOf(year - 5 + i));
		}

		// Compared with the zero-based action commands, so month 0 bolds the button labelled 01.
		String monthString = String.valueOf(month);

		for (int i = 2; i < panelMonth.getComponentCount(); i++) {
			button = (JButton) panelMonth.getComponent(i);
			if (monthString.equals(button.getActionCommand()))
				button.setFont(fontBold);
			else
				button.setFont(fontPlain);
		}

		for (int i = 7; i < panelDays.getComponentCount(); i++) {
			// Advances before writing, so cell 0 shows firstDate plus one day, the same offset
			// that dayClick adds.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			button = (JButton) panelDays.getComponent(i);
			button.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
			// Days from the neighbouring months that fill the six-week grid are drawn plain and
			// dark gray.
			if (calendar.get(Calendar.MONTH) == month) {
				button.setFont(fontBold);
				button.setForeground(Color.black);
			} else {
				button.setFont(fontPlain);
				button.setForeground(Color.darkGray);
			}
		}

		StringBuilder buf = new StringBuilder();
		buf.append(calendarCurrent.get(Calendar.DAY_OF_MONTH));
		buf.append(' ');
		// monthNames is indexed by the zero-based month.
		buf.append(TimeUtils.monthNames[month]);
		buf.append(' ');
		buf.append(year);

		labelDate.setText(buf.toString());

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

		// Both fields are overwritten on every redraw, which drops any typed text that was not
		// confirmed with OK.
		dateField.setText(format.format(calendarCurrent.getTime()));

		format = new SimpleDateFormat("HH:mm");

		timeField.setText(format.format(calendarCurrent.getTime()));

		// The caption always holds a day and a year and is never empty, so it always differs from
		// the "" old value and the event fires.
		firePropertyChange("updateTitle", "", buf.toString());
	}

	private void dayClick(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		final Calendar previous = calendarCurrent;
		// Cell i becomes firstDate plus i+1 days at midnight, and the previous hour and minute are
		// then put back; after a clear, previous is null and the time stays 00:00.
		calendarCurrent = (Calendar) firstDate.clone();
		typeButtonPress = "day";
		calendarCurrent.add(Calendar.DAY_OF_MONTH, Utils.parseInt(actionCommand, 0) + 1);
		if (previous != null) {
			calendarCurrent.set(Calendar.HOUR_OF_DAY, previous.get(Calendar.HOUR_OF_DAY));
			calendarCurrent.set(Calendar.MINUTE, previous.get(Calendar.MINUTE));
		}
		updateDate();
		firePropertyChange("updateCalendar", true, false);
	}

	private void monthClick(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();

		if (calendarCurrent == null) {
			return;
		}
		final int day = calendarCurrent.get(Calendar.DAY_OF_MONTH);
		// Moving to day 1 before changing the month stops the lenient Calendar from rolling a 31st
		// into the following month; the clamp then turns 31 in month index 1 into 28 or 29.
		calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
		calendarCurrent.set(Calendar.MONTH, Utils.parseInt(actionCommand, 0));
		calendarCurrent.set(Calendar.DAY_OF_MONTH, Math.min(day, calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH)));
		updateDate();
	}

	private void yearClick(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();

		if (calendarCurrent == null) {
			return;
		}
		// An unparsable command falls back to year 2000; updateDate sets these commands to real
		// years.
		calendarCurrent.set(Calendar.YEAR, Utils.parseInt(actionCommand, 2000));
		updateDate();
	}

	private void hourClick(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if (calendarCurrent == null) {
			return;
		}
		// Sets HOUR_OF_DAY from 0–23 and only redraws; no updateCalendar event is fired.
		calendarCurrent.set(Calendar.HOUR_OF_DAY, Utils.parseInt(actionCommand, 0));
		updateDate();
	}

	private void minuteClick(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if (calendarCurrent == null) {
			return;
		}
		calendarCurrent.set(Calendar.MINUTE, Utils.parseInt(actionCommand, 0));
		updateDate();
	}

	public void setCalendar(Calendar calendar)
	{
		// The caller's object is stored as given, and only the clone below is edited.
		this.calendarOld = calendar;
		// A null argument starts the picker at the current moment.
		this.calendarCurrent = (calendar == null) ? new GregorianCalendar() : (Calendar) calendar.clone();

		// The sub-day fields and the era are cleared on the clone only, so the caller's calendar
		// is left unchanged.
		calendarCurrent.clear(Calendar.MILLISECOND);
		calendarCurrent.clear(Calendar.SECOND);
		calendarCurrent.clear(Calendar.MINUTE);
		calendarCurrent.clear(Calendar.HOUR_OF_DAY);
		calendarCurrent.clear(Calendar.ERA);

		updateDate();
	}

	public Calendar getCalendar()
	{
		// Returns the live field, so changes made by a caller alter the state that later clicks
		// work on; it is null after a clear.
		return calendarCurrent;
	}

	public Calendar getOldCalendar()
	{
		return this.calendarOld;
	}

	private void buttonClear_actionPerformed()
	{
		// Marks the clear so that updateCalendar listeners can tell it apart from a day click or
		// OK.
		typeButtonPress = "x";
		calendarCurrent = null;
		// Only the caption is blanked; the grid and the text fields keep the last value until the
		// next updateDate.
		labelDate.setText(" ");
		firePropertyChange("updateCalendar", true, false);
	}

	public void setVisibleLabelDate(boolean value)
	{
		labelDate.setVisible(value);
	}

	public BGMaskTextField getDateField()
	{
		return dateField;
	}

	/**
	 * Listeners read this after updateCalendar to learn whether a day click, OK or clear produced
	 * the event.
	 */
	public String getTypeButtonPress()
	{
		return typeButtonPress;
	}

}
