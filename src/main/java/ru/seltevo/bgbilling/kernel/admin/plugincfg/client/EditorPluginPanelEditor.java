package ru.seltevo.bgbilling.kernel.admin.plugincfg.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;

/**
 * Редактор плагина: включение и конфигурация. Плагин задаётся setId, данные загружает
 * действие "refresh", сохраняет кнопка "Сохранить".
 */
public class EditorPluginPanelEditor
	extends BGUPanel
{
	private int id = -1;
	private PluginItem pluginItem;

	private final JLabel titleLabel = new JLabel();
	private final JCheckBox enabled = new JCheckBox( "Плагин включён" );
	private final JTextArea config = new JTextArea();

	public void setId( int id )
	{
		this.id = id;
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		setLayout( new GridBagLayout() );
		setBorder( new BGTitleBorder( "Настройка плагина" ) );

		JButton saveButton = new JButton( "Сохранить" );
		saveButton.addActionListener( e -> tryCall( () -> save() ) );

		JPanel top = new JPanel( new GridBagLayout() );
		top.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		top.add( enabled, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		top.add( saveButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

		add( top, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 3, 5 ), 0, 0 ) );
		add( new JScrollPane( config ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( e -> {
			pluginItem = id > 0 ? getService().getPlugin( id ) : null;
			titleLabel.setText( pluginItem != null ? pluginItem.getTitle() + " [" + pluginItem.getName() + "]" : "" );
			enabled.setSelected( pluginItem != null && pluginItem.isEnabled() );
			config.setText( pluginItem != null ? pluginItem.getConfig() : "" );
			config.setCaretPosition( 0 );
		} );
	}

	private void save()
		throws Exception
	{
		if( pluginItem == null )
		{
			return;
		}
		pluginItem.setEnabled( enabled.isSelected() );
		pluginItem.setConfig( config.getText() );
		getService().updatePlugin( pluginItem );
	}

	private PlugincfgService getService()
	{
		return getContext().getWebService( PlugincfgService.class );
	}
}
