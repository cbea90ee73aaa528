/*
 * Top-level client tab for the task scheduler, holding the task list, scheduler status and
 * statistics panels in tabs, all built on this panel's context. Switching tabs triggers a refresh
 * of the newly selected panel. The toolbar's new, edit and delete actions are passed to the panel
 * of the selected tab, and are ignored for tabs that do not support them.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Основная панель для работы с сервисом планировщика задач
 */
public class SchedulerPanel
    extends BGUTabPanel
{
    public static final String TAB_ID = "scheduler";
    private BGTabbedPane tabbedPane = new BGTabbedPane();

    private SchedulerTaskPanel taskPanel;
    private SchedulerStatusPanel statusPanel;
    private SchedulerStatisticPanel statisticPanel;

    public SchedulerPanel()
    {
        // A default context for the "kernel.scheduler" module, for use when no context is
        // supplied.
        this( new ClientContext( "kernel.scheduler", 0, 0, "" ) );
    }

    public SchedulerPanel( ClientContext clientContext )
    {
        super( clientContext, TAB_ID, "Планировщик заданий" );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        taskPanel = new SchedulerTaskPanel( getContext() );
        statusPanel = new SchedulerStatusPanel( getContext() );
        statisticPanel = new SchedulerStatisticPanel( getContext() );

        tabbedPane.addTab( "Планировщик", taskPanel );
        tabbedPane.addTab( "Состояние планировщика", statusPanel );
        tabbedPane.addTab( "Статистика", statisticPanel );

        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Every tab switch fires "refresh", so the shown panel reloads its data.
        tabbedPane.addChangeListener( e -> performAction( "refresh" ) );
    }

    @Override
    protected void initActions()
    {
        // Обновление содержимого панели
        new BGActionRefresh( e -> {
            // Refresh is passed to whatever panel is selected, as long as it is a BGUPanel.
            if( tabbedPane.getSelectedTab() instanceof BGUPanel )
            {
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "refresh" );
            }
        } );
        // Создание новой задачи
        new BGActionNew( e -> {
            // "new" and "edit" apply only on the task tab; on other tabs they do nothing.
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
            {
                taskPanel.performAction( "new" );
            }
        } );
        // Редактирование задачи
        new BGActionEdit( e -> {
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
            {
                taskPanel.performAction( "edit" );
            }
        } );
        // Удаление задачи
        new BGActionDelete( e -> {
            // Delete reaches the task or status panel, depending on the selected tab. On the
            // statistics tab it does nothing.
            if( tabbedPane.getSelectedTab() instanceof SchedulerTaskPanel )
            {
                taskPanel.performAction( "delete" );
            }
            else if( tabbedPane.getSelectedTab() instanceof SchedulerStatusPanel )
            {
                statusPanel.performAction( "delete" );
            }
        } );
    }
}
