/*
 * Swing panel that shows and edits a customer's personal parameters: the last, first and middle
 * name and INN fields with gender and birthday, a table of identity-document attributes, and a
 * contacts section, placed side by side. jbInit builds all three sections and creates the field
 * components, so it must run before setData, which reads the customer in the shared context into
 * those fields. setData also picks one of four attribute row lists from the stored document type
 * and loads each row's value. Double-clicking a table row opens a list, text or date editor. When
 * the edit is applied, the editor writes the value through customerParamPanel.updateCustomerValue
 * and also stores it in the row.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerFizDocument;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class CustomerParamFPanel
	extends CustomerParamCommonPanel
{
	/**
	 * These fields stay null until getF1Panel and getF1aPanel run from jbInit. setData null-checks
	 * only bDate, so calling it earlier fails on gender.
	 */
	private CustomerParamDate bDate = null;
	private CustomerParamButton gender = null;
	private CustomerParamTextField inn = null;
	private CustomerParamTextField lastName = null;
	private CustomerParamTextField firstName = null;
	private CustomerParamTextField middleName = null;
	/**
	 * Shared by the table built in getF2Panel and by setData, which swaps in the row list for the
	 * current document type.
	 */
	private DocumentParamTableModel documentParamTableModel = new DocumentParamTableModel();
	/**
	 * Each of the four row lists starts with a DOCUMENT_TYPE row, so the type can be changed from
	 * any document layout. The same DocumentParam objects are reused on every setData call, and
	 * their values are overwritten each time.
	 */
	List<DocumentParam> passport_rf = Arrays.asList(
			new DocumentParam(CustomerFizDocument.DOCUMENT_TYPE),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_SERIAL),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_NUMBER),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_CODE),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_WHO_GIVE),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_WHEN_GIVE),
			new DocumentParam(CustomerFizDocument.PASSPORT_RF_ADDRESS)
	);
	List<DocumentParam> passport_foreign = Arrays.asList(
			new DocumentParam(CustomerFizDocument.DOCUMENT_TYPE),
			new DocumentParam(CustomerFizDocument.PASSPORT_FOREIGN_COUNTRY),
			new DocumentParam(CustomerFizDocument.PASSPORT_FOREIGN_NUMBER),
			new DocumentParam(CustomerFizDocument.PASSPORT_FOREIGN_WHO_GIVE),
			new DocumentParam(CustomerFizDocument.PASSPORT_FOREIGN_WHEN_GIVE),
			new DocumentParam(CustomerFizDocument.PASSPORT_FOREIGN_WHEN_EXPIRE)
	);
	List<DocumentParam> residence_permit = Arrays.asList(
			new DocumentParam(CustomerFizDocument.DOCUMENT_TYPE),
			new DocumentParam(CustomerFizDocument.RESIDENCE_PERMIT_NUMBER),
			new DocumentParam(CustomerFizDocument.RESIDENCE_PERMIT_WHO_GIVE),
			new DocumentParam(CustomerFizDocument.RESIDENCE_PERMIT_WHEN_GIVE),
			new DocumentParam(CustomerFizDocument.RESIDENCE_PERMIT_WHEN_EXPIRE)
	);
	List<DocumentParam> ident_card = Arrays.asList(
			new DocumentParam(CustomerFizDocument.DOCUMENT_TYPE),
			new DocumentParam(CustomerFizDocument.IDENT_CARD_SERIAL),
			new DocumentParam(CustomerFizDocument.IDENT_CARD_NUMBER),
			new DocumentParam(CustomerFizDocument.IDENT_CARD_WHO_GIVE),
			new DocumentParam(CustomerFizDocument.IDENT_CARD_WHEN_GIVE)
	);

	/**
	 * Constructor of the class.
	 */
	public CustomerParamFPanel( CustomerParamPanel customerParamPanel )
	{
		super(customerParamPanel);
	}


	/**
	 * Lays out the panel.
	 */
	@Override
	protected void jbInit()
		throws Exception
	{
		// The first two sections take columns 0 and 1. The contacts panel goes in column 2 with
		// weightx 1, so it alone absorbs any extra horizontal space.
		int gridx = 0;
		setLayout( new GridBagLayout() );
		add( getF1Panel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getF2Panel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getContactsPanel( true, CustomerContactType.MOBILE, CustomerContactType.PHONE, CustomerContactType.EMAIL), new GridBagConstraints( gridx, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ));

	}


	/**
	 * Create params panel.
	 */
	private JPanel getF1Panel()
	{
		// Each pattern comes from client setup, with a built-in default. The name default accepts
		// only spaces, hyphens and Cyrillic letters, and the INN default requires exactly 12
		// digits.
		lastName = new CustomerParamTextField( Customer.Keys.LAST_NAME, 20, clientSetup.get( "dbinfo.customer.f.fio.last.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel );
		firstName = new CustomerParamTextField( Customer.Keys.FIRST_NAME, 20, clientSetup.get( "dbinfo.customer.f.fio.first.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel );
		middleName = new CustomerParamTextField( Customer.Keys.MIDDLE_NAME, 20, clientSetup.get( "dbinfo.customer.f.fio.middle.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel );
		inn = new CustomerParamTextField( Customer.Keys.INN, 20, clientSetup.get( "dbinfo.customer.f.inn.regexp", "^[0-9]{12}$"), customerParamPanel );

		int gridy = 0;
		// Fixed size whose height matches the 165-pixel height of the document table's scroll
		// pane, so the sections line up.
		Dimension dimension = new Dimension(400, 165);

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setMinimumSize(dimension);
		panel.setPreferredSize(dimension);
		panel.setBorder( BorderFactory.createTitledBorder( "Клиент" ) );
		panel.add( new JLabel( lastName.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( lastName, new GridBagConstraints( 1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( firstName.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( firstName, new GridBagConstraints( 1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( middleName.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
		panel.add( middleName, new GridBagConstraints( 1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		panel.add( new JLabel( inn.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
		panel.add( inn, new GridBagConstraints( 1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		// The gender and birthday row spans both grid columns below the labelled text fields.
		panel.add( getF1aPanel(), new GridBagConstraints( 0, gridy, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

		return panel;
	}

	private JPanel getF1aPanel()
	{
		// Two-state button labelled with the two gender letters, bound to the gender key.
		gender = new CustomerParamButton( new Dimension( 30, 26 ), "М", "Ж", Customer.Keys.GENDER.key(), customerParamPanel);
		bDate = new CustomerParamDate( Customer.Keys.BIRTHDAY.key(), customerParamPanel );

		int gridx = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( Customer.Keys.GENDER.description() + ":" ), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
		panel.add( gender, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		// weightx 1 on this label gives it the spare width, and EAST anchoring keeps the label
		// text next to the date component.
		panel.add( new JLabel( Customer.Keys.BIRTHDAY.description() + ":" ), new GridBagConstraints( gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
		panel.add( bDate, new GridBagConstraints( gridx, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		return panel;
	}

	private JPanel getF2Panel()
	{
		BGUTable table = new BGUTable(documentParamTableModel);
		table.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Only a left-button double click opens an editor. Single clicks just select the
				// row.
				if(SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2)
				{
					DocumentParam documentParam = documentParamTableModel.getSelectedRow();
					if(documentParam == null) return;
					// The editor is chosen by the attribute's type string. A row whose type is not
					// list, text or date opens nothing.
					if("list".equals(documentParam.data.type())) {


						// The options are the four document kinds. Each option key is the last
						// "/"-separated segment of the document's key, so a key "x/y" yields
						// option key "y". setData and getValueAt recognise only the literal names
						// passport_foreign, residence_permit and ident_card (plus passport_rf or
						// empty), so any other suffix falls back to the passport_rf rows and is
						// displayed raw.
						List<KeyValue> values = Stream.of(
									CustomerFizDocument.PASSPORT_RF,
									CustomerFizDocument.PASSPORT_FOREIGN,
									CustomerFizDocument.RESIDENCE_PERMIT,
									CustomerFizDocument.IDENT_CARD
								)
								.map( doc -> {
									var parts = doc.key().split( "/" );
									return new KeyValue( parts[parts.length - 1] , doc.description() );
								} )
								.toList();

						// The editor receives the row object itself and updates its value in place
						// when applied.
						new ParamListEditor( "Редактор параметра \"" + documentParam.data.description() + "\"", documentParam, values).open();
					}
					else if("text".equals(documentParam.data.type())) {
						new ParamTextEditor( "Редактор параметра \"" + documentParam.data.description() + "\"", documentParam).open();
					}
					else if("date".equals(documentParam.data.type())) {
						new ParamDateEditor( "Редактор параметра \"" + documentParam.data.description() + "\"", documentParam).open();
					}

				}
			}
		} );
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createTitledBorder( "Документ" ) );
		panel.add( BGSwingUtilites.wrapScrollPane(table, 550, 165), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 3, 5 ), 0, 0 ) );

		return panel;
	}

	/**
	 * Set model data to components.
	 */
	public void setData()
	{
		// gender, inn and the name fields are dereferenced without null checks, which is why
		// jbInit must have run first.
		gender.setData();
		if( bDate != null )
			bDate.setData();
		inn.setData();
		lastName.setData();
		firstName.setData();
		middleName.setData();
		contacts.forEach( CustomerParamCommonPanel.CustomerContactField::setData );

		// optQuery gives null when the customer has no stored document type, and that case
		// defaults to passport_rf.
		var value = customerParamPanel.getContext().getCustomer().optQuery( CustomerFizDocument.DOCUMENT_TYPE.key());
		value = Optional.ofNullable( value ).orElse( "passport_rf" );
		// The cast requires a String value; any other type throws ClassCastException. An
		// unrecognised string selects the passport_rf rows.
		documentParamTableModel.setData( switch ( (String) value ) {
			case "passport_foreign" -> passport_foreign;
			case "residence_permit" -> residence_permit;
			case "ident_card" -> ident_card;
			default -> passport_rf;
		} );
		// Reloads every visible row from the customer, so values left from a previously shown row
		// list are replaced.
		documentParamTableModel.getRows().forEach( (param) -> setParamData(param) );

	}

	public void setParamData(DocumentParam documentParam)
	{
		Object object = customerParamPanel.getContext().getCustomer().optQuery( documentParam.data.key() );
		// A missing value becomes "" rather than null. The text and date editors call equals on
		// this value, and getValueAt treats "" as passport_rf.
		String oldValue = object == null ? "" : String.valueOf( object );
		documentParam.value = oldValue;
	}

	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		// super.setEnabled affects only this panel, so the recursion disables the nested fields.
		// It descends only into JPanel children: other containers, such as a scroll pane, are
		// toggled themselves, but their children are not visited.
		setEnabledForContainer(this, enable);
	}

	private void setEnabledForContainer(JPanel container, boolean enable)
	{
		for(Component component : container.getComponents() ) {
			component.setEnabled( enable );
			if(component instanceof JPanel)
				setEnabledForContainer((JPanel) component, enable);
		}
	}

	/**
	 * Two columns, the attribute description and its displayed value, built from DocumentParam
	 * rows.
	 */
	class DocumentParamTableModel
			extends BGTableModel<DocumentParam>
	{
		public DocumentParamTableModel()
		{
			super(DocumentParamTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Параметр", 100, 100, 100, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt( DocumentParam val, int column ) throws Exception
		{
			String identifier = getIdentifier(column);
			if ("name".equals(identifier))
			{
				return val.data.description();
			}
			else
			{
				// For the value column, the document type is shown as its description rather than
				// the stored name. Date attributes are stored as yyyy-MM-dd and shown as
				// dd.MM.yyyy, so "2020-03-15" displays as "15.03.2020". Everything else is shown
				// as stored.
				if("value".equals(identifier))
				{
					// Identity comparison works because DOCUMENT_TYPE is a single shared constant.
					// An empty value displays as the passport_rf description, matching setData's
					// default.
					if(val.data == CustomerFizDocument.DOCUMENT_TYPE) {
						if ("".equals(val.value) || "passport_rf".equals(val.value))
							return CustomerFizDocument.PASSPORT_RF.description();
						else if ("passport_foreign".equals(val.value))
							return CustomerFizDocument.PASSPORT_FOREIGN.description();
						else if ("residence_permit".equals(val.value))
							return CustomerFizDocument.RESIDENCE_PERMIT.description();
						else if ("ident_card".equals(val.value))
							return CustomerFizDocument.IDENT_CARD.description();
						else return val.value;
					}
					else if("date".equals(val.data.type()))
					return TimeUtils.format(TimeUtils.parseDate(val.value, "yyyy-MM-dd"), "dd.MM.yyyy");
					else return val.value;
				}
				else
				{
					// Any column identifier other than name or value is left to the base model.
					return super.getValueAt(val, column);
				}
			}

		}
	}

	/**
	 * One table row: a document attribute paired with its current string value. The value is null
	 * until setParamData fills it.
	 */
	class DocumentParam
	{
		private CustomerFizDocument data;
		private String value;
		public DocumentParam(CustomerFizDocument data)
		{
			this.data = data;
		}
	}

	/**
	 * Single-choice editor for the document type, listing the key/description pairs built in the
	 * double-click handler.
	 */
	class ParamListEditor
			extends BGEditorDialog<DocumentParam>
	{
		private List<KeyValue> values;
		private BGUList<KeyValue> list = new BGUList<>();

		public ParamListEditor(String title, DocumentParam data, List<KeyValue> values)
		{
			super(title, data);
			this.values = values;
		}

		@Override
		public void doDialogPanel()
		{
			list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			list.setData( values );

			panel.add( BGSwingUtilites.wrapScrollPane(list, 400, 300), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 0 ), 0, 0 ) );

			// Preselects the entry whose key equals the row's current value, if any.
			ClientUtils.setKeyValueListSelection( list, data.value, null );
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			// Writes only when an entry is selected and the customer has an id above zero, meaning
			// it is already saved. It returns true only after updating both the customer and the
			// row.
			KeyValue keyValue = list.getSelectedValue();
			if(keyValue != null &&
				(customerParamPanel.getContext().getCustomerId() > 0) &&
				!data.data.key().equals(keyValue.getKey())) {
				customerParamPanel.updateCustomerValue( data.data.key(), keyValue.getKey() );
				data.value = keyValue.getKey();
				return true;
			}
			return false;
		}
	}

	class ParamTextEditor
			extends BGEditorDialog<DocumentParam>
	{
		/**
		 * Single-line field 40 columns wide, prefilled with the row's current value.
		 */
		private JTextField field = new JTextField(40);

		public ParamTextEditor(String title, DocumentParam data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			panel.add( field, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 0 ), 0, 0 ) );

			field.setText( data.value );
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			// The text is taken as typed, with no trimming. An empty string is written when it
			// differs from the stored value, and an unchanged value returns false without a write.
			String value = field.getText();
			if(value != null &&
					(customerParamPanel.getContext().getCustomerId() > 0) &&
					!data.value.equals(value)) {
				customerParamPanel.updateCustomerValue( data.data.key(), value );
				data.value = value;
				return true;
			}
			return false;
		}
	}

	class ParamDateEditor
			extends BGEditorDialog<DocumentParam>
	{
		/**
		 * Calendar widget holding the date being edited.
		 */
		private CalendarPanel controlPanelDate = new CalendarPanel();

		public ParamDateEditor(String title, DocumentParam data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			panel.add( controlPanelDate, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 0 ), 0, 0 ) );

			// The stored value is parsed with the same yyyy-MM-dd pattern that doApply writes, so
			// a saved date reopens as the same day.
			controlPanelDate.setCalendar( TimeUtils.parseCalendar( data.value, "yyyy-MM-dd" ) );
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			// Formats the chosen date back to yyyy-MM-dd and writes only for a saved customer when
			// the string differs. Reselecting the stored day gives an equal string and returns
			// false.
			Calendar value = controlPanelDate.getCalendar();
			if(value != null &&
					(customerParamPanel.getContext().getCustomerId() > 0)){
				String valueStr = TimeUtils.format( value, "yyyy-MM-dd" );
				if (!data.value.equals( valueStr ))
				{
					customerParamPanel.updateCustomerValue( data.data.key(), valueStr );
					data.value = valueStr;
					return true;
				}
			}
			return false;
		}
	}
}
