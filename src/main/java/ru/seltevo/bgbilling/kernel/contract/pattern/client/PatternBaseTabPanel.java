/*
 * Base class for the contract pattern editor tabs. It keeps a client context for the "contract"
 * module that is created when first needed and then reused. It also provides the pattern hooks
 * setData, setPatternData, resetData, setRequestData and initUI, which do nothing here and are
 * overridden by concrete tabs, and a helper that lets a double click toggle a boolean flag in one
 * table column.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTableModelItem;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.client.table.BGTableModel;

public class PatternBaseTabPanel
    extends BGUPanel
{
    protected final static String TABLE_PATTERN_CHECK = "pattern_check";

    protected boolean uiInited = false;

    protected String rb_name = null;
    protected ClientSetup setup = null;
    private ClientContext context;

    public PatternBaseTabPanel()
    {
        rb_name = ClientUtils.getRBName(this);
        setup = ClientSetup.getInstance();
    }

    @Override
    protected void jbInit()
        throws Exception
    {
    }

    public Document getDocument( Request request )
    {
        return TransferManager.getDocument(request);
    }

    @Override
    public ClientContext getContext()
    {
        // The context is created on the first call and cached, so every later call on the same
        // panel returns the same instance.
        if (context != null) {
            return context;
        }

        return context = new ClientContext("contract", 0, -1, rb_name, null);
    }

    /**
     * Reacts only to a double click while the selected column equals columnIndex and the model is
     * a BGTableModel, and then works on that model's selected row.
     */
    public void setMouseListener(BGUTable table, int columnIndex)
    {
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent mouseEvent )
            {
                if ( mouseEvent.getClickCount() == 2 ) {
                    int i = table.getSelectedColumn();
                    if ( i == columnIndex ) {
                        TableModel tableModel = table.getModel();
                        if ( tableModel instanceof BGTableModel ) {
                            Object rowObject = ( (BGTableModel<?>) tableModel ).getSelectedRow();
                            // double click toggles the flag of a plain row
                            if ( !( rowObject instanceof PatternTableModelItem ) && rowObject instanceof RowData row ) {

                                if( row != null ) {
                                    // The flag is changed directly on the row object and no model
                                    // event is fired, so the table is revalidated and repainted
                                    // here to show the new value.
                                    row.setValue( !row.getValue() );
                                    table.revalidate();
                                    table.repaint();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void setData(PatternData patternData)
    {
    }

    public void setPatternData( Element pattern )
        throws Exception
    {
    }

    public void setPatternData( ContractPattern contractPattern )
        throws Exception
    {
    }

    public void resetData()
    {
    }

    /**
     * The default adds nothing to the request and reports success.
     */
    public boolean setRequestData( Request request )
        throws Exception
    {
        return true;
    }

    public void initUI()
    {
    }
}
