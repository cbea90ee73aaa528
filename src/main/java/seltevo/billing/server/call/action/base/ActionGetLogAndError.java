/*
 * Builds an XML report of one module's authorization errors, its session log or its active
 * sessions. The source is a monthly table named from the module id and the year and month of the
 * window start. doAction reads the request parameters and may add the contract's details and
 * latest balance. It then works out a from/to time window, builds NAS and phone-number filters and
 * runs one paged query with SQL_CALC_FOUND_ROWS, taking the unpaged total from foundRows. Error
 * rows are written here, while session rows go through the subclass's addData. Nothing is produced
 * unless mode is given and mid is zero or more.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.server.ActionConType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Получение журнала ошибок авторизации, сессий и активных сессий.
 */
@ActionConType(2)
public abstract class ActionGetLogAndError extends ActionBase {

	/**
	 * Default texts indexed by error_code, 41 entries for codes 0 to 40, where an empty entry has
	 * no default text; since the array is static, the overrides written by doAction stay for later
	 * requests.
	 */
	private static final String errorMessages[] = {
		"",
		"Неверный пин-код карты",
		"Неверный пароль логина",
		"Тарифные планы не найдены",
		"Ошибка баланса",
		"Превышен лимит сессий",
		"NAS не найден",
		"Не найден код услуги",
		"Карта просрочена",
		"Карта заблокирована",
		"Карта активирована на баланс",
		"Цена не найдена",
		"Ошибка сохранения соединения",
		"Тип звонка не определен",
		"Логин и карта не найдены",
		"Нет денег на звонок",
		"Звонок не тарифицируется",
		"Невозможно активировать карту на этом NASе",
		"REALM запрещен",
		"Услуга запрещена",
		"",
		"Превышен лимит сессий",
		"Запрещен вход на данный телефон",
		"Запрещен вход в это время",
		"Превышен лимит услуги",
		"Превышен лимит наработки",
		"Доступ заблокирован",
		"Запрещен вход с данного телефона",
		"",
		"",
		"",
		"Ошибка установки расчетного периода",
		"Префикс запрещен",
		"Договор не активен",
		"NAS запрещен",
		"Истек срок жизни карточного договора",
		"Запрет авторизации",
		"",
		"",
		"",
		"Направление не найдено"
	};

	/**
	 * Set from the units request parameter on each doAction call, defaulting to b; this class
	 * never reads it.
	 */
	protected String units = "b";

