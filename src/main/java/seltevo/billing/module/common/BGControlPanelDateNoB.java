package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Контрольной панель даты.
 * <br>Составлена из блоков:
 * <br>{@link BGCalendarButton} 
 * <br><b>NowButton</b> - кнопка "Сегодня"  (отображается/нет в зависимости от значения) 
 * <br><b>DecButton</b> - кнопка сдвига налево (отображается/нет в зависимости от значения) 
 * <br><b>IncButton</b> - кнопка сдвига направо (отображается/нет в зависимости от значения).
 *  */

/*
 * PS: CalendarButton реализация PropertyChanged
 */
public class BGControlPanelDateNoB extends JPanel {
	//field
	private List<ActionListener> actionListeners = new ArrayList();
	/**
	 * The date lives only in this button. The panel keeps no date of its own, apart from the last
	 * text it reported.
	 */
	private BGCalendarButton dateButton = new BGCalendarButton();
	private BGButton nowButton = new BGButton();
	private BGButton decButton = new BGButton();
	private BGButton incButton = new BGButton();
	
	private boolean buttonNow = false;//Кнопка "Сегодня"
	private boolean buttonMove = false;//Сдвиг
	/**
	 * This is the button text sent as the old value of the last "date" event. An event fires only
	 * when the new text differs from it, so setting the same date twice notifies once.
	 */
	private String oldValue = new String();
	
	/**
	 * Конструктор.
	 * @param date дата устанавливаема в качестве начальной
	 */
	public BGControlPanelDateNoB(Calendar date) {
		// this() runs first so the layout and listeners exist before the initial date is set.
		this();
		setDateCalendar(date);
	}
	/**
	 * Конструктор.
	 */
	public BGControlPanelDateNoB() {
		try {
			// Layout errors are shown in a dialog and not thrown, so the panel is still built and
			// its listeners wired.
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
		
		// A date picked in the calendar is the only path that reaches the action listeners. The
		// public setters fire only the "date" property.
		dateButton.addPropertyChangeListener("updateCalendar", evt -> {
			fireActionEvent();
		});
		
		dateButton.addChangeListener(e -> {
			// The old value is always the negation of the new one, so this event is never dropped
			// as unchanged. It fires on every change event the button reports, not only on
			// selection toggles.
			firePropertyChange("showCalendar", !dateButton.isSelected(), dateButton.isSelected());
		});
		
		//В текущую дату
		nowButton.addActionListener(e -> {
			// This goes through setLocalDate, so it fires "date" but does not notify the action
			// listeners.
			setLocalDate(LocalDate.now());
		});

		//Сдвиг даты на число дней из команды действия кнопки
		ActionListener actionListener = e -> {
			// With no date set nothing shifts. The action command holds the day delta ("-1" or
			// "1"). Calendar.add carries over month and year, e.g. 31.01 + 1 gives 01.02.
			Calendar calendar = getDateCalendar();
			if(calendar != null) {
				calendar.add(Calendar.DAY_OF_MONTH, Utils.parseInt(e.getActionCommand()));

				setDateCalendar(calendar);
			}
		};
		decButton.setActionCommand("-1");
		decButton.addActionListener(actionListener);
		incButton.setActionCommand("1");
		incButton.addActionListener(actionListener);
	}
	
	private void jbInit() throws Exception {
		// Both flags start false, so the shift and "today" buttons stay hidden until setButtonMove
		// or setButtonNow turns them on.
		decButton.setVisible(buttonMove);
		incButton.setVisible(buttonMove);
		nowButton.setVisible(buttonNow);
		nowButton.setText("Сегодня");
		decButton.setIcon(ClientUtils.getIcon("to_prev.gif"));
		incButton.setIcon(ClientUtils.getIcon("to_next.gif"));
		// Focus stays on the date button, where addFocusListener attaches its listeners.
		decButton.setFocusable(false);
		incButton.setFocusable(false);
		nowButton.setFocusable(false);
		
		this.setLayout(new GridBagLayout());
		// Columns are 0 back, 1 date, 2 forward, 3 today. Zero weights keep the buttons at their
		// preferred size, with a 2px gap around the date and 7px before "today".
		this.add(decButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));
		this.add(dateButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(incButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
		this.add(nowButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 7, 0, 0), 0, 0));
	}
	
