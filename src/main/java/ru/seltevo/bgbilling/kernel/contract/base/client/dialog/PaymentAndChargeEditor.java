package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import org.bushe.swing.event.EventBus;

import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.contract.PaymentDistributePanel;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.AbstractBalanceBean;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Модальный редактор прихода (mode 0), расхода (mode 1) или возврата (mode 2) договора.
 * id -1 - новая запись. Для нового прихода договора с субдоговорами показывается панель
 * распределения платежа. Элементы плагинов точки расширения добавляются под полями.
 */
public class PaymentAndChargeEditor
    extends BGDialog
{
    public static final int MODE_PAYMENT = 0;
    public static final int MODE_CHARGE = 1;
    public static final int MODE_PAYBACK = 2;

    private final int id;
    private final int contractId;
    private final String extensionPoint;
    private int mode = MODE_PAYMENT;

    private BGCalendarButton date = new BGCalendarButton();
    private BGTextField summa = new BGTextField( 15 );
    private BGUComboBox<BalanceBaseType> type = new BGUComboBox<>();
    private JTextField comment = new JTextField( 40 );

    private JPanel fieldsPanel = new JPanel( new GridBagLayout() );
    private PaymentDistributePanel distributePanel = null;
    private BGControlPanelPluginControls pluginControls = null;

    private AbstractBalanceBean record = null;

    public PaymentAndChargeEditor( int id, int contractId, String extensionPoint )
    {
        this.id = id;
        this.contractId = contractId;
        this.extensionPoint = extensionPoint;

        setModal( true );

        summa.setHorizontalAlignment( JTextField.RIGHT );
        summa.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void insertUpdate( DocumentEvent e )
            {
                summaChanged();
            }

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                summaChanged();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                summaChanged();
            }
        } );

        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        buttons.addActionListener( e -> {
            if( OK.equals( e.getActionCommand() ) )
            {
                if( !save() )
                {
                    return;
                }
                result = OK;
            }
            else
            {
                result = CANCEL;
            }
            setVisible( false );
            dispose();
        } );

        fieldsPanel.add( new JLabel( "Дата:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        fieldsPanel.add( date, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        fieldsPanel.add( new JLabel( "Сумма:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        fieldsPanel.add( summa, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        fieldsPanel.add( new JLabel( "Тип:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        fieldsPanel.add( type, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        fieldsPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        fieldsPanel.add( comment, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

        getContentPane().setLayout( new GridBagLayout() );
        getContentPane().add( fieldsPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        if( extensionPoint != null )
        {
            pluginControls = new BGControlPanelPluginControls( extensionPoint, this );
            getContentPane().add( pluginControls, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        }
        getContentPane().add( buttons, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Режим редактора: 0 - приход, 1 - расход, 2 - возврат.
     */
    public void setMode( int mode )
    {
        this.mode = mode;
    }

    /**
     * Ставит сумму (например, задолженность из панели распределения).
     */
    public void setSumma( String value )
    {
        summa.setText( value );
    }

    private void summaChanged()
    {
        if( distributePanel != null )
        {
            distributePanel.summaChanged( summa.getText() );
        }
    }

    @Override
    public void setData()
    {
        try
        {
            List<BalanceBaseType> types = new ArrayList<>();
            if( mode == MODE_PAYMENT )
            {
                PaymentService service = getContext().getWebService( PaymentService.class, 0 );
                for( PaymentType paymentType : service.paymentTypeList( null, 0 ) )
                {
                    types.add( paymentType );
                }
                record = id > 0 ? service.paymentGet( id ) : null;
            }
            else
            {
                ChargeService service = getContext().getWebService( ChargeService.class, 0 );
                for( ChargeType chargeType : service.chargeTypeList( null, 0, mode == MODE_PAYBACK ) )
                {
                    types.add( chargeType );
                }
                record = id > 0 ? service.chargeGet( id ) : null;
            }

            List<BalanceBaseType> items = new ArrayList<>();
            for( BalanceBaseType item : types )
            {
                // в новые записи выбираются только редактируемые типы
                if( item.getEditable() || ( record != null && record.getTypeId() == item.getId() ) )
                {
                    items.add( item );
                }
            }
            type.setData( items );

            if( record != null )
            {
                date.setLocalDate( TimeUtils.convertDateToLocalDate( record.getDate() ) );
                summa.setText( record.getSum() == null ? "" : Utils.formatBigDecimalSumm( record.getSum() ) );
                comment.setText( Utils.maskNull( record.getComment() ) );
                for( int i = 0; i < type.getItemCount(); i++ )
                {
                    if( type.getItemAt( i ).getId() == record.getTypeId() )
                    {
                        type.setSelectedIndex( i );
                    }
                }
            }
            else
            {
                date.setLocalDate( LocalDate.now() );
                summa.setText( "" );
                comment.setText( "" );
            }

            // распределение нового прихода по субдоговорам
            if( mode == MODE_PAYMENT && record == null && distributePanel == null )
            {
                PaymentDistributePanel panel = new PaymentDistributePanel( PaymentDistributePanel.PAYMENT_MODE, this );
                panel.setContractId( contractId );
                panel.setData();
                if( panel.getRowCount() > 1 )
                {
                    distributePanel = panel;
                    getContentPane().add( distributePanel, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
                }
            }

            if( pluginControls != null )
            {
                pluginControls.invokeSetData();
            }
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }

        setMinimumSize( new Dimension( 450, distributePanel != null ? 400 : 200 ) );
        pack();
        moveWindowToCenterScreen();
    }

    private boolean save()
    {
        BalanceBaseType selectedType = type.getSelectedItem();
        if( selectedType == null )
        {
            ClientUtils.showErrorMessageDialog( "Выберите тип!" );
            return false;
        }
        if( date.getCalendar() == null )
        {
            ClientUtils.showErrorMessageDialog( "Укажите дату!" );
            return false;
        }
        BigDecimal sum = Utils.parseBigDecimal( summa.getText().replace( ',', '.' ).replace( " ", "" ), null );
        if( sum == null )
        {
            ClientUtils.showErrorMessageDialog( "Неверная сумма!" );
            return false;
        }

        if( pluginControls != null && !pluginControls.invokeBeforeAction( new AtomicBoolean( true ) ) )
        {
            return false;
        }

        try
        {
            if( mode == MODE_PAYMENT )
            {
                String distribution = "";
                if( distributePanel != null )
                {
                    String check = distributePanel.checkValidDistribution( sum.toPlainString() );
                    if( !"ok".equals( check ) )
                    {
                        ClientUtils.showErrorMessageDialog( check );
                        return false;
                    }
                    distribution = distributePanel.getDistribution();
                }

                Payment payment = record instanceof Payment ? (Payment) record : new Payment();
                fill( payment, selectedType, sum );
                getContext().getWebService( PaymentService.class, 0 ).paymentUpdate( payment, distribution );
            }
            else
            {
                Charge charge = record instanceof Charge ? (Charge) record : new Charge();
                fill( charge, selectedType, sum );
                charge.setPayback( mode == MODE_PAYBACK );
                getContext().getWebService( ChargeService.class, 0 ).chargeUpdate( charge );
            }
            // суммы в дереве договора изменились
            EventBus.publish( new UpdateContractTreeEvent( 0, contractId ) );
            return true;
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }

    private void fill( AbstractBalanceBean bean, BalanceBaseType selectedType, BigDecimal sum )
    {
        bean.setId( id > 0 ? id : -1 );
        bean.setContractId( contractId );
        bean.setTypeId( selectedType.getId() );
        bean.setDate( date.getCalendar().getTime() );
        bean.setSum( sum );
        bean.setComment( comment.getText() );
    }
}
