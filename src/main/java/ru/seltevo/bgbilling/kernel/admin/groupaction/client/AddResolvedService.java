/*
 * Group operation panel that grants allowed services of one billing module to a batch of contracts
 * over a date period, with a comment. setData fills the module combo with modules whose client
 * package has a ServicePropertiesPanel class that ServicePanel accepts. Each module change points
 * the embedded service panel at the new module. doItemOperation checks the start date, serialises
 * the services picked in that panel, and posts everything as one contract ContractGroupOperation
 * request of type addResolvedService.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleServicePanel;
import ru.seltevo.common.Utils;

public class AddResolvedService
                    extends ContractGroupOperation.ContractGroupOperationItem
{
	/**
	 * Starts with module id -1; showConfigPanel later points it at the module selected in the
	 * combo.
	 */
	PatternModuleServicePanel servicePanel = new PatternModuleServicePanel( /* mid */-1 );
	private JTextArea comment = new JTextArea();

	JPanel topPanel      = new JPanel( new GridBagLayout() );
	JPanel bottomPanel   = new JPanel( new GridBagLayout() );
	private BGComboBox<ComboBoxItem> modules_CB = new BGComboBox<ComboBoxItem>();
	private BGControlPanelPeriod period = new BGControlPanelPeriod();

	public AddResolvedService()
	{
	    super(new GridBagLayout());
	}

	@Override
	protected void jbInit()
					throws Exception
	{
		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( bottomPanel, new GridBagConstraints( 0, 1, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel modulePanel = new JPanel();
		modulePanel.setBorder( new BGTitleBorder( "Модуль" ) );
		modulePanel.setLayout( new GridBagLayout() );
		modulePanel.add( modules_CB, new GridBagConstraints( 0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		topPanel.add( modulePanel, new GridBagConstraints( 0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		topPanel.add( period, new GridBagConstraints( 1, 0, 1, 1, 0., 1., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel commentPanel = new JPanel();
		commentPanel.setBorder( new BGTitleBorder( "Комментарий" ) );
		commentPanel.setLayout( new GridBagLayout() );
		commentPanel.add( new JScrollPane( comment ), new GridBagConstraints( 0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		bottomPanel.add( servicePanel, new GridBagConstraints( 0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		bottomPanel.add( commentPanel, new GridBagConstraints( 1, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

		// Defaults the period start to the current date, since doItemOperation refuses to run
		// without one.
		period.setDateCalendar1( new GregorianCalendar() );

		// Any item event on the combo, including a selection change, reloads the service panel for
		// the newly selected module.
		modules_CB.addItemListener( e -> showConfigPanel() );
	}

    @Override
    protected void setData() 
    {
        setModule();
    }
	@Override
	protected boolean doItemOperation( String cids )
	{
		// Only the start is mandatory; the end date is sent as whatever the period control
		// returns, which may be empty.
		if( Utils.isEmptyString( period.getDateString1() ) )
		{
			ClientUtils.showErrorMessageDialog( "Укажите начало периода" );
			return false;
		}

		List<String> serviceList = new ArrayList<String>();
		// The panel appends its selected services to the list, which is then joined into the sids
		// attribute.
		servicePanel.serialise( serviceList );

		// The module id falls back to -1 when the combo has no parsable selection.
		Request request = new Request().setModule( "contract" ).setAction( "ContractGroupOperation" ).setAttribute( "type", "addResolvedService" ).setAttribute( "date1", period
						.getDateString1() ).setAttribute( "date2", period.getDateString2() ).setAttribute( "comment", comment.getText() ).setAttribute( "cids", cids ).setAttribute(
						"mids", Utils.parseInt( ClientUtils.getIdFromComboBox( modules_CB ), -1 ) ).setAttribute( "sids", Utils.toString( serviceList ) );
		// The result depends on the status in the server's reply document.
		return ClientUtils.checkStatus( TransferManager.getDocument( request ) );
	}

	@Override
	protected String getOperationTitle() 
	{
		return "Добавление разрешенных услуг";
	}

	private void setModule()
	{
	    if (modules_CB==null )
        {
            return;
        }
		@SuppressWarnings({ "rawtypes", "unchecked" })
		DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel();

		try {
            // Each module's client package is probed by class name. A module whose package has no
            // ServicePropertiesPanel class is skipped without a message, and other per-module
            // errors are shown but do not stop the loop.
            getContext().getWebService(AdminService.class).getModules().forEach(bgModule->{
		        int moduleId = bgModule.getId();
		        String itemName = bgModule.getTitle();
		        String pkg = bgModule.getInstalledModule().getPackageClient();
		        try {
                    Class<?> clazz = Class.forName(pkg + ".ServicePropertiesPanel");
                    if (ServicePanel.isAllowedServiceAvaliable(clazz)) {
                        model.addElement(new ComboBoxItem(moduleId, itemName));
                    }
                }catch (ClassNotFoundException ignored) {
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            });
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog("ToolTipText");
        }
        // The model is installed only after the loop, so the combo receives the whole filtered
        // list at once. showConfigPanel then refreshes the service panel for the first entry, or
        // for -1 when the list is empty.
        modules_CB.setModel(model);
		showConfigPanel();
	}

	private void showConfigPanel()
	{
		try
		{
			// Sets the module before setData(null) reloads the panel's content.
			servicePanel.setMid( Utils.parseInt( ClientUtils.getIdFromComboBox( modules_CB ), -1 ) );
			servicePanel.setData( null );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}
}
