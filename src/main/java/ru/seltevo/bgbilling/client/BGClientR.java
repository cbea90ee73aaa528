/*
 * Runs the client login flow, optionally starting at a server chosen from the arguments. The
 * constructor looks up the server stored under the given key and can override its login and
 * password with decoded credentials. It then tries to connect silently and runs the same auth loop
 * as the interactive client until auth returns null. Unlike that client, auth checks authorization
 * before building its dialog, shows no message for a failed connection and does not save the
 * server list.
 */
package ru.seltevo.bgbilling.client;

import seltevo.billing.module.admin.DBInfo;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerCipher;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.client.UserAuthR;

public class BGClientR extends BGClientBase {

    public BGClientR() {
        this(null, null, true);
    }

    public BGClientR(String dbInfoKey, String dbAuth, boolean showAboutDialog) {
        init1(showAboutDialog);

        DBInfo dbInfo = dbInfoManager.getInfo(dbInfoKey);
        if (dbAuth != null) {
            // The decoded value is split on tabs into login and password; the -1 limit keeps an
            // empty trailing password as its own element.
            String[] auth = BGClientRunnerCipher.cipher(dbAuth, true).split("\t", -1);
            dbInfo.setDbServerLogin(auth[0]);
            dbInfo.setDbServerPassword(auth[1]);
        }
        
        // A successful silent connection lets the first auth call find the server authorized and
        // skip the dialog. A failure is ignored, and the dialog is shown instead.
        if (dbInfo != null) {
            try {
                dbInfoManager.connect(dbInfo);
            } catch (Exception e) {
            }
        }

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

        if (dbInfo != null && dbInfoManager.isAutorized(dbInfo)) {
            try {
                switchServer(dbInfo);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return null;
        }

        UserAuthR userAuthDialog = new UserAuthR();
        if (dbInfo != null)
            userAuthDialog.setDbInfo(dbInfo);
        else if (dbInfoManager.getDefaultServerKey() != null)
            userAuthDialog.setDbInfo(dbInfoManager.getInfo(dbInfoManager.getDefaultServerKey()));
        userAuthDialog.setData();

        if ("cancel".equals(userAuthDialog.showDialog())) {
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

        if (dbInfoManager.getActiveDBInfo() != null)
            for (OnStop p : BGPluginManagerClient.getManager().getInvokeables(OnStop.class, false))
                p.onStop();

        dbInfo = userAuthDialog.getDbInfo();
        try {
            // A failed or throwing connection returns the entered data, so the loop reopens the
            // dialog.
            if (!dbInfoManager.connect(dbInfo)) {
              return dbInfo;
            }
        } catch (Exception ex) {
            return dbInfo;
        }

        getTabbedPane().removeAll();
        dbInfoManager.setActiveDBInfo(dbInfo);
        loadUserEmail(dbInfo);

        try {
            return auth5(dbInfo);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return null;
        }
    }

    public static void main(String[] args) {
        BGClientInit.mainInit(args);

        String dbInfoKey = null;
        String dbInfoAuth = null;

        // Prefixes are matched case-sensitively and the text after the seven-character prefix is
        // kept; a repeated argument overrides the earlier one.
        for (String arg : args) {
            if (arg.startsWith("dbInfo=")) {
                dbInfoKey = arg.substring(0x7);
            } else if (arg.startsWith("dbAuth=")) {
                dbInfoAuth = arg.substring(0x7);
            }
        }

        new BGClientR(dbInfoKey, dbInfoAuth, true);
    }

    @Override
    protected void jbInit() throws Exception {
        super.jbInit(true);
    }
}
