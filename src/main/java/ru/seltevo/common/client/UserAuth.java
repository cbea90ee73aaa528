package ru.seltevo.common.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Диалог авторизации с выбором сервера из списка известных серверов.
 */
@SuppressWarnings("serial")
public class UserAuth extends BGDialog {
    private JComboBox<DBInfo> servers = new JComboBox<>();
    private BGTextField serverURL = new BGTextField();
    private BGTextField userLogin = new BGTextField();
    private JPasswordField userPswd = new JPasswordField();

    private BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();

    private DBInfo dbInfo = null;

    public UserAuth() {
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

    public void setDbInfo(DBInfo dbInfo) {
        this.dbInfo = dbInfo;
        if (dbInfo != null) {
            DefaultComboBoxModel<DBInfo> model = (DefaultComboBoxModel<DBInfo>) servers.getModel();
            if (model.getIndexOf(dbInfo) < 0) {
                model.addElement(dbInfo);
            }
            servers.setSelectedItem(dbInfo);
            serverURL.setText(dbInfo.getDbServerURL());
        }
    }

    /**
     * Выбор сервера в списке по ключу.
     */
    public void setSelectedDB(String key) {
        if (key == null) {
            return;
        }
        for (int i = 0; i < servers.getItemCount(); i++) {
            DBInfo info = servers.getItemAt(i);
            if (key.equals(info.getDbServerKey())) {
                servers.setSelectedIndex(i);
                return;
            }
        }
    }

    @Override
    public void setData() {
        if (dbInfo != null) {
            userLogin.setText(dbInfo.getDbServerLogin());
            userPswd.setText(dbInfo.getDbServerPassword());
        }
    }

    private void jbInit() throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        setModal(true);
        setResizable(false);
        setTitle("Авторизация");

        DefaultComboBoxModel<DBInfo> model = new DefaultComboBoxModel<>();
        for (DBInfo info : DBInfoManager.getManager().getInfoLists()) {
            model.addElement(info);
        }
        servers.setModel(model);
        servers.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof DBInfo ? ((DBInfo) value).getDbServerTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        servers.addActionListener(e -> serverSelected());

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (userLogin.getText().length() == 0) {
                    userLogin.requestFocusInWindow();
                } else {
                    userPswd.requestFocusInWindow();
                }
            }
        });
        okCancelPanel.addActionListener(e -> okCancelPanelActionPerformed(e));

        getContentPane().add(getConnectPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        getContentPane().add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_END,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        getRootPane().setDefaultButton(okCancelPanel.getButtonOk());
        if (servers.getItemCount() > 0) {
            serverSelected();
        }
    }

    private void serverSelected() {
        DBInfo info = (DBInfo) servers.getSelectedItem();
        if (info != null && info != dbInfo) {
            dbInfo = info;
            serverURL.setText(info.getDbServerURL());
            setData();
        }
    }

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

    private boolean performConnect() {
        if (dbInfo == null) {
            ClientUtils.showErrorMessageDialog("Не выбран сервер");
            return false;
        }
        String login = userLogin.getText();
        if (login == null || login.trim().length() == 0) {
            ClientUtils.showErrorMessageDialog("Не введен ЛОГИН");
            return false;
        }
        char[] pswd = userPswd.getPassword();
        if (pswd == null || pswd.length < 5) {
            ClientUtils.showErrorMessageDialog("Пароль должен содержать от 5 до 15 символов");
            return false;
        }
        dbInfo.setDbServerLogin(login);
        dbInfo.setDbServerPassword(pswd);
        return true;
    }

    private JPanel getConnectPanel() {
        serverURL.setColumns(30);
        serverURL.setEditable(false);

        JPanel jPanel = new JPanel(new GridBagLayout());
        int gridy = 0;
        jPanel.add(new JLabel("Сервер:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(servers, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(new JLabel("Адрес:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(serverURL, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(new JLabel("Логин:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(userLogin, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(new JLabel("Пароль:"), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(userPswd, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        return jPanel;
    }
}
