/*
 * Lists a contract's notes in a table and edits one note at a time in a panel below it, inside a
 * vertical split pane. newItem or editItem fill the shared contractNote field and the editor
 * fields, then show the editor by widening the divider. The OK action copies the fields back into
 * contractNote, saves it with contractNoteUpdate, hides the editor and reloads the table. Every
 * successful save or delete publishes an UpdateContractTreeEvent carrying this panel's module id.
 * The OK action depends on contractNote having been set by newItem or editItem first.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractSubPanel_Note extends ContractSubPanel {

    /**
     * Holds the note currently in the editor. newItem builds one that carries only the contract
     * id; editItem replaces it with a copy fetched from the service.
     */
    private ContractNote contractNote = null;

    private JPanel editPanel = new JPanel();
    private JCheckBox userVisible = new JCheckBox();
    private JTextArea noteComment = new JTextArea();
    private JSplitPane jSplitPane = new JSplitPane();
    private JTextField noteSubject = new JTextField();

    /**
     * Filled lazily by getContractNoteService and reused after the first lookup.
     */
    private ContractNoteService contractNoteService = null;

    private TableModel tableModel = new TableModel(TableModel.class.getName());
    protected BGUTable itemsTable = new BGUTable(tableModel);
    private BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();

    public ContractSubPanel_Note() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // With single selection, getSelectedRow and optSelectedRow refer to exactly one note.
        itemsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        itemsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // A double left click on a row opens that note in the editor, the same as
                // editItem.
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2) {
                    editItem();
                }
            }
        });

        // события нажатий кнопок
        okCancelPanel.addActionListener(e -> BGControlPanel_102_actionPerformed(e));
    }

    private void jbInit() throws Exception {
        userVisible.setText("примечание доступно пользователю");

        editPanel.setLayout(new GridBagLayout());
        // The editor starts hidden and stays hidden until newItem or editItem runs. The OK and
        // cancel actions hide it again.
        editPanel.setVisible(false);
        editPanel.setBorder(new BGTitleBorder(" Редактор "));

        editPanel.add(getSubjectPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        editPanel.add(getCommentPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        editPanel.add(userVisible, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        editPanel.add(okCancelPanel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));

        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setAutoscrolls(false);
        jSplitPane.setBorder(null);
        // While the editor is hidden, a divider size of 0 hides the splitter, so the user cannot
        // drag it. Opening the editor sets it to 5 and moves it to 150.
        jSplitPane.setDividerSize(0);
        // In a vertical split, the "left" component is the top one and "right" is the bottom one:
        // the table is above the editor.
        jSplitPane.add(new JScrollPane(itemsTable), "left");
        jSplitPane.add(editPanel, "right");
        jSplitPane.setDividerLocation(100);

        this.setLayout(new GridBagLayout());
        this.add(jSplitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getSubjectPanel() {
        noteSubject.setMinimumSize(new Dimension(4, 24));
        noteSubject.setPreferredSize(new Dimension(4, 24));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Тема "));
        panel.add(noteSubject, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    private JPanel getCommentPanel() {
        noteComment.setMargin(new Insets(3, 3, 3, 3));
        noteComment.setWrapStyleWord(true);
        noteComment.setLineWrap(true);
        noteComment.setRows(5);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Текст "));
        panel.add(new JScrollPane(noteComment), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    @Override
    public void setData() {
        try {
            // Errors are shown in a dialog instead of being thrown, so callers such as the OK
            // handler carry on after a failed reload.
            tableModel.setData(getContractNoteService().contractNoteList(getContractId(), false));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void newItem() {
        // Any note already open in the editor is dropped without a prompt, and the fields are
        // cleared for a fresh note.
        contractNote = ContractNote.builder().setContractId(getContractId()).build();

        noteComment.setText("");
        noteSubject.setText("");
        userVisible.setSelected(false);
        editPanel.setVisible(true);
        jSplitPane.setDividerLocation(150);
        jSplitPane.setDividerSize(5);
    }

    @Override
    public void editItem() {
        // Only the row's id is used. When no row is selected, nothing happens and contractNote
        // becomes null.
        contractNote = tableModel.getSelectedRow();

        if (contractNote != null) {
            try {
                contractNote = getContractNoteService().contractNoteGet(getContractId(), contractNote.getId());
                // The fetched note's date is cleared, so the object later sent by the OK action
                // carries no date.
                contractNote.setDateTime(null);

                noteSubject.setText(contractNote.getTitle());
                noteComment.setText(contractNote.getComment());
                userVisible.setSelected(contractNote.isVisible());
                editPanel.setVisible(true);
                jSplitPane.setDividerLocation(150);
                jSplitPane.setDividerSize(5);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    @Override
    public void deleteItem() {
        // Deleting is ignored while the editor is visible. Otherwise the selected note is removed
        // after confirmation, and the table is reloaded.
        if (!editPanel.isVisible()) {
            tableModel.optSelectedRow()
                    .ifPresent(c -> {
                        if (ClientUtils.confirmDelete("примечание")) {
                            tryCall(() -> {
                                getContractNoteService().contractNoteDelete(getContractId(), c.getId());
                                setData();
                                EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
                            });
                        }
                    });
        }
    }

    /**
     * "reset" only clears the fields; the editor stays open and contractNote is kept. "cancel"
     * hides the editor without touching contractNote, and the next newItem or editItem replaces it
     * anyway.
     */
    private void BGControlPanel_102_actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();

        if ("reset".equals(actionCommand)) { // очистка редактора
            noteComment.setText("");
            noteSubject.setText("");
            userVisible.setSelected(false);
        } else if ("ok".equals(actionCommand)) {
            // Subject and text are trimmed before saving. The visibility flag comes from the
            // checkbox.
            contractNote.setTitle(noteSubject.getText().trim());
            contractNote.setComment(noteComment.getText().trim());
            contractNote.setVisible(userVisible.isSelected());
            try {
                getContractNoteService().contractNoteUpdate(getContractId(), contractNote);
                // The editor is hidden only after a successful save. If the save throws, the
                // dialog appears and the user's edits stay on screen.
                jSplitPane.setDividerSize(0);
                editPanel.setVisible(false);
                setData();
                EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        } else if ("cancel".equals(actionCommand)) {
            jSplitPane.setDividerSize(0);
            editPanel.setVisible(false);
        }
    }

    private ContractNoteService getContractNoteService() {
        if (contractNoteService == null) {
            // This looks the port up without the numeric argument that the Modules panel passes to
            // getPort.
            contractNoteService = getContext().getPort(ContractNoteService.class);
        }
        return contractNoteService;
    }

    public class TableModel extends BGTableModel<ContractNote> {

        /**
         * Loaded once, when the model is built. If loading fails, the error is shown and the field
         * stays null.
         */
        Directory<UserInfo> userInfoDirectory = null;

        public TableModel(String name) {
            super(name);

            try {
                userInfoDirectory = getContext().getDirectory(UserInfo.class, 0);
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        @Override
        protected void initColumns() {
            // Each column identifier matches a ContractNote property name, and getIdentifier
            // returns it for the base getValue lookup.
            addColumn("Тема", 150, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("V", 30, 30, 30, "visible", true);
            addColumn("Дата", 100, 150, 200, "dateTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumn("Пользователь", 150, 170, 200, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }

        @Override
        public Object getValue(ContractNote contractNote, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("userId".equals(identifier)) {
                // The user column shows a name instead of the raw id. For example, user id 7 with
                // no directory entry is shown as "??? [ID#7]".
                return Optional.ofNullable(userInfoDirectory.get(contractNote.getUserId()))
                        .map(UserInfo::getName)
                        .orElse("??? [ID#" + contractNote.getUserId() + "]");
            } else {
                return super.getValue(contractNote, column);
            }
        }
    }
}
