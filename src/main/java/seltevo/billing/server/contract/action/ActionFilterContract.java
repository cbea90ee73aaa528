/*
 * Returns the contracts that match the request's filters as a list of items under a contracts
 * element, then counts all matches for paging. doAction checks the two regex parameters, builds
 * one WHERE string from the filters, and uses that string for both the paged list query and the
 * count query. setValuesToPs binds the values for each statement and must bind them in the same
 * order the conditions are appended, so both methods have to change together. Agent users only see
 * contracts whose parameter row matches their own contract pid and cid.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionFilterContract extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // user is null when no user has this id; setValuesToPs checks for that before asking about
        // agent status.
        User user = PermissionOfRoles.getUserById( userId ).orElse(null);
        boolean isAgent = PermissionOfRoles.userIsAgent( user );

        Page page = getPage();

        int id = getIntParameter( "id", -1 );
        int del = getIntParameter( "del", 0 );
        int firm = getIntParameter( "firm", 0 );
        int type = getIntParameter( "type", -1 );
        // The default -1 for filter matches neither the filter > 0 branch nor the filter == 0 test
        // below, so leaving it out adds no group condition.
        long filter = getLongParameter( "filter", -1 );
        boolean showSub = getIntParameter( "show_sub", 1 ) > 0;
        boolean showClosed = getBooleanParameter( "show_closed", false );
        String contractMask = getParameter( "contractMask", null );
        String contractComment = getParameter( "contractComment", null );

		// Only syntax is checked here, by Java's regex rules; a bad pattern stops the action with
		// a user message before any query runs.
		if( contractMask != null )
		{
			try
			{
				Pattern.compile( contractMask );
			}
			catch ( PatternSyntaxException ex )
			{
				throw new BGMessageException( "Номер договора содержит недопустимые символы" );
			}
		}
		if( contractComment != null )
		{
			try
			{
				Pattern.compile( contractComment );
			}
			catch ( PatternSyntaxException ex )
			{
				throw new BGMessageException( "Комментарий содержит недопустимые символы" );
			}
		}
        Element contracts = createElement( rootNode, "contracts" );

        StringBuilder sb = new StringBuilder( 150 );
        StringBuilder where = new StringBuilder( "1=1" );

        // The second column joins title and comment: title A-100 with comment Office gives "A-100
        // [ Office ]". addListItem then uses the id and this text for each item.
        sb.append( "SELECT id, concat( title, ' [ ', comment, ' ]' ) FROM contract " );
        sb.append( " LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id " );
        // For agents the contract must have a parameter row with the agent's own pid and value.
        // These are the first two placeholders, so setValuesToPs binds them first.
        if ( isAgent )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
            where.append( " AND par.pid=? AND par.val=?" );
        }

        // gr&?=? keeps contracts whose group mask holds every bit of filter. With filter 6, gr 7
        // gives 7&6=6 and matches, while gr 4 gives 4 and does not.
        if( filter > 0 )
        {
            where.append( " AND gr&?=?" );
        }

        // Unless closed contracts are requested, only contracts with no end date, or an end date
        // on or after today, are kept.
        if( ! showClosed )
        {
            where.append( " AND (date2 IS NULL OR ?<=date2 ) " );
        }

        // A mask of only spaces passes the check above and adds no condition here. Because it is
        // not null, it still stops the gr=0 default below from applying.
        if( contractMask != null && contractMask.trim().length() > 0 )
        {
            where.append( " AND UPPER(title) REGEXP ?" );
        }
        if( contractComment != null && contractComment.trim().length() > 0 )
		{
			where.append( " AND UPPER(comment) REGEXP ?" );
		}

        if( id > 0 )
        {
            where.append( " AND contract.id = ? " );
        }
        if( firm > 0 )
        {
            where.append( " AND pfid=?" );
        }

        // type filters only for 0 or 1; the default -1 or any other value leaves fc unfiltered.
        if( type == 1 || type == 0 )
        {
            where.append( " AND fc=?" );
        }

        // With no explicit criterion (filter given as 0, and no mask, comment, firm or type), only
        // contracts with no groups (gr=0) are listed.
        if( filter == 0 && contractMask == null && contractComment == null && firm == 0 && type == -1 )
        {
            where.append( " AND gr=0" );
        }

        // Label and domain limits for this user come from ContractDao and are appended after the
        // bound conditions.
        ContractDao.addLabelAndDomainFilter( where, user );

        if( del == 0 )
        {
            where.append( " AND del=0" );
        }

        // With show_sub set to 0 or less, only contracts whose scid is 0 or -1 are listed.
        if( !showSub )
        {
            where.append( " AND scid IN ( 0, -1 )" );
        }

        if ( where.length() > 0 )
        {
            sb.append( " WHERE " );
            sb.append( where );
        }

        sb.append( " ORDER BY title" );
        // A page size of 0 or less returns every match in one response.
        if( page.getPageSize() > 0 )
        {
            sb.append( page.sqlLimit() );
        }
        int i = 1;
        // i starts at 1 because JDBC parameters are 1-based; setValuesToPs returns the next free
        // index.
        PreparedStatement ps = conSlave.prepareStatement( sb.toString() );

        i = setValuesToPs( id, firm, type, filter, showClosed, contractMask, contractComment, user, i, ps );

        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            addListItem( contracts, rs.getString( 1 ), rs.getString( 2 ) );
        }

        rs.close();
        ps.close();

        // вычисляем количество записей
        i = 1;

        // The count reuses the same WHERE string and the agent join, so setValuesToPs binds the
        // same values in the same order. count(*) returns one row, and its value replaces the
        // initial 1.
        int records = 1;
        sb = new StringBuilder( 50 );
        sb.append( "SELECT count(*) FROM contract " );

        if ( isAgent )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
        }

        if ( where.length() > 0 )
        {
            sb.append( " WHERE " );
            sb.append( where );
        }

        ps = conSlave.prepareStatement( sb.toString() );

        i = setValuesToPs( id, firm, type, filter, showClosed, contractMask, contractComment, user, i, ps );

        rs = ps.executeQuery();
        while ( rs.next() )
        {
            records = rs.getInt( 1 );
        }
        rs.close();
        ps.close();

        // allRecord is always set, while page attributes are only added for a paged request.
        contracts.setAttribute( "allRecord", String.valueOf( records ) );
        if( page.getPageSize() > 0 )
        {
            page.setRecordCount( records );
            setPageAttribute( contracts, page );
        }
    }

    /**
     * Binds the values for the placeholders doAction appended, walking the same conditions in the
     * same order. It starts at index i and returns the index after the last one bound. It is
     * called once per statement with the same arguments, so the list and count queries get
     * identical bindings.
     */
    protected int setValuesToPs( int id, int firm, int type, long filter, boolean showClosed, String contractMask, String contractComment, User user, int i,
                                 PreparedStatement ps ) throws SQLException
    {
        if ( user != null && PermissionOfRoles.userIsAgent( user ) )
        {
            ps.setInt( i++, user.getContractPid() );
            ps.setInt( i++, user.getContractCid() );
        }
        if( filter > 0 )
        {
            // The filter value is bound twice, once for each ? in gr&?=?.
            ps.setLong( i++, filter );
            ps.setLong( i++, filter );
        }
        if( !showClosed )
        {
            // Today's date, converted to a SQL date, is the cutoff compared with date2.
            Date date = new Date();
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( date ) );
        }
        if( contractMask != null && contractMask.trim().length() > 0 )
        {
            // Upper-casing the mask matches the UPPER(title) on the other side, so mask ab.* is
            // sent as AB.* and the match ignores case.
            ps.setString( i++, contractMask.toUpperCase() );
        }
        if( contractComment != null && contractComment.trim().length() > 0 )
		{
			ps.setString( i++, contractComment.toUpperCase() );
		}
        if( id > 0 )
        {
            ps.setInt( i++, id );
        }
        if( firm > 0 )
        {
            ps.setInt( i++, firm );
        }
        if( type == 1 || type == 0 )
        {
            ps.setInt( i++, type );
        }
        return i;
    }
}
