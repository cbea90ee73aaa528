/*
 * Builds a settings tab with two editors for event-script functions, a Java-class list and a BGBS
 * script list, which share one set of refresh, new, edit and delete actions. The constructor
 * creates the script combo and both child panels and passes each the global flag and this panel.
 * jbInit then lays them out in one of two ways: with the global flag, inside an outer tabbed pane
 * that also holds a log tab loaded on first view; otherwise, below a script selector combo. Each
 * toolbar action checks which inner tab is selected and routes to that panel. The combo lists a
 * fixed entry with id -1 followed by the scripts fetched from EventScriptService, and each
 * selection event calls scriptFunctions.setData().
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.script.ScriptFunctions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractScriptLogPanel;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class EventScriptTabPanel
    extends BGUTabPanel
{
    public static final String TAB_ID = "script";
    public final String SCRIPT_SELECTED = "script_selected";

    protected JTabbedPane mainTabbed = new JTabbedPane();
    protected JTabbedPane classAndScriptsTabbed = new JTabbedPane();
    private ScriptFunctions scriptFunctions;
    private EventFunctionsPanel eventFunctionsPanel;
    private BGUComboBox<IdTitle> scriptCombo;
    /**
     * Picks the layout: true gives the Functions and Logs tabs with no combo, false puts the combo
     * in row 0 above the function tabs.
     */
    private boolean global;
    /**
     * Set by the change listener so the log panel is refreshed only once, on the first switch to
     * the log tab.
     */
    private boolean logWasInit = false;


    public EventScriptTabPanel()
    {
        // The no-argument form builds the non-global variant with the kernel.script context.
        this(new ClientContext("kernel.script", 0, 0, "setup"), TAB_ID, "Функции скриптов поведения", false);
    }

    protected EventScriptTabPanel(ClientContext context, String tabId, String title, boolean global)
    {
        super(context);
        setTabId(tabId);
        setTabTitle(title);

        this.global = global;

        scriptCombo = new BGUComboBox<IdTitle>();

        scriptFunctions = new ScriptFunctions(global, this);
        eventFunctionsPanel = new EventFunctionsPanel(global, this);
    }

    @Override
    protected void jbInit()
    {
        setLayout(new GridBagLayout());

        classAndScriptsTabbed.addTab("Классы Java", eventFunctionsPanel);
        classAndScriptsTabbed.addTab("Скрипты BGBS", scriptFunctions);

        // Whichever tabbed pane ends up in grid row 1: the outer Functions/Logs pane when global,
        // the inner class/script pane otherwise.
        JTabbedPane addTabbed;

        if(global)
        {
            ContractScriptLogPanel logPanel = new ContractScriptLogPanel(false);
            mainTabbed.addTab("Функции", classAndScriptsTabbed);
            mainTabbed.addTab("Логи", logPanel);
            addTabbed = mainTabbed;

            // logs are loaded only when their tab is opened the first time
            mainTabbed.addChangeListener(e -> {
                // Index 1 is the log tab only because it is added second, so reordering the addTab
                // calls would break this check.
                if(!logWasInit && mainTabbed.getSelectedIndex() == 1)
                {
                    logWasInit = true;
                    logPanel.performAction("refresh");
                }
            });
        }
        else
        {
            // Row 0 has vertical weight 0, so the combo keeps its natural height and the tabs
            // below take the spare space; in global mode row 0 stays empty.
            add(BGSwingUtilites.wrapBorder(scriptCombo, "Скрипт поведения"), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            addTabbed = classAndScriptsTabbed;
        }

        // The combo is filled and setData runs once before the listener is attached, so this first
        // fill cannot trigger the listener's reload.
        initScriptCombo();
        scriptFunctions.setData();

        scriptCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                scriptFunctions.setData();
            }
        });

        add(addTabbed, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // The Java-class list loads once at start, whichever inner tab is shown.
        eventFunctionsPanel.performAction("refresh");
    }

    @Override
    protected void initActions()
    {
        // Refresh always rebuilds the combo, but reloads the class list only when that tab is
        // showing.
        new AbstractBGUPanel.BGActionRefresh(e -> {
            initScriptCombo();

            if(classAndScriptsTabbed.getSelectedComponent() == eventFunctionsPanel)
            {
                eventFunctionsPanel.performAction("refresh");
            }
        });

        // New, edit and delete all dispatch the same way: the script tab gets direct method calls,
        // and any other selection sends the named action to the class panel.
        new AbstractBGUPanel.BGActionNew(e -> {
            if(classAndScriptsTabbed.getSelectedComponent() == scriptFunctions)
            {
                scriptFunctions.newItem();
            }
            else
            {
                eventFunctionsPanel.performAction("new");
            }
        });

        new AbstractBGUPanel.BGActionEdit(e -> {
            if(classAndScriptsTabbed.getSelectedComponent() == scriptFunctions)
            {
                scriptFunctions.editItem();
            }
            else
            {
                eventFunctionsPanel.performAction("edit");
            }
        });

        new AbstractBGUPanel.BGActionDelete(e -> {
            if(classAndScriptsTabbed.getSelectedComponent() == scriptFunctions)
            {
                scriptFunctions.deleteItem();
            }
            else
            {
                eventFunctionsPanel.performAction("delete");
            }
        });
    }

    public BGUComboBox<IdTitle> getScriptCombo()
    {
        return scriptCombo;
    }

    /**
     * Does nothing while the combo is disabled; otherwise it rebuilds the list and tries to
     * reselect the item that was chosen before the rebuild.
     */
    private void initScriptCombo()
    {
        if(scriptCombo.isEnabled())
        {
            IdTitle selected = scriptCombo.getSelectedItem();
            List<IdTitle> scripts = new ArrayList<>();
            scripts.add(new IdTitle(-1, "Общий (применяется для всех договоров)"));

            // The -1 entry is added before the fetch, so it always comes first, ahead of whatever
            // the service returns.
            tryCall(()-> scripts.addAll(getContext().getPort(EventScriptService.class).getScriptList()));

            scriptCombo.setData(scripts);
            if(selected != null)
                scriptCombo.setSelectedItem(selected);
        }
    }
}
