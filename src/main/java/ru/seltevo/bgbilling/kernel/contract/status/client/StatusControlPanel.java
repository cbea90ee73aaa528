package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Панель смены статуса: статус, период действия (с - обязательно, по - необязательно),
 * комментарий и (если включена) кнопка "Изменить", нажатие которой передаётся слушателям
 * {@link #addActionListener(ActionListener)}.
 */
public class StatusControlPanel
	extends JPanel
{
	public static final String ACTION_CHANGE = "changeStatus";

	private BGUComboBox<Status> statuses = new BGUComboBox<>();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private JTextField comment = new JTextField( 20 );
	private JButton changeButton = new JButton( "Изменить" );

	public StatusControlPanel()
	{
		this( true );
	}

	/**
	 * @param showButton показывать кнопку "Изменить"
	 */
	public StatusControlPanel( boolean showButton )
	{
		super( new GridBagLayout() );

		period.setDateFrom( new Date() );

		changeButton.setActionCommand( ACTION_CHANGE );
		changeButton.addActionListener( e -> fireActionPerformed( e ) );
		changeButton.setVisible( showButton );

		add( new JLabel( "Статус:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( statuses, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( period, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Комментарий:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( comment, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( changeButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public void addActionListener( ActionListener listener )
	{
		listenerList.add( ActionListener.class, listener );
	}

	public void removeActionListener( ActionListener listener )
	{
		listenerList.remove( ActionListener.class, listener );
	}

	private void fireActionPerformed( ActionEvent e )
	{
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, e.getActionCommand() );
		for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
		{
			listener.actionPerformed( event );
		}
	}

	/**
	 * Список статусов для выбора; может вызываться не из потока Swing.
	 */
	public void setStatusList( List<Status> statusList )
	{
		Runnable fill = () -> {
			int selectedId = getStatusId();
			statuses.setData( statusList != null ? new ArrayList<>( statusList ) : new ArrayList<>() );
			for( int i = 0; i < statuses.getItemCount(); i++ )
			{
				if( statuses.getItemAt( i ).getId() == selectedId )
				{
					statuses.setSelectedIndex( i );
				}
			}
		};
		if( SwingUtilities.isEventDispatchThread() )
		{
			fill.run();
		}
		else
		{
			SwingUtilities.invokeLater( fill );
		}
	}

	/**
	 * Код выбранного статуса или 0, если статус не выбран.
	 */
	public int getStatusId()
	{
		Status status = statuses.getSelectedItem();
		return status != null ? status.getId() : 0;
	}

	public Date getDateFrom()
	{
		return period.getDateFrom();
	}

	public Date getDateTo()
	{
		return period.getDateTo();
	}

	public String getComment()
	{
		return comment.getText().trim();
	}
}
