/*
 * Month picker: the arrow buttons step the held date by one month, and the middle button shows
 * month and year and opens a BGPopup calendar. Every date change goes through setLocalDate, which
 * fires a "date" property change and relabels the middle button. The popup reports back through
 * property changes: "currentSelectDate" only relabels the button, while "selectDate" commits the
 * date.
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
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;

public class BGControlPanelMonth
	extends JPanel
{
	private LocalDate dateNew = LocalDate.now();

	/**
	 * One listener serves both arrows; each button's action command is its step as a number
	 * string.
	 */
	private MonthActionListener monthActionListener = new MonthActionListener();

	private StepButton addMonth = new StepButton("to_next.gif", "", "1", monthActionListener);
	private StepButton decMonth = new StepButton("to_prev.gif", "", "-1", monthActionListener);

	private BGButton monthYearButton = new BGButton();
	private BGPopup popup = null;

	static final DateFormatSymbols fs = new DateFormatSymbols()
	{
		@Override
		public String[] getMonths()
		{
			return TimeUtils.monthNames;
		}
	};

	public BGControlPanelMonth()
	{
		super(new GridBagLayout());

		// Starting on day 1 keeps month steps from clamping. For example, the 31st plus one month
		// would land on the last day of a shorter month and stay there.
		dateNew = dateNew.withDayOfMonth(1);
		setDateText(dateNew);
		Dimension dimension = monthYearButton.getPreferredSize();
		// Fixes the width at 150 while keeping the preferred height.
		dimension.width = 150;
		monthYearButton.setPreferredSize(dimension);
		monthYearButton.addActionListener(e -> setPopupVisible(true));

		setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		// Laid out as previous arrow, label button, next arrow, in one row.
		add(decMonth, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		add(monthYearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		add(addMonth, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	public BGControlPanelMonth(Border border)
	{
		this();
		setBorder(border);
	}

	class StepButton
		extends BGButton
	{
		public StepButton(String icon, String text, String actionCommand, ActionListener actionListener)
		{
			setIcon(ClientUtils.getIcon(icon));
			setText(text);
			setActionCommand(actionCommand);
			addActionListener(actionListener);
		}
	}

	private class MYPropertyChangeListener
		implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			String propertyName = event.getPropertyName();
			if ("currentSelectDate".equals(propertyName)) {
				setDateText((LocalDate) event.getNewValue());
			} else if ("selectDate".equals(propertyName)) {
				setLocalDate((LocalDate) event.getNewValue());
			}
		}
	}

	private class MonthActionListener
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Parses "1" or "-1" into the month step.
			month_actionPerformed(Integer.parseInt(e.getActionCommand()));
		}
	}

	public LocalDate getLocalDate()
	{
		return dateNew;
	}

	public void setLocalDate(LocalDate date)
	{
		LocalDate calendarOld = dateNew;
		dateNew = date;

		// The event is fired before relabelling, and is dropped when the old and new dates are
		// equal.
		firePropertyChange("date", calendarOld, dateNew);
		setDateText(dateNew);
	}

	private void setDateText(LocalDate month)
	{
		// "LLLL" is the standalone full month name in the default locale, followed by the
		// four-digit year.
		monthYearButton.setText(DateTimeFormatter.ofPattern("LLLL yyyy").format(month));
	}

	private void month_actionPerformed(int step)
	{
		// A step of 0 leaves the date and listeners untouched.
		if (step != 0)
			setLocalDate(dateNew.plusMonths(step));
	}

	public String getDateString()
	{
		return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(getLocalDate());
	}

	public void setPopupVisible(boolean visible)
	{
		// Each show builds a fresh popup with its own listener, seeded with the held date or
		// today, and places it just below the previous-month arrow. Hiding drops the reference.
		if (visible) {
			popup = new BGPopup();
			popup.addPropertyChangeListener(new MYPropertyChangeListener());
			popup.setLocalDate(dateNew == null ? LocalDate.now() : dateNew);
			popup.show(decMonth, 0, decMonth.getHeight() + 1);
		} else if (popup != null) {
			popup.setVisible(false);
			popup = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		decMonth.setEnabled(enabled);
		addMonth.setEnabled(enabled);
		monthYearButton.setEnabled(enabled);
	}
}
