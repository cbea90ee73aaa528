package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.Period;

/**
 * Панель выбора периода с кнопками перехода к предыдущему/следующему периоду и быстрым
 * выбором недели, месяца или года. После любого изменения периода рассылается свойство "period".
 */
public class BGControlPanelPeriodNavigation
    extends JPanel
{
    private final ModelPeriod model = new ModelPeriod();
    private final BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB( false );
    private final BGNavButton prevButton = new BGNavButton( model );
    private final BGNavButton nextButton = new BGNavButton( model );
    private final BGPeriodModeButton modeButton = new BGPeriodModeButton( model );
    // даты меняются самой панелью, а не пользователем
    private boolean updating = false;

    public BGControlPanelPeriodNavigation()
    {
        super( new GridBagLayout() );
        setBorder( new BGTitleBorder( " Период " ) );

        prevButton.forward = false;
        prevButton.propertyName = "prev";
        prevButton.setIcon( ClientUtils.getIcon( "to_prev.gif" ) );
        prevButton.setToolTipText( "Предыдущий период" );
        nextButton.forward = true;
        nextButton.propertyName = "next";
        nextButton.setIcon( ClientUtils.getIcon( "to_next.gif" ) );
        nextButton.setToolTipText( "Следующий период" );
        modeButton.setToolTipText( "Выбор периода" );

        add( prevButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
        add( periodPanel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( nextButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        add( modeButton, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        add( Box.createHorizontalGlue(), new GridBagConstraints( 4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        periodPanel.addPropertyChangeListener( "date1", e -> datesChanged() );
        periodPanel.addPropertyChangeListener( "date2", e -> datesChanged() );

        prevButton.addPropertyChangeListener( "prev", e -> setPeriod( prevButton.getDateFrom(), prevButton.getDateTo() ) );
        nextButton.addPropertyChangeListener( "next", e -> setPeriod( nextButton.getDateFrom(), nextButton.getDateTo() ) );
        modeButton.addPropertyChangeListener( "setCalendar", e -> {
            if( modeButton.getDateFrom() != null && modeButton.getDateTo() != null )
            {
                setPeriod( modeButton.getDateFrom(), modeButton.getDateTo() );
            }
        } );

        syncButtons();
    }

    private void setPeriod( java.time.LocalDate dateFrom, java.time.LocalDate dateTo )
    {
        updating = true;
        try
        {
            periodPanel.setLocalDateFrom( dateFrom );
            periodPanel.setLocalDateTo( dateTo );
        }
        finally
        {
            updating = false;
        }
        syncButtons();
        firePropertyChange( "period", null, getPeriod() );
    }

    private void datesChanged()
    {
        if( updating )
        {
            return;
        }
        // период выбран вручную - сдвиг на его длину
        model.setMode( ModelPeriod.MODE_DAYS );
        syncButtons();
        firePropertyChange( "period", null, getPeriod() );
    }

    private void syncButtons()
    {
        boolean full = periodPanel.getDateCalendar1() != null && periodPanel.getDateCalendar2() != null;
        for( BGNavButton button : new BGNavButton[] { prevButton, nextButton } )
        {
            button.setDateFrom( periodPanel.getDateCalendar1() );
            button.setDateTo( periodPanel.getDateCalendar2() );
            button.setEnabled( full && isEnabled() );
        }
    }

    public void setDateFrom( Date date )
    {
        periodPanel.setDateFrom( date );
    }

    public void setDateTo( Date date )
    {
        periodPanel.setDateTo( date );
    }

    public Period getPeriod()
    {
        return periodPanel.getPeriod();
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        periodPanel.setEnabled( enabled );
        modeButton.setEnabled( enabled );
        syncButtons();
    }
}
