package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Основа выпадающих панелей панели поиска главного окна (история, открытые договоры):
 * всплывающее окно с раскладкой BorderLayout.
 */
public class BGClientBaseResultPopup
    extends JPopupMenu
{
    protected final ClientContext clientContext;
    private ContractService contractService;

    public BGClientBaseResultPopup( ClientContext clientContext )
    {
        this.clientContext = clientContext;
        setLayout( new BorderLayout() );
        setPreferredSize( new Dimension( 650, 400 ) );
        setBorder( BorderFactory.createLineBorder( UIManager.getColor( "controlShadow" ) != null ? UIManager.getColor( "controlShadow" ) : java.awt.Color.GRAY ) );
        setFocusable( true );
    }

    /**
     * @return сервис договоров (порт создаётся при первом обращении)
     */
    protected ContractService getContractService()
    {
        if( contractService == null )
        {
            contractService = clientContext.getPort( ContractService.class );
        }
        return contractService;
    }
}
