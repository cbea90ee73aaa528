/*
 * Swing panel that links parameters to object types: a list of object types sits on top, and below
 * it a table of the selected type's parameters with a vertical toolbar and a hidden editor row.
 * setData fills the type list, and each settled selection change calls showParams, which reloads
 * the table from ContractObjectService and hides the editor. Toolbar commands reach
 * actionPerformed, which dispatches to adding (startParamAdd opens the editor, stopParamAdd
 * commits or cancels), deleting, or moving up and down. Every successful change calls the service
 * and then showParams, so the table always shows what the server returned. The service is fetched
 * from the context on first use and cached.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Набор параметров для разных типов объектов.
 */
public class ObjectTypeParamDirectory
    extends BGPanel
    implements ActionListener
{
    /**
     * Gives the current object type for every action; each action does nothing when no type is
     * selected.
     */
    private BGUList<BGUListItem> typeList;
    private BGUComboBox<IdTitle> paramSelectComboBox;
    /**
     * Row with the parameter combo box and OK/Cancel, visible only between startParamAdd and a
     * successful stopParamAdd, a cancel or the next showParams.
     */
    private JPanel editor;
    private ObjectTypeParamTableModel tableModel;
    /**
     * Null until getContractObjectService first runs, then reused for every call.
     */
    private ContractObjectService contractObjectService;

    public ObjectTypeParamDirectory()
    {
        typeList = new BGUList<>();
        paramSelectComboBox = new BGUComboBox<>();
        editor = new JPanel(new GridBagLayout());
        tableModel = new ObjectTypeParamTableModel(ObjectTypeParamTableModel.class.getName());

        jbInit();
        // Hidden after jbInit has placed it, so the panel opens with only the type list and the
        // parameter table.
        editor.setVisible( false );
    }

    private void jbInit()
    {
        // Single selection because deleteParam and move each act on the one row returned by
        // optSelectedRow.
        final BGUTable paramTable = new BGUTable( tableModel );
        paramTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // This panel receives the toolbar's action events, so the command names listed below must
        // match the strings compared in actionPerformed.
        toolBar.setDefaultButtons( this );
        toolBar.setToolBar(new String[] {"newItem", "deleteItem", "separator", "upItem", "downItem"});
        toolBar.setFloatable( false );
        toolBar.setOrientation( SwingConstants.VERTICAL );

        JPanel paramViewer = new JPanel(new GridBagLayout());
        paramViewer.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        paramViewer.add( new JScrollPane( paramTable ), new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // The editor spans both columns under the table with zero vertical weight, so when shown
        // it takes only its own height and the table keeps the rest.
        paramViewer.add( editor, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        final BGSplitPaneNoBorder mainSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, new JScrollPane(typeList), paramViewer, 500);

        editor.add( new JLabel("Параметр: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        editor.add( paramSelectComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 10), 0, 0));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        // An action command of "ok" commits the chosen parameter; any other command from this
        // panel cancels and hides the editor.
        okCancel.addActionListener( e -> stopParamAdd(e.getActionCommand().equals("ok")) );
        editor.add( okCancel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        typeList.addListSelectionListener(e -> {
            // Adjusting events are skipped so the table is reloaded once per finished selection
            // change instead of at every intermediate step.
            if (!e.getValueIsAdjusting()) {
                showParams();
            }
        });

        this.setLayout(new GridBagLayout());
        this.add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    @Override
    public void setData() throws Exception
    {
        // Each object type is wrapped in a BGUListItem; replacing the list data can change the
        // selection, which then reloads the parameter table through the listener set up in jbInit.
        typeList.setData(
            getContractObjectService().objectTypeList(false)
                .stream()
                .map(objectType -> new BGUListItem(objectType))
                .toList()
        );
    }

    /**
     * Does nothing when no type is selected; on a service error the dialog is shown and the table
     * and editor keep their previous state.
     */
    private void showParams()
    {
        typeList.optSelectedValue()
            .ifPresent(item -> {
                try {
                    tableModel.setData(getContractObjectService().objectTypeParameterList(item.getId()));
                    // скрываем панель назначения параметра к типу объекта
                    editor.setVisible( false );
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            });
    }

    private void startParamAdd()
    {
        // Runs only with a type selected; the combo box gets a placeholder first and then the
        // parameters the service reports as still available for that type.
        typeList.optSelectedValue()
            .ifPresent(item -> {
                try {
                    List<IdTitle> avaliableTypes = new ArrayList<>();
                    // The placeholder id -1 lets stopParamAdd reject a commit made without a real
                    // choice, since it refuses any id of 0 or below.
                    avaliableTypes.add(new IdTitle(-1, "---"));
                    avaliableTypes.addAll( getContractObjectService().getAvailableTypeForObjectType(item.getId()) );
                    paramSelectComboBox.setData(avaliableTypes);
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                editor.setVisible( true );
            });
    }

    private void stopParamAdd( boolean add )
    {
        if ( add ) {
            int selectedParameterId = paramSelectComboBox.getSelectedItem().getId();
            // Example: committing with the placeholder still selected gives id -1, so an error
            // message appears and the editor stays open for another choice.
            if ( selectedParameterId <= 0 ) {
                ClientUtils.showErrorMessageDialog( "Выберите параметр!" );
                return;
            }

            typeList.optSelectedValue()
                .ifPresent(item -> {
                    try {
                        // Passing true creates the link (deleteParam passes false to remove it);
                        // the editor is hidden and the table reloaded only when the call succeeds,
                        // otherwise the editor stays open.
                        getContractObjectService().updateLinkParameterWithObjectType(item.getId(), selectedParameterId, true );
                        editor.setVisible( false );
                        showParams();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                });
        } else {
            editor.setVisible( false );
        }
    }

    /**
     * Needs a selected table row, a confirmed delete and a selected type, in that order; any one
     * missing ends the method without calling the service.
     */
    private void deleteParam()
    {
        tableModel.optSelectedRow()
            .ifPresent(objectTypeParameter -> {
                if ( !ClientUtils.confirmDelete( "привязку параметра к типу" ) ) {
                    return;
                }
                typeList.optSelectedValue()
                    .ifPresent(type -> {
                        try {
                            getContractObjectService().updateLinkParameterWithObjectType(type.getId(), objectTypeParameter.getParameterId(), false);
                            showParams();
                        } catch (Exception ex) {
                            ClientUtils.showErrorMessageDialog( ex );
                        }
                    });
            });
    }

    private void move( boolean up )
    {
        // Both ids fall back to -1 when nothing is selected, so the check below skips the service
        // call unless a type and a parameter row are both chosen.
        final int typeId = typeList.optSelectedValue().map(item -> item.getId()).orElse(-1);
        final int objectTypeParameterId = tableModel.optSelectedRow().map(row -> row.getParameterId()).orElse(-1);
        if ( typeId > 0 && objectTypeParameterId > 0 ) {
            try {
                getContractObjectService().parameterMoving(typeId, objectTypeParameterId, up);
                showParams();

                // showParams has replaced the rows, so the moved parameter is found again by its
                // id and reselected, letting repeated up or down clicks keep moving the same
                // parameter.
                List<ObjectTypeParameter> rows = tableModel.getRows();
                for ( int i = rows.size() - 1; i >= 0; i-- ) {
                    if ( objectTypeParameterId == rows.get(i).getParameterId() ) {
                        tableModel.setSelectedRow(rows.get(i));
                        break;
                    }
                }
            }
            catch ( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        String command = actionEvent.getActionCommand();
        // A null command or any command not listed here is ignored.
        if ( command != null ) {
            if (command.equals("newItem")) {
                startParamAdd();
            } else if (command.equals("deleteItem")) {
                deleteParam();
            } else if (command.equals("upItem")) {
                move(true);
            } else if (command.equals("downItem")) {
                move(false);
            }
        }
    }

    /**
     * Looks the service up from the panel context only once; later calls return the cached
     * instance.
     */
    private ContractObjectService getContractObjectService()
    {
        if ( contractObjectService == null ) {
            contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        }
        return contractObjectService;
    }

    /**
     * Table model whose three columns are bound to the parameterId, parameterTypeTitle and
     * parameterTitle properties of ObjectTypeParameter, with the id drawn by an integer renderer
     * and the other two aligned centre and left.
     */
    class ObjectTypeParamTableModel
        extends BGTableModel<ObjectTypeParameter>
    {
        public ObjectTypeParamTableModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumn( "ID", 80, 80, 80, "parameterId", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Тип", 150, 150, 150, "parameterTypeTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Параметр", -1, -1, -1, "parameterTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
    }
}
