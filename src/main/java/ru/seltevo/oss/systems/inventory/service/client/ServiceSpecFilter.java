package ru.seltevo.oss.systems.inventory.service.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.client.filter.FilterPanel;

/**
 * Фильтр дерева спецификаций сервисов: название и период действия.
 */
public class ServiceSpecFilter
	extends FilterPanel
{
	private final ServiceSpecPanel serviceSpecPanel;

	final ServiceSpecFilterMain mainFilter = new ServiceSpecFilterMain();

	public ServiceSpecFilter( ServiceSpecPanel serviceSpecPanel, ClientContext context )
	{
		super( context );
		this.serviceSpecPanel = serviceSpecPanel;
	}

	@Override
	protected void initActions()
	{
		new BGDefaultAction( "clear", "X", e -> mainFilter.clearFilter() );
		new BGDefaultAction( "find", "Найти", e -> serviceSpecPanel.performAction( "refresh" ) );
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		super.jbInit();
		tabbedPane.addTab( "Общее", mainFilter );

		InputMap im = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK ), "find" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK ), "clear" );
	}

	class ServiceSpecFilterMain
		extends BGUPanel
	{
		final BGTextField title = new BGTextField();
		final BGControlPanelPeriod period = new BGControlPanelPeriod();

		ServiceSpecFilterMain()
		{
			super( new BorderLayout() );
		}

		@Override
		protected void jbInit()
		{
			JPanel panel = new JPanel( new GridBagLayout() );
			BGSwingUtilites.wrapEmptyBorder( panel );

			panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
			panel.add( title, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
			period.setTitleBorderName( " Период действия " );
			panel.add( period, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
			panel.add( new JPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			add( panel, BorderLayout.CENTER );
		}

		void clearFilter()
		{
			title.setText( "" );
			period.setDateFrom( null );
			period.setDateTo( null );
		}

		@Override
		protected void initActions()
		{
			new BGActionRefresh( e -> {
			} );
		}
	}
}