	@Override
	public void doAction()
		throws Exception
	{
		Page page = getPage();
		String contractTitle = "???";

		int lid = getIntParameter("lid", -1);
		int cid = getIntParameter("cid", -1);
		int mid = getIntParameter("mid", -1);
		// from and to are hour offsets from now, used when no date is given or when the offset is
		// not positive.
		int from = getIntParameter("from", 1);
		int to = getIntParameter("to", 1);
		String mode = getParameter("mode");

		units = getParameter("units", "b");

		// Parsed as dd.MM.yyyy HH:mm; null when absent, which makes from and to act as hour
		// offsets.
		Date paramDate = getDateParameter("date", "dd.MM.yyyy HH:mm", null);
		
		boolean onlyLogin = getIntParameter("only_login", 0) == 1;
		
		String numberA = getParameter("numberA", null);
		String numberB = getParameter("numberB", null);

		if( mode != null && mid >= 0 )
		{
        	// Each known code's text can be replaced by the setting error.message.code.N; if the
        	// lookup throws, the current text is kept.
        	for(int i=0; i< errorMessages.length; i++)
        	{
	        	try
		        {
			        errorMessages[i] = moduleSetup.get("error.message.code."+i, errorMessages[i]);
        		} catch( Exception e){}
        	}
			// Codes at or past the array length take their text from this map, built from every
			// indexed error.message.code. setting.
			Map<Integer, String> errorMessageMap = new HashMap<Integer, String>();
        	for( Map.Entry<Integer,ParameterMap> e : moduleSetup.subIndexed("error.message.code.").entrySet() )
				errorMessageMap.put( e.getKey(), e.getValue().get("","") );

	        Element contract = createElement(rootNode, "contract");
        	// Contract details load only for a positive cid; the title is kept in contractTitle
        	// and reused as the title of error rows.
        	if( cid > 0 )
        	{
				String sql = "SELECT title, comment, closesumma, mode FROM contract WHERE id=?";
				PreparedStatement ps = conSlave.prepareStatement(sql);
				ps.setInt( 1, cid );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					contractTitle = rs.getString(1);
					contract.setAttribute( "title"    , contractTitle);
					contract.setAttribute( "comment"  , rs.getString(2));
					contract.setAttribute( "limit"    , rs.getString(3));
					contract.setAttribute( "mode"     , rs.getString(4));
				}
				rs.close();
				ps.close();
				
				// The balance comes from the latest year/month row as summa1 + summa2 - summa3 -
				// summa4; the attribute is left out when the contract has no balance rows.
				sql = "SELECT summa1 + summa2 - summa3 - summa4"
					+" FROM contract_balance"
					+" WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1";
				ps = conSlave.prepareStatement(sql);
				ps.setInt(1, cid);
				rs = ps.executeQuery();
				while (rs.next())
					contract.setAttribute("balance", String.valueOf(rs.getFloat(1)));

				rs.close();
				ps.close();
			}
        	
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			Calendar date = new GregorianCalendar();

			// With a date and a positive from, the window starts at that date; otherwise it starts
			// at now plus from hours, so from=-24 starts 24 hours ago.
			Timestamp timestampFrom  = null;
			Calendar dateFrom = (Calendar)date.clone();
			if( from > 0 && paramDate != null )
			    dateFrom.setTime( paramDate );
			else
				dateFrom.add( Calendar.HOUR_OF_DAY, from );
			timestampFrom = new Timestamp(dateFrom.getTime().getTime());

			Timestamp timestampTo  = null;
			// With a date and a positive to, the window ends one day after the date; otherwise it
			// ends at now plus to hours, so to=1 ends an hour from now.
			Calendar dateTo = (Calendar)date.clone();
			if( to > 0 && paramDate != null ) {
			    dateTo.setTime( paramDate );
			    dateTo.add( Calendar.DAY_OF_MONTH, 1 );
			} else
				dateTo.add( Calendar.HOUR_OF_DAY, to );
			timestampTo = new Timestamp(dateTo.getTime().getTime());

			// The monthly table suffix comes from the window start only, so a window that crosses
			// a month boundary reads the first month's table.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
			String dateStr = format.format( dateFrom.getTime() );
			int index = 1;
			String sql;
			PreparedStatement ps;
			
			// список кодов NAS допускается только из цифр, запятых и пробелов
			String nasFilter = "";
			String nas = getParameter( "nas", "" );
			// If the parameter is empty or has other characters, nasFilter stays empty and no NAS
			// restriction applies.
			if( nas.length() > 0 && nas.matches( "[0-9,\\s]+" ) )
				nasFilter = " AND nas_id IN ( "+nas+" ) ";
			
			// A blank value or 0 turns a number filter off; otherwise the value is matched as a
			// MySQL regular expression, and only the logs and active queries use numberFilter.
			boolean filterNumberA = Utils.notBlankString(numberA) && !"0".equals( numberA );
			boolean filterNumberB = Utils.notBlankString(numberB) && !"0".equals(numberB);
			String numberFilter = "";
			if (filterNumberA)
				numberFilter += " AND from_number REGEXP ? ";
			if (filterNumberB)
				numberFilter += " AND to_number REGEXP ? ";

			String table_name = null;
			String nasTableName = "nas_"+mid;

			// Error mode uses LEFT JOINs to contract and the module's NAS table so that rows with
			// no matching contract or NAS still appear.
			if( "error".equals( mode ) )
			{
				table_name = "log_error_" + mid + "_" + dateStr;
                if (ServerUtils.tableExists(con, table_name))
                {
				    StringBuilder query = new StringBuilder( 300 );
                    query.append( "SELECT SQL_CALC_FOUND_ROWS t1.*, t2.title, t2.comment, nas.identifier" ).append( " FROM " ).append( table_name ).append( " AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id " );
                    query.append( " LEFT JOIN " ).append( nasTableName ).append( " AS nas ON t1.nas_id=nas.id ");
                    query.append( " WHERE dt>? AND dt<? " );
                    query.append( nasFilter );
					if( lid > 0 )
						query.append( " AND (lid=? OR lid=0) " );
					if( onlyLogin )
						query.append( " AND lid!=0" );
                    query.append( " ORDER BY dt desc" ).append( page.sqlLimit() );

				    ps = conSlave.prepareStatement( query.toString(), Statement.RETURN_GENERATED_KEYS );

				    // Binding order must follow the placeholder order: from, to, then lid when it
				    // is positive.
				    index = 1;
				    ps.setTimestamp( index++, timestampFrom );
				    ps.setTimestamp( index++, timestampTo );
				    if( lid > 0 )
				    {
					    ps.setInt( index++, lid );
				    }
				    ResultSet rs = ps.executeQuery();
				    // foundRows is read on the same connection right after the query, giving the
				    // total without the page limit.
				    page.setRecordCount( ServerUtils.foundRows( conSlave ) );
				    while( rs.next() )
				    {
					Element element = createElement(data, "row");
					element.setAttribute("f0", rs.getString("log_rec_id"));
					element.setAttribute("f1", rs.getString("cid"));
					Timestamp timestamp = rs.getTimestamp("dt");
					element.setAttribute("f2", TimeUtils.formatFullDate(timestamp));
					// The title is "-" for cid 0, the already loaded title when a cid was
					// requested, and the joined contract title otherwise.
					String title = rs.getInt("cid") == 0 ? "-" : cid > 0 ? contractTitle : rs.getString("t2.title");
					element.setAttribute("f3", title);
					element.setAttribute("f4", rs.getString("t2.comment"));
					element.setAttribute("f5", rs.getString("login"));
					element.setAttribute("f6", rs.getString("nas.identifier"));
					Integer errorCode = rs.getInt("error_code");
					// Code 5 becomes "[05] " plus its text; code 41 and above are looked up in
					// errorMessageMap instead of the array.
					StringBuffer buf = new StringBuffer();
					buf.append('[');
					if (errorCode.intValue()<10)
						buf.append('0');
					buf.append(errorCode);
					buf.append("] ");
					if(errorCode.intValue()<errorMessages.length)
						buf.append( errorMessages[errorCode.intValue()]);
					else
						buf.append( errorMessageMap.get(errorCode));
					element.setAttribute("f7", buf.toString());
				    }
				    ps.close();
                }
            } else
            if( "logs".equals( mode ) )
            {
				table_name = "log_session_" + mid + "_" + dateStr;
                if (ServerUtils.tableExists(con, table_name))
                {
                	// A positive no_zero_cost or no_zero_time drops sessions whose cost or time is
                	// zero.
                	boolean noZeroCost = getIntParameter("no_zero_cost", -1)>0;
                	boolean noZeroTime = getIntParameter("no_zero_time", -1)>0;
                    String timeCostFilter="";							
                    if (noZeroCost)
                        timeCostFilter += " AND session_cost!=0 ";
                    if (noZeroTime)
                        timeCostFilter += " AND session_time!=0 ";
                    
                    index = 1;
                    // The two queries differ only in the lid condition; binding goes lid (if
                    // positive), from, to, numberA, numberB, in the same order as the
                    // placeholders.
                    if( lid > 0 )
						sql = "SELECT SQL_CALC_FOUND_ROWS * FROM " + table_name + " AS t1, contract AS t2, user_login_" + mid + " AS t3"
							+ " WHERE lid=? AND session_start>? AND session_start<? AND t1.lid=t3.id AND t3.cid=t2.id " + nasFilter + timeCostFilter +numberFilter
							+ "ORDER BY session_start" + page.sqlLimit();
					else
						sql = "SELECT SQL_CALC_FOUND_ROWS * FROM " + table_name + " AS t1, contract AS t2, user_login_" + mid + " AS t3"
							+ " WHERE  session_start>? AND session_start<? AND t1.lid=t3.id AND t3.cid=t2.id " + nasFilter + timeCostFilter + numberFilter
							+ "ORDER BY session_start" + page.sqlLimit();
					ps = conSlave.prepareStatement( sql );
					if( lid > 0 )
						ps.setInt( index++, lid );
					ps.setTimestamp( index++, timestampFrom );
					ps.setTimestamp( index++, timestampTo );
					if( filterNumberA )
						ps.setString( index++, numberA );
					if( filterNumberB )
						ps.setString( index++, numberB );
					try (ResultSet rs = ps.executeQuery())
					{
					    page.setRecordCount( ServerUtils.foundRows( conSlave ) );
					    // The subclass writes each session row under data.
					    addData( rs, data );
					}
				    ps.close();
                }
            } else
			if( "active".equals( mode ) )
            {
				// Active mode takes status 0 sessions from the same monthly table with no time
				// condition, so only lid and number values are bound.
				table_name = "log_session_" + mid + "_" + dateStr;
                if (ServerUtils.tableExists(con, table_name))
                {
                    index = 1;
					if( lid > 0 )
						sql = "SELECT SQL_CALC_FOUND_ROWS * FROM " + table_name + " as t1, contract as t2, user_login_" + mid + " as t3"
							+ " WHERE  lid=? and t1.lid=t3.id and t3.cid=t2.id " + nasFilter + numberFilter + "AND t1.status=0 ORDER BY session_start" + page.sqlLimit();
					else
						sql = "SELECT SQL_CALC_FOUND_ROWS * FROM " + table_name + " as t1, contract as t2, user_login_" + mid + " as t3"
							+ " WHERE  t1.lid=t3.id and t3.cid=t2.id and t1.status=0 " + nasFilter + numberFilter + "ORDER BY session_start" + page.sqlLimit();
					ps = conSlave.prepareStatement( sql );
					if( lid > 0 )
						ps.setInt( index++, lid );
					if( filterNumberA )
						ps.setString( index++, numberA );
					if( filterNumberB )
						ps.setString( index++, numberB );
					try (ResultSet rs = ps.executeQuery())
					{
					    page.setRecordCount( ServerUtils.foundRows( conSlave ) );
					    addData( rs, data );
					}
					ps.close();
                }
            }

			// Paging attributes are written even when no table existed and no query ran.
			setPageAttribute(table, page); 

			// nasList=1 also adds the module's NAS list to the root.
			if (getIntParameter("nasList", -1)==1)
			addNASList(rootNode, mid);
			
			ServerUtils.prepareElementToSerialize(rootNode);
		}
	}

	/**
	 * Subclasses turn each row of the open result set into elements under data; the caller closes
	 * the result set afterwards.
	 */
	protected abstract void addData(ResultSet rs, Element data) throws Exception;

}
