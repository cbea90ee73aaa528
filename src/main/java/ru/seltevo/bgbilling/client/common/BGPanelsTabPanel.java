package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Вкладка области: панели области (BGPanel, AbstractBGUPanel) на своих закладках, с контекстом
 * этой вкладки. Панель закладки загружается заново при каждом выборе закладки, команды панели
 * инструментов получает выбранная панель.
 */
public abstract class BGPanelsTabPanel
    extends BGUTabPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public BGPanelsTabPanel( String tabId, String tabTitle, String module )
    {
        super( new ClientContext( module, 0, 0, null, null ), tabId, tabTitle );

        // панели закладок берут контекст у этой вкладки, поэтому она их родитель уже при добавлении
        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        tabbedPane.addChangeListener( e -> load() );
    }

    @Override
    protected void jbInit()
    {
        load();
    }

    protected void addPanel( String title, JPanel panel )
    {
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).init( getContext().getModule(), getContext().getModuleId() );
        }
        tabbedPane.addTab( title, panel );
    }

    @Override
    protected void initActions()
    {
        new BGActionNew( e -> perform( "new", "newItem" ) );
        new BGActionEdit( e -> perform( "edit", "editItem" ) );
        new BGActionDelete( e -> perform( "delete", "deleteItem" ) );
        new BGActionRefresh( e -> load() );
    }

    /**
     * Загрузка данных выбранной панели.
     */
    private void load()
    {
        Component panel = tabbedPane.getSelectedComponent();
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).trySetData();
        }
        else if( panel instanceof AbstractBGUPanel )
        {
            ((AbstractBGUPanel<?, ?>)panel).performAction( null, "refresh", "refresh" );
        }
    }

    /**
     * Команда выбранной панели: AbstractBGUPanel - действие action, BGPanel - команда command.
     */
    private void perform( String action, String command )
    {
        Component panel = tabbedPane.getSelectedComponent();
        if( panel instanceof BGPanel )
        {
            ((BGPanel)panel).actionPerformed( new ActionEvent( panel, ActionEvent.ACTION_PERFORMED, command ) );
        }
        else if( panel instanceof AbstractBGUPanel )
        {
            ((AbstractBGUPanel<?, ?>)panel).performAction( action );
        }
    }
}
