package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.Utils;

/**
 * Критерий поиска договора по одному токену входной строки (например, строки реестра платежей):
 * способ поиска, позиция токена, замена по шаблонам, режим сравнения, группы договора, шаблон
 * номера договора и проверка периода действия договора.
 */
public class SearchContract
	extends BGLogger
{
	/**
	 * Способ поиска.
	 */
	public final SearchContractModule search;

	/**
	 * Модуль (для поиска по логину).
	 */
	public final int mid;

	/**
	 * Параметр договора (для поиска по параметру, телефону, e-mail, адресу).
	 */
	public final int pid;

	/**
	 * Позиция токена, начиная с 1.
	 */
	public final int pos;

	/**
	 * Шаблоны замены значения перед поиском.
	 */
	public final SearchConvertPattern[] conv;

	/**
	 * Режим сравнения: 0 - не искать, 1 - точное совпадение, 2 - вхождение подстроки, 3 - регулярное
	 * выражение.
	 */
	public final int regime;

	/**
	 * Маска групп: найденный договор должен входить хотя бы в одну группу (0 - любые группы).
	 */
	public final long groups;

	/**
	 * Регулярное выражение, которому должен соответствовать номер найденного договора (null - любой).
	 */
	public final String patternTitle;

	/**
	 * Проверять, что договор действует на дату поиска.
	 */
	public final boolean checkPeriod;

	private final Pattern titlePattern;

	public SearchContract( SearchContractModule search, int mid, int pid, int pos, SearchConvertPattern[] conv, int regime, long groups,
						   String patternTitle, boolean checkPeriod )
	{
		this.search = search;
		this.mid = mid;
		this.pid = pid;
		this.pos = pos;
		this.conv = conv != null ? conv : new SearchConvertPattern[0];
		this.regime = regime;
		this.groups = groups;
		this.patternTitle = patternTitle;
		this.checkPeriod = checkPeriod;

		Pattern pattern = null;
		if( Utils.notBlankString( patternTitle ) )
		{
			try
			{
				pattern = Pattern.compile( patternTitle );
			}
			catch( Exception ex )
			{
				getLogger().warn( "SearchContract: can't parse pattern: " + patternTitle );
			}
		}
		this.titlePattern = pattern;
	}

	public int getMid()
	{
		return mid;
	}

	public int getPid()
	{
		return pid;
	}

	public int getRegime()
	{
		return regime;
	}

	/**
	 * Договоры, найденные по значению токена param на дату date.
	 */
	public List<Contract> findContract( Connection con, String param, Calendar date, StringBuilder report )
		throws Exception
	{
		List<Contract> result = new ArrayList<>();
		if( regime == 0 || param == null )
		{
			return result;
		}

		String value = SearchConvertPattern.convert( param.trim(), conv );
		if( Utils.isBlankString( value ) )
		{
			return result;
		}

		Set<Integer> ids = search.find( con, this, value, date, report );
		if( ids.isEmpty() )
		{
			return result;
		}

		for( Contract contract : new ContractDao( con, 0 ).getContracts( Utils.toString( ids ) ) )
		{
			if( groups != 0 && ( contract.getGroups() & groups ) == 0 )
			{
				continue;
			}
			if( titlePattern != null && ( contract.getTitle() == null || !titlePattern.matcher( contract.getTitle() ).matches() ) )
			{
				continue;
			}
			if( checkPeriod && date != null && !contract.isActualDate( date.getTime() ) )
			{
				continue;
			}
			result.add( contract );
		}

		if( report != null )
		{
			report.append( "found: " ).append( result.size() ).append( '\n' );
		}

		return result;
	}

	@Override
	public String toString()
	{
		return "search=" + search.getName() + "; mid=" + mid + "; pid=" + pid + "; pos=" + pos + "; regime=" + regime + "; groups=" + groups
			   + "; pattern=" + patternTitle + "; checkPeriod=" + checkPeriod + "; replace=" + SearchConvertPattern.toString( conv );
	}

	/**
	 * Поиск договоров одним SQL запросом, возвращающим коды договоров в первой колонке. Условие
	 * сравнения колонки строится по режиму критерия.
	 */
	abstract static class SqlSearch
		implements SearchContractModule
	{
		/**
		 * Запрос с условием condition на колонку getColumn(), значение - последний параметр.
		 */
		protected abstract String getQuery( SearchContract search, String condition );

		protected abstract String getColumn();

		/**
		 * Установка параметров запроса перед значением; возвращает индекс параметра значения.
		 */
		protected int setParams( PreparedStatement ps, SearchContract search )
			throws SQLException
		{
			return 1;
		}

		@Override
		public Set<Integer> find( Connection con, SearchContract search, String value, Calendar date, StringBuilder report )
			throws Exception
		{
			final String condition;
			switch( search.getRegime() )
			{
				case 2:
					condition = getColumn() + " LIKE ?";
					value = "%" + value + "%";
					break;
				case 3:
					condition = getColumn() + " REGEXP ?";
					break;
				default:
					condition = getColumn() + "=?";
			}

			Set<Integer> result = new LinkedHashSet<>();
			try( PreparedStatement ps = con.prepareStatement( getQuery( search, condition ) ) )
			{
				ps.setString( setParams( ps, search ), value );
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						result.add( rs.getInt( 1 ) );
					}
				}
			}

			if( report != null )
			{
				report.append( getName() ).append( " '" ).append( value ).append( "': " ).append( result.size() ).append( '\n' );
			}

			return result;
		}
	}
}
