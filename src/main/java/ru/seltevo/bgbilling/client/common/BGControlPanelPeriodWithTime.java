/*
 * A Swing panel for choosing a date-time period, with two BGControlPanelDateWithTime pickers for
 * the start and end and a "-" button between them that opens a popup of preset periods. Each
 * preset item carries an action command made of a mode prefix and an ISO start time. One shared
 * listener parses that command, sets the start and computes the inclusive last minute as the end.
 * The "prev" and "next" items instead call doPrevNext, which recognises the shape of the current
 * period and shifts it by its own length. Every write goes through setDateFrom and setDateTo,
 * which fire "dateFrom" and "dateTo" property changes, while "updateCalendar" events from the
 * child pickers are re-fired as "date1" and "date2".
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGControlPanelDateWithTime;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.PeriodWithTime;

public class BGControlPanelPeriodWithTime
    extends JPanel
{
    /**
     * Start picker, whose value is the period's first minute; the panel reads and writes it only
     * through getDateFrom and setDateFrom.
     */
    protected BGControlPanelDateWithTime dateFrom = new BGControlPanelDateWithTime();
    /**
     * End picker, whose value is the period's inclusive last minute, so a full hour starting at
     * 10:00 ends at 10:59 rather than 11:00.
     */
    protected BGControlPanelDateWithTime dateTo = new BGControlPanelDateWithTime();

    public BGControlPanelPeriodWithTime()
    {
        // gridx is post-incremented on each add, so the start picker, the button and the end
        // picker take columns 0, 1 and 2 of a single row.
        int gridx = 0;
        setLayout( new GridBagLayout() );

        add( dateFrom, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The 5-pixel left and right insets keep the button apart from the two pickers on either
        // side.
        add( getSetPeriodButton(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        add( dateTo, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The child's "updateCalendar" event is re-fired from this panel as "date1" with the same
        // old and new values, so listeners only need to register on this panel and not on the
        // children.
        dateFrom.addPropertyChangeListener( e ->
        {
            if( e.getPropertyName().equals( "updateCalendar" ) )
            {
                firePropertyChange( "date1", e.getOldValue(), e.getNewValue() );
            }
        } );
        // Same relay for the end picker, re-fired under the name "date2".
        dateTo.addPropertyChangeListener( e ->
        {
            if( e.getPropertyName().equals( "updateCalendar" ) )
            {
                firePropertyChange( "date2", e.getOldValue(), e.getNewValue() );
            }
        } );

    }

    private JButton getSetPeriodButton()
    {
        // The popup and all its menus are rebuilt on every press, so the "current" entries use
        // LocalDateTime.now() at click time and the anchored lists follow whatever the start
        // picker holds at that moment.
        final JButton button = new JButton( "-" );
        button.setMargin( new Insets( 3, 3, 3, 3 ) );
        button.addActionListener( e ->
        {
            // One listener is shared by every popup item and dispatches only on the action
            // command: "prev" and "next" shift the period, and any other command is parsed as a
            // mode letter followed by a start time.
            ActionListener actionListener = a ->
            {
                String command = a.getActionCommand();
                if( "prev".equals( command ) )
                {
                    doPrevNext( -1 );
                    return;
                }

                if( "next".equals( command ) )
                {
                    doPrevNext( 1 );
                    return;
                }

                // The first character is the mode: h, d, w, m or M; this matches the prefixes
                // passed to getJMenuItem by the menu builders.
                String mode = command.substring( 0, 1);
                // "M" commands carry a two-digit minute count right after the letter, so their
                // date-time starts at index 3; every other mode has a one-letter prefix, so it
                // starts at index 1. For example, "M15" followed by the ISO time gives a count of
                // 15.
                LocalDateTime time = LocalDateTime.parse( command.substring( "M".equals( mode ) ? 3 : 1 ), DateTimeFormatter.ISO_LOCAL_DATE_TIME );
                // A mode letter not listed below leaves both pickers unchanged.
                switch( mode )
                {
                    case "h" :
                        setDateFrom( time );
                        // The end is the inclusive last minute, so a start of 10:00 gives an end
                        // of 10:59.
                        time = time.plusHours( 1 ).minusMinutes( 1 );
                        setDateTo( time );
                            break;
                    case "d" :
                        setDateFrom( time );
                        // A day starting at 00:00 ends at 23:59 on the same date.
                        time = time.plusDays( 1 ).minusMinutes( 1 );
                        setDateTo( time );
                            break;
                    case "w" :
                        setDateFrom( time );
                        // A week starting on Monday at 00:00 ends on the following Sunday at
                        // 23:59.
                        time = time.plusWeeks( 1 ).minusMinutes( 1 );
                        setDateTo( time );
                            break;
                    case "m" :
                        setDateFrom( time );
                        // plusMonths follows the calendar month length: a start of March 1 ends
                        // March 31 at 23:59, and a start of February 1 in a leap year ends
                        // February 29 at 23:59.
                        time = time.plusMonths( 1 ).minusMinutes( 1 );
                        setDateTo( time );
                            break;
                    case "M" :
                        setDateFrom( time );
                        // The count is read from characters 1 and 2, and one is subtracted to keep
                        // the end inclusive: "M15" at 10:15 ends at 10:29, and "M01" gives an end
                        // equal to the start.
                        time = time.plusMinutes( Utils.parseInt( command.substring( 1, 3 ) ) - 1 );
                        setDateTo( time );
                            break;
                }
            };

            JPopupMenu popupMenu = new JPopupMenu();

            JMenuItem menuItemPrev = new JMenuItem( "предыдущий" );
            menuItemPrev.setActionCommand( "prev" );
            menuItemPrev.addActionListener( actionListener );
            popupMenu.add( menuItemPrev );

            JMenuItem menuItemNext = new JMenuItem( "следующий" );
            menuItemNext.setActionCommand( "next" );
            menuItemNext.addActionListener( actionListener );
            popupMenu.add( menuItemNext );

            popupMenu.add( new JSeparator() );

            popupMenu.add( getMinuteMenu( actionListener ) );
            popupMenu.add( getHourMenu( actionListener ) );
            popupMenu.add( getDayMenu( actionListener ) );
            popupMenu.add( getWeekMenu( actionListener ) );
            popupMenu.add( getMonthMenu( actionListener ) );

            // The button's x and y are relative to this panel, so the popup opens just below the
            // button.
            popupMenu.show( BGControlPanelPeriodWithTime.this, button.getX(), button.getY() + button.getHeight() );
        } );
        return button;
    }

    /**
     * direct is 1 for next, and any other value moves back. The current period is tested against
     * shapes in a fixed order: full year, full month, Monday week, whole day, whole hour, single
     * minute, then aligned 3-, 5-, 10-, 15- and 30-minute blocks within one hour. The first match
     * moves both ends, and seconds are never compared. A period that fits no shape is left as it
     * is, with no message.
     */
    private void doPrevNext( int direct )
    {
        LocalDateTime from = getDateFrom();
        LocalDateTime to = getDateTo();
        if (from != null && to != null)
        {
            // A year is matched as January 1 at 00:00 to December 31 at 23:59 of the same year,
            // and both ends move by exactly one year.
            if( from.getYear() == to.getYear() && from.getMonthValue() == 1 && to.getMonthValue() == 12
                && from.getDayOfMonth() == 1 && to.getDayOfMonth() == 31
                && from.getHour() == 0 && to.getHour() == 23
                && from.getMinute() == 0 && to.getMinute() == 59 )
            {
                setDateFrom( direct == 1 ? from.plusYears( 1 ) : from.minusYears( 1 ) );
                setDateTo( direct == 1 ? to.plusYears( 1 ) : to.minusYears( 1 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                     && from.getDayOfMonth() == 1 && to.getDayOfMonth()==to.toLocalDate().lengthOfMonth()
                     && from.getHour() == 0 && to.getHour() == 23
                     && from.getMinute() == 0 && to.getMinute() == 59 )
            {
                // The end is recomputed from the old start instead of being shifted, so it follows
                // the month length. From 2024-03-01 00:00 to 03-31 23:59, next gives 04-01 00:00
                // to 04-30 23:59, because start plus 2 months minus 1 minute is used; prev gives
                // 02-01 00:00 to 02-29 23:59, because start minus 1 minute is used.
                setDateFrom( direct == 1 ? from.plusMonths( 1 ) : from.minusMonths( 1 ) );
                setDateTo( direct == 1 ? from.plusMonths( 2 ).minusMinutes( 1 ) : from.minusMinutes( 1 ) );
            }
            else if( from.getDayOfWeek().getValue() == DayOfWeek.MONDAY.getValue() && from.plusDays( 7 ).minusMinutes( 1 ).compareTo(to)==0)
            {
                setDateFrom( direct == 1 ? from.plusDays( 7 ) : from.minusDays( 7 ) );
                setDateTo( direct == 1 ? to.plusDays(  7 ) : to.minusDays( 7 ) );

            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                     && from.getDayOfMonth() == to.getDayOfMonth()
                     && from.getHour() == 0 && to.getHour() == 23
                     && from.getMinute() == 0 && to.getMinute() == 59 )
            {
                // A whole day is the same date from 00:00 to 23:59. Because it needs hours 0 and
                // 23, it can never overlap the single-hour check below.
                setDateFrom( direct == 1 ? from.plusDays( 1 ) : from.minusDays( 1 ) );
                setDateTo( direct == 1 ? to.plusDays(  1 ) : to.minusDays( 1 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && from.getMinute() == 0 && to.getMinute() == 59 )
            {
                // A whole hour has the same date and hour, running from minute 00 to minute 59.
                setDateFrom( direct == 1 ? from.plusHours( 1 ) : from.minusHours( 1 ) );
                setDateTo( direct == 1 ? to.plusHours( 1 ) : to.minusHours( 1 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && from.getMinute() == to.getMinute() )
            {
                // A single-minute period, as produced by the "M01" items, has start and end in the
                // same minute.
                setDateFrom( direct == 1 ? from.plusMinutes( 1 ) : from.minusMinutes( 1 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 1 ) : to.minusMinutes( 1 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && 3*(from.getMinute()/3) == from.getMinute() && from.getMinute()+2 == to.getMinute() )
            {
                // Example: 10:45–10:47 has a start minute divisible by 3 and an end 2 minutes
                // later, so next gives 10:48–10:50. Each block check needs its own exact span, so
                // at most one of these checks can match.
                setDateFrom( direct == 1 ? from.plusMinutes( 3 ) : from.minusMinutes( 3 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 3 ) : to.minusMinutes( 3 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue()==to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && 5*(from.getMinute()/5) == from.getMinute() && from.getMinute()+4==to.getMinute() )
            {
                setDateFrom( direct == 1 ? from.plusMinutes( 5 ) : from.minusMinutes( 5 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 5 ) : to.minusMinutes( 5 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && 10*(from.getMinute()/10) == from.getMinute() && from.getMinute()+9 == to.getMinute() )
            {
                setDateFrom( direct == 1 ? from.plusMinutes( 10 ) : from.minusMinutes( 10 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 10 ) : to.minusMinutes( 10 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && 15*(from.getMinute()/15) == from.getMinute() && from.getMinute()+14==to.getMinute() )
            {
                setDateFrom( direct == 1 ? from.plusMinutes( 15 ) : from.minusMinutes( 15 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 15 ) : to.minusMinutes( 15 ) );
            }
            else if( from.getYear() == to.getYear() && from.getMonthValue() == to.getMonthValue()
                    && from.getDayOfMonth() == to.getDayOfMonth()
                    && from.getHour() == to.getHour()
                    && 30*(from.getMinute()/30) == from.getMinute() && from.getMinute()+29 == to.getMinute() )
            {
                setDateFrom( direct == 1 ? from.plusMinutes( 30 ) : from.minusMinutes( 30 ) );
                setDateTo( direct == 1 ? to.plusMinutes( 30 ) : to.minusMinutes( 30 ) );
            }
        }
        else
        {
            // Both ends must be set before shifting; otherwise an error dialog reports that no
            // period is set.
            ClientUtils.showErrorMessageDialog( "Не задан период" );
        }
    }

    /**
     * The action command is the prefix followed by the time in ISO_LOCAL_DATE_TIME form, which is
     * the same formatter the shared listener uses to parse it back.
     */
    private JMenuItem getJMenuItem( String title, String prefix, LocalDateTime time, ActionListener actionListener )
    {
        JMenuItem menuItem = new JMenuItem( title);
        menuItem.setActionCommand(prefix + time.format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ));
        menuItem.addActionListener( actionListener);
        return menuItem;
    }

    private JMenu getMinuteMenu( ActionListener actionListener )
    {
        JMenu menu = new JMenu( "минуты");

        //текущая
        LocalDateTime time = LocalDateTime.now().truncatedTo( ChronoUnit.MINUTES);
        // This item gives a one-minute period at the current minute.
        menu.add( getJMenuItem( "текущая", "M01", time, actionListener) );

        menu.add( new JSeparator());

        // The block list is anchored on the current start if one is set, otherwise on the current
        // minute.
        time = getDateFrom()!=null ? getDateFrom() : time;

        menu.add( getJMenuItem( "1 минута", "M01", time, actionListener) );
        // Each block start is rounded down to a multiple of its size: minute 47 gives 45 for 3, 45
        // for 5, 40 for 10, 45 for 15 and 30 for 30.
        menu.add( getJMenuItem( "3 минуты", "M03", time.withMinute( 3*(time.getMinute()/3)), actionListener) );
        menu.add( getJMenuItem( "5 минут", "M05", time.withMinute( 5*(time.getMinute()/5)), actionListener) );
        menu.add( getJMenuItem( "10 минут", "M10", time.withMinute( 10*(time.getMinute()/10)), actionListener) );
        menu.add( getJMenuItem( "15 минут", "M15", time.withMinute( 15*(time.getMinute()/15)), actionListener) );
        menu.add( getJMenuItem( "30 минут", "M30", time.withMinute( 30*(time.getMinute()/30)), actionListener) );

        return menu;
    }

    private JMenu getHourMenu( ActionListener actionListener )
    {
        JMenu menu = new JMenu( "час");

        //текущая
        LocalDateTime time = LocalDateTime.now().withMinute(0).truncatedTo( ChronoUnit.MINUTES);
        // "Current" is now with its minutes zeroed and truncated to the minute, so at 14:37 this
        // item starts at 14:00.
        menu.add( getJMenuItem( "текущий", "h", time, actionListener) );
        //предыдущий
        time = time.minusHours( 1 );
        menu.add( getJMenuItem( "предыдущий", "h", time, actionListener) );

        menu.add( new JSeparator());

        // The 24 hour items from 00 to 23 cover the date of the current start, or the date of the
        // fallback time when no start is set.
        time = getDateFrom()!=null ? getDateFrom().withMinute( 0) : time;
        time = time.withHour(0);
        for (int h = 0; h < 24; h++)
        {
            menu.add( getJMenuItem( (h < 10 ? "0" : "") + h, "h", time, actionListener) );
            time = time.plusHours( 1 );
        }

        return menu;
    }

    private JMenu getDayMenu( ActionListener actionListener )
    {
        JMenu menu = new JMenu( "день");

        //текущая
        LocalDateTime time = LocalDateTime.now().withHour(0).truncatedTo( ChronoUnit.HOURS);
        // withHour(0) followed by truncation to hours gives today at midnight.
        menu.add( getJMenuItem( "текущий", "d", time, actionListener) );
        //предыдущий
        time = time.minusDays( 1 );
        menu.add( getJMenuItem( "предыдущий", "d", time, actionListener) );

        menu.add( new JSeparator());

        time = getDateFrom()!=null ? getDateFrom().withMinute( 0).withHour( 0) : time;
        // The day list begins at day 1 of the month of the current start (or of today) and adds
        // one day per item.
        time = time.withDayOfMonth(1);
        for (int d = 1; d < 32; d++)
        {
            menu.add( getJMenuItem( (d < 10 ? "0" : "") + d, "d", time, actionListener) );
            time = time.plusDays( 1 );
        }

        return menu;
    }

    private JMenu getWeekMenu( ActionListener actionListener )
    {
        JMenu menu = new JMenu( "неделя");

        //текущая
        LocalDateTime time = LocalDateTime.now().with( ChronoField.DAY_OF_WEEK, 1 ).truncatedTo( ChronoUnit.DAYS);
        // with(DAY_OF_WEEK, 1) moves to Monday of the current ISO week, truncated to midnight.
        // This menu has only current and previous items, with no anchored list.
        menu.add( getJMenuItem( "текущая", "w", time, actionListener) );
        //предыдущий
        time = time.minusWeeks( 1 );
        menu.add( getJMenuItem( "предыдущая", "w", time, actionListener) );
        return menu;
    }

    private JMenu getMonthMenu( ActionListener actionListener )
    {
        JMenu menu = new JMenu( "месяц");

        //текущая
        LocalDateTime time = LocalDateTime.now().withDayOfMonth(1).truncatedTo( ChronoUnit.DAYS);
        // The first day of the current month at midnight.
        menu.add( getJMenuItem( "текущий", "m", time, actionListener) );
        //предыдущий
        time = time.minusMonths( 1 );
        menu.add( getJMenuItem( "предыдущий", "m", time, actionListener) );

        menu.add( new JSeparator());

        time = getDateFrom()!=null ? getDateFrom().withMinute( 0).withHour( 0).withDayOfMonth(1) : time;
        // The twelve month items run from January to December of the current start's year, or of
        // the current year when no start is set.
        time = time.withMonth(1);
        for (int m = 1; m < 13; m++)
        {
            menu.add( getJMenuItem( (m < 10 ? "0" : "") + m, "m", time, actionListener) );
            time = time.plusMonths( 1 );
        }

        return menu;
    }

    /**
     * Either end may be null when its picker is empty.
     */
    public PeriodWithTime getPeriod()
    {
        return new PeriodWithTime( getDateFrom(), getDateTo() );
    }

    /**
     * A null period clears both pickers, and each setter still fires its own property change.
     */
    public void setPeriod( PeriodWithTime period )
    {
        if( period != null )
        {
            setDateFrom( period.getLocalDateTimeFrom() );
            setDateTo( period.getLocalDateTimeTo() );
        }
        else
        {
            setDateFrom( null );
            setDateTo( null );
        }
    }

    public void setDateFrom( LocalDateTime date )
    {
        // The old value is read before the picker is updated so that the event carries the change.
        // firePropertyChange sends nothing when the old and new values are equal and both
        // non-null.
        LocalDateTime oldValue = dateFrom.getLocalDateTime();
        dateFrom.setLocalDateTime( date );
        firePropertyChange( "dateFrom", oldValue, date );
    }

    public void setDateTo( LocalDateTime date )
    {
        LocalDateTime oldValue = dateTo.getLocalDateTime();
        dateTo.setLocalDateTime( date );
        firePropertyChange( "dateTo", oldValue, date );
    }

    /**
     * The value is read from the picker on every call, and the panel keeps no copy of it.
     */
    public LocalDateTime getDateFrom()
    {
        return dateFrom.getLocalDateTime();
    }

    public LocalDateTime getDateTo()
    {
        return dateTo.getLocalDateTime();
    }

    @Override
    public void addPropertyChangeListener( PropertyChangeListener listener )
    {
        super.addPropertyChangeListener( listener );
    }
}
