/*
 * Shows the action groups from RoleService in a table and lets the user refresh, create, edit and
 * delete them. Create and edit open a dialog bound to one BGSActionGroup, while delete calls the
 * service directly. Both the dialog's save and delete end by invoking the panel's action named
 * "refresh", which reloads the whole list. The dialog loads the module's actions in the
 * background. It can also merge the actions of a finished user-action recording into the current
 * selection before the group is saved.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.bgsecure.ActionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;

public class BGSActionGroupPanel extends BGUPanel
{
    private final RoleService roleService;
    /**
     * Null until jbInit runs, which is why the refresh action and getSelectedGroup check for null
     * before using it.
     */
    private BGSActionGroupTableModel tableModel;

    public BGSActionGroupPanel(RoleService roleService)
    {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit()
            throws Exception
    {
        tableModel = new BGSActionGroupTableModel();
        final BGUTable table = new BGUTable(tableModel);
        // Binds the table to the action named "edit", so editing a row goes through the same path
        // as the edit action below.
        BGSwingUtilites.handleEdit(table, this, "edit");

        setLayout(new GridBagLayout());

        setLayout(new GridBagLayout());
        add(new JScrollPane(table),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 0), 0, 0));
    }

    @Override
    protected void initActions()
    {
        // Replaces all table rows with a fresh list from the service rather than patching single
        // rows.
        new BGActionRefresh(e ->
        {
            if (tableModel != null)
                tableModel.setData(roleService.getBGSActionGroups());
        });

        // A blank group goes through the same editor and the same updateBGSActionGroup call as an
        // existing one.
        new BGActionNew(e ->
                new BGSActionGroupEditor(new BGSActionGroup()).open());

        new BGActionEdit(e -> getSelectedGroup()
                .ifPresent(group -> new BGSActionGroupEditor(group).open()));

        // Nothing is sent without a confirmation showing the group title. The refresh sits in the
        // same tryCall block, so it runs only if the delete did not throw.
        new BGActionDelete(e -> getSelectedGroup().ifPresent(group ->
        {
            if (ClientUtils.confirmDelete(group.getTitle()))
            {
                tryCall(() ->
                {
                    roleService.deleteBGSActionGroup(group);
                    performAction("refresh");
                });
            }
        }));
    }

    private Optional<BGSActionGroup> getSelectedGroup()
    {
        // Empty both when the model is not built yet and when getSelectedRow returns null, since
        // map turns a null result into an empty Optional.
        return Optional.ofNullable(tableModel).map(model -> model.getSelectedRow());
    }

    /**
     * Edits the group object it is given in place: doApply writes the title and actions into data
     * before sending it to the service.
     */
    class BGSActionGroupEditor extends BGEditorDialog<BGSActionGroup>
    {
        private final JTextField title = new JTextField();
        private final ActionsPanel actionsPanel = new ActionsPanel();
        private final JToggleButton selectFromRecord = new JToggleButton("Выбрать из записи действий пользователей");
        /**
         * Stays false until the background load has applied the group's actions to actionsPanel.
         * Saving before that keeps the group's existing action list instead of replacing it with
         * an empty selection.
         */
        private boolean actionsLoaded = false;

        public BGSActionGroupEditor(BGSActionGroup data)
        {
            super("Редактор группы", data);
            selectFromRecord.setEnabled(false);
        }

        @Override
        public void doDialogPanel()
        {
            // Module actions are fetched off the event thread. Selecting the group's actions,
            // enabling the import toggle and setting the flag run back on it through invokeLater,
            // so the toggle can only be used once the panel holds data.
            Async.of(() ->
            {
                actionsPanel.init(BGSActionGroupPanel.this.getContext().getModule(), 0);
                actionsPanel.setData();
                SwingUtilities.invokeLater(() ->
                {
                    actionsPanel.setSelectedActions(data.getActions());
                    selectFromRecord.setEnabled(true);
                    actionsLoaded = true;
                });
            });

            panel.add(new JLabel("Название группы действий"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 3), 0, 0));
            panel.add(title,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
            panel.add(new JLabel("Выберите действия"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));
            panel.add(actionsPanel,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 3, 0, 3), 0, 0));

            // The recording section is optional. A failure here is handed to tryCall, and the
            // title and action picker above stay in place.
            tryCall(() ->
                    initRequestRecordLogPanel());

            title.setText(data.getTitle());
        }

        private void initRequestRecordLogPanel()
                throws Exception
        {
            // Keeps only logs whose end time is set, i.e. finished recordings. If none remain,
            // neither the toggle nor the import panel is added.
            List<RequestRecordLog> requestRecordLogList =
                    roleService.searchRequestRecordLogList().getList().stream()
                            .filter(rec -> rec.getEndRecordingTime() != null)
                            .collect(Collectors.toList());

            if (Utils.notEmptyCollection(requestRecordLogList))
            {
                SelectFromRecordPanel selectFromRecordPanel = new SelectFromRecordPanel(actionsPanel);

                // The toggle only shows or hides the import panel; the import itself is done by
                // that panel's button.
                selectFromRecord.addActionListener(
                        e -> selectFromRecordPanel.setVisible(selectFromRecord.isSelected())
                );
                panel.add(selectFromRecord,
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
                panel.add(selectFromRecordPanel,
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 0, 3), 0, 0));
            }
        }

        @Override
        public boolean doApply()
                throws Exception
        {
            // A blank or whitespace-only title is refused with a message, and false is returned
            // before anything is written to data.
            if (Utils.isBlankString(title.getText()))
            {
                ClientUtils.showErrorMessageDialog("Укажите название группы действий!");
                return false;
            }

            // The stored title is trimmed, so "  Admins " is saved as "Admins".
            data.setTitle(title.getText().trim());
            if (actionsLoaded)
                data.setActions(actionsPanel.getSelectedActions());

            // The dialog's result is whatever tryCallBoolean reports for the update-then-refresh
            // block, so a failing update does not trigger the refresh.
            return tryCallBoolean(() ->
            {
                roleService.updateBGSActionGroup(data);
                BGSActionGroupPanel.this.performAction("refresh");
            });
        }
    }

    /**
     * Each row is one group; its columns are the id and the left-aligned title read from the
     * "title" property.
     */
    class BGSActionGroupTableModel extends BGTableModel<BGSActionGroup>
    {
        public BGSActionGroupTableModel()
        {
            super(BGSActionGroupTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Lists the service's recording logs without the end-time filter the editor applies, and
     * copies the chosen log's actions into the shared ActionsPanel.
     */
    private final class SelectFromRecordPanel extends JPanel
    {
        public SelectFromRecordPanel(ActionsPanel actionsPanel)
        {
            setLayout(new GridBagLayout());

            RequestRecordLogTable requestRecordLogTable = new RequestRecordLogTable(getContext());
            BGButton select = new BGButton("Добавить в набор");

            select.addActionListener(e ->
            {
                RequestRecordLog log = requestRecordLogTable.getSelectedRequest();

                if (log != null)
                {
                    // Each recorded action becomes a BGSAction holding only its module id and
                    // action id.
                    Set<RecordAction> actionsFromLog = log.getActions();
                    List<BGSAction> newActions = new ArrayList<>();

                    for (RecordAction recordAction : actionsFromLog)
                    {
                        final BGSAction bgsAction = new BGSAction();
                        bgsAction.mid = recordAction.getModuleId();
                        bgsAction.actionID = recordAction.getActionId();
                        newActions.add(bgsAction);
                    }

                    // The new actions are appended to the current selection as they are and then
                    // written back, so earlier choices are kept.
                    List<BGSAction> selectedActions = actionsPanel.getSelectedActions();
                    selectedActions.addAll(newActions);

                    actionsPanel.setSelectedActions(selectedActions);

                    // The panel hides itself after a merge, but it does not change the toggle's
                    // state.
                    setVisible(false);
                }
            });

            add(new JScrollPane(requestRecordLogTable),
                    new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(select,
                    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            tryCall(() ->
                    requestRecordLogTable.setData(
                            roleService.searchRequestRecordLogList().getList()));

            // Starts hidden; only the editor's toggle makes it visible.
            setVisible(false);
        }
    }
}
