/*
 * Shows a modal dialog that asks for a login and password for a server whose title and URL come
 * from a DBInfo object. The caller builds the dialog, passes in DBInfo with setDbInfo, can prefill
 * the credentials with setData, and then shows it. OK runs performConnect, which checks the input,
 * writes the login and password back into the same DBInfo, sets the inherited result to "ok" and
 * disposes the dialog. Cancel sets "cancel" and disposes. Because the window's close button does
 * nothing, only these two buttons end the dialog.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.admin.DBInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;

@SuppressWarnings("serial")
public class UserAuthR extends BGDialog {
    /**
     * The title and URL fields are made read-only in getConnectPanel and are filled only by
     * setDbInfo.
     */
    private BGTextField serverTitle = new BGTextField();
    private BGTextField serverURL = new BGTextField();
    private BGTextField userLogin = new BGTextField();
    private JPasswordField userPswd = new JPasswordField();

    private BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();

    /**
     * Holds both the input (server title and URL) and the output (login and password written on
     * OK); the dialog changes this same object in place.
     */
    private DBInfo dbInfo = null;

    /**
     * If jbInit fails, the error is shown and the dialog is still packed and centred, so a
     * part-built window can still appear.
     */
    public UserAuthR() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        pack();
        moveWindowToCenterScreen();
    }

    public DBInfo getDbInfo() {
        return dbInfo;
    }

    /**
     * A null argument clears the stored object but leaves the title and URL fields showing their
     * previous text.
     */
    public void setDbInfo(DBInfo dbInfo) {
        this.dbInfo = dbInfo;
        if (dbInfo != null) {
            this.serverTitle.setText(dbInfo.getDbServerTitle());
            this.serverURL.setText(dbInfo.getDbServerURL());
        }
    }

    /**
     * Kept apart from setDbInfo so the caller decides whether the stored login and password are
     * prefilled; calling it before setDbInfo does nothing.
     */
    public void setData() {
        if (dbInfo != null) {
            this.userLogin.setText(dbInfo.getDbServerLogin());
            this.userPswd.setText(dbInfo.getDbServerPassword());
        }
    }

    private void jbInit() throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        // The title-bar close button is ignored, so the result is only set through
        // okCancelPanelActionPerformed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Modal, so a caller's setVisible(true) blocks until OK or Cancel hides the dialog, and
        // the caller can then read the result and getDbInfo.
        setModal(true);
        setResizable(false);
        setTitle("Авторизация");

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                this_windowOpened(e);
            }
        });
        okCancelPanel.addActionListener(e -> okCancelPanelActionPerformed(e));

        getContentPane().add(
                getConnectPanel(),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(10, 10, 0, 10), 0, 0));
        getContentPane().add(
                okCancelPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 10, 10, 10), 0, 0));
        // при нажатии на Enter - выбор кнопки ОК
        getRootPane().setDefaultButton(okCancelPanel.getButtonOk());
    }

    /**
     * Compares the event's command with the panel's OK and CANCEL commands; a failed check in
     * performConnect leaves the dialog open for another try.
     */
    private void okCancelPanelActionPerformed(ActionEvent e) {
        if (BGButtonPanel.OK.getActionCommand().equals(e.getActionCommand())) {
            if (performConnect()) {
                this.result = "ok";
                setVisible(false);
                dispose();
            }
        } else if (BGButtonPanel.CANCEL.getActionCommand().equals(e.getActionCommand())) {
            this.result = "cancel";
            setVisible(false);
            dispose();
        }
    }

    /**
     * Validates in order: login, then password length, then dbInfo. The first failure returns
     * false, and only the first two show a message. On success the untrimmed login and the
     * password array are stored in dbInfo.
     */
    private boolean performConnect() {
        String login = userLogin.getText();
        // A login of only spaces counts as empty because it is trimmed before the length check.
        if (login == null || login.trim().length() == 0) {
            ClientUtils.showErrorMessageDialog("Не введен ЛОГИН");
            return false;
        }

        char[] pswd = userPswd.getPassword();
        // A password of four characters is rejected and one of five passes; this code checks no
        // upper bound.
        if (pswd == null || pswd.length < 5) {
            ClientUtils.showErrorMessageDialog("Пароль должен содерж" +
                    "ать от 5 до 15 символов");
            return false;
        }

        // With no DBInfo there is nowhere to store the credentials, so OK leaves the dialog open
        // without a message.
        if (dbInfo == null) {
            return false;
        }

        dbInfo.setDbServerLogin(login);
        dbInfo.setDbServerPassword(pswd);

        return true;
    }

    /**
     * Focus is requested once the window has opened, because requestFocusInWindow only works on a
     * component that is showing.
     */
    private void this_windowOpened(WindowEvent e) {
        userLogin.requestFocusInWindow();
    }

    private JPanel getConnectPanel() {

        // чтобы текстовые поля не изменялись
        serverTitle.setColumns(30);
        // The background is read before setEditable(false) and set again afterwards, so the
        // read-only fields keep the colour of an editable field.
        Color defaultColor = serverTitle.getBackground();
        serverTitle.setEditable(false);
        serverTitle.setBackground(defaultColor);
        serverURL.setEditable(false);
        serverURL.setBackground(defaultColor);

        JPanel jPanel = new JPanel(new GridBagLayout());

        // Each label and its field share a row; the field's gridy++ moves the next pair down one
        // row after it is placed.
        int gridy = 0;
        jPanel.add(new JLabel("Название:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(serverTitle, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        jPanel.add(new JLabel("Сервер:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(serverURL, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        jPanel.add(new JLabel("Логин:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(userLogin, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        jPanel.add(new JLabel("Пароль:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        // The password field spans two columns and fills both ways, unlike the other fields, which
        // only stretch horizontally.
        jPanel.add(userPswd, new GridBagConstraints(1, gridy++, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        return jPanel;
    }

}
