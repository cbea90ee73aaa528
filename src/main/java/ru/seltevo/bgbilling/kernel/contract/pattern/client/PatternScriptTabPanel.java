/*
 * Shows the scripts available to a contract pattern as table rows, each with a flag, and passes
 * the flagged ones into the server request. setData must run first because it builds the rows from
 * the pattern data. setPatternData and resetData then only change the flags of rows already
 * present, and setRequestData reads those flags back.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.TableModel;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;

/**
 * Вкладка выбора скриптов шаблона договора.
 */
public class PatternScriptTabPanel
	extends PatternBaseTabPanel
{
	private final static String SCRIPT = "script";

	private TableModel tableModel = new TableModel( TableModel.class.getName() );
	private BGUTable table = new BGUTable( tableModel );

	public PatternScriptTabPanel( final Document moduleDoc )
	{
		setLayout( new GridBagLayout() );

		add( new JScrollPane( table ),
			new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setMouseListener( table, 0 );
	}

	@Override
	public void setData( PatternData patternData )
	{
		// Replaces the whole row set, so any flags set earlier are lost; each new row gets only
		// its id and title here.
		tableModel.setData( patternData.getScriptList()
			.stream()
			.map( a -> new RowData()
				.setId( a.getId() )
				.setTitle( a.getTitle() ) )
			.toList() );
	}

	@Override
	public void setPatternData( final ContractPattern contractPattern )
	{
		List<Integer> scriptList = contractPattern.getScriptList();
		// A row is flagged exactly when its id is in the contract's list; ids in that list with no
		// matching row are ignored.
		tableModel.getRows().forEach( r -> r.setValue( scriptList.contains( r.getId() ) ) );
	}

	@Override
	public void resetData()
	{
		tableModel.getRows().forEach( e -> e.setValue( false ) );
	}

	@Override
	public boolean setRequestData( final Request request )
	{
		List<Integer> scriptList = new ArrayList<>();
		for( RowData rowData : tableModel.getRows() )
		{
			int id = rowData.getId();
			boolean value = rowData.getValue();
			if( value )
			{
				scriptList.add( id );
			}
		}
		// Ids are added in table order from checked rows only; with none checked the attribute is
		// still set, from an empty list.
		request.setAttribute( SCRIPT, Utils.toString( scriptList ) );
		return true;
	}
}
