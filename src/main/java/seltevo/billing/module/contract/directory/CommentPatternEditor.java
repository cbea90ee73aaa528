/*
 * Shows a table of comment patterns loaded from a server directory and lets the user create, edit,
 * delete and reload them. setData sends a ListDirectory request, turns each returned row into a
 * ContractPatternItem and hands the list to the table model. actionPerformed routes the newItem,
 * editItem, deleteItem and refresh commands. The Editor dialog saves with UpdateDirectoryItem, and
 * both saving and deleting call setData again after a successful status check. Every request
 * carries the panel's module and its mode field, so all requests go to the same directory.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGBorderFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class CommentPatternEditor extends BGPanel
{
    
    /**
     * Sent as the "mode" attribute in the list, delete and update requests; the constructor sets
     * it to 17.
     */
    private int mode;
    private String nameEditor;
    private PatternTableModel patternTableModel;
    private BGUTable table; 
    
    public void init(String module, int moduleId)
    {
        super.init(module,moduleId);
    }
    
    public CommentPatternEditor()
    {   
        super();            
        patternTableModel = new PatternTableModel(PatternTableModel.class.getName());
        table = new BGUTable(patternTableModel);
        nameEditor="Справочник шаблонов комментариев";
        mode=17;
        // A layout failure is shown in an error dialog instead of being thrown, so construction
        // still completes.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    
    private void jbInit() throws Exception
    {         
        table.setBorder(BGBorderFactory.createEmptyBorder());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(nameEditor));
        
        add(new JScrollPane(table), 
            new GridBagConstraints( 0, 0, 1, 1, 1, 1,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 5, 5, 5), 0, 0));

        // Clicks handled through handleLDMouseClicked open the editor the same way as the editItem
        // command.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
    }
    
    @Override
    public void setData()
    {
        Request request = new Request().setModule(module).setAction("ListDirectory").setAttribute("mode", mode);

        Document doc = TransferManager.getDocument(request);
        // The table is refilled only when the status check passes; otherwise the rows already
        // shown stay.
        if (ClientUtils.checkStatus(doc))
            trySetDocument(doc);
    }

    @Override
    public void setDocument(Document doc) throws Exception
    {
        List<ContractPatternItem> patterns = new ArrayList<ContractPatternItem>();

        // Each row's attributes f0, f1 and f2 become the item's id, title and pattern, so a row
        // with f0="3" gives an item with id 3.
        for(Element element : XMLUtils.selectElements(doc, "//table/data/row"))
        {
            ContractPatternItem contractPattern = new ContractPatternItem();
            
            contractPattern.setId(Utils.parseInt(element.getAttribute("f0")));
            contractPattern.setTitle(element.getAttribute("f1"));
            contractPattern.setPattern(element.getAttribute("f2"));
            
            patterns.add(contractPattern);
        }

        // Replaces the model's whole content with the freshly parsed list.
        patternTableModel.setData( patterns );
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        String actionCommand = actionEvent.getActionCommand();

        if("newItem".equals(actionCommand))
        {
            newItem();
        }
        else if("editItem".equals(actionCommand))
        {
            editItem();
        }
        else if("deleteItem".equals(actionCommand))
        {
            ContractPatternItem contractPattern = patternTableModel.getSelectedRow();

            // A null selected row means nothing is selected, so deletion stops before asking for
            // confirmation.
            if(contractPattern == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления!");
                return;
            }

            if(!ClientUtils.confirmDelete(patternTableModel.getSelectedRow().getTitle()))
                return;

            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteDirectoryItem");
            request.setAttribute("mode", mode);
            // The id of the selected row tells the server which entry to remove.
            request.setAttribute("id", patternTableModel.getSelectedRow().getId());

            // If the status check fails, the method returns without reloading; on success the
            // reload drops the deleted row from the table.
            if(!ClientUtils.checkStatus(TransferManager.getDocument(request)))
                return;

            setData();
        }
        else if("refresh".equals(actionCommand))
        {
            setData();
        }
    }
    
    @Override
    public void newItem()
    {                                         
       // The new item starts with id -1 and an empty pattern, and doApply sends these values in
       // its update request.
       new Editor("Создание шаблона комментария",new ContractPatternItem()).open();               
    }
    
    @Override
    public void editItem()
    {
        // When the Optional holding the selection is empty, an error dialog is shown instead of
        // the editor.
        patternTableModel.optSelectedRow()
            .ifPresentOrElse(contractPattern -> new Editor("Редактирование шаблона комментария", contractPattern).open(),
            () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!"));
    }
    
    class PatternTableModel extends BGTableModel<ContractPatternItem>
    {
        public PatternTableModel(String name)
        {
            super(name);
        }
        
        @Override
        protected void initColumns()
        {       
            // The columns after the id column are bound by the property names "title" and
            // "pattern" to the item's getters.
            addColumnId(); 
            addColumn("Название", 150, 250, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Шаблон", 150, 150, -1, "pattern", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    public class ContractPatternItem extends IdTitle
    {
        /**
         * Starts as an empty string, so a new item shows an empty pattern field instead of null.
         */
        private String pattern = "";
        
        public ContractPatternItem()
        {
            // Every item created here starts with id -1; setDocument replaces it with the parsed
            // f0 value.
            this.id=-1;
        }

        public String getPattern()
        {
            return pattern;
        }

        public void setPattern(String pattern)
        {
            this.pattern = pattern;
        }

    }
    
    class Editor extends BGEditorDialog<ContractPatternItem>
    {
        private JTextField title = new JTextField(50);
        private JTextField pattern = new JTextField();
        
        public Editor(String title,ContractPatternItem data)
        {
            super(title,data);
        }

        @Override
        public void doDialogPanel()
        {
            // Keeps the preferred width that comes from 50 columns and fixes the height at 24
            // pixels.
            title.setPreferredSize(new Dimension(title.getPreferredSize().width, 24));

            addFieldV("Название:", title);
            addFieldV("Шаблон:", pattern);
            // The fields are filled from the item the dialog was opened with, either a new blank
            // item or the selected row.
            title.setText(data.getTitle());
            pattern.setText(data.getPattern());
        }

        @Override
        public boolean doApply() throws Exception
        {
            // The title is trimmed before the check, so a title made only of spaces counts as
            // empty and the save is refused.
            if(title.getText().trim().length()==0)
            {
                ClientUtils.showErrorMessageDialog("Введите наименование");
                return false;
            }
            
            Request request = new Request();
            request.setModule(CommentPatternEditor.this.module);
            request.setAction("UpdateDirectoryItem");
            request.setAttribute("mode", CommentPatternEditor.this.mode);
            // Creation and editing use the same update request; only the id sent differs, -1 for
            // items made by newItem.
            request.setAttribute("id", data.getId());
            request.setAttribute("title", title.getText().trim());
            request.setAttribute("pattern", pattern.getText().trim());

            // The outer panel reloads its list only when the server reports success.
            if(ClientUtils.checkStatus(TransferManager.getDocument(request)))
                CommentPatternEditor.this.setData();

            return true;
        }
    }
}
