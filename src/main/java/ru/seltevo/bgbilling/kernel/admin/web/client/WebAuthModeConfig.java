/*
 * Shows a table of web authorization modes and lets the user open an editor for a new one. The
 * table reads from a data source model keyed "WebAuthMode", which the refresh action fills through
 * the kernel context. The new action opens an inner dialog with a handler combo box, a title field
 * and a parameter table whose own model is keyed by its class name.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.client.ParamRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

public class WebAuthModeConfig extends BGUPanel {

    private WebMenuEditor webMenuEditor;
    /**
     * Shared between jbInit, which wraps it in the visible table, and the refresh action, which
     * reloads it.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel( "WebAuthMode" );

    public WebAuthModeConfig(WebMenuEditor webMenuEditor) {
        this.webMenuEditor  = webMenuEditor;
    }

    @Override
    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable( tableModel );
        setLayout( new GridBagLayout() );
        // Both weights are 1.0 and fill is BOTH, so the scrolled table takes all of the panel's
        // space as it resizes.
        add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                               new Insets( 3, 3, 3, 3 ), 0, 0 ) );
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( e -> {
            // A freshly built BGUTableParams with nothing set on it is passed, so every refresh
            // sends the same request.
            BGUTableParams tableParams = new BGUTableParams();
            tableModel.loadData( getKernelContext(), tableParams );
        } );
        new BGActionNew( e -> {
            // The dialog starts from an empty string as its data.
            new AuthModeEditor( "Новый режим авторизации", "").open();

        } );
    }

    /**
     * Editor dialog typed on String data; its panel stacks the handler, title and parameter table
     * in one column through addFieldV.
     */
    class AuthModeEditor extends BGEditorDialog<String> {
        private BGUComboBox<KeyValue> handler = new BGUComboBox<>();
        private BGTextField title = new BGTextField( 40 );

        private ParamAuthModeTableModel paramTableModel = new ParamAuthModeTableModel();

        public AuthModeEditor(String title, String data) {
            super( title, data );
        }

        @Override
        public void doDialogPanel() {
            BGUTable table = new BGUTable( paramTableModel );
            // Only one parameter row can be selected at a time.
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            addFieldV( "Обработчик:", handler );
            addFieldV( "Название:", title );
            addFieldV( "Параметры:", BGSwingUtilites.wrapScrollPane( table, 800, 300 ) );
        }
    }

    class ParamAuthModeTableModel extends BGTableModel<ParamRowData> {
        public ParamAuthModeTableModel() {
            // The model is identified by this class's fully qualified name.
            super( ParamAuthModeTableModel.class.getName() );
        }

        @Override
        protected void initColumns() {

        }
    }
}
