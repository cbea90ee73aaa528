/*
 * Top-level tab for web personal cabinet settings; it holds five configuration panels in a tabbed
 * pane and hands itself to each so they can reach the shared BGWebService. Tab switches and the
 * toolbar's refresh, new, edit and delete actions are forwarded by name to the panel currently
 * shown, which is cast to BGUPanel.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;

public class WebMenuEditor extends BGUTabPanel
{
    public static final String TAB_ID = "webmenu";

    /**
     * Stays null until the first getWebService() call.
     */
    private BGWebService webService = null;

    private JTabbedPane tabbedPane = new JTabbedPane();
    private WebMenuTreeEditor webMenuTreeEditor = new WebMenuTreeEditor(this);
    private WebAuthModeConfig webAuthModeConfig = new WebAuthModeConfig(this);
    private WebMenuDefaultEditor webMenuDefaultEditor = new WebMenuDefaultEditor(this);
    private WebContractSearchConfig webContractSearchConfig = new WebContractSearchConfig(this);
    private WebLimitManageConfig webLimitManageConfig = new WebLimitManageConfig(this);

    public WebMenuEditor()
    {
        super(new ClientContext("admin", 0, 0, WebMenuEditor.class.getPackage().getName() + ".setup"), TAB_ID, "Настройка Личного кабинета (web)");
    }

    @Override
    protected void jbInit() throws Exception
    {
        tabbedPane.add(webMenuTreeEditor, "Редактор web-меню");
        tabbedPane.add(webAuthModeConfig, "Настройка режимов авторизации");
        tabbedPane.add(webMenuDefaultEditor, "Редактор параметров по умолчанию");
        tabbedPane.add(webContractSearchConfig, "Настройка поиска договоров");
        tabbedPane.add(webLimitManageConfig, "Настройка управления лимитом");
        // Switching tabs refreshes the newly shown panel so it loads its data; the call below does
        // the same for the first tab.
        tabbedPane.addChangeListener(e -> performAction("refresh"));

        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        performAction("refresh");
    }

    protected BGWebService getWebService()
    {
        // Looked up from the client context once, then cached in the field.
        if (webService == null)
            webService = getContext().getWebService(BGWebService.class);

        return webService;
    }

    @Override
    protected void initActions()
    {
        // Each action runs the action of the same name on the selected tab.
        new BGActionRefresh(e -> (((BGUPanel) tabbedPane.getSelectedComponent())).performAction("refresh"));
        new BGActionNew(e -> (((BGUPanel) tabbedPane.getSelectedComponent())).performAction("new"));
        new BGActionEdit(e -> (((BGUPanel) tabbedPane.getSelectedComponent())).performAction("edit"));
        new BGActionDelete(e -> (((BGUPanel) tabbedPane.getSelectedComponent())).performAction("delete"));
    }
}
