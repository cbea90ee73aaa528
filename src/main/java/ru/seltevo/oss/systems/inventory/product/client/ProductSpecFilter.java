package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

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
import ru.seltevo.oss.kernel.entity.client.filter.FilterEntityAttrAddressPanel;
import ru.seltevo.oss.kernel.entity.client.filter.FilterPanel;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Фильтр дерева спецификаций продуктов: название и период действия, а также условие по адресному
 * атрибуту продукта. Поля основной закладки создаются сразу, их значения читаются до построения
 * панели.
 */
public class ProductSpecFilter
	extends FilterPanel
{
	private final ProductSpecPanel productSpecPanel;
	private FilterEntityAttrAddressPanel addressFilter;

	final ProductSpecFilterMain mainFilter = new ProductSpecFilterMain();

	public ProductSpecFilter( ProductSpecPanel productSpecPanel, ClientContext context )
	{
		super( context );
		this.productSpecPanel = productSpecPanel;
	}

	public List<FilterEntityAttr> getFilters()
	{
		List<FilterEntityAttr> result = new ArrayList<>();
		FilterEntityAttr filterAddress = addressFilter != null ? addressFilter.getFilter() : null;
		if( filterAddress != null )
		{
			result.add( filterAddress );
		}
		return result;
	}

	@Override
	protected void initActions()
	{
		new BGDefaultAction( "clear", "X", e -> {
			mainFilter.clearFilter();
			if( addressFilter != null )
			{
				addressFilter.clearFilter();
			}
		} );

		new BGDefaultAction( "find", "Найти", e -> productSpecPanel.performAction( "refresh" ) );
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		super.jbInit();
		addressFilter = new FilterEntityAttrAddressPanel( getEntitySpecAttrMap() );

		tabbedPane.addTab( "Общее", mainFilter );
		tabbedPane.addTab( "Адрес", addressFilter );
		tabbedPane.addChangeListener( e -> {
			Component cmp = tabbedPane.getSelectedComponent();
			if( cmp instanceof BGUPanel )
				((BGUPanel)cmp).performAction( "refresh" );
		} );

		InputMap im = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK ), "find" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK ), "clear" );
	}

	class ProductSpecFilterMain
		extends BGUPanel
	{
		final BGTextField title = new BGTextField();
		final BGControlPanelPeriod period = new BGControlPanelPeriod();

		ProductSpecFilterMain()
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
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
			panel.add( new JPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			add( panel, BorderLayout.CENTER );
		}

		void clearFilter()
		{
			title.setText( "" );
			period.setDateCalendar1( null );
			period.setDateCalendar2( null );
		}

		@Override
		protected void initActions()
		{
			new BGActionRefresh( e -> {
			} );
		}
	}
}
