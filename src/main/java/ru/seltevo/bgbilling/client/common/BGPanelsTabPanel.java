package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Вкладка области: панели области (BGPanel, BGUPanel) на своих закладках. Панель закладки
 * загружается при первом выборе закладки, команды панели инструментов получает выбранная панель.
 */
public abstract class BGPanelsTabPanel
    extends BGTabPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();
    private Set<Component> loaded = new HashSet<>();

    public BGPanelsTabPanel( String tabID, String tabTitle, String module )
    {
        super( tabID, tabTitle );
        this.module = module;

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.addChangeListener( e -> load( false ) );
    }

    /**
     * Добавляет панель закладкой; первая добавленная загружается сразу.
     */
    protected void addPanel( String title, JPanel panel )
    {
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).init( module, getModuleId() );
        }
        tabbedPane.addTab( title, panel );
        load( false );
    }

    /**
     * Загрузка данных выбранной панели: один раз или, при refresh, заново.
     */
    private void load( boolean refresh )
    {
        Component panel = tabbedPane.getSelectedComponent();
        if( panel == null || !loaded.add( panel ) && !refresh )
        {
            return;
        }
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).trySetData();
        }
        else if( panel instanceof BGUPanel )
        {
            ((BGUPanel)panel).performAction( null, "refresh", "refresh" );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        Component panel = tabbedPane.getSelectedComponent();
        String command = e.getActionCommand();
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).actionPerformed( e );
        }
        else if( "refresh".equals( command ) )
        {
            load( true );
        }
        else if( panel instanceof BGUPanel )
        {
            ((BGUPanel)panel).performAction( command.replace( "Item", "" ) );
        }
    }
}
