/*
 * Group operation panel that attaches an event script to a batch of contracts, or removes it from
 * them. Two exclusive radio buttons pick the mode, and redesign hides the add-only fields
 * (only-missing flag, period, comment) in delete mode. setData fills the script combo from
 * EventScriptService via getScripts, which caches the list as an XML element in the inherited
 * elements map. doItemOperation builds one contract ContractGroupOperation request whose
 * attributes depend on the mode, and reports the server status.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class AddScript
                    extends ContractGroupOperation.ContractGroupOperationItem
{
	/**
	 * Sent only in add mode; checked by default.
	 */
	private JCheckBox addOnlyMissing = new JCheckBox( "Добавлять только отсутствующие", true );
	private BGComboBox<ComboBoxItem> script_CB = new BGComboBox<ComboBoxItem>();
	private BGControlPanelPeriodNoB periodPanel =  new BGControlPanelPeriodNoB();
	private BGTextField commentTf = new BGTextField();
	private JRadioButton add = new JRadioButton( "Добавить", true );
	private JRadioButton del = new JRadioButton( "Удалить", false );
	private JLabel commentL = new JLabel("Комментарий:");

	public AddScript()
	{
	    super(new GridBagLayout());
	}

	@Override
	protected void jbInit()
					throws Exception
	{
		JPanel panel = new JPanel();
		panel.add( add, new GridBagConstraints( 0, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		panel.add( del, new GridBagConstraints( 0, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( panel, new GridBagConstraints( 0, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		// Small width hints keep this note from dictating the panel's width, while the BOTH fill
		// across three columns stretches it to the space available.
		JTextArea area = getTextArea( "Изменяется таблица contract_script" );
		area.setMinimumSize(new Dimension(20,  area.getMinimumSize().height) );
		area.setPreferredSize(new Dimension(20,  area.getPreferredSize().height) );
		add( area, new GridBagConstraints( 0, 1, 3, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( addOnlyMissing, new GridBagConstraints( 0, 2, 3, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Скрипт:" ), new GridBagConstraints( 0, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( script_CB, new GridBagConstraints( 1, 3, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( periodPanel, new GridBagConstraints( 2, 3, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( commentL, new GridBagConstraints( 0, 4, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
		add( commentTf, new GridBagConstraints( 1, 4, 2, 1, 1., 0., GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		ButtonGroup group = new ButtonGroup();
		group.add( add );
		group.add( del );

		// Both radio buttons share one listener, so any mode switch re-runs redesign.
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				redesign();
			}
		};

		add.addActionListener( actionListener );
		del.addActionListener( actionListener );
	}

	private void redesign()
	{
		// These are two independent checks, and with the ButtonGroup exactly one of them applies.
		// jbInit does not call this method, which matches the initial add selection in which every
		// field is visible.
		if( add.isSelected() )
		{
			addOnlyMissing.setVisible( true );
			periodPanel.setVisible( true );
			commentTf.setVisible( true );
			commentL.setVisible( true );
		}
		if( del.isSelected() )
		{
			addOnlyMissing.setVisible( false );
			periodPanel.setVisible( false );
			commentTf.setVisible( false );
			commentL.setVisible( false );
		}
	}

    @Override
    protected void setData() 
    {
        try {
            // getScripts supplies a list element of item nodes carrying id and title attributes.
            ClientUtils.buildComboBox(script_CB, getScripts(), "");
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    
	@Override
	protected boolean doItemOperation( String cids )
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "ContractGroupOperation" );
		request.setAttribute( "cids", cids );
		// Needs a selected script; with an empty combo box the error is shown and nothing is sent.
		if( script_CB.getSelectedItem() == null )
		{
			ClientUtils.showErrorMessageDialog( new Exception( "Не выбран скрипт" ) );
			return false;
		}
		// The item's object, not its title, is sent as the script attribute.
		request.setAttribute( "script", script_CB.getSelectedItem().getObject() );

		// In add mode the period, comment and only-missing flag are sent; delete mode sends only
		// type, cids and script.
		if( add.isSelected() )
		{
			request.setAttribute( "type", "addScript" );
			request.setAttribute( "date1", periodPanel.getDateString1() );
			request.setAttribute( "date2", periodPanel.getDateString2() );
			request.setAttribute( "comment", commentTf.getText() );
			request.setAttribute( "addOnlyMissing", addOnlyMissing.isSelected() );
		}
		if( del.isSelected() )
		{
			request.setAttribute( "type", "deleteScript" );
		}

		// The boolean comes from checking the status in the reply document.
		return ClientUtils.checkStatus( TransferManager.getDocument( request ) );
	}

	@Override
	protected String getOperationTitle() {
		return "Добавление/Удаление скрипта";
	}
	
	private Element getScripts()
	        throws Exception
	{
	    // Cached under the scripts key, so the service is contacted only on a call that finds no
	    // entry.
	    Element result = elements.get("scripts");

        if(result==null){
            result = XMLUtils.createElement(XMLUtils.newDocument(), "list");

            try {
                for(IdTitle idTitle: getContext()
                        .getWebService(EventScriptService.class)
                        .getScriptList()) {
                    Element itemElement = XMLUtils.createElement(result, "item");
                    itemElement.setAttribute("id", String.valueOf(idTitle.getId()));
                    itemElement.setAttribute("title", idTitle.getTitle());
                }
            }catch (Exception ex) {
                // A fetch failure is shown in a dialog, and the element built so far, possibly
                // empty, is still cached and returned.
                ClientUtils.showErrorMessageDialog(ex);
            }

            elements.put("scripts", result);
        }

        return result;
    }
}
