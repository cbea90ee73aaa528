/*
 * Wraps one BGCalendarWithTimeButton in a panel and exposes its value as Calendar, Date,
 * LocalDateTime or text. Each setter captures the button's text, updates the button, then fires a
 * "date" property change from that old text to the new text, so listeners compare displayed
 * strings rather than date objects. Changes made through the button itself arrive as
 * "updateCalendar" events, which are re-fired from the panel under the same name and then passed
 * to every registered ActionListener as "date_changed". The setters do not call fireActionEvent
 * directly.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Панель даты и времени с кнопкой для показа календаря.
 * <br>Составлена из блоков:
 * <br>{@link BGCalendarWithTimeButton}
  */
public class BGControlPanelDateWithTime extends JPanel {
	//field
  private List<ActionListener> actionListeners = new ArrayList();
	/**
	 * The only child component; every getter and setter reads or writes its calendar or text, so
	 * the panel keeps no date of its own.
	 */
	private BGCalendarWithTimeButton dateButton = new BGCalendarWithTimeButton();
 
  /**
   * Конструктор по умолчанию.
   */
  public BGControlPanelDateWithTime()
  {
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      // A layout failure is reported in a dialog and construction continues, so the listener below
      // is still registered.
      ClientUtils.showErrorMessageDialog(ex);
    }
    
    // Re-firing on the panel lets code that only sees the panel observe calendar edits; the
    // ActionListeners run after the property listeners.
    dateButton.addPropertyChangeListener("updateCalendar", (PropertyChangeEvent evt) -> {
        firePropertyChange("updateCalendar", evt.getOldValue(), evt.getNewValue());
        fireActionEvent();
      }
    );

  }

  private void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    // Weights of 1.0 in both directions with BOTH fill make the button take up the whole panel.
    this.add(dateButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }
  
  public LocalDateTime getLocalDateTime()
  {
      final Calendar calendar = dateButton.getCalendar();
      // A null calendar means no date is set, so null is returned instead of converting.
      return calendar == null ? null : TimeUtils.convertDateToLocalDateTime( calendar.getTime() );
  }

  public Date getDate()
  {
    final Calendar calendar = dateButton.getCalendar();
    return calendar == null ? null : calendar.getTime();
  }

  public void setLocalDateTime(LocalDateTime date)
  {
      // Read before the update so the "date" event carries the previously displayed text as its
      // old value.
      String oldValue = dateButton.getText();

      Calendar calendar = null;
      if( date != null ) {
          // Passing a null date leaves calendar null, which clears the button.
          calendar = new GregorianCalendar();
          calendar.setTime( TimeUtils.convertLocalDateTimeToDate( date ) );
      }

      dateButton.setCalendar(calendar);
      firePropertyChange("date", oldValue, dateButton.getText());
  }

  public void setDate(Date date)
  {
    String oldValue = dateButton.getText();
    Calendar calendar = null;
    if( date != null ){
      calendar = new GregorianCalendar();
      calendar.setTime(date);
    }
    dateButton.setCalendar(calendar);
    firePropertyChange("date", oldValue, dateButton.getText());

  }

  /**
   * Получить текущее значение даты.
   * @return текущее значение даты
   */
  public Calendar getDateCalendar()
  {
    return dateButton.getCalendar();
  }
  /**
	 * Установка даты к значению.
	 * @param dateCalendar устанавливаемое значение
	 */
  public void setDateCalendar(Calendar dateCalendar)
  {
    String oldValue = dateButton.getText();

    dateButton.setCalendar(dateCalendar);

    firePropertyChange("date", oldValue, dateButton.getText());

  }
  /**
	 * Установка даты к значению.
	 * @param dateString устанавливаемое значение
	 */
  public void setDateString(String dateString)
  {
    // Null, blank text and the "00.00.0000 00:00" text all become null, so each of them clears the
    // button.
    if (!Utils.notBlankString(dateString) || "00.00.0000 00:00".equals(dateString)) dateString = null;

    String oldValue = dateButton.getText();
    dateButton.setText(dateString);
    firePropertyChange("date", oldValue, dateButton.getText());
  }
  /**
	 * Получить текущее значение даты.
	 * @return текущее значение даты
	 */
  public String getDateString()
  {
    return dateButton.getText().trim();
  }
  // управление событиями

	/**
	 * Метод управления событиями. 
	 */
  private void fireActionEvent()
  {
    // Each listener gets its own event in registration order; a listener added twice runs twice.
    for (ActionListener listener : actionListeners)
    {
      listener.actionPerformed(new ActionEvent(this, 0, "date_changed"));
    }

  }
  /**
	 * Добавить слушателя события на изменение даты.
	 * @param actionListener слушатель изменение даты
	 */
  public void addActionListener(ActionListener actionListener)
  {
    actionListeners.add(actionListener);
  }
  
}
