/*
 * Drives login and server switching for the desktop billing client's main window. The constructor
 * runs the first setup stage, then calls auth repeatedly until it returns null, and then runs the
 * second stage. A non-null result means the chosen connection failed, and the dialog is shown
 * again prefilled with it. Before a new server replaces the active one, its plugins are stopped
 * and the tabs are cleared; switchServer then starts plugins for the new server.
 */
package ru.seltevo.bgbilling.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.Updater;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStart;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.client.UserAuth;

public class BGClient extends BGClientBase {

    public BGClient() {
        init1(true);

        DBInfo dbInfo = null;
        // Passing the previous result back keeps the failed server and credentials selected for
        // the retry.
        do
        {
            dbInfo = auth(dbInfo);
        }
        while (dbInfo != null);

        init2();
    }

    @Override
    public DBInfo auth(DBInfo dbInfo) {
        super.auth(dbInfo);

        UserAuth userAuthDialog = new UserAuth();
        // A retry preselects the failed server; the first call falls back to the configured
        // default server, if there is one.
        if (dbInfo != null) {
            userAuthDialog.setDbInfo(dbInfo);
            userAuthDialog.setSelectedDB(dbInfo.getDbServerKey());
        } else if (dbInfoManager.getDefaultServerKey() != null)
            userAuthDialog.setSelectedDB(dbInfoManager.getDefaultServerKey());

        userAuthDialog.setData();

        // An already authorized server is reused without showing the dialog, and returning null
        // ends the constructor loop.
        if (dbInfo != null && dbInfoManager.isAutorized(dbInfo)) {
            switchServer(dbInfo);
            return null;
        }
        // On cancel the client closes only when no server is active yet; otherwise the current
        // server's status bar is restored and the session continues.
        if (userAuthDialog.showDialog().equals("cancel")) {
            DBInfo dbActive = dbInfoManager.getActiveDBInfo();
            if (dbActive == null)
                close();
            else
                try {
                    setBarData(dbActive);
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            return null;
        }

        // Plugins of the current session are stopped before the new connection is tried, so they
        // are stopped even if that connection then fails.
        if (dbInfoManager.getActiveDBInfo() != null)
            for (OnStop p : BGPluginManagerClient.getManager().getInvokeables(OnStop.class, false))
                p.onStop();

        dbInfo = userAuthDialog.getDbInfo();
        try {
            // A false result and an exception both return the entered data, which makes the
            // constructor loop show the dialog again.
            if (!dbInfoManager.connect(dbInfo)) {
                return dbInfo;
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return dbInfo;
        }

        getTabbedPane().removeAll();
        dbInfoManager.setActiveDBInfo(dbInfo);
        loadUserEmail(dbInfo);

        // The server list is saved only after a successful connection.
        BGClientRunnerUtil.saveServersConfig(dbInfoManager.getInfoLists(),
                dbInfoManager.getDefaultServerKey(), dbInfoManager.getServersListMode(),
                dbInfoManager.isAnySSL());
        try {
            return auth5(dbInfo);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return null;
        }
    }

    @Override
    public void switchServer(DBInfo dbInfo) {
        DBInfo active = dbInfoManager.getActiveDBInfo();
        // For the same server key only the status bar is refreshed, and the running plugins are
        // left alone.
        if (active != null && active.getDbServerKey().equals(dbInfo.getDbServerKey())) {
            try {
                setBarData(dbInfo);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        } else {
            if (dbInfoManager.getActiveDBInfo() != null)
                for (OnStop p : BGPluginManagerClient.getManager().getInvokeables(OnStop.class, false))
                    p.onStop();

            BGPluginManagerClient.getManager().setPluginsOnServer(dbInfoManager.getServerPluginSet());

            getTabbedPane().removeAll();
            dbInfoManager.setActiveDBInfo(dbInfo);

            try {
                addjustFrame(dbInfoManager, dbInfo);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            for (OnStart p : BGPluginManagerClient.getManager().getInvokeables(OnStart.class, false))
                p.onStart();
        }
    }

    public static void main(String[] args) {
        BGClientInit.mainInit(args);
        new BGClient();
    }

    @Override
    protected void jbInit() throws Exception {
        super.jbInit(false);
    }

    public void performUpdate(boolean force) {
        // A forced check reports even when nothing changed; an applied update closes the client,
        // since the message asks for a restart.
        if (Updater.updateModules(force)) {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Произошло обновление системы, необходимо перезапустить приложение.", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
            close(true);
        } else if (force)
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Обновления системы не произошло.");
    }
}
