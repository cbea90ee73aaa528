/*
 * Shows a contract's web menus in a table and lets the user assign one by double-clicking in its
 * second column. The assignment is sent to the web service for this contract, after which the
 * panel reloads through trySetData. setData keeps the selected row across reloads and lets load
 * errors propagate to its caller.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

public class ContractSubPanel_WebMenu extends ContractSubPanel {

    /**
     * Table model bound to the "ContractWebMenu" data source; the table and the double-click
     * handler both read from it.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("ContractWebMenu");
    private BGUTable table = new BGUTable( tableModel );

    public ContractSubPanel_WebMenu(){
        try{
           jbInit();
        }catch( Exception ex ){
           ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void jbInit() throws Exception {

        table.addMouseListener(new MouseAdapter(){
          @Override
          public void mouseClicked(MouseEvent event){
             super.mouseClicked(event);
             // Reacts only to a double click whose selected column has index 1; clicks in any
             // other column do nothing.
             if(event.getClickCount() > 1){
                int col = table.getSelectedColumn();
                if(col == 1){
                    try {
                        WebMenuItem item = tableModel.getSelectRow( WebMenuItem.class );
                        // A null row means nothing is selected, so no request is sent.
                        if( item != null ){
                            getContext().getPort(BGWebService.class, 0).setWebMenuIdForContract(item.getId(), getContractId());
                            // Reloads after the assignment so the table shows the change; errors
                            // from either step are shown in a dialog.
                            trySetData();
                        }
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                }
             }
          }
        });

        setLayout( new GridBagLayout());
        add( new JScrollPane(table),
         new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets( 0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData() throws Exception{
       // Only the contract id is set, so the request carries no page or sort.
       BGUTableParams tableParams = new BGUTableParams().setContractId( getContractId() );

       // Keeping the selection leaves the same row highlighted after a reload, such as the one
       // that follows an assignment.
       tableModel.setKeepSelection( true );
       tableModel.loadData( ClientContext.getKernelContext(), tableParams );
    }
}
