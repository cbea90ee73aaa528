package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.model.Period;

/**
 * Панель выбора периода "с ... по ..." (без рамки). Пустая дата - открытая граница периода.
 * При изменении дат рассылается свойство "date1"/"date2".
 */
public class BGControlPanelPeriodNoB
    extends JPanel
{
    private final BGCalendarButton dateButton1 = new BGCalendarButton();
    private final BGCalendarButton dateButton2 = new BGCalendarButton();

    public BGControlPanelPeriodNoB()
    {
        this( true );
    }

    /**
     * @param glue добавлять растяжку справа от полей дат
     */
    public BGControlPanelPeriodNoB( boolean glue )
    {
        super( new GridBagLayout() );
        add( new JLabel( "с" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
        add( dateButton1, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( new JLabel( "по" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 3 ), 0, 0 ) );
        add( dateButton2, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        if( glue )
        {
            add( Box.createHorizontalGlue(), new GridBagConstraints( 4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }
        dateButton1.addPropertyChangeListener( "updateCalendar", e -> firePropertyChange( "date1", null, getDateString1() ) );
        dateButton2.addPropertyChangeListener( "updateCalendar", e -> firePropertyChange( "date2", null, getDateString2() ) );
    }

    public Calendar getDateCalendar1()
    {
        Calendar calendar = dateButton1.getCalendar();
        return calendar != null ? (Calendar)calendar.clone() : null;
    }

    public Calendar getDateCalendar2()
    {
        Calendar calendar = dateButton2.getCalendar();
        return calendar != null ? (Calendar)calendar.clone() : null;
    }

    public void setDateCalendar1( Calendar calendar )
    {
        setCalendar( dateButton1, calendar, "date1" );
    }

    public void setDateCalendar2( Calendar calendar )
    {
        setCalendar( dateButton2, calendar, "date2" );
    }

    /** Дата начала в виде дд.мм.гггг (null - не задана). */
    public String getDateString1()
    {
        return dateButton1.getCalendar() != null ? dateButton1.getText() : null;
    }

    /** Дата окончания в виде дд.мм.гггг (null - не задана). */
    public String getDateString2()
    {
        return dateButton2.getCalendar() != null ? dateButton2.getText() : null;
    }

    public void setDateString1( String date )
    {
        dateButton1.setText( date != null ? date : "" );
    }

    public void setDateString2( String date )
    {
        dateButton2.setText( date != null ? date : "" );
    }

    public Date getDateFrom()
    {
        Calendar calendar = dateButton1.getCalendar();
        return calendar != null ? calendar.getTime() : null;
    }

    public Date getDateTo()
    {
        Calendar calendar = dateButton2.getCalendar();
        return calendar != null ? calendar.getTime() : null;
    }

    public void setDateFrom( Date date )
    {
        setLocalDateFrom( toLocalDate( date ) );
    }

    public void setDateTo( Date date )
    {
        setLocalDateTo( toLocalDate( date ) );
    }

    public LocalDate getLocalDateFrom()
    {
        return toLocalDate( getDateFrom() );
    }

    public LocalDate getLocalDateTo()
    {
        return toLocalDate( getDateTo() );
    }

    public void setLocalDateFrom( LocalDate date )
    {
        String old = dateButton1.getText().trim();
        dateButton1.setLocalDate( date );
        firePropertyChange( "date1", old, dateButton1.getText().trim() );
    }

    public void setLocalDateTo( LocalDate date )
    {
        String old = dateButton2.getText().trim();
        dateButton2.setLocalDate( date );
        firePropertyChange( "date2", old, dateButton2.getText().trim() );
    }

    public Period getPeriod()
    {
        return new Period( getDateFrom(), getDateTo() );
    }

    public void setPeriod( Period period )
    {
        setDateFrom( period != null ? period.getDateFrom() : null );
        setDateTo( period != null ? period.getDateTo() : null );
    }

    /** Вернуть предыдущее значение даты окончания. */
    public void undoDateCalendar2()
    {
        dateButton2.undoCalendar();
    }

    /** Вернуть предыдущее значение даты начала. */
    public void undoDateCalendar1()
    {
        dateButton1.undoCalendar();
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        dateButton1.setEnabled( enabled );
        dateButton2.setEnabled( enabled );
    }

    private void setCalendar( BGCalendarButton button, Calendar calendar, String property )
    {
        String old = button.getText().trim();
        button.setLocalDate( calendar != null ? toLocalDate( calendar.getTime() ) : null );
        firePropertyChange( property, old, button.getText().trim() );
    }

    private static LocalDate toLocalDate( Date date )
    {
        return date != null ? date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate() : null;
    }
}
