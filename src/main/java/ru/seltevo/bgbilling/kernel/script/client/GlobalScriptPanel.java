/*
 * Shows global script links (id, title, class) in a single-selection table, with a hidden editor
 * form below it for creating, changing, deleting and running them. The outer refresh loads the
 * links from GlobalScriptService and then refreshes the editor, which configures its class chooser
 * with the interface and superclass names the service reports. The editor keeps the link being
 * worked on in current. New and edit set it and open the form; OK copies title and class into it,
 * saves it, closes the form and refreshes the table. Execute runs a saved link and shows the
 * returned text, and delete removes the selected link on the server.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class GlobalScriptPanel
    extends BGUPanel
{
    private GlobalScriptLinkTableModel model = new GlobalScriptLinkTableModel(GlobalScriptPanel.class.getName());
    /**
     * One editor instance is reused for every create and edit; its state lives in its current
     * field.
     */
    private GlobalScriptEditor scriptEditor = new GlobalScriptEditor();

    @Override
    protected void jbInit()
    {
        BGUTable table = new BGUTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        BGEditor editor = new BGEditor();
        editor.addForm(BGSwingUtilites.wrapBorder(scriptEditor, "Редактор"));
        editor.setVisible(false);

        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Vertical weight 0 keeps the editor at its natural height, so the table takes all
        // remaining space.
        add(editor, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        BGSwingUtilites.handleEdit(table, this, "edit");
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh(e -> {
            // The table is loaded first, then the editor refresh reloads the class chooser
            // settings.
            model.setData(getContext().getPort(GlobalScriptService.class).getGlobalScriptLinkList());
            scriptEditor.performAction("refresh");
        });
    }

    private class GlobalScriptLinkTableModel
        extends BGTableModel<GlobalScriptLink>
    {
        public GlobalScriptLinkTableModel(String id)
        {
            super(id);
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // The property names title and className must match GlobalScriptLink's getTitle and
            // getClassName accessors.
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Класс", -1, -1, -1, "className", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    private class GlobalScriptEditor
        extends BGUPanel
    {
        private static final String EXECUTE = "execute";

        /**
         * Null until new or edit runs; ok and execute read it without a null check, so one of
         * those must run first.
         */
        private GlobalScriptLink current;
        private BGTextField titleField = new BGTextField(50);
        private DynamicClassChooser chooser = new DynamicClassChooser(false, 1);
        private JButton execute = new JButton("Выполнить сейчас");
        private JTextArea logArea = new JTextArea();
        private JScrollPane logAreaPane = new JScrollPane(logArea);

        @Override
        protected void jbInit()
        {
            // Two equal columns: the title, run button and log on the left, the class chooser on
            // the right.
            setLayout(new GridLayout(1, 2));

            add(getLeftPanel());
            add(getClassPanel());

            // The button goes through performAction, so a click runs the same execute
            // DefaultAction as a toolbar invocation.
            execute.addActionListener(e -> performAction(EXECUTE));
        }

        private JPanel getLeftPanel()
        {
            logArea.setEditable(false);
            // Preferred and minimum sizes keep the result log at least 200 pixels tall in the grid
            // layout.
            logAreaPane.setPreferredSize(new Dimension(100, 200));
            logAreaPane.setMinimumSize(new Dimension(100, 200));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));
            panel.add(titleField, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0, 0));
            panel.add(execute, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,15,5), 0, 0));
            panel.add(new JLabel("Результат выполнения: "), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(logAreaPane, new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
            return panel;
        }

        private JPanel getClassPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Класс: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(chooser, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
            return panel;
        }

        @Override
        protected void initActions()
        {
            new AbstractBGUPanel.BGActionRefresh(e -> {
                // Both names are set on the chooser before its own refresh, so that refresh runs
                // with the values the service currently reports.
                chooser.setIfaceName(getContext().getPort(GlobalScriptService.class).getInterfaceName());
                chooser.setSuperclassName(getContext().getPort(GlobalScriptService.class).getSuperclassName());
                chooser.performAction("refresh");
            });

            new AbstractBGUPanel.BGActionNew(e -> {
                // A fresh link starts with a blank title, the chooser's first class and an empty
                // log, then the form opens.
                current = new GlobalScriptLink();
                titleField.setText("");
                chooser.setSelectedIndex(0);
                logArea.setText("");
                performActionOpen();
            });

            new AbstractBGUPanel.BGActionEdit(e -> {
                // Reads the selection from the outer table model; with no row selected it throws a
                // message exception and the form stays closed.
                current = model.getSelectedRow();

                if(current == null)
                    throw new BGMessageException("Выберите скрипт!");

                titleField.setText(current.getTitle());
                chooser.setSelectedItem(current.getClassName());
                logArea.setText("");
                performActionOpen();
            });

            new AbstractBGUPanel.BGActionDelete(e -> {
                // With no selection nothing is deleted, but the form is still closed and current
                // is left null.
                current = model.getSelectedRow();

                if(current != null)
                {
                    getContext().getPort(GlobalScriptService.class).deleteGlobalScriptLink(current.getId());
                    GlobalScriptPanel.this.performAction("refresh");
                }

                performActionClose();
            });

            new DefaultAction("ok", "OK")
            {
                @Override
                public void actionPerformedImpl(ActionEvent actionEvent)
                    throws Exception
                {
                    // Only the class is required; a blank title passes through to the save.
                    if(Utils.isBlankString(chooser.getSelectedClass()))
                        throw new BGMessageException("Не выбран класс!");

                    current.setTitle(titleField.getText());
                    current.setClassName(chooser.getSelectedClass());

                    // The same update call saves both new and existing links; the form closes
                    // before the outer table refreshes.
                    GlobalScriptEditor.this.getContext().getPort(GlobalScriptService.class).updateGlobalScriptLink(current);

                    GlobalScriptEditor.this.performActionClose();
                    GlobalScriptPanel.this.performAction("refresh");
                }
            };

            new DefaultAction(EXECUTE, "Выполнить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent actionEvent)
                    throws Exception
                {
                    // Ids of zero or below count as unsaved, so a link must be saved with OK
                    // before it can run.
                    if(current.getId() <= 0)
                        throw new BGMessageException("Сначала сохраните скрипт!");

                    // The service's returned text replaces the whole log area on each run rather
                    // than being appended.
                    logArea.setText(GlobalScriptEditor.this.getContext().getPort(GlobalScriptService.class).executeGlobalScript(current.getId()));
                }
            };
        }
    }
}
