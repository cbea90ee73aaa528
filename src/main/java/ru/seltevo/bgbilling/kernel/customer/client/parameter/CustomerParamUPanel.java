package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

/**
 * Панель параметров клиента - юридического лица: реквизиты организации, руководитель, банки и
 * контакты. Поля сохраняются по отдельности, как и у физического лица.
 */
public class CustomerParamUPanel
	extends CustomerParamCommonPanel
{
	private CustomerParamTextArea name = null;
	private CustomerParamTextField inn = null;
	private CustomerParamTextField kpp = null;
	private CustomerParamTextField ogrn = null;
	private CustomerParamTextArea address = null;
	private CustomerParamTextArea postAddress = null;
	private CustomerParamTextField directorPosition = null;
	private CustomerParamTextField directorName = null;
	private CustomerParamTextField directorReason = null;
	private CustomerParamBankPanel bankPanel = null;
	/**
	 * Поля, значения которых заполняются из данных клиента в setData.
	 */
	private final List<Object> fields = new ArrayList<>();

	public CustomerParamUPanel( CustomerParamPanel customerParamPanel )
	{
		super( customerParamPanel );
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		int gridx = 0;
		setLayout( new GridBagLayout() );
		add( getU1Panel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getU2Panel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getBankPanel(), new GridBagConstraints( gridx++, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getContactsPanel( true, CustomerContactType.PHONE, CustomerContactType.MOBILE, CustomerContactType.EMAIL ), new GridBagConstraints( gridx, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * Реквизиты организации.
	 */
	private JPanel getU1Panel()
	{
		name = new CustomerParamTextArea( Customer.Keys.NAME, 2, 30, null, customerParamPanel );
		// По умолчанию ИНН юридического лица - 10 цифр, КПП - 9, ОГРН - 13; КПП и ОГРН могут быть
		// пустыми. Шаблоны переопределяются в настройках клиента.
		inn = new CustomerParamTextField( Customer.Keys.INN, 12, clientSetup.get( "dbinfo.customer.u.inn.regexp", "^[0-9]{10}$" ), customerParamPanel );
		kpp = new CustomerParamTextField( Customer.Keys.KPP, 12, clientSetup.get( "dbinfo.customer.u.kpp.regexp", "^([0-9]{9})?$" ), customerParamPanel );
		ogrn = new CustomerParamTextField( Customer.Keys.OGRN, 12, clientSetup.get( "dbinfo.customer.u.ogrn.regexp", "^([0-9]{13})?$" ), customerParamPanel );
		address = new CustomerParamTextArea( Customer.Keys.U_ADDRESS, 2, 30, null, customerParamPanel );
		postAddress = new CustomerParamTextArea( Customer.Keys.P_ADDRESS, 2, 30, null, customerParamPanel );
		fields.add( name );
		fields.add( inn );
		fields.add( kpp );
		fields.add( ogrn );
		fields.add( address );
		fields.add( postAddress );

		JButton fillButton = new JButton( "Заполнить по ИНН/ОГРН..." );
		fillButton.setMargin( new Insets( 1, 5, 1, 5 ) );
		fillButton.addActionListener( e -> new FillParametersByINNDialog( customerParamPanel.getContext(), getValue( Customer.Keys.INN ), getFilledParameters() ).open() );

		int gridy = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createTitledBorder( "Организация" ) );
		panel.add( wrapTextArea( name ), new GridBagConstraints( 0, gridy++, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( inn.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( inn, new GridBagConstraints( 1, gridy, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( kpp.getTitle() + ":" ), new GridBagConstraints( 2, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( kpp, new GridBagConstraints( 3, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( ogrn.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( ogrn, new GridBagConstraints( 1, gridy, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( fillButton, new GridBagConstraints( 2, gridy++, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( wrapTextArea( address ), new GridBagConstraints( 0, gridy++, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 5 ), 0, 0 ) );
		panel.add( wrapTextArea( postAddress ), new GridBagConstraints( 0, gridy++, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 5, 5 ), 0, 0 ) );

		return panel;
	}

	/**
	 * Руководитель организации.
	 */
	private JPanel getU2Panel()
	{
		directorPosition = new CustomerParamTextField( Customer.Keys.DIRECTOR_POSITION, 20, null, customerParamPanel );
		directorName = new CustomerParamTextField( Customer.Keys.DIRECTOR_NAME, 20, null, customerParamPanel );
		directorReason = new CustomerParamTextField( Customer.Keys.DIRECTOR_REASON, 20, null, customerParamPanel );
		fields.add( directorPosition );
		fields.add( directorName );
		fields.add( directorReason );

		int gridy = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createTitledBorder( "Руководитель" ) );
		for( CustomerParamTextField field : new CustomerParamTextField[] { directorPosition, directorName, directorReason } )
		{
			panel.add( new JLabel( field.getTitle() + ":" ), new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
			panel.add( field, new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 5 ), 0, 0 ) );
		}
		// Заполнитель прижимает поля к верху панели.
		panel.add( new JPanel(), new GridBagConstraints( 0, gridy, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return panel;
	}

	private JPanel getBankPanel()
	{
		bankPanel = new CustomerParamBankPanel( customerParamPanel );

		Dimension dimension = new Dimension( 300, 150 );
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createTitledBorder( "Банки" ) );
		panel.setPreferredSize( dimension );
		panel.add( bankPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
		return panel;
	}

	/**
	 * Set model data to components.
	 */
	public void setData()
	{
		for( Object field : fields )
		{
			if( field instanceof CustomerParamTextField textField )
			{
				textField.setData();
			}
			else if( field instanceof CustomerParamTextArea textArea )
			{
				textArea.setData();
			}
		}
		contacts.forEach( CustomerParamCommonPanel.CustomerContactField::setData );

		if( bankPanel != null )
		{
			Object banks = customerParamPanel.getContext().getCustomer().optQuery( "/customer/banks" );
			bankPanel.setData( banks instanceof JSONArray ? (JSONArray)banks : new JSONArray() );
		}
	}

	/**
	 * Текущее значение параметра клиента, пустая строка - если его нет.
	 */
	private String getValue( Customer.Keys key )
	{
		Object value = customerParamPanel.getContext().getCustomer().optQuery( key.key() );
		return value == null ? "" : String.valueOf( value );
	}

	/**
	 * Текущие значения реквизитов для сравнения с данными, найденными по ИНН: ключ - путь
	 * параметра ({@link Customer.Keys#key()}), значение - текст.
	 */
	private JSONObject getFilledParameters()
	{
		JSONObject result = new JSONObject();
		for( Customer.Keys key : new Customer.Keys[] { Customer.Keys.NAME, Customer.Keys.INN, Customer.Keys.OGRN, Customer.Keys.KPP,
			Customer.Keys.U_ADDRESS, Customer.Keys.P_ADDRESS, Customer.Keys.DIRECTOR_NAME, Customer.Keys.DIRECTOR_POSITION } )
		{
			result.put( key.key(), getValue( key ) );
		}
		return result;
	}

	@Override
	public void setEnabled( boolean enable )
	{
		super.setEnabled( enable );
		setEnabledForContainer( this, enable );
	}

	private void setEnabledForContainer( JPanel container, boolean enable )
	{
		for( Component component : container.getComponents() )
		{
			component.setEnabled( enable );
			if( component instanceof JPanel )
			{
				setEnabledForContainer( (JPanel)component, enable );
			}
		}
	}
}
