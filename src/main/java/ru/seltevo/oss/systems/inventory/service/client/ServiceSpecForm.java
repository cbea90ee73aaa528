package ru.seltevo.oss.systems.inventory.service.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextArea;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.client.EntityAttributesForm;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Форма редактирования спецификации сервиса: название, идентификатор, период, комментарий и
 * атрибуты. Новая спецификация создаётся в выбранном узле дерева.
 */
public class ServiceSpecForm
	extends BGUPanel
{
	private final ServiceSpecPanel serviceSpecPanel;
	private final AtomicReference<ServiceSpec> currentRef = new AtomicReference<>();
	private final List<BGUPanel> panels = new ArrayList<>();

	private BGTextField title;
	private BGTextField identifier;
	private BGControlPanelPeriod period;
	private BGTextArea comment;

	public ServiceSpecForm( ServiceSpecPanel serviceSpecPanel, ClientContext context )
	{
		super( new BorderLayout(), context );
		this.serviceSpecPanel = serviceSpecPanel;
		setName( "ServiceSpecForm" );
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void jbInit()
	{
		BGSwingUtilites.wrapBorder( this, "Редактор сервиса" );

		title = new BGTextField();
		identifier = new BGTextField();
		period = new BGControlPanelPeriod();
		comment = new BGTextArea( 4, 40 );

		JPanel panel = new JPanel( new GridBagLayout() );
		BGSwingUtilites.wrapEmptyBorder( panel );
		panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		panel.add( title, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Идентификатор:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		panel.add( identifier, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
		panel.add( period, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );

		JTabbedPane pane = new JTabbedPane();
		pane.addTab( "Параметры", panel );

		BGUPanel attributesForm = new EntityAttributesForm( (AtomicReference)currentRef, getContext() );
		pane.addTab( "Атрибуты", attributesForm );
		panels.add( attributesForm );

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		okCancel.getButtonOk().addActionListener( e -> performAction( "ok" ) );
		okCancel.getButton( "cancel" ).addActionListener( e -> performActionClose() );

		add( pane, BorderLayout.CENTER );
		add( okCancel, BorderLayout.SOUTH );
	}

	@Override
	protected void initActions()
	{
		new BGActionNew( e -> {
			build();
			ServiceSpec parent = serviceSpecPanel.getServiceSpecTreeTableModel().getSelectedRow();
			ServiceSpec current = new ServiceSpec();
			current.setId( -1 );
			current.setModuleId( getContext().getModuleId() );
			current.setParentId( parent != null ? parent.getId() : 0 );
			current.setEntitySpecId( serviceSpecPanel.getEntitySpecId() );
			current.setEntityAttributes( new HashMap<>() );
			setData( current );
		} );

		new BGActionEdit( e -> {
			ServiceSpec selected = serviceSpecPanel.getServiceSpecTreeTableModel().getSelectedRow();
			// корень дерева - не спецификация, его не редактируют
			if( selected == null || selected.getId() <= 0 )
			{
				return;
			}
			build();
			ServiceSpec current = serviceSpecPanel.getServiceService().serviceSpecGet( selected.getId() );
			if( current == null )
			{
				ClientUtils.showErrorMessageDialog( "Сервис не найден" );
				return;
			}
			current.setEntitySpecId( serviceSpecPanel.getEntitySpecId() );
			setData( current );
		} );

		new DefaultAction( "ok", "Сохранить" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				if( title.getText().trim().length() == 0 )
				{
					ClientUtils.showErrorMessageDialog( "Введите название" );
					return;
				}
				ServiceSpec current = currentRef.get();
				current.setTitle( title.getText().trim() );
				current.setIdentifier( identifier.getText().trim() );
				current.setDateFrom( period.getDateFrom() );
				current.setDateTo( period.getDateTo() );
				current.setComment( comment.getText() );
				for( BGUPanel panel : panels )
				{
					if( !panel.performAction( "ok" ) )
					{
						return;
					}
				}
				serviceSpecPanel.getServiceService().serviceSpecUpdate( current );
				performActionClose();
				serviceSpecPanel.performAction( "refresh" );
			}
		};

		new BGActionDelete( e -> {
			ServiceSpec selected = serviceSpecPanel.getServiceSpecTreeTableModel().getSelectedRow();
			if( selected != null && selected.getId() > 0 && BGSwingUtilites.confirmDelete( "сервис", selected ) )
			{
				serviceSpecPanel.getServiceService().serviceSpecDelete( selected.getId() );
				serviceSpecPanel.performAction( "refresh" );
			}
		} );
	}

	private void setData( ServiceSpec current )
	{
		currentRef.set( current );
		title.setText( current.getTitle() );
		identifier.setText( current.getIdentifier() );
		period.setDateFrom( current.getDateFrom() );
		period.setDateTo( current.getDateTo() );
		comment.setText( current.getComment() );
		for( BGUPanel panel : panels )
		{
			panel.performAction( current.getId() > 0 ? "edit" : "new" );
		}
		performActionOpen();
	}
}
