package seltevo.billing.module.services.call;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Свойства договора в модуле (карточка договора, Модули): логины договора. Редактор логина -
 * пароль нового логина, псевдонимы через пробел, период - и вкладки выбранного логина (пароль,
 * IP-адреса, ограничения, логи соединений); "OK" сохраняет логин, затем все вкладки.
 */
public class ServicePropertiesPanel
	extends ServicePanel
{
	private BGTable loginTable = new BGTable();
	private BGDialogToolBar dialogToolBar = new BGDialogToolBar();
	private JLabel loginTitle = new JLabel();
	private JPasswordField password_1 = new JPasswordField( 10 );
	private JPasswordField password_2 = new JPasswordField( 10 );
	private JCheckBox generate = new JCheckBox( "авто" );
	private BGTextField alias = new BGTextField();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

	public ServicePropertiesPanel()
	{
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		loginTable.setHeader( rb_name, moduleDoc, "logins" );
	}

	private void jbInit()
		throws Exception
	{
		cardLayout = new CardLayout();
		setLayout( cardLayout );

		editorsTabbedPane = new JTabbedPane();
		editorsTabbedPane.add( new SPP_Password(), "Пароль" );
		editorsTabbedPane.add( new SPP_IPAddress(), "IP-адреса" );
		editorsTabbedPane.add( new SPP_ConnectLimit(), "Ограничения" );
		editorsTabbedPane.add( new SPP_ConnectLog(), "Логи соединений" );

		dialogToolBar.setDefaultButtons( this );
		dialogToolBar.setOrientation( SwingConstants.VERTICAL );
		dialogToolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem", "separator", "refresh" } );
		BGSwingUtilites.handleLDMouseClicked( loginTable, e -> editItem() );

		JPanel tablePanel = new JPanel( new GridBagLayout() );
		tablePanel.setBorder( new BGTitleBorder( " Логины " ) );
		tablePanel.add( dialogToolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		tablePanel.add( new JScrollPane( loginTable ), new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel loginPanel = new JPanel( new GridBagLayout() );
		loginPanel.setBorder( new BGTitleBorder( " Логин " ) );
		loginPanel.add( loginTitle, new GridBagConstraints( 0, 0, 5, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		loginPanel.add( new JLabel( "Пароль:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		loginPanel.add( password_1, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		loginPanel.add( password_2, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		loginPanel.add( generate, new GridBagConstraints( 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		loginPanel.add( new JLabel( "Псевдонимы:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		loginPanel.add( alias, new GridBagConstraints( 1, 2, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		loginPanel.add( new JLabel( "Период:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		loginPanel.add( period, new GridBagConstraints( 1, 3, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		okCancel.addActionListener( this );

		JPanel editorPanel = new JPanel( new GridBagLayout() );
		editorPanel.add( loginPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		editorPanel.add( editorsTabbedPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		editorPanel.add( okCancel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		add( tablePanel, "table" );
		add( editorPanel, "editor" );
	}

	@Override
	public void setData()
	{
		Request request = new Request().setModule( module ).setAction( "GetLogins" )
			.setModuleId( getModuleId() ).setContractId( getContractId() );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
		{
			loginTable.removeRows();
			NodeList items = doc.getElementsByTagName( "item" );
			for( int i = 0; i < items.getLength(); i++ )
				loginTable.addRow( (Element)items.item( i ) );
		}
	}

	@Override
	public boolean updateData()
	{
		return true;
	}

	private int getSelectedLoginId()
	{
		int row = loginTable.getSelectedRow();
		if( row < 0 )
		{
			ClientUtils.showErrorMessageDialog( "Выберите логин" );
			return -1;
		}
		return Utils.parseInt( loginTable.getRowId( loginTable.convertRowIndexToModel( row ), "id" ), -1 );
	}

	/**
	 * Открывает редактор логина lid (0 - новый) с его вкладками.
	 */
	private void startEdit( int lid, String title )
	{
		id = lid;
		loginTitle.setText( title );
		password_1.setText( "" );
		password_2.setText( "" );
		generate.setSelected( false );
		// пароль существующего логина меняется на вкладке "Пароль"
		password_1.setEnabled( lid == 0 );
		password_2.setEnabled( lid == 0 );
		generate.setEnabled( lid == 0 );
		initServiceSubPanel( editorsTabbedPane, lid );
		cardLayout.show( this, "editor" );
	}

	@Override
	public void newItem()
	{
		alias.setText( "" );
		period.setLocalDateFrom( LocalDate.now() );
		period.setDateTo( null );
		startEdit( 0, "Новый логин" );
	}

	@Override
	public void editItem()
	{
		int lid = getSelectedLoginId();
		if( lid <= 0 )
			return;
		Request request = new Request().setModule( module ).setAction( "GetLogin" )
			.setModuleId( getModuleId() ).setContractId( getContractId() ).setAttribute( "lid", lid );
		Document doc = getDocument( request );
		if( !ClientUtils.checkStatus( doc ) )
			return;
		Element login = XMLUtils.getElement( doc, "login" );
		alias.setText( login.getAttribute( "alias" ) );
		period.setDateString1( login.getAttribute( "date1" ) );
		period.setDateString2( login.getAttribute( "date2" ) );
		startEdit( lid, "Логин " + login.getAttribute( "login" ) );
	}

	@Override
	public void deleteItem()
	{
		int lid = getSelectedLoginId();
		if( lid <= 0 || !ClientUtils.confirmDelete( "логин", false ) )
			return;
		Request request = new Request().setModule( module ).setAction( "DeleteLogin" )
			.setModuleId( getModuleId() ).setContractId( getContractId() ).setAttribute( "id", lid );
		if( ClientUtils.checkStatus( getDocument( request ) ) )
			trySetData();
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// логин сохраняется первым: вкладкам нового логина нужен его код
		if( "ok".equals( e.getActionCommand() ) && !saveLogin() )
			return;
		super.actionPerformed( e );
	}

	private boolean saveLogin()
	{
		char[] pswd1 = password_1.getPassword();
		if( !Arrays.equals( pswd1, password_2.getPassword() ) )
		{
			ClientUtils.showErrorMessageDialog( "Пароли не совпадают" );
			return false;
		}
		Request request = new Request().setModule( module ).setAction( "UpdateLogin" )
			.setModuleId( getModuleId() ).setContractId( getContractId() ).setAttribute( "lid", id )
			.setAttribute( "object_id", objectId ).setAttribute( "alias", alias.getText().trim() )
			.setAttribute( "date1", period.getDateString1() ).setAttribute( "date2", period.getDateString2() );
		if( id == 0 )
			request.setAttribute( "password", new String( pswd1 ) );
		if( generate.isSelected() )
			request.setAttribute( "set_pswd", "1" );

		Document doc = getDocument( request );
		if( !ClientUtils.checkStatus( doc ) )
			return false;
		id = Utils.parseInt( doc.getDocumentElement().getAttribute( "id" ), id );
		setId( editorsTabbedPane, id );
		return true;
	}
}
