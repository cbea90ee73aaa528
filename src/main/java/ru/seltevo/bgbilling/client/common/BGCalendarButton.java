/*
 * A toggle button that shows a chosen date as text and opens a drop-down calendar to pick a new
 * one; every instance shares a single popup. The static block builds that Popup once on the event
 * dispatch thread and hands it out through an Async holder. setPopupVisible attaches the opening
 * button as listener to the popup and its calendar panel, and popupMenuWillBecomeInvisible
 * detaches it, so only that button receives the "updateCalendar" change. Every date change goes
 * through setLocalDate, which keeps the previous value for undoCalendar, and then setOnlyCalendar,
 * which stores a clone and rewrites the text. Ctrl key shortcuts shift, reset or clear the date
 * along the same path.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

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
import ru.seltevo.common.function.Async;

/**
 * Кнопка с иконкой календаря. При нажатии появляется календарь.
 *
 */
public class BGCalendarButton
    extends JToggleButton
    implements PropertyChangeListener,
                PopupMenuListener
{
    // Сохранение старой даты
    private Calendar oldDateCalendar;
    
    /**
     * Width in characters used by getPreferredSize; while zero, the width comes from the look and
     * feel instead.
     */
    private int columns = 0;
    // Ширина символа
    private int columnWidth = 0;

    /**
     * Выбранная дата
     */
    private Calendar calendar;

    /**
     * Формат отображения даты
     */
    private DateFormat df = new SimpleDateFormat( "dd.MM.yyyy" );
    
    // Общее для всех кнопок выпадающее меню, создаётся заранее в потоке EDT
    private static Async<Popup> popup = Async.uncompleted();

    /**
     * Setup errors are shown in a dialog rather than thrown, so construction always yields a
     * button.
     */
    public BGCalendarButton()
    {
        try
        {
            setMargin( new Insets( 2, 5, 2, 5 ) );
            // Makes the preferred width seven times the width of 'm' plus the insets.
            setColumns( 7 );
            jbInit();
            
            setFocusPainted( true );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }
    
    /**
     * Создание выпадающего меню и обновление его при смене оформления
     */
    static
    {
        // The popup is built later on the event dispatch thread, and every popup.get() call reads
        // the value completed here.
        SwingUtilities.invokeLater(
            () ->
            {
                Popup cp = null;
                try
                {
                    cp = new Popup();
                }
                catch( Throwable ex )
                {
                    // After a failure the holder is still completed, but with null.
                    ClientUtils.showErrorMessageDialog( ex );
                }

                final Popup popup = cp;
                BGCalendarButton.popup.complete( popup );
                // The shared popup belongs to no single button, so it is refreshed on its own
                // whenever the look and feel changes.
                UIManager.addPropertyChangeListener( e ->
                {
                    if( "lookAndFeel".equals( e.getPropertyName() ) )
                    {
                        SwingUtilities.updateComponentTreeUI( popup );
                    }
                } );
            }
        );
    }
    
    /**
     * Доступные кнопки для горячих клавиш
     */
    enum Keys
    {
        /**
         * The key string serves as the action-map key, the input-map value and the expected action
         * command. The amount is the step used for shifting and stays 0 where no shift applies.
         */
        CLEAR( "common.calendarButton.clear", 0),
        NOW( "common.calendarButton.now", 0),
        YEAR_PREV( "common.calendarButton.year.prev", -1),
        YEAR_NEXT( "common.calendarButton.year.next", 1),
        MONTH_PREV( "common.calendarButton.month.prev", -1),
        MONTH_NEXT( "common.calendarButton.month.next", 1),
        DATE_PREV( "common.calendarButton.date.prev", -1),
        DATE_NEXT( "common.calendarButton.date.next", 1);
        
        private String key = "";
        private int amount;
        
        private Keys( String key, int amount  )
        {
            this.key = key;
            this.amount = amount;
        }
        
        /**
         * Получить название действия
         * @return название действия
         */
        public String getKey()
        {
            return key;
        }
        
        public int getAmount()
        {
            return amount;
        }
        
        /**
         * Linear search over all constants; returns null when no key matches.
         */
        public static Keys getKeys( String key )
        {
            return Stream.of( values() )
                .filter( a -> a.getKey().equals( key ) )
                .findFirst()
                .orElse( null );
        }
    }
    
    public void jbInit()
    {
        setActionCommand( "popup" );
        // Pressing the button with the mouse or keyboard opens the calendar.
        addActionListener( actionEvent -> setPopupVisible( true ) );

        final ActionMap actionMap = getActionMap();
        // Each registered action forwards to actionListener, which picks the Keys constant from
        // the event's action command.
        putActionMap( Keys.NOW, actionMap );
        putActionMap( Keys.CLEAR, actionMap );
        putActionMap( Keys.DATE_NEXT, actionMap );
        putActionMap( Keys.DATE_PREV, actionMap );
        putActionMap( Keys.MONTH_NEXT, actionMap );
        putActionMap( Keys.MONTH_PREV, actionMap );

        InputMap inputMap = getInputMap( JComponent.WHEN_FOCUSED );
        // Ctrl+Right/Left move the date by one day, Ctrl+Up/Down by one month, Ctrl+Insert sets
        // today and Ctrl+Delete clears it.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK ), Keys.DATE_NEXT.getKey() );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK ), Keys.DATE_PREV.getKey() );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK ), Keys.MONTH_NEXT.getKey() );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK ), Keys.MONTH_PREV.getKey() );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK ), Keys.NOW.getKey() );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK ), Keys.CLEAR.getKey() );
    }

    private void putActionMap( Keys keys, ActionMap actionMap )
    {
        actionMap.put( keys.getKey(), new BGUAction( keys.getKey(), null )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                actionListener.actionPerformed( e );
            }
        } );
    }

    /**
     * Обработчик горячих клавиш {@link BGCalendarButton}
     */
    private final ActionListener actionListener = e ->
    {
        // Получаем выбранное действие и меняем дату соответственно
        Keys key = Keys.getKeys( e.getActionCommand() );
        // Today is the result for NOW and also for shift keys when no date is set yet. For
        // example, Ctrl+Right on an empty button gives today, not tomorrow.
        LocalDate localDate = LocalDate.now();
        switch( key )
        {
            case CLEAR:
            {
                localDate = null;
                break;
            }

            case YEAR_PREV:
            case YEAR_NEXT:
            {
                if( calendar != null )
                {
                    localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
                    localDate = localDate.plusYears( key.getAmount() );
                }
                break;
            }

            case MONTH_PREV:
            case MONTH_NEXT:
            {
                if( calendar != null )
                {
                    localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
                    // plusMonths clamps to the month's last day: the 31st of January plus one
                    // month gives the last day of February.
                    localDate = localDate.plusMonths( key.getAmount() );
                }
                break;
            }

            case DATE_PREV:
            case DATE_NEXT:
            {
                if( calendar != null )
                {
                    localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
                    localDate = localDate.plusDays( key.getAmount() );
                }
                break;
            }

            default:
                break;
        }

        // Going through setLocalDate saves the previous date for undoCalendar. Unlike a pick in
        // the popup, this path fires no "updateCalendar" event.
        setLocalDate( localDate );
        repaint();
    };
    
    /**
     * Реагируем на переключение даты в календаре
     */
    @Override
    public void propertyChange( PropertyChangeEvent e )
    {
        String propertyName = e.getPropertyName();
        if( "updateCalendar".equals( propertyName ) )
        {
            // Hiding the popup triggers popupMenuWillBecomeInvisible, which detaches this button's
            // listeners.
            setPopupVisible( false );

            Calendar newCalendar = null;
            if( popup.get().getCalendar() != null )
            {
                // Cloned so the value passed in the event is not the panel's own calendar object.
                newCalendar = ( Calendar ) popup.get().getCalendar().clone();
            }

            // Устанавливаем и вызываем событие
            setLocalDate( TimeUtils.convertDateToLocalDate( newCalendar != null ? newCalendar.getTime() : null ) );
            // The old value sent here is the one setLocalDate saved just above, so the order of
            // these steps matters.
            firePropertyChange( "popupVisible", true, false );
            firePropertyChange( "updateCalendar", oldDateCalendar, newCalendar );
        }
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {

    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e )
    {

    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
        // Releases the toggle state so the button does not stay pressed after the popup closes.
        getModel().setSelected( false );
        getModel().setPressed( false );

        // Detaching keeps a later button that opens the shared popup from notifying this one.
        popup.get().calendarPanel.removePropertyChangeListener( this );
        popup.get().removePopupMenuListener( this );
    }

    public int getColumns()
    {
        return columns;
    }

    public void setColumns( int columns )
    {
        int oldVal = this.columns;
        if( columns != oldVal )
        {
            this.columns = columns;
            // invalidate runs only on a real change so the layout recomputes the width from the
            // new column count.
            invalidate();
        }
    }

    protected int getColumnWidth()
    {
        // Measured once from the current font and cached in columnWidth.
        if( columnWidth == 0 )
        {
            FontMetrics metrics = getFontMetrics( getFont() );
            columnWidth = metrics.charWidth( 'm' );
        }

        return columnWidth;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        if( columns != 0 )
        {
            Insets i = getInsets();
            size.width = columns * getColumnWidth() + i.left + i.right;
        }

        size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return size;
    }

    @Override
    public Dimension getMinimumSize()
    {
        // Minimum equals preferred, so layouts keep the full column-based width and fixed height.
        return getPreferredSize();
    }

    /**
     * Отобразить/скрыть календарь
     * @param visible - показать ли календарь
     */
    public void setPopupVisible( boolean visible )
    {
        if( visible )
        {
            // Используем текущую дату для календаря, где дата не задана
            final Calendar c = calendar != null ? calendar : new GregorianCalendar();

            // Если выбранная дата из памяти не совпадает с той, которая должна быть
            if( popup.get().getCalendar() == null ||
                    !dateEqual( c, popup.get().getCalendar() ) )
                popup.get().setCalendar( c );

            // Прослушиваем выбор даты и закрытие меню
            popup.get().calendarPanel.addPropertyChangeListener( this );
            // Listeners are added on each opening and removed on closing, so a button is
            // registered only while its popup is open.
            popup.get().addPopupMenuListener( this );

            // и показываем само меню
            popup.get().show( this, 0, getHeight() + 1 );

            // Переставить фокус на поле даты
            final Component comp = popup.get().calendarPanel.getDateField().getComponent( 1 );
            if( comp != null )
            {
                // Moves keyboard focus into the popup so typed input reaches the date field.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle();
                comp.requestFocus();
            }
        }
        else
        {
            popup.get().setVisible( false );
        }
    }

    public void setLocalDate( LocalDate localDate )
    {
        // The old date is cloned before replacement so undoCalendar can restore it even if the
        // current calendar object changes.
        oldDateCalendar = calendar == null ? null : ( Calendar ) calendar.clone();
        // The date is stored at the start of its day, so the calendar's time fields are zero.
        setOnlyCalendar( localDate != null ?
                TimeUtils.convertLocalDateTimeToCalendar( localDate.atStartOfDay() ) : null );
    }

    /**
     * Установить текстовое содержимое
     */
    @Override
    public void setText( String text )
    {
        // Routes through setLocalDate, so the old date is saved and the displayed text is
        // reformatted with df rather than kept as given.
        setLocalDate( TimeUtils.convertDateToLocalDate( TimeUtils.convertStringToDate( text ) ) );
    }

    /**
     * Установление календаря без событий
     */
    private void setOnlyCalendar( Calendar calendar )
    {
        // Stores a clone so later changes to the caller's calendar do not alter the button's date.
        this.calendar = calendar != null ? ( Calendar ) calendar.clone() : null;
        if( this.calendar != null )
        {
            // Установить текстовое содержимое
            super.setText( df.format( calendar.getTime() ) );
        }
        else
        {
            // Установить текстовое содержимое
            super.setText( "" );
        }
    }

    /**
     * Отменяет календарный выбор, возвращая старую дату
     */
    public void undoCalendar()
    {
        // Fires no events, and oldDateCalendar is left unchanged, so repeated calls restore the
        // same date.
        setOnlyCalendar( oldDateCalendar );
    }

    /**
     * Сбрасывает сохранённую старую дату
     */
    public void clearOldCalendar()
    {
        oldDateCalendar = null;
    }

    /**
     * Получить выбранную дату
     * @return выбранная дата или null
     */
    public Calendar getCalendar()
    {
        return calendar;
    }

    /**
     * Получить выбранную дату
     * @return выбранная дата или null
     */
    public LocalDate getLocalDate()
    {
        return calendar == null ? null : TimeUtils.convertDateToLocalDate( calendar.getTime() );
    }

    /**
     * Получить текст по кнопке
     */
    @Override
    public String getText()
    {
        // Returns a single space when no date is set, while setOnlyCalendar writes an empty string
        // in that case.
        return calendar != null ? df.format( calendar.getTime() ) : " ";
    }

    /**
     * Совпадают ли даты (день, год и эра)
     * @param date1 - Первая дата для сравнения
     * @param date2 - Вторая дата для сравнения
     * @return - Результат сравнения.
     *             Возвращает true, если даты равны
     */
    private static boolean dateEqual( Calendar date1, Calendar date2 )
    {
        // Comparing day of year together with year and era ignores the time of day; the same day
        // number in different years counts as different.
        return date1.get( Calendar.DAY_OF_YEAR ) == date2.get( Calendar.DAY_OF_YEAR )
                && date1.get( Calendar.YEAR ) == date2.get( Calendar.YEAR )
                && date1.get( Calendar.ERA ) == date2.get( Calendar.ERA );
    }


    /**
     * Выпадающее меню при нажатии на кнопку
     *
     */
    private static class Popup
        extends JPopupMenu
    {
        /**
         * The one panel inside the shared popup; each opening button listens to it for
         * "updateCalendar".
         */
        private CalendarPanel calendarPanel = new CalendarPanel();

        public Popup()
        {
            try
            {
                calendarPanel.setVisibleLabelDate( false );
                calendarPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
                add( "Center", calendarPanel );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        public Calendar getCalendar()
        {
            return calendarPanel.getCalendar();
        }


        public void setCalendar( Calendar calendar )
        {
            calendarPanel.setCalendar( calendar );
        }
    }
}
