package ru.seltevo.bgbilling.kernel.integration.server.bean;

import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.common.Utils;

/**
 * Шаблон загрузки реестра (настройки payment.load.pattern.&lt;key&gt;.* или charge.load.pattern.&lt;key&gt;.*).
 * Каждая строка файла разбирается на поля: регулярным выражением regexp (поля - группы, строки,
 * не подошедшие под выражение, пропускаются) или, без выражения, разделителем ";".
 * Позиции полей (с 1): position_sum - сумма (вторая позиция, если задана, - копейки),
 * position_date - дата (формат date_format, иначе дата реестра), position_id - внешний код,
 * position_comment - поля комментария (не число - текст как есть), extra - дополнительные параметры.
 * Договор ищется поиском search.*; строка без единственного найденного договора - ошибка.
 */
public class RegisterLoadPattern
{
	private final String key;
	private final String title;
	private final int type;
	private final String[] balanceItemTypes;
	private final int registerType;

	private String patternTitle;
	private String handlerClassName;
	private Pattern pattern;
	private String[] summaPos = new String[0];
	private String[] commentPositions = new String[0];
	private String commentDelimiter = " ";
	private Map<Integer, String> extraParametersMap = new HashMap<Integer, String>();
	private int idPos = 0;
	private int datePos = 0;
	private DateFormat dateFormat;
	private SearchContracts searchContracts;
	private String encoding = "UTF-8";
	private String summaReplace;
	private boolean zeroEncoding = true;

