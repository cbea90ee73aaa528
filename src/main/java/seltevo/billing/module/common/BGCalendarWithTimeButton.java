/*
 * Shows a date and time on a toggle button as dd.MM.yyyy HH:mm and edits it through one popup
 * calendar shared by every instance. A click copies the button's value into the popup, registers
 * the button as a listener on the popup and its panel, and shows the popup below the button. An
 * "updateCalendar" change from the panel closes the popup, copies the chosen value back and fires
 * "updateCalendar" from the button. Closing the popup unregisters the button, so only the button
 * that opened it gets the panel's events. While the button has focus, keys shift the day or month,
 * set the current time or clear the value.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.client.action.BGUAction;

public class BGCalendarWithTimeButton extends JToggleButton implements PropertyChangeListener, PopupMenuListener
{
	/**
	 * Copy of the value that preceded the last setCalendar call. It is the old value of the fired
	 * "updateCalendar" event and the value that undoCalendar restores.
	 */
	private Calendar oldDateCalendar;
	/**
	 * Preferred width in 'm' characters; 0 leaves the width to the look and feel.
	 */
	private int columns = 0;
	/**
	 * Pixel width of 'm', measured by getColumnWidth; 0 means not measured yet.
	 */
	private int columnWidth = 0;
	/**
	 * Current value, or null when empty; setOnlyCalendar keeps the button text in step with it.
	 */
	private Calendar calendar;
	private DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * One popup for all instances; it stays null if its construction failed in the static block.
	 */
	private static Popup popup;
	
	public BGCalendarWithTimeButton()
	{
		super();
		
		// Any exception during set-up is shown in an error dialog, and the button is still
		// created.
		try
		{
			setMargin(new Insets(2, 5, 2, 5));
			setColumns(11);
			jbInit();
			setFocusPainted(true);
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	/**
	 * Instance initializers run before the constructor body, so this listener already exists when
	 * jbInit wires the actions to it. Commands not matched below are ignored.
	 */
	private final ActionListener actionListener = (e) ->
	{
		int field = 0, amount = 0;

		// Изменяем дату на день вперёд
		if("common.calendarButton.date.next".equals(e.getActionCommand()))
		{
			field = Calendar.DATE;
			amount = +1;
		}
		// Изменяем дату на день назад
		else if("common.calendarButton.date.prev".equals(e.getActionCommand()))
		{
			field = Calendar.DATE;
			amount = -1;
		}
		// Изменяем дату на месяц вперёд
		else if("common.calendarButton.month.next".equals(e.getActionCommand()))
		{
			field = Calendar.MONTH;
			amount = +1;
		}
		// Изменяем дату на месяц назад
		else if("common.calendarButton.month.prev".equals(e.getActionCommand()))
		{
			field = Calendar.MONTH;
			amount = -1;
		}
		// Изменяем дату на год вперёд
		else if("common.calendarButton.year.next".equals(e.getActionCommand()))
		{
			field = Calendar.YEAR;
			amount = +1;
		}
		// Изменяем дату на год назад
		else if("common.calendarButton.year.prev".equals(e.getActionCommand()))
		{
			field = Calendar.YEAR;
			amount = -1;
		}
		// Ставим "сейчас".
		else if("common.calendarButton.now".equals(e.getActionCommand()))
		{
			setCalendar(new GregorianCalendar());
			repaint();
			return;
		}
		// Очищаем дату.
		else if("common.calendarButton.clear".equals(e.getActionCommand()))
		{
			setCalendar(null);
			repaint();
			return;
		}
		else
			return;

		// With no current value a shift starts from now instead of moving anything, so Ctrl+Right
		// on an empty button sets the current date and time.
		Calendar calendar;
		if(this.calendar == null)
			calendar = new GregorianCalendar();
		else
		{
			// Изменяем календарь
			calendar = (Calendar) this.calendar.clone();
			calendar.add(field, amount);
		}

		setCalendar(calendar);
		repaint();
	};
	
	static
	{
		// If the popup cannot be built, the error is shown and the field is set to null.
		Popup cp = null;
		try
		{
			cp = new Popup();
		}
		catch(Throwable ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		popup = cp;

		// A hidden popup is outside any window's component tree, so a look-and-feel switch has to
		// be applied to it here.
		UIManager.addPropertyChangeListener((PropertyChangeEvent e) ->
		{
			if("lookAndFeel".equals(e.getPropertyName()))
			{
				SwingUtilities.updateComponentTreeUI(popup);
			}
		});
	}

	public void jbInit()
	{
		// Every click opens the popup; popupMenuWillBecomeInvisible clears the toggle state again.
		setActionCommand("popup");
		addActionListener((e) -> setPopupVisible(true));
			
		// Each action delegates to actionListener, which picks the change from the event's action
		// command.
		ActionMap actionMap = getActionMap();
		actionMap.put("common.calendarButton.date.next", new BGUAction("common.calendarButton.date.next", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});

		actionMap.put("common.calendarButton.date.prev", new BGUAction("common.calendarButton.date.prev", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});

		actionMap.put("common.calendarButton.month.next", new BGUAction("common.calendarButton.month.next", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});

		actionMap.put("common.calendarButton.month.prev", new BGUAction("common.calendarButton.month.prev", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});

		actionMap.put("common.calendarButton.now", new BGUAction("common.calendarButton.now", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});
		
		actionMap.put("common.calendarButton.clear", new BGUAction("common.calendarButton.clear", null)
		{
			public void actionPerformed(ActionEvent e)
			{
				actionListener.actionPerformed(e);
			}
		});

		// Bindings work only while the button has focus: Ctrl+Right/Left move one day,
		// Ctrl+Up/Down one month, Ctrl+Insert sets now and Ctrl+Delete clears.
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.date.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.date.prev");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.month.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.month.prev");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.now");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK), "common.calendarButton.clear");
	}

	
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		String propertyName = e.getPropertyName();
		// Only the panel's "updateCalendar" change matters. The old value fired is the copy that
		// setCalendar saved. PropertyChangeSupport fires nothing when both values are non-null and
		// equal, so picking the same date and time notifies no one.
		if("updateCalendar".equals(propertyName))
		{
			// Hiding the popup first runs popupMenuWillBecomeInvisible, which detaches this button
			// from the shared popup.
			setPopupVisible(false);

			// The popup's value is cloned so that later edits in the shared panel do not change
			// this button's value.
			setCalendar(popup.getCalendar() == null ? null : (Calendar) popup.getCalendar().clone());

			// Fire event after select date in popup
			firePropertyChange(
					"updateCalendar",
					oldDateCalendar,
					calendar);
		}
	}
	
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
	{
	}
	
	@Override
	public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
	{
	}
	
	/**
	 * Runs whenever the shared popup is hidden. The toggle stays selected after the click until
	 * this point.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
	{
		// Возвращаем кнопке первоначальный вид
		getModel().setSelected(false);
		getModel().setPressed(false);

		// Убираем слушатель
		popup.calendarPanel.removePropertyChangeListener(this);
		popup.removePopupMenuListener(this);
	}
	
	public int getColumns()
	{
		return this.columns;
	}
	
	/**
	 * A changed value invalidates the button so the next layout uses the new width; the same value
	 * does nothing.
	 */
	public void setColumns(int columns)
	{
		int oldVal = this.columns;
		if(columns != oldVal)
		{
			this.columns = columns;
			invalidate();
		}
	}
	
	protected int getColumnWidth()
	{
		// Measured once from the current font; a later font change keeps the old width.
		if(this.columnWidth == 0)
		{
			FontMetrics metrics = getFontMetrics(getFont());
			this.columnWidth = metrics.charWidth('m');
		}

		return this.columnWidth;
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Вычисление ширины в зависимости от числа колонок
		if(this.columns != 0)
		{
			Insets insets = getInsets();
			// For example, 11 columns with an 8-pixel 'm' and insets of 7 on each side give 11 * 8
			// + 7 + 7 = 102 pixels.
			size.width = this.columns * getColumnWidth() + insets.left + insets.right;
		}

		// Height always comes from the shared button height, whatever the column setting.
		size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();

		return size;
	}
	
	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	
	public void setPopupVisible(boolean visible)
	{
		if(visible)
		{
			// The popup is only updated when it shows another day, so reopening the popup on the
			// same day keeps the time already set in the panel.
			Calendar c = this.calendar != null ? this.calendar : new GregorianCalendar();
			if(popup.getCalendar() == null || !dateEqual(c, popup.getCalendar()))
				popup.setCalendar(c);

			// Добавление слушателей
			popup.calendarPanel.addPropertyChangeListener(this);
			popup.addPopupMenuListener(this);


			// Shown one pixel below the button's bottom edge.
			popup.show(this, 0, getHeight() + 1);

			// Focus goes to the second child of the panel's date field, after moving down one
			// focus cycle.
			Component comp = popup.calendarPanel.getDateField().getComponent(1);
			if(comp != null)
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle();
				comp.requestFocus();
			}
		}
		else
			popup.setVisible(false);
	}
	
	public void setCalendar(Calendar calendar)
	{
		oldDateCalendar = (this.calendar == null) ? null : (Calendar) this.calendar.clone();
		setOnlyCalendar(calendar);
	}
	
	@Override
	public void setText(String text)
	{
		// Text must match dd.MM.yyyy HH:mm. TimeUtils parses it, and the result, possibly null,
		// becomes the value. The shared panel then refreshes its view.
		setCalendar(TimeUtils.convertStringToCalendar(text, "dd.MM.yyyy HH:mm"));
		popup.calendarPanel.setCalendarView();
	}
	
	private void setOnlyCalendar(Calendar calendar)
	{
		// Stores the given object itself and sets the inherited text; unlike setCalendar, it
		// leaves oldDateCalendar as it is.
		this.calendar = calendar;
		if(calendar != null)
		{
			super.setText(df.format(calendar.getTime()));
		}
		else
			super.setText("");
	}
	
	public void undoCalendar()
	{
		// Restores the saved previous value; a second call keeps that value, because
		// oldDateCalendar is not overwritten here.
		setOnlyCalendar(oldDateCalendar);
	}
	
	public Calendar getCalendar()
	{
		return this.calendar;
	}
	
	@Override
	public String getText()
	{
		// Formats the value afresh. With no value it returns one space, while the displayed text
		// is empty.
		return this.calendar != null ? df.format(calendar.getTime()) : " ";
	}
	
	private static boolean dateEqual(Calendar date1, Calendar date2)
	{
		// Compares only the day, so 09:00 and 18:30 on the same day are equal. The era check keeps
		// equally numbered years in different eras apart.
		return date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR)
				&& date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
				&& date1.get(Calendar.ERA) == date2.get(Calendar.ERA);
	}
	
	/**
	 * Popup holding a time-aware calendar panel without its date label. The outer class reads and
	 * writes the value through it and listens to calendarPanel directly.
	 */
	private static class Popup extends JPopupMenu
	{
		private CalendarPanelWithTime calendarPanel = new CalendarPanelWithTime();
		
		public Popup()
		{
			super();

			try
			{
				this.calendarPanel.setVisibleLabelDate(false);
				this.calendarPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				setLayout(new BorderLayout());
				add("Center", this.calendarPanel);
			}
			catch(Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		
		public Calendar getCalendar()
		{
			return this.calendarPanel.getCalendar();
		}
		
		public void setCalendar(Calendar calendar)
		{
			this.calendarPanel.setCalendar(calendar);
		}
	}

	
}
