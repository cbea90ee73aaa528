/*
 * Swing panel that lists the load module's sources in a table and edits them in an editor placed
 * below it. setData asks the server for "SourceInfo", and setDocument turns each returned row
 * element into a SourceData bean for the table model. newItem and editItem prepare the shared
 * SourceEditor with the module and an id, then show it. Hiding the editor fires a listener that
 * calls trySetData, so the table is reloaded after every edit. deleteItem asks for confirmation,
 * sends "DeleteSource" for the selected id and then reloads.
 */
package seltevo.billing.module.services.load;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ServiceConfigSources extends ServiceConfigTabbedPanel {

    /**
     * One editor instance serves both new and existing sources; init and setId reset it before
     * each use.
     */
    private SourceEditor sourceEditor = new SourceEditor();
    private SourceTableModel sourceTableModel = new SourceTableModel();

    public ServiceConfigSources() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {

        BGUTable table = new BGUTable(sourceTableModel);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The editor starts hidden, and componentHidden fires only on a change from shown to
        // hidden, so the refresh below runs once each time the editor closes.
        sourceEditor.setVisible(false);
        sourceEditor.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                editor_componentHidden(e);
            }
        });

        setLayout(new GridBagLayout());
        // The table row has weighty 1.0 and takes all spare height, while the editor row at
        // weighty 0.0 keeps its preferred height.
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(sourceEditor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // Mouse clicks on the table that this helper handles open the selected row through
        // editItem.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
    }

    @Override
    public void setData() throws Exception {

        Request request = new Request().setModule("load").setModuleId(getModuleId()).setAction("SourceInfo");

        setDocument(getDocument(request));
    }

    @Override
    public void setDocument(Document doc) throws Exception {

        // Rows are parsed only when checkStatus accepts the response; otherwise the table keeps
        // its previous contents.
        if (ClientUtils.checkStatus(doc)) {

            List<SourceData> list = new ArrayList<SourceData>();

            // Attributes map by position: f0 is the id, f1 the title, f2 the period and f3 the
            // comment.
            for (Element item : XMLUtils.selectElements(doc, "//table/data/row")) {
                SourceData sourceData = new SourceData();

                sourceData.setId(Utils.parseInt(item.getAttribute("f0")));
                sourceData.setSourceTitle(item.getAttribute("f1"));
                sourceData.setPeriod(item.getAttribute("f2"));
                sourceData.setComment(item.getAttribute("f3"));
                list.add(sourceData);
            }
            sourceTableModel.setData(list);
        }
    }

    @Override
    public void newItem() {
        sourceEditor.init(module, getModuleId());
        // Id 0 is what separates a new source here from an existing one, which passes its real id
        // in editItem.
        sourceEditor.setId(0);
        sourceEditor.trySetData();
        sourceEditor.setVisible(true);
    }

    @Override
    public void editItem() {
        SourceData sourceData = sourceTableModel.getSelectedRow();

        // With no row selected, editing is a no-op and the editor stays hidden.
        if (sourceData == null) {
            return;
        }

        // The selected id is kept in the inherited id field as well as being passed to the editor.
        id = sourceData.getId();
        sourceEditor.init(module, getModuleId());
        sourceEditor.setId(id);
        sourceEditor.trySetData();
        sourceEditor.setVisible(true);
    }

    @Override
    public void deleteItem() {
        SourceData sourceData = sourceTableModel.getSelectedRow();

        if (sourceData == null) {
            return;
        }
        id = sourceData.getId();

        // Only an explicit Yes deletes; No or closing the dialog leaves the source untouched.
        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить источник?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            
            Request request = new Request().setModule("load").setAction("DeleteSource").setAttribute("id", id).setModuleId(getModuleId());
            // The status check's result is not used to skip the reload, so the list is refreshed
            // either way.
            ClientUtils.checkStatus(getDocument(request));
            trySetData();
        }
    }

    /**
     * Reloading here makes saved changes from the editor appear in the table.
     */
    private void editor_componentHidden(ComponentEvent e) {
        trySetData();
    }

    @SuppressWarnings("serial")
    class SourceTableModel extends BGTableModel<SourceData> {

        public SourceTableModel() {
            super(SourceTableModel.class.getName());
        }

        @Override
        protected void initColumns() {

            // Column keys such as "sourceTitle" and "period" match the SourceData property names
            // they display.
            addColumnId();
            addColumn("Название источника", 200, 200, 200, "sourceTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период", 200, 200, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Plain holder for one parsed row; it has no validation, so its fields hold whatever the
     * attributes contained.
     */
    public static class SourceData {

        private int id;
        private String sourceTitle;
        private String period;
        private String comment;

        public int getId() {
            return id;
        }

        public String getSourceTitle() {
            return sourceTitle;
        }

        public String getPeriod() {
            return period;
        }

        public String getComment() {
            return comment;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setSourceTitle(String sourceTitle) {
            this.sourceTitle = sourceTitle;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