	public RegisterLoadPattern( String key, String title, int type, String[] balanceItemTypes, int registerType )
	{
		this.key = key;
		this.title = title;
		this.type = type;
		this.balanceItemTypes = balanceItemTypes;
		this.registerType = registerType;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public int getType()
	{
		return type;
	}

	public int getRegisterType()
	{
		return registerType;
	}

	public String getPatternTitle()
	{
		return patternTitle;
	}

	public void setPatternTitle( String patternTitle )
	{
		this.patternTitle = patternTitle;
	}

	public String getHandlerClassName()
	{
		return handlerClassName;
	}

	public void setHandlerClassName( String handlerClassName )
	{
		this.handlerClassName = handlerClassName;
	}

	public void setPattern( Pattern pattern )
	{
		this.pattern = pattern;
	}

	public void setSummaPos( String[] summaPos )
	{
		this.summaPos = summaPos;
	}

	public void setCommentPositions( String[] commentPositions )
	{
		this.commentPositions = commentPositions;
	}

	public void setCommentDelimiter( String commentDelimiter )
	{
		this.commentDelimiter = commentDelimiter;
	}

	public void setExtraParametersMap( Map<Integer, String> extraParametersMap )
	{
		this.extraParametersMap = extraParametersMap;
	}

	public void setIdPos( int idPos )
	{
		this.idPos = idPos;
	}

	public void setDatePos( int datePos )
	{
		this.datePos = datePos;
	}

	public void setDateFormat( DateFormat dateFormat )
	{
		this.dateFormat = dateFormat;
	}

	public void setSearchContracts( SearchContracts searchContracts )
	{
		this.searchContracts = searchContracts;
	}

	public void setEncoding( String encoding )
	{
		this.encoding = encoding;
	}

	/**
	 * Замена в тексте суммы перед разбором: "что:на что" (например, ",:."); по умолчанию
	 * запятая заменяется точкой, пробелы убираются.
	 */
	public void setSummaReplace( String summaReplace )
	{
		this.summaReplace = summaReplace;
	}

	/**
	 * Удалять нулевые символы из файла (файлы в UTF-16 и повреждённые файлы).
	 */
	public void setZeroEncoding( boolean zeroEncoding )
	{
		this.zeroEncoding = zeroEncoding;
	}

	/**
	 * Загрузка реестра из файла: создаётся непроведённый реестр со строками, в data записываются
	 * количество ошибок и журнал загрузки.
	 */
	public Register loadRegister( Connection con, RegisterLoadData data )
		throws BGException
	{
		Register register = new Register();
		register.setDate( data.date );
		register.setTitle( data.title );
		register.setPatternTitle( patternTitle != null ? patternTitle : title );
		register.setRegisterType( registerType );
		register.setLoadTime( new GregorianCalendar() );

		RegisterManager registerManager = new RegisterManager( con );
		registerManager.updateRegister( register );

		RegisterItemManager itemManager = new RegisterItemManager( con );
		StringBuilder log = new StringBuilder();
		int count = 0;
		int errorCount = 0;
		BigDecimal summ = BigDecimal.ZERO;
		int balanceItemTypeId = getBalanceItemTypeId();

		try
		{
			String text = new String( data.file, encoding );
			if( zeroEncoding )
			{
				text = text.replace( "\u0000", "" );
			}
			BufferedReader reader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( text.getBytes( "UTF-8" ) ), "UTF-8" ) );
			String line;
			int lineNumber = 0;
			while( ( line = reader.readLine() ) != null )
			{
				lineNumber++;
				if( Utils.isBlankString( line ) )
				{
					continue;
				}
				String[] tokens = tokens( line );
				if( tokens == null )
				{
					continue;
				}
				try
				{
					RegisterItem item = new RegisterItem();
					item.setSumma( parseSumma( tokens ) );
					item.setDate( parseDate( tokens, data.date ) );
					item.setBalanceItemTypeId( balanceItemTypeId );
					item.setBalanceItemComment( comment( tokens ) );
					if( idPos > 0 && idPos <= tokens.length )
					{
						item.setExternalId( tokens[idPos - 1].trim() );
					}
					for( Map.Entry<Integer, String> e : extraParametersMap.entrySet() )
					{
						if( e.getKey() <= tokens.length )
						{
							item.getExtraParametersMap().put( e.getValue(), tokens[e.getKey() - 1].trim() );
						}
					}

					Calendar date = new GregorianCalendar();
					date.setTime( item.getDate() );
					StringBuilder report = new StringBuilder();
					List<Contract> contracts = searchContracts != null ? searchContracts.findContract( con, date, tokens, report )
						: java.util.Collections.<Contract>emptyList();
					if( contracts.size() != 1 )
					{
						errorCount++;
						log.append( "Строка " ).append( lineNumber ).append( ": " )
							.append( contracts.isEmpty() ? "договор не найден" : "найдено договоров: " + contracts.size() )
							.append( report.length() > 0 ? " (" + report + ")" : "" )
							.append( " => " ).append( line ).append( '\n' );
						continue;
					}
					item.setContractId( contracts.get( 0 ).getId() );
					itemManager.updateRegisterItem( register, item );
					count++;
					summ = summ.add( item.getSumma() );
				}
				catch( Exception ex )
				{
					errorCount++;
					log.append( "Строка " ).append( lineNumber ).append( ": " ).append( ex.getMessage() )
						.append( " => " ).append( line ).append( '\n' );
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( "Ошибка чтения файла реестра: " + ex.getMessage(), ex );
		}

		log.insert( 0, "Загружено строк: " + count + ", ошибок: " + errorCount + ", сумма: " + summ + "\n" );

		register.setStringsCount( count );
		register.setErrorCount( errorCount );
		register.setSumm( summ );
		register.setLoadLog( log.toString() );
		registerManager.updateRegister( register );

		data.errorCount = errorCount;
		data.loadLog = log.toString();

		return register;
	}

	private int getBalanceItemTypeId()
	{
		if( balanceItemTypes != null )
		{
			for( String value : balanceItemTypes )
			{
				int id = Utils.parseInt( value.trim(), 0 );
				if( id > 0 )
				{
					return id;
				}
			}
		}
		return 0;
	}

	private String[] tokens( String line )
	{
		if( pattern != null )
		{
			Matcher m = pattern.matcher( line );
			if( !m.find() )
			{
				return null;
			}
			String[] result = new String[m.groupCount()];
			for( int i = 0; i < result.length; i++ )
			{
				result[i] = Utils.maskNull( m.group( i + 1 ) );
			}
			return result;
		}
		return line.split( ";", -1 );
	}

	private BigDecimal parseSumma( String[] tokens )
		throws BGException
	{
		if( summaPos.length == 0 || Utils.isBlankString( summaPos[0] ) )
		{
			throw new BGException( "не задана позиция суммы" );
		}
		BigDecimal result = parseNumber( token( tokens, Utils.parseInt( summaPos[0].trim() ) ) );
		if( summaPos.length > 1 && Utils.notBlankString( summaPos[1] ) )
		{
			BigDecimal kopecks = parseNumber( token( tokens, Utils.parseInt( summaPos[1].trim() ) ) );
			result = result.add( kopecks.movePointLeft( 2 ) );
		}
		return result;
	}

	private BigDecimal parseNumber( String value )
		throws BGException
	{
		String text = value.trim();
		if( Utils.notBlankString( summaReplace ) && summaReplace.indexOf( ':' ) >= 0 )
		{
			int pos = summaReplace.indexOf( ':' );
			text = text.replace( summaReplace.substring( 0, pos ), summaReplace.substring( pos + 1 ) );
		}
		text = text.replace( ",", "." ).replace( " ", "" ).replace( "\u00a0", "" );
		try
		{
			return new BigDecimal( text );
		}
		catch( NumberFormatException ex )
		{
			throw new BGException( "неверная сумма \"" + value + "\"" );
		}
	}

	private Date parseDate( String[] tokens, Date def )
		throws BGException
	{
		if( datePos <= 0 || dateFormat == null )
		{
			return def;
		}
		String value = token( tokens, datePos ).trim();
		try
		{
			synchronized( dateFormat )
			{
				return dateFormat.parse( value );
			}
		}
		catch( Exception ex )
		{
			throw new BGException( "неверная дата \"" + value + "\"" );
		}
	}

	private String comment( String[] tokens )
	{
		StringBuilder sb = new StringBuilder();
		for( String position : commentPositions )
		{
			if( Utils.isBlankString( position ) )
			{
				continue;
			}
			int pos = Utils.parseInt( position.trim(), 0 );
			String value = pos > 0 ? ( pos <= tokens.length ? tokens[pos - 1].trim() : "" ) : position;
			if( sb.length() > 0 )
			{
				sb.append( commentDelimiter );
			}
			sb.append( value );
		}
		return sb.toString();
	}

	private static String token( String[] tokens, int pos )
		throws BGException
	{
		if( pos <= 0 || pos > tokens.length )
		{
			throw new BGException( "нет поля " + pos );
		}
		return tokens[pos - 1];
	}
}
