/*
 * Offers a row of toggle buttons for hour ranges before now, plus a calendar button for a whole
 * day, and turns the choice into a time period. One button group keeps a single selection. Each
 * button stores its range or day through setPeriod and then calls every registered listener with
 * an "ok" action event. Listeners can then read getTimeFrom and getTimeTo. Hour ranges are kept as
 * negative offsets, so the period is measured back from the moment the getters run.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.common.TimeUtils;

public class BGControlPanelDateAndHours  extends JPanel{
	/**
	 * Offsets in hours from now, zero or negative; the start values match the first button, which
	 * is selected by default and covers the last hour.
	 */
	private  Integer hourTo = 0;
	private  Integer hoFrom = -1;
	/**
	 * Set only in day mode; null means an hour range is active.
	 */
	private  Date date ;

	private ButtonGroup buttonGroup=new ButtonGroup();
	private BGCalendarButton dayButton =new BGCalendarButton();
	List<ActionListener> actionList=new ArrayList<>();

	public BGControlPanelDateAndHours() {

		setLayout(new GridBagLayout());

		// The day button starts two days back, its time cleared by TimeUtils.
		Calendar date = new GregorianCalendar();
		date.add(Calendar.DATE, -2);
		TimeUtils.clearCalendarHour(date);

		dayButton.putClientProperty("date", date);
		dayButton.setText(TimeUtils.format(date,"dd.MM.yyyy"));

		JToggleButton firstButton=addButton(0,-1);
		firstButton.setSelected(true);

		add(firstButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		add(addButton(-1,-2), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		add(addButton(-2,-4), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		add(addButton(-4,-8), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		add(addButton(-8,-24), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		add(dayButton, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		dayButton.addActionListener((e)->
		{
			// A day period runs from the chosen date to the same time one day later.
			setPeriod(1, 1, dayButton.getCalendar().getTime());
			performAction();
		});

		dayButton.addPropertyChangeListener((e)->
		{
			// If the calendar button has been cleared, it is refilled with the date two days back
			// before the period is read.
			if(e.getPropertyName().equals("updateCalendar")){
				if(dayButton.getCalendar()==null){
					Calendar date1 = new GregorianCalendar();
					date1.add(Calendar.DATE, -2);
					TimeUtils.clearCalendarHour(date1);

					dayButton.putClientProperty("date", date1);
					dayButton.setText(TimeUtils.format(date1,"dd.MM.yyyy"));
				}
				setPeriod(1, 1, dayButton.getCalendar().getTime());
				performAction();
			}
		});

		buttonGroup.add(dayButton);


	}

	private void performAction() {
		for (ActionListener a : actionList) {
			// Listeners are called in the order they were added, each with a new event.
			a.actionPerformed(new ActionEvent(this, 0, "ok"));
		}
	}

	private JToggleButton addButton(int hourTo ,int hourFrom) {
		final int h=hourTo;
		final int h1=hourFrom;
		// The label negates the offsets, so (-2, -4) shows "2 - 4" and covers four to two hours
		// ago.
		JToggleButton button=new JToggleButton(-h+" - "+-h1);
		button.setToolTipText(button.getText()+" часов назад");
		
		button.setMargin(new Insets(2, 2, 2, 2));
		button.addActionListener((e)->{ 
			setPeriod(h, h1, null);
			performAction();
			dayButton.clearOldCalendar();
		});
		buttonGroup.add(button);
		return button;

	}

	private void setPeriod(Integer hourTo,Integer hourFrom,Date date) {
		hoFrom=hourFrom;
		this.hourTo=hourTo;
		this.date=date;
	}

	/**
	 * Example: with range (-2, -4) at 12:00, getTimeFrom gives 08:00 and getTimeTo gives 10:00.
	 */
	public Date getTimeFrom() {
		if(date!=null){
			return date;
		}
		Calendar now = new GregorianCalendar();
		now.add(Calendar.HOUR_OF_DAY, hoFrom);
		return now.getTime();
	}

	public Date getTimeTo() {
		if(date!=null){
			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			cal.add(Calendar.DATE, 1);
			return cal.getTime();
		}
		Calendar now = new GregorianCalendar();
		now.add(Calendar.HOUR_OF_DAY, hourTo);
		return now.getTime();
	}
	public void addActionListener(ActionListener listener){
		actionList.add(listener);
	}

	/**
	 * Returns positive hours, for example 2 for the (-2, -4) range; in day mode setPeriod stores
	 * 1, so this returns -1.
	 */
	public Integer getHourTo() {
		return -hourTo;
	}

	public Integer getHourFrom() {
		return -hoFrom;
	}


	public Date getDate() {
		return date;
	}

}
