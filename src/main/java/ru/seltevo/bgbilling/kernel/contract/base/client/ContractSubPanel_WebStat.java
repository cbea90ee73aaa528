/*
 * Contract sub-panel that shows and changes a contract's web-statistics request counter, its
 * request limit and its last-logon status, with two log tabs underneath. setData sends a
 * "WebRequestLimit" request for the current contract, and setDocument spreads the reply's
 * web_limit and lastLogon elements over the labels, radio buttons and unlock button. The reset,
 * unlock and apply buttons all go through reset, which sends the same request with extra
 * attributes and hands the reply to trySetDocument. setParentComponent passes the editor to the
 * base init and to both log panels, then makes sure the first log tab is loaded.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanel_WebStat extends ContractSubPanel
{
    /**
     * Shows the request count, padded with spaces when the counter is not blocked and followed by
     * a blocked marker when it is.
     */
    private JLabel label = new JLabel();
    private JLabel lastLogonLabel = new JLabel();
    private IntTextField limitField = new IntTextField();
    private JRadioButton limitDefault = new JRadioButton("Общий");
    private JRadioButton limitOff = new JRadioButton("Отключен");
    private JRadioButton limitPersonal = new JRadioButton("Персональный:");
    private BGButton unlockButton = null;
    
    private ButtonGroup group = new ButtonGroup();
    
    private JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Both log tabs use the same class and differ only in the identifier given to their
     * constructors.
     */
    private ContractSubPanel_WebStatLog logonOkPanel = new ContractSubPanel_WebStatLog("WebStatLogOk");
    private ContractSubPanel_WebStatLog logonErrorPanel = new ContractSubPanel_WebStatLog("WebStatLogError");

    /**
     * A failure while building the UI is shown in an error dialog instead of being thrown, so the
     * panel can still be created, perhaps only partly laid out.
     */
    public ContractSubPanel_WebStat()
    {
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
        // One listener serves all three buttons. Their action commands ("reset", "unlock",
        // "setLimit") are what reset uses to decide which attributes go into the request.
        ActionListener actionListener= new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reset(e.getActionCommand()); 
            }
        };
        
        JPanel state = new JPanel(new GridBagLayout());
        label.setFont(new java.awt.Font("Dialog", Font.BOLD, 18));
        BGButton counterResetButton = new BGButton("Сброс", "reset", actionListener);
        state.setBorder( new BGTitleBorder(" Счетчик обращений "));
        state.add(label,          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        state.add(counterResetButton,          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        
        JPanel lastLogon = new JPanel(new GridBagLayout());
        unlockButton = new BGButton("Разблокировать", "unlock", actionListener);
        lastLogon.setBorder( new BGTitleBorder("Последний вход"));
        lastLogon.add(lastLogonLabel,          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        lastLogon.add(unlockButton,          new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        
        JPanel limit = new JPanel( new GridBagLayout());
        BGButton setLimitButton = new BGButton("Применить", "setLimit", actionListener);

        group.add( limitDefault);
        group.add( limitOff);
        group.add( limitPersonal);
        
        // Limits must be at least 1, because setDocument reads a limit of 0 as "off" and a
        // negative one as "general".
        limitField.setMinValue(1L);
        limitField.setEnabled( false);

        // Keeps the limit field editable only while the personal radio button is selected,
        // including when setDocument selects it from code.
        limitPersonal.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				limitField.setEnabled( limitPersonal.getModel().isSelected());
			}
        });
        limit.setBorder( new BGTitleBorder(" Лимит обращений "));
        limit.add( limitDefault,      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 0), 0, 0));
        limit.add( limitOff,          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
        limit.add( limitPersonal,     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
        limit.add( limitField,        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 5, 5, 5), 0, 0));
        limit.add( setLimitButton,    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        tabbedPane.add( logonOkPanel,    "Входы");
        tabbedPane.add( logonErrorPanel, "Ошибки");
        
        // Switching tabs reloads the newly selected log panel through setData(true). The cast
        // assumes every tab is a ContractSubPanel_WebStatLog.
        tabbedPane.addChangeListener( new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e)
            {
                ((ContractSubPanel_WebStatLog)tabbedPane.getSelectedComponent()).setData( true);
            }
        });

        
        this.setLayout(new GridBagLayout());


        // Row 0 holds the last-logon box across both columns. Row 1 holds the counter and the
        // limit box, with the limit box taking the extra width. Row 2 holds the log tabs, which
        // get all the extra height (weighty 1.0).
        this.add(lastLogon, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(state, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(limit, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(tabbedPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    @Override
    public void setParentComponent(ContractEditor parent)
    {
        super.init( parent);
        logonOkPanel.setParentComponent( parent);
        logonErrorPanel.setParentComponent( parent);
        
        // Selecting index 0 when it is already selected fires no change event, so the first log
        // panel is loaded directly. Otherwise the selection change makes the tab listener load it.
        if( tabbedPane.getSelectedIndex() == 0)
            logonOkPanel.setData( true);
        else
            tabbedPane.setSelectedIndex( 0);
    }
    
    /**
     * Sends an action on the contract's web limit with the same module, action and contract id as
     * setData, plus attributes chosen by the button's action command.
     */
    public void reset( String actionCommand)
    {
        Request request = new Request();
        request.setModule( module);
        request.setAction( "WebRequestLimit");
        request.setContractId( getContractId());

        // Limit modes are sent as codes: 1 general, 2 off, 3 personal. For example, personal with
        // "50" in the field sends mode=3 and limit=50.
        if( "setLimit".equals( actionCommand))
        {
            if( limitDefault.getModel().isSelected())
                request.setAttribute( "mode", "1");
            else if( limitOff.getModel().isSelected())
                request.setAttribute( "mode", "2");
            else
            {
                request.setAttribute( "mode", "3");
                request.setAttribute( "limit", limitField.getText());
            }
        }
        else 
            request.setAttribute( actionCommand, "1");

        // The reply goes to the base-class trySetDocument, while setData calls setDocument
        // directly and lets its exceptions reach the caller.
        trySetDocument( getDocument( request));
    }

    
    @Override
    public void setData() throws Exception
    {
        Request request = new Request();
        request.setModule( module);
        request.setAction( "WebRequestLimit");
        request.setContractId( getContractId());
    
        setDocument( getDocument( request));
    }

    @Override
    public void setDocument(Document doc) throws Exception
    {
        // Widgets change only when ClientUtils.checkStatus accepts the reply. Otherwise the
        // previous values stay on screen.
        if( ClientUtils.checkStatus( doc))
        {
            Element limitNode = XMLUtils.selectElement( doc, "//web_limit");
        
            // A missing or unreadable limit becomes -1, which means general mode, and a missing
            // count becomes 0. configLimit and status are parsed without an explicit default.
            int limit = Utils.parseInt( limitNode.getAttribute( "limit"), -1);
            int configLimit = Utils.parseInt( limitNode.getAttribute( "configLimit"));
            int status = Utils.parseInt( limitNode.getAttribute( "status"));
            int count = Utils.parseInt( limitNode.getAttribute( "count"), 0);

            // Limit mapping: negative means general, 0 means off, and positive means personal with
            // the value copied into the field. For example, limit=20 selects personal and shows
            // "20".
            if( limit < 0)
            {
                limitDefault.setSelected( true);
                limitField.setEnabled( false);
            }
            else if( limit == 0)
            {
                limitOff.setSelected( true);
                limitField.setEnabled( false);
            }
            else
            {
                limitPersonal.setSelected( true);
                limitField.setEnabled( true);
                limitField.setText( String.valueOf( limit));
            }

            // The general option also shows the configured default: 0 gives "Общий (Отключен)",
            // and 100 gives "Общий  (100)".
            if( configLimit == 0)
                limitDefault.setText( "Общий (Отключен)");
            else
                limitDefault.setText( "Общий  (" + configLimit + ")");

            // Status 0 shows the bare count, for example "     7     ". Any other status gives "7
            // [заблок.]".
            if( status == 0)
                label.setText( "     " + String.valueOf( count) + "     ");
            else
                label.setText( count + " [заблок.]");
            
            StringBuilder builder = new StringBuilder();
            Element lastLogon = XMLUtils.selectElement( doc, "//lastLogon");
            // With no lastLogon element the label reads "Нет данных" and unlocking is hidden.
            if( lastLogon == null)
            {
                builder.append( "Нет данных");
                unlockButton.setVisible( false);
            }
            else
            {
                String ip = lastLogon.getAttribute( "ip");
                String datetime = lastLogon.getAttribute( "datetime");
                // A missing counter becomes -1. A negative counter matches neither branch, so the
                // label stays empty and the unlock button keeps its previous visibility.
                int counter = Utils.parseInt( lastLogon.getAttribute( "counter"), -1);

                // A counter of 0 means the last logon succeeded. A positive counter counts
                // consecutive failures; for example, 3 gives "(подряд раз: 3)" and shows the
                // unlock button.
                if( counter == 0)
                {
                    builder.append( "Статус: OK в ");
                    builder.append( datetime);
                    builder.append( " с ");
                    builder.append( ip);
                    
                    unlockButton.setVisible( false);
                }
                else if( counter > 0)
                {
                    builder.append( "Статус: ОШИБКА (подряд раз: ");
                    builder.append( counter);
                    builder.append( ") последняя в ");
                    builder.append( datetime);
                    builder.append( " с ");
                    builder.append( ip);
                    
                    unlockButton.setVisible( true);
                }
            }
            
            lastLogonLabel.setText( builder.toString());
        }
    }   
}
