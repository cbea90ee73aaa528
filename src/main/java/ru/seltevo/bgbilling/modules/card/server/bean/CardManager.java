package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Карты модуля: поиск по номеру, привязка к договору и активация (таблица card_data_&lt;mid&gt;).
 */
public class CardManager
{
	private final Connection con;
	private final int moduleId;

	public CardManager( Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * Карта по номеру или null.
	 */
	public Card findCard( String cardCode )
	{
		long code = Utils.parseLong( cardCode, -1 );
		if( code < 0 )
		{
			return null;
		}
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM card_data_" + moduleId + " WHERE card_code=?" ) )
		{
			ps.setLong( 1, code );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					Card card = new Card();
					card.setId( rs.getInt( "id" ) );
					card.setCardCode( rs.getLong( "card_code" ) );
					card.setCardPinCode( rs.getString( "pin_code" ) );
					card.setSeriesId( rs.getInt( "series_id" ) );
					card.setStatus( rs.getInt( "status" ) );
					card.setType( rs.getInt( "type" ) );
					card.setContractId( rs.getInt( "cid" ) );
					card.setPatternId( rs.getInt( "pattern_id" ) );
					card.setServiceActivateId( rs.getInt( "service_activate_id" ) );
					card.setDate1( rs.getDate( "date1" ) );
					card.setDate2( rs.getDate( "date2" ) );
					return card;
				}
			}
		}
		catch( SQLException ex )
		{
			throw new IllegalStateException( ex );
		}
		return null;
	}

	/**
	 * Привязывает карту к договору с момента time.
	 */
	public void addCardToContract( Connection con, Calendar time, Card card, int contractId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE card_data_" + moduleId + " SET cid=?, activated=? WHERE id=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setTimestamp( 2, new Timestamp( time.getTimeInMillis() ) );
			ps.setInt( 3, card.getId() );
			ps.executeUpdate();
			card.setContractId( contractId );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Устанавливает карте статус активации.
	 */
	public void activated( Card card, int status )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE card_data_" + moduleId + " SET status=? WHERE id=?" ) )
		{
			ps.setInt( 1, status );
			ps.setInt( 2, card.getId() );
			ps.executeUpdate();
			card.setStatus( status );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
}
