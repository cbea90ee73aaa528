package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;

/**
 * Настройки мастера создания договора по шаблону: класс-обработчик мастера, режим выбора
 * тарифного плана и параметры договора, которые мастер запрашивает обязательно и по желанию.
 */
public class PatternMasterPanel
	extends JPanel
{
	public static final String TARIFF_MODE_NO_SELECT = "noSelectTariff";
	public static final String TARIFF_MODE_FROM_GROUP = "selectTariffFromGroup";
	public static final String TARIFF_MODE_FROM_LIST = "selectTariffFromList";

	private JTextField handlerClass = new JTextField();
	private BGUComboBox<KeyValue> tariffMode = new BGUComboBox<>();
	private BGUCheckList<IdTitle> requiredParameters = new BGUCheckList<>();
	private BGUCheckList<IdTitle> optionalParameters = new BGUCheckList<>();

	public PatternMasterPanel()
	{
		super( new GridBagLayout() );
		setBorder( new BGTitleBorder( " Мастер создания договора " ) );

		List<KeyValue> modes = new ArrayList<>();
		modes.add( new KeyValue( TARIFF_MODE_NO_SELECT, "Не выбирать тариф" ) );
		modes.add( new KeyValue( TARIFF_MODE_FROM_GROUP, "Выбор тарифа из тарифной группы шаблона" ) );
		modes.add( new KeyValue( TARIFF_MODE_FROM_LIST, "Выбор тарифа из списка тарифов шаблона" ) );
		tariffMode.setData( modes );

		JTabbedPane parameters = new JTabbedPane();
		parameters.add( "Обязательные параметры", requiredParameters );
		parameters.add( "Необязательные параметры", optionalParameters );

		add( new JLabel( "Класс-обработчик:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		add( handlerClass, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
		add( new JLabel( "Тариф:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
		add( tariffMode, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
		add( parameters, new GridBagConstraints( 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	/**
	 * Список параметров договора для выбора; отметки сохраняются по коду.
	 */
	public void setData( List<IdTitle> parameters )
	{
		Set<Integer> required = getMasterRequiredParameterIds();
		Set<Integer> optional = getMasterOptionalParameterIds();
		requiredParameters.setData( parameters );
		optionalParameters.setData( parameters );
		requiredParameters.setSelected( required );
		optionalParameters.setSelected( optional );
	}

	/**
	 * Значения из шаблона.
	 */
	public void setValue( ContractPattern contractPattern )
	{
		handlerClass.setText( contractPattern.getMasterHandlerClass() != null ? contractPattern.getMasterHandlerClass() : "" );

		String mode = contractPattern.getMasterTariffMode() != null ? contractPattern.getMasterTariffMode() : TARIFF_MODE_NO_SELECT;
		for( int i = 0; i < tariffMode.getItemCount(); i++ )
		{
			if( tariffMode.getItemAt( i ).getKey().equals( mode ) )
			{
				tariffMode.setSelectedIndex( i );
			}
		}

		requiredParameters.setSelected( contractPattern.getMasterRequiredParameterIds() != null ? contractPattern.getMasterRequiredParameterIds() : new HashSet<Integer>() );
		optionalParameters.setSelected( contractPattern.getMasterOptionalParameterIds() != null ? contractPattern.getMasterOptionalParameterIds() : new HashSet<Integer>() );
	}

	public String getHandlerClass()
	{
		return handlerClass.getText().trim();
	}

	public Set<Integer> getMasterRequiredParameterIds()
	{
		return requiredParameters.getSelectedIds();
	}

	public Set<Integer> getMasterOptionalParameterIds()
	{
		return optionalParameters.getSelectedIds();
	}

	public String getMasterTariffMode()
	{
		KeyValue mode = tariffMode.getSelectedItem();
		return mode != null ? mode.getKey() : TARIFF_MODE_NO_SELECT;
	}
}
