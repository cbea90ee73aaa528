/*
 * Shows the functions of one event script in a table and swaps, through a CardLayout, to a
 * FunctionEditor for creating or changing one. The script comes from the parent's combo box, or is
 * fixed to id "0" in global mode. setData asks the "FunctionTable" action for that script's rows
 * and fills the table, and hideEditor switches back to the table and reloads it. New, edit and
 * delete go to the editor while it is showing; otherwise they act on the table's selected row, and
 * a delete first asks for confirmation.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.client.EventScriptTabPanel;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class ScriptFunctions extends BGTabPanel
{
    /**
     * When true, the script id is always "0" and no combo selection is needed to load or edit.
     */
    private boolean globalScript = false;
    private FunctionEditor editor = null;
    private CardLayout cardLayout = new CardLayout();
    private BGTable table = new BGTable();
    private BGUComboBox<IdTitle> script_CB;

    public ScriptFunctions(boolean globalScript, EventScriptTabPanel parent)
    {
        super("ScriptFunctions", "Скрипты поведения");
        module = "script";
        this.globalScript = globalScript;
        // Global mode gets its own tab title and tab id, so it can sit beside the per-script tab.
        if (globalScript)
        {
            tabTitle = "Скрипт поведения глобальных событий ";
            tabID = "GlobalScriptFunctions";
        }

        // The editor must exist before jbInit, which adds it as the "editor" card; it is
        // initialised with the module and id 0.
        editor = new FunctionEditor(this);
        editor.init(module, 0);

        try
        {
            // The combo belongs to the parent and is read on each load, so a new selection there
            // takes effect on the next setData.
            this.script_CB = parent.getScriptCombo();
            // If jbInit fails, the error is shown but the constructor still sets the header and
            // loads the data.
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        table.setHeader(rb_name, moduleDoc, "function");
        setData();
    }

    private void jbInit() throws Exception
    {
        JPanel tablePanel = new JPanel(new GridBagLayout());
        tablePanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        this.setLayout(cardLayout);
        this.add(editor, "editor");
        this.add(tablePanel, "table");
        // The table card is shown first; the editor appears only through startEdit.
        cardLayout.show(this, "table");

        // Clicks on the table, as handled by handleLDMouseClicked, open the selected row in the
        // editor.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
    }

    private void startEdit(int id)
    {
        IdTitle scriptItem = script_CB.getSelectedItem();
        // Without a selected script outside global mode nothing happens, and the table stays in
        // view.
        if(scriptItem != null || globalScript)
        {
            // The id is set before the card switch and load, so trySetData reads the right
            // function; newItem passes 0.
            editor.setId(id);
            cardLayout.show(this, "editor");
            editor.trySetData();
        }
    }

    public void hideEditor()
    {
        cardLayout.show(this, "table");
        setData();
    }

    @Override
    public void setData()
    {
        // Stays null outside global mode when the combo has no selection, and then no request is
        // sent and the table keeps its old rows.
        String scriptId = null;
        if(globalScript)
        {
            scriptId = "0";
        }
        else
        {
            IdTitle scriptItem = script_CB.getSelectedItem();
            if (scriptItem != null)
            {
                scriptId = Integer.toString(scriptItem.getId());
            }
        }
        if (scriptId != null)
        {
            Request req = new Request().setModule(module).setAction("FunctionTable").setAttribute("script_id", scriptId);
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(doc))
                tryCall(() -> table.updateData(XMLUtils.selectNode(doc, "/data/table")));
        }
        // Cleared even when no request was made.
        init = false;
    }

    @Override
    public void newItem()
    {
        // While the editor is visible, the toolbar actions belong to it.
        if (editor.isShowing())
        {
            editor.newItem();
            return;
        }
        startEdit(0);
    }

    @Override
    public void editItem()
    {
        if (editor.isShowing())
        {
            editor.editItem();
            return;
        }
        startEdit(ClientUtils.getRowId(table));
    }

    @Override
    public void deleteItem()
    {
        if (editor.isShowing())
        {
            editor.deleteItem();
            return;
        }

        // A row id of 0 ends the delete without asking.
        int id = ClientUtils.getRowId(table);
        if(id == 0)
            return;

        if (JOptionPane.showConfirmDialog(BGClientBase.getFrame(),"Функция удалится вместе с бэкапами. Удалить функцию?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try
            {
                // The table reloads only after the service call returns; on an exception the error
                // is shown and the rows stay as they were.
                this.getContext().getPort(EventScriptService.class).deleteFunction(id);
                setData();
            }
            catch (Exception e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
    }

    public boolean isGlobalScript()
    {
        return globalScript;
    }
}