	/**
	 * Получить текущее значение даты.
	 * @return текущее значение даты
	 */
	public Calendar getDateCalendar() {
		return dateButton.getCalendar();
	}
	/**
	 * Получить текущее значение даты.
	 * @return текущее значение даты
	 */
	public Date getDate() {
		return TimeUtils.convertCalendarToDate(getDateCalendar());
	}
	/**
	 * Получить текущее значение даты.
	 * @return текущее значение даты
	 */
	public LocalDate getLocalDate() {
		return TimeUtils.convertDateToLocalDate(getDate());
	}
	
	
	/**
	 * Установка даты к значению.
	 * @param localDate устанавливаемое значение
	 */
	public void setLocalDate(final LocalDate localDate) {
		dateButton.setLocalDate(localDate);
		
		firePropertyChange("date", oldValue, dateButton.getText());
		oldValue = dateButton.getText();
		
	}
	
	/**
	 * Установка даты к значению.
	 * @param dateCalendar устанавливаемое значение
	 */
  @Deprecated
	public void setDateCalendar(Calendar dateCalendar) {
	  // A null calendar passes through as null and clears the date.
	  setLocalDate(dateCalendar == null ? null : TimeUtils.convertDateToLocalDate(dateCalendar.getTime()));
	}

	/**
	 * Установка даты к значению.
	 * @param dateString устанавливаемое значение
	 */
	public void setDateString(String dateString) {
		// Null and the all-zero date both become empty text, matching the initial oldValue.
		// Clearing an empty panel therefore fires nothing.
		if(dateString == null || "00.00.0000".equals(dateString)) dateString = "";
		dateButton.setText(dateString);
		firePropertyChange("date", oldValue, dateButton.getText());
		oldValue = dateButton.getText();
	}

	/**
	 * Получить текущее значение даты.
	 * @return текущее значение даты
	 */
	public String getDateString() {
		// Only this getter trims. "date" events carry the untrimmed text.
		return dateButton.getText().trim();
	}

	// управление событиями
		
	/**
	 * Метод управления событиями. 
	 */
	private void fireActionEvent() {
		// "date" fires before the action listeners. Each listener gets a new event with id 0 and
		// command "date_changed".
		firePropertyChange("date", oldValue, dateButton.getText());
		oldValue = dateButton.getText();
		for (ActionListener listener : actionListeners) {
			listener.actionPerformed(new ActionEvent(this, 0, "date_changed"));
		}
	}
	
	/**
	 * Добавить слушателя события на изменение даты.
	 * @param actionListener слушатель изменение даты
	 */
	public void addActionListener(ActionListener actionListener) {
		// Duplicates are kept and there is no removal, so a listener added twice is called twice.
		actionListeners.add(actionListener);
	}

	//Кнопки
	
	/**
	 * Получить состояние флага отображения кнопки "Сегодня" 
	 * @return true - Кнопка "Сегодня" отображается, false - нет 
	 */
	public boolean isButtonNow() {
		return buttonNow;
	}


	/**
	 * Установить состояние флага отображения кнопки "Сегодня"
	 * @param buttonNow true - Кнопка "Сегодня" отображается, false - нет
	 */
	public void setButtonNow(boolean buttonNow) {
		this.buttonNow = buttonNow;
		nowButton.setVisible(buttonNow);
	}
	
	/**
	 * Получить состояние флага отображения кнопок "Сдвиг"
	 * @return true - Кнопки "Сдвиг" отображаются, false - нет
	 */
	public boolean isButtonMove() {
		return buttonMove;
	}


	/**
	 * Установить состояние флага отображения кнопок "Сдвиг"
	 * @param buttonMove true - Кнопки "Сдвиг" отображаются, false - нет
	 */
	public void setButtonMove(boolean buttonMove) {
		this.buttonMove = buttonMove;
		decButton.setVisible(buttonMove);
		incButton.setVisible(buttonMove);
	}
	/**
	 * Установка режима доступности всех блоков.
	 * @param enabled true доступна всё, false всё блокировать
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Disabling the panel alone would leave its child buttons active, so each one is set
		// explicitly.
		super.setEnabled(enabled);
		dateButton.setEnabled(enabled);
		incButton.setEnabled(enabled);
		decButton.setEnabled(enabled);
		nowButton.setEnabled(enabled);
	}
	/**
	 * Слушатель фокуса добавляется к кнопке даты.
	 * @param focusListener слушатель фокуса
	 */
	@Override
	public synchronized void addFocusListener(FocusListener focusListener) {
		// The panel itself gets no focus listener. Every one goes to the date button.
		dateButton.addFocusListener(focusListener);
	}
	/**
	 * Установить идентификатор объекта
	 * @param name идентификатор объекта
	 */
	@Override
	public void setName(String name) {
		// The name is stored on the date button, and getName reads it back from there.
		dateButton.setName(name);
	}
	/**
	 * Получить идентификатор объекта.
	 * @return идентификатор объекта
	 */
	@Override
	public String getName() {
		return dateButton.getName();
	}
}
