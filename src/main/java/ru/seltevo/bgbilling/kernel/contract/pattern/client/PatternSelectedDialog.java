/*
 * Modal Swing dialog that lets the user pick a contract pattern and a start date. It then either
 * creates a new contract through ContractService (MODE_NEW) or sends a WrapContract request for an
 * existing contract (MODE_WRAP). The constructor stores the mode before building the panels,
 * because getParamPanel adds different controls for each mode; setData then loads the pattern list
 * and restores the last stored selection. The OK handler gathers the choices into a
 * ContractCreateData, hands patterns in "master" mode to a PatternMasterDialog first, and keeps
 * the resulting contract id for getId. In MODE_NEW, listeners tie the super-contract controls, the
 * pattern list and the copy-parameters checkbox together and refill the parameter list through
 * setParams.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class PatternSelectedDialog extends BGDialog
{
	/**
	 * Mode constants read by getParamPanel and by the OK handler: MODE_NEW creates a contract from
	 * the pattern, MODE_WRAP applies the pattern to the contract given as contractId.
	 */
	public final static int MODE_NEW = 1;
	public final static int MODE_WRAP = 2;
	
	private int mode = MODE_NEW;
	/**
	 * Target contract for MODE_WRAP, sent as the request's contract id; the MODE_NEW path never
	 * reads it.
	 */
	private int contractId = -1;
	/**
	 * Result returned by getId. It stays 0 until a create, wrap or master dialog succeeds, and a
	 * failed wrap status sets it back to 0; a wrap reply without an id attribute yields -1.
	 */
	private int responseContractId = 0;
	private BGUList<ContractPatternInfo> patternList = new BGUList<ContractPatternInfo>();
    private BGControlPanelDate controlPanelDate = new BGControlPanelDate();
    private BGComboBox<ComboBoxItem> subModeCombo = new BGComboBox<ComboBoxItem>();

    private BGControlPanelContractSelect superContractSelect = new BGControlPanelContractSelect(false, true);
    /**
     * Parameters to copy from the super-contract; only setParams fills it, and its ids are sent as
     * copy parameter ids on OK.
     */
    private BGControlPanelListSelect paramsList = new BGControlPanelListSelect();
    /**
     * Created only in MODE_WRAP, so it is null in MODE_NEW; only the MODE_WRAP branch of the OK
     * handler reads it.
     */
    private JCheckBox subName;
    private BGTextField contractTitle = new BGTextField();
    /**
     * Placed on screen only in MODE_NEW; in other modes it stays unticked, so the custom title
     * sent on OK is null.
     */
    private JCheckBox manually = new JCheckBox("Вручную");
	
    /**
     * Builds the three panels, loads the pattern list, then packs and centres the window; if
     * building fails, the error is shown but setData, pack and centring still run.
     */
    public PatternSelectedDialog(int mode, int contractId)
    {
        this.mode = mode;
        this.contractId = contractId;
        try
        {
            setLayout(new BorderLayout());
            setModal(true);
            setResizable(true);
            add(getContractPatternListPanel(), BorderLayout.WEST);
            add(getParamPanel(), BorderLayout.EAST);
            add(getButtonPanel(), BorderLayout.SOUTH);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        setData();
        pack();
        moveWindowToCenterScreen();
    }

    private JPanel getContractPatternListPanel() throws Exception
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Список шаблонов:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 20, 0, 0),
                0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(patternList, 400, 450), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 15, 5, 15),
                 0, 0));

        return panel;
    }
    
    
    /**
     * Builds the right side as two tabs: general settings (date, title, and the super-contract or
     * sub-name options, depending on mode) and a parameter tab that holds paramsList.
     */
    private JTabbedPane getParamPanel() throws Exception
    {
    	JTabbedPane tabbedPane = new JTabbedPane();
        this.controlPanelDate.setButtonNow(true);
        this.controlPanelDate.setButtonMove(true);
        JPanel datePanel = new JPanel(new GridBagLayout());
        datePanel.add(controlPanelDate, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel titlePanel = new JPanel(new GridBagLayout());

        if(mode == MODE_NEW)
        {
        	setTitle("Выбор шаблона для нового договора");
			contractTitle.setEditable(false);
			contractTitle.setText("Выберите шаблон из списка");
        	
            // Toggling manual mode switches editability and reloads the selected pattern's title
            // pattern, so text typed by hand is replaced on every click.
            manually.addActionListener( e-> {
            	contractTitle.setEditable(manually.isSelected());
            	getTitlePattern();
            });
            titlePanel.setBorder(new BGTitleBorder("Шаблон имени договора"));
            titlePanel.add(manually, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 3, 3, 2),
                    0, 0));
            
            titlePanel.add(contractTitle, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 3, 3, 3),
                    0, 0));
            
        }
        else
            if(mode == MODE_WRAP)
            {
            	setTitle("Выбор шаблона для генерации имени");
            }

        JPanel paramPanel = new JPanel(new GridBagLayout());
        paramPanel.add(paramsList , new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 0, 0, 0),
                0, 0));

        // Hidden from the start, and no code here ever shows it.
        paramPanel.setVisible(false);

        JPanel panel =  new JPanel(new GridBagLayout());
        panel.add(datePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5),
                0, 0));
        
        panel.add(titlePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5),
                0, 0));
        
        
        if(mode == MODE_NEW)
        {
            final JPanel selectSuperPanel = new JPanel(new GridBagLayout());
            // Ticked from the start and passed to BGComponentBorder for the panel's border; its
            // listener below is what collapses the panel again.
            JCheckBox superPanelCheckBox = new JCheckBox("Субдоговор для", true);                                     
            final JCheckBox createAsSubContractCheckBox = new JCheckBox("Создать договор как СУБДОГОВОР для ...", false);
            final JCheckBox copyParamsChB = new JCheckBox("Копировать параметры супердоговора", false);

            // Starts hidden and is revealed by createAsSubContractCheckBox; the OK handler reads
            // the super-contract only while this panel is visible.
            selectSuperPanel.setVisible(false);
            selectSuperPanel.setBorder(new BGComponentBorder(superPanelCheckBox, selectSuperPanel, BorderFactory
                    .createTitledBorder("")));
            // Combo Box
            selectSuperPanel.add(subModeCombo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0,
                    0));
            // Super Contract
            selectSuperPanel.add(superContractSelect, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0,
                    0));
            
            selectSuperPanel.add(copyParamsChB, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 5, 5), 0,
                   0));
            
            // Fill subModeCombo
            subModeCombo.addItem(new ComboBoxItem(0, "зависимый баланс"));
            // Item ids 0 and 1 are what the OK handler parses into the contract sub mode.
            subModeCombo.addItem(new ComboBoxItem(1, "независимый баланс"));

            panel.add(selectSuperPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5),
                    0, 0));
            
            panel.add(createAsSubContractCheckBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),
                    0, 0));
            
            // Unticking the border checkbox collapses the super-contract panel and brings back the
            // "create as sub-contract" checkbox. The superContractSelect and subModeCombo values
            // are not cleared, but the super-contract is not sent on OK while the panel is hidden.
            superPanelCheckBox.addActionListener( e ->
            {
                selectSuperPanel.setVisible(false);
                createAsSubContractCheckBox.setVisible(true);
                createAsSubContractCheckBox.setSelected(false);
                // Copying is switched off and the parameter list is cleared, since there is no
                // super-contract to copy from any more.
                copyParamsChB.setSelected(false);
                setParams(null, false);
            });
            
            // Showing the panel hides this checkbox and re-ticks the border checkbox, whose
            // unticking hid the panel, so the two checkboxes stay in step.
            createAsSubContractCheckBox.addActionListener( e ->
            {
                selectSuperPanel.setVisible(true);
                createAsSubContractCheckBox.setVisible(false);
                superPanelCheckBox.setSelected(true);
                subModeCombo.requestFocus();
            });
            
            copyParamsChB.addActionListener( e ->
            {
                // A blank selection string means no super-contract has been chosen yet, so there
                // is nothing to copy from.
                String contracId = superContractSelect.getContracts();
                if(!Utils.notBlankString(contracId))
                {
                    ClientUtils.showErrorMessageDialog("Необходимо вначале выбрать супер договор");
                    copyParamsChB.setSelected(false);
                    return;
                }
                // In this case the checkbox stays ticked while nothing is loaded; without a
                // selected pattern, setParams would send no request anyway.
                if (copyParamsChB.isSelected() && patternList.getSelectedValue() == null)
                {
                    ClientUtils.showErrorMessageDialog("Выберите шаблон договора");
                    return;
                }
                paramsList.getListModel().removeAllElements();
                // Unticking passes false, which only clears the list.
                setParams(contracId, copyParamsChB.isSelected());
            });
            
            // Another pattern can expose different parameters, so both the title and the parameter
            // list are refreshed; with copying off, setParams just clears the list.
            patternList.addListSelectionListener( e ->
            {
            	getTitlePattern();
                setParams(superContractSelect.getContracts(), copyParamsChB.isSelected());
            });
        }
        else if(mode == MODE_WRAP)
        {
            // Its state is sent as the sub_name attribute of the WrapContract request.
            subName = new JCheckBox("Использовать шаблон для субдоговров", false);
            panel.add(subName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 7, 6, 6),
                    0, 0));
        }


        panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        
        // Matches the 400x450 size given to the pattern list scroll pane on the left.
        BGSwingUtilites.setDimension(panel, 400, 450);
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 15));
        tabbedPane.add(panel, "Общие");
        tabbedPane.add(paramPanel, "Параметры договора");
        
        return tabbedPane;
    }
    
    
    private JPanel getButtonPanel()
    {
        // The first BGUAction argument matches the ok and cancel commands on which the shared
        // handler below branches.
        JButton createButton = new JButton(new BGUAction("ok", "Создать"){
		    @Override
		    public void actionPerformed(ActionEvent e) {
                controlPanel_actionPerformed(e);
			}});

        JButton cancelButton = new JButton(new BGUAction("cancel", "Отмена"){
		    @Override
		    public void actionPerformed(ActionEvent e) {
                controlPanel_actionPerformed(e);
			}
	    });

        JPanel panel = new JPanel(new GridBagLayout());
        
        panel.add(Box.createGlue(),  new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(createButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 0),
                0, 0));

        panel.add(cancelButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 15),
                0, 0));

        return panel;
    }
    
    /**
     * Contract id produced by the dialog, read by the caller once the modal dialog has closed.
     */
    public int getId()
    {
        return this.responseContractId;
    }
    
    /**
     * Shows the selected pattern's title pattern, or empty text when nothing is selected; the
     * title field is only added in MODE_NEW.
     */
    private void getTitlePattern()
    {
    	ContractPatternInfo item = patternList.getSelectedValue();
    	contractTitle.setText(item != null ? item.getTitlePattern() : "");
    }
    
    @Override
    public void setData()
    {
    	try
    	{
    		// Any failure while loading the patterns or restoring the selection is shown as an
    		// error and leaves the list as it stood at that point.
    		List<ContractPatternInfo> patterns = this.getContext()
    	    	.getWebService(ContractPatternService.class, 0)
    	    	.contractPatternlist(null);
    			
    	    	patternList.setData(patterns);
    	    	
	            // The key is the class name plus .pattern, the same key the WrapContract branch
	            // writes; with no stored value, nothing is preselected.
	            String patternId = ClientSetup.getInstance().getUserConfig().get(this.getClass().getName() + ".pattern");
	            if(patternId != null)
	            	ClientUtils.setListSelection(patternList, Utils.parseInt(patternId), -1);            
	    }
    	catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	

    }
    
	/**
	 * Handles both buttons. ok validates the input, builds the create data and runs the master,
	 * create or wrap path; cancel and close dispose without touching the result id.
	 */
	private void controlPanel_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("ok".equals(actionCommand))
		{
    		ContractPatternInfo selectedPattern = patternList.getSelectedValue();
    		
	        // Both checks return before anything is sent, so the dialog stays open for another
	        // try.
	        if (selectedPattern == null)
	        {
                ClientUtils.showErrorMessageDialog("Необходимо выбрать шаблон");
	            return;
	        }

	        if (controlPanelDate.getDateCalendar() == null)
	        {
                ClientUtils.showErrorMessageDialog("Необходимо указать дату");
	            return;
	        }

	        // The super id is taken from the control only while the super-contract panel is
	        // shown; the sub mode is always filled. The custom title is null unless "manually" is
	        // ticked, and is trimmed otherwise.
	        ContractCreateData data = ContractCreateData.builder()
	        	.setPatternId(selectedPattern.getId())
	        	.setDateFrom(controlPanelDate.getDate())
	        	.setContractSuperId(Utils.parseInt(superContractSelect.getParent() != null && superContractSelect.getParent().isVisible() ? superContractSelect.getContracts() : ""))
	        	.setContractSubMode(Utils.parseInt(ClientUtils.getIdFromComboBox(subModeCombo)))
	        	.setCopyParameterIds(paramsList.getListIds())
	        	.setCustomTitle(manually.isSelected() ? contractTitle.getText().trim() : null)
	        	.build();
	        					

	        // Master patterns go first to PatternMasterDialog with the prepared data while this
	        // dialog is hidden. On a null result, its contract id is taken and this dialog closes;
	        // any other result falls through to the mode branch below with this dialog still
	        // hidden.
	        if("master".equals(selectedPattern.getPatternMode()))
	        {
	        	setVisible(false);
	        	
	        	PatternMasterDialog patternMasterDialog = new PatternMasterDialog(selectedPattern, data);
	        	patternMasterDialog.setVisible(true);
	        	
	        	String masterResult = patternMasterDialog.getResult();
	        	
	        	if(masterResult == null)
	        	{
	        		responseContractId = patternMasterDialog.getResultContractId();
	        		
	        		dispose();
	        		
	        		return;
	        	}	        	
	        }
	        
	    	if(mode == MODE_NEW)
	    	{
    			try
    			{
    				// On success the new id is kept and the dialog is disposed; on failure the
    				// error is shown and the dialog is not disposed.
    				responseContractId = this.getContext()
    			    	.getWebService(ContractService.class, 0)
    			    	.contractCreate(data);
    				
    				dispose();
    			}
    			catch(Exception ex)
    			{
    				ClientUtils.showErrorMessageDialog(ex);
    			}
	    	}
	    	else if(mode == MODE_WRAP)
	        {
		        // Wrap uses a request/XML transfer instead of ContractService. It sends only the
		        // pattern, the date as a string, the target contract and the sub_name flag; the
		        // other create data is not used here.
		        Request request = new Request();
		        request.setModule("contract");
		        
		        request.setAttribute("pattern_id", selectedPattern.getId());
		        request.setAttribute("date", controlPanelDate.getDateString());
		        
		        request.setAction("WrapContract");
		        request.setContractId(contractId);
		        request.setAttribute("sub_name", subName.isSelected());
		        Document doc = TransferManager.getDocument(request);

		        // With a good status, the id comes from the contract element's id attribute and
		        // defaults to -1; a bad status sets the result to 0 and keeps the dialog open.
		        if (ClientUtils.checkStatus(doc))
		        {
				    try {
			            Element contract = XMLUtils.selectElement(doc, "//contract");
				    	responseContractId = Utils.parseInt(XMLUtils.getAttribute(contract, "id", "-1"), -1);
				    	
				    	dispose();
				    }
				    catch (Exception ex)
				    {
	                    ClientUtils.showErrorMessageDialog(ex);
				    }
		        }
		        else
		        {
		            responseContractId = 0;
		        }
	        	
		        // Stores the chosen pattern under the key setData reads, whatever the status was,
		        // so it is preselected the next time the dialog opens.
		        ClientSetup.getInstance().getUserConfig().set(this.getClass().getName() + ".pattern", String.valueOf(selectedPattern.getId()));
		        ClientSetup.getInstance().saveUserConfig();
	        }
	        	            
		}
		else if ("cancel".equals(actionCommand) || "close".equals(actionCommand))
		{
	        dispose();
		}
		else if ("help".equals(actionCommand))
		{
			openHelp(PatternSelectedDialog.class.getName());
		}
	}
	
    /**
     * Always clears paramsList first. When show is true and a pattern is selected, it refills the
     * list with the filled parameters of the given super-contract for that pattern; here
     * contractId is the super-contract string passed in, which shadows the field.
     */
    private void setParams(String contractId, boolean show)
    {
    	paramsList.getListModel().removeAllElements();
    	
        if(!show)
            return;
        
        IdTitle item = patternList.getSelectedValue();
        
        if (item != null)
        {
	        Request request = new Request();
	        request.setModule("contract");
	        request.setAction("GetContractParameters");
	        request.setAttribute("cid", contractId);
	        request.setAttribute("filled", true);
	        request.setAttribute("patternId", item.getId());
	        Document doc = TransferManager.getDocument(request);
	
	        if (ClientUtils.checkStatus(doc))
	        {
			    try {
			        // Parameter entries sit under the params node of the reply; a bad status
			        // leaves the list empty.
			        Node params = XMLUtils.selectNode(doc, "//params");
			        ClientUtils.buildList(paramsList, params);
			    }
			    catch (Exception e)
			    {
		            ClientUtils.showErrorMessageDialog(e);
			    }
	        }
        }
    }
}
