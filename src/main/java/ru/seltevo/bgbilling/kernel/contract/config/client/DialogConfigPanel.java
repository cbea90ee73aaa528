/*
 * Lets an operator view and edit the JSON dialog configurations of the current module, with a list
 * of dialog keys on the left and a text area on the right. The init action fills the list from
 * dialogConfigList. A double click on a key loads that dialog's text and locks the list. OK sends
 * the text with dialogConfigUpdate only after it parses as a JSON object, RESET loads the default
 * text for the same key, and CLOSE clears the editor and unlocks the list. Every service call
 * passes the module id of the client context.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.common.client.BGButtonPanel;

/**
 * Конфигурации форм контрагента
 */
public class DialogConfigPanel extends BGUTabPanel {


    // поле редактора диалоговой конфигурации
    private JTextArea dialogEditor = null;
    /**
     * Holds the KeyValue pairs from dialogConfigList; its selected value supplies the key for
     * every load, save and reset.
     */
    private JList<KeyValue> dialogList = null;
    private BGButtonPanel buttonPanel = null;


    /**
     * Service proxy shared by all handlers here; getDialogConfigService returns the same object as
     * calling get on it directly.
     */
    private BGUPanel.WebServiceHolder<DialogConfigService> dialogConfigService = new BGUPanel.WebServiceHolder<>(DialogConfigService.class, 0);

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        // The key list goes on the left and the editor on the right; weights of 1.0 with BOTH fill
        // let the split pane take the whole tab apart from the 5-pixel insets.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getEditorPanel(), 300L),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Панель со списком диалоговых конфигураций
     */
    protected JPanel getListPanel() {
        dialogList = new JList<>();
        dialogList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                KeyValue keyValue = dialogList.getSelectedValue();
                // Only a double click on a selected entry loads anything; a single click just
                // changes the selection. The false flag asks for the current configuration of that
                // key, not the default one.
                if (keyValue != null && e.getClickCount() == 2) {
                    tryCall(() -> {
                        dialogEditor.setText(getDialogConfigService().dialogConfigGet(getContext().getModuleId(), keyValue.getKey(), false));
                        // Disabling the list keeps the selection fixed, so OK and RESET act on the
                        // key whose text is shown until CLOSE enables the list again.
                        dialogList.setEnabled(false);
                    });
                }
            }
        });
        dialogList.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // With several entries selected, getSelectedValue returns the one with the lowest index,
        // so that is the key the buttons use.
        dialogList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);


        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Диалоги:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
        panel.add(new JScrollPane(dialogList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));
        return panel;

    }
    /**
     * Возвращает панель редактирования диалоговой конфигурации
     */
    protected JPanel getEditorPanel() {
        dialogEditor = new JTextArea();
        dialogEditor.setMargin(new Insets(3, 3, 3, 3));
        dialogEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

        buttonPanel = new BGButtonPanel(BGButtonPanel.OK, BGButtonPanel.RESET, BGButtonPanel.CLOSE);
        buttonPanel.addActionListener(e -> {
            String actionCommand = e.getActionCommand();
            // Read once per button press; this is the dialog key the editor text belongs to.
            KeyValue keyValue = dialogList.getSelectedValue();
            if (actionCommand.equals(BGButtonPanel.OK.getActionCommand())) {
                // проверяем текст как json
                tryCall(() -> {
                    // The parsed object is discarded and serves only as a check: a text that is
                    // not a JSON object throws here, so dialogConfigUpdate is never reached.
                    new JSONObject(dialogEditor.getText());
                    dialogConfigService.get().dialogConfigUpdate(getContext().getModuleId(), keyValue.getKey(), dialogEditor.getText());
                    dialogList.setEnabled(false);

                });
            } else if (actionCommand.equals(BGButtonPanel.RESET.getActionCommand())) {

                tryCall(() -> {
                    // The true flag fetches the default configuration of the key; it replaces the
                    // editor text but is saved only when OK is pressed.
                    dialogEditor.setText(dialogConfigService.get().dialogConfigGet(getContext().getModuleId(), keyValue.getKey(), true));
                    dialogList.setEnabled(false);

                });
            } else if (actionCommand.equals(BGButtonPanel.CLOSE.getActionCommand())) {
                // Discards any unsaved text and unlocks the list so another dialog can be opened.
                dialogEditor.setText("");
                dialogList.setEnabled(true);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        // Grid row -1 is GridBagConstraints.RELATIVE, so the label, editor and buttons stack top
        // to bottom in the order they are added; only the editor has vertical weight and takes the
        // extra height.
        panel.add(new JLabel("Редактор:"), new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
        panel.add(new JScrollPane(dialogEditor), new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(buttonPanel, new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
        return panel;
    }

    // геттер для пользования сервисом
    protected DialogConfigService getDialogConfigService() {
        return dialogConfigService.get();
    }

    @Override
    protected void initActions() {
        // Opening the tab performs the initKeyList action below, which fills the list.
        new BGActionInit(e -> performAction("initKeyList"));
        new BGActionRefresh(e -> {

        });

        new DefaultAction("initKeyList", "R") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Each run builds a fresh model and swaps it in whole, so entries from an earlier
                // load never remain; an empty result leaves an empty list.
                List<KeyValue> keys = dialogConfigService.get().dialogConfigList(getContext().getModuleId());
                DefaultListModel<KeyValue> listModel = new DefaultListModel<>();
                for (KeyValue keyValue : keys) listModel.addElement(keyValue);
                dialogList.setModel(listModel);
            }
        };
    }
}
