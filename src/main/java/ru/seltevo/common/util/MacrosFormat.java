/*
 * Expands macros such as $name, $name(args) and the braced forms {$name(args)...} or {$name...} in
 * a template, computing each value through the overridable invoke methods. formatImpl runs
 * repeated passes: a macro with parenthesis-free arguments is evaluated; an unbraced one is
 * replaced by a $macros-N() placeholder whose value waits in a list until the next pass, while a
 * braced one is rendered at once through MessageFormat. Passes repeat on the rewritten text until
 * one finds no match or 100 passes have run, so inner calls resolve before the calls that contain
 * them. Subclasses supply macro values and may use the getString, getInt and getDouble helpers to
 * read arguments.
 */
package ru.seltevo.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * Форматирование строка с подстановкой макросов в формате '$mm(a,bb,c)' и аналогичным распределением аргументов.
 *
 *
 */
public class MacrosFormat extends BGLogger {

	/**
	 * Dollar sign followed by a name; the Cyrillic range is listed explicitly because \\w only
	 * covers ASCII letters by default.
	 */
	private static String MACROS = "\\$([\\wа-яА-Я\\-]+)";
	/**
	 * Lazy argument text whose class is intersected with [^()], so it never spans a parenthesis;
	 * only calls with no nested call in their arguments can match.
	 */
	private static String ARGS_PROTO = "[\\w^\\wа-яА-Я ,\\$'\"-:;.#|><=+\\&@%№!\\[\\]\\{\\}\\?&&[^\\(\\)]]*?";
	private static String ARGS = "\\(("+ARGS_PROTO+")\\)";
	/**
	 * Group numbers used by formatImpl: braced call 1 whole, 2 call text, 3 name, 4 arguments;
	 * plain call 5, 6, 7 name, 8 arguments; braced bare name 9 whole, 10 call text, 11 name, 12
	 * empty; plain bare name 13 call text, 14 name, 15 empty.
	 */
	private static Pattern pattern = Pattern.compile(
			"(\\{("+MACROS+ARGS+")" + ARGS_PROTO + "\\})" + "|" +
					"(("+MACROS+ARGS+"))" + "|" +
					"(?:(\\{("+MACROS+")\\b()" + ARGS_PROTO + "\\}))" + "|" +
					"(?:("+MACROS+")\\b())"
			);

	/**
	 * Splits an argument list on commas with surrounding whitespace trimmed: groups 1 to 3 hold a
	 * braced macro argument, 4 to 6 a plain macro argument, and 7 literal text; for " asd, speed,
	 * 100 " the literals are asd, speed and 100.
	 */
	private static Pattern argumentsPattern = Pattern.compile(
			"(?:\\A|,)?+\\s*(?:(\\{\\$([\\w\\-]+)(?:\\((.+?)\\))?.*?\\})|(\\$([\\w\\-]+)(?:\\((.+?)\\))?)|(.+?))\\s*(?:\\z|,)"
			);

	/**
	 * State cached by setPattern for repeated format(StringBuffer, Object...) calls; that overload
	 * needs setPattern to have been called first.
	 */
	private String matcherPattern;
	private java.util.regex.Matcher matcher;
	private MessageFormat messageFormat;

	/**
	 * Форматирование с подстановкой макросов.
	 *
	 * @param pattern форматируемая строка.
	 * @param globalArgs аргументы для макросов.
	 * @return отформатированная строка.
	 */
	public String format(String pattern, Object... globalArgs)
	{
		try {
			// Any exception, parse errors included, is returned as the message text instead of the
			// formatted result.
			return format( new StringBuffer( pattern.length()+10 ), pattern, globalArgs ).toString();
		} catch( Exception ex ) {
			//FIXME показывать ошибки парсинга
			return ex.getMessage();
		}
	}

	/**
	 * After every applyPattern each number subformat gets '.' as decimal separator whatever the
	 * locale, so a value prints as 1.5 rather than 1,5.
	 */
	private static final MessageFormat newMessageFormat()
	{
		return new MessageFormat( "" )
		{
			@Override
			public void applyPattern( String pattern )
			{
				super.applyPattern( pattern );

				Format[] formats = this.getFormats();
				for( int i=0, size = formats.length; i<size; i++ ) {
					if( formats[i] instanceof DecimalFormat ) {
						DecimalFormatSymbols dfs = new DecimalFormatSymbols( this.getLocale() );
						dfs.setDecimalSeparator( '.' );
						((DecimalFormat)formats[i]).setDecimalFormatSymbols( dfs );
					}
				}
			}
		};
	}

	/**
	 * Установка шаблона.
	 * Все повторно вызываемые методы form можно будет вызывать вновь для этого паттерна.
	 * @param pattern
	 */
	public void setPattern( String pattern )
	{
		this.matcherPattern = pattern;
		this.matcher = MacrosFormat.pattern.matcher( pattern );
		this.messageFormat = newMessageFormat();
	}

	public StringBuffer format( StringBuffer appendable, Object... globalArgs )
			throws BGException
	{
		// Rewinds the cached matcher so the same template can be formatted again; formatImpl
		// switches to new local matchers on later passes, leaving this one on the original text.
		this.matcher.reset();
		return formatImpl( this.matcherPattern, this.matcher, this.messageFormat, appendable, globalArgs );
	}

	public StringBuffer format( StringBuffer appendable, String pattern, Object... globalArgs )
			throws BGException
		{
		java.util.regex.Matcher m = MacrosFormat.pattern.matcher( pattern );
		MessageFormat messageFormat = newMessageFormat();

		return formatImpl( pattern, m, messageFormat, appendable, globalArgs );
	}

	/**
	 * Выполняет замену макросов в паттерне с указанным матчером.
	 *
	 * @param pattern - паттерн, что был передан конструктору матчёра. необходим для определения размера буфера
	 * @param m - матчер
	 * @param messageFormat - MessageFormat для за/форматирования параметров
	 * @param appendable - выходная строка
	 * @param globalArgs - глобальные аргументы
	 * @return - appendable
	 * @throws BGException
	 */
	private StringBuffer formatImpl( String pattern, java.util.regex.Matcher m, MessageFormat messageFormat, StringBuffer appendable,
			Object... globalArgs )
					throws BGException
	{
		// использование второстепенного StringBuffer позволит заменить аргументы
		// и вызвать повторное форматирование в один приём
		final StringBuffer sb;
		// Each pass clears sb with setLength(0), so text already in the caller's buffer would be
		// lost; a non-empty appendable therefore gets a separate work buffer appended at the end.
		if( appendable.length()==0 )
			sb = appendable;
		else
			sb = new StringBuffer( pattern.length()+10 );

		// Values of unbraced macros: variables2 collects this pass's results under their
		// placeholder indices, and after the swap variables1 serves them to the next pass.
		List<Object> variables1 = new ArrayList<Object>( 6 );
		List<Object> variables2 = new ArrayList<Object>( 6 );

		//TODO для debug проще изменить на кривое значение, чтобы видеть типо завис и понять на каком проходе это произошло
		for( int i=0; i<100; i++ )
		{
			boolean found = false;

			while( m.find() )
			{
				// Set before the skip checks, so a pass that only skips matches still counts as
				// found and forces another pass; the 100-pass limit ends such text.
				found = true;

				boolean format = false;
				int pos = 2;
				String macros;
				if( (macros = m.group( 3 )) != null ) {
					pos = 3;
					format = true;
				}
				else if( (macros = m.group( 7 )) != null ) {
					pos = 7;
					format = false;
				}
				else if( (macros = m.group( 11 )) != null ) {
					pos = 11;
					final int index;
					// A bare name followed directly by '(' is the head of a call whose arguments
					// still contain a nested call, so it is skipped until the inner call has been
					// replaced; pattern is the current pass's text, matching m.
					if(
						(index=m.end( 11 )) < pattern.length()-1 && pattern.charAt( index ) == '('
					) {
						continue;
					}

					format = true;
				}
				else if( (macros = m.group( 14 )) != null ) {
					pos = 14;
					final int index;
					if(
						(index=m.end( 14 )) < pattern.length()-1 && pattern.charAt( index ) == '('
					) {
						continue;
					}

					format = false;
				}

				// The macro named dollar is the way to emit a literal dollar sign.
				if( macros.equals( "dollar" ) ) {
					m.appendReplacement( sb, java.util.regex.Matcher.quoteReplacement( "$" ) );
				}
				else if( macros.startsWith( "macros-" ) ) {
					// Placeholder from the previous pass: N in macros-N indexes the stored value,
					// which is written as plain text with String.valueOf.
					Object result = variables1.get( Utils.parseInt( macros.substring( 7 ) ) );
					m.appendReplacement( sb, java.util.regex.Matcher.quoteReplacement( format( messageFormat, null, result ) ) );
				}
				else {
					// вызов макроса для подсчёта значения
					Object result = invoke( macros, m.group( pos+1 ), messageFormat, globalArgs, variables1 );

					if( format ) {
						// The format pattern is the braced text with the call replaced by 0, so
						// {$month,date,yyyy} becomes {0,date,yyyy} and formats the returned value.
						m.appendReplacement( sb, java.util.regex.Matcher.quoteReplacement( format(
								messageFormat, m.group( pos-2 ).replaceAll( Pattern.quote( m.group( pos-1 ) ), "0" ), result ) ) );
					}
					else {
						// Result is stored and referenced by index, so objects reach the next pass
						// unchanged and may be passed as arguments to an outer macro.
						m.appendReplacement( sb, java.util.regex.Matcher.quoteReplacement( "$macros-"+variables2.size()+"()" ) );
						variables2.add( result );
					}
				}
			}

			m.appendTail( sb );

			if( !found )
			{
				int k;
				// After the last pass any remaining "$$()" sequence is turned into a single dollar
				// sign.
				while( (k=sb.indexOf( "$$()" )) >= 0 )
					sb.replace( k, k+4, "$" );

				if( sb!=appendable )
					appendable.append( sb );
				return appendable;
			}

			//  добавленные макросы используем уже на следующим проходе парсинга данной функции
			variables1.clear();
			List<Object> temp = variables1;
			variables1 = variables2;
			variables2 = temp;

			pattern = sb.toString();
			m = MacrosFormat.pattern.matcher( pattern );
			sb.setLength( 0 );
		}

		int k;
		while( (k=sb.indexOf( "$$()" )) >= 0 )
			sb.replace( k, k+4, "$" );

		if( sb!=appendable )
			appendable.append( sb );
		return appendable;
	}

	protected String format( MessageFormat messageFormat, String pattern, Object o )
	{
		// A null pattern means plain conversion, so a null result from invoke becomes the text
		// "null".
		if( pattern == null ) {
			return String.valueOf( o );
		}
		else {
			// MessageFormat date subformats accept a Date but not a Calendar, so Calendar values
			// are converted first.
			if( o instanceof Calendar )
				o = ((Calendar)o).getTime();

			messageFormat.applyPattern( pattern );
			return messageFormat.format( new Object[] { o } );
		}
	}

	private Object invoke( String method, String args, MessageFormat messageFormat, Object[] globalArgs,
			List<Object> variables )
					throws BGException
	{
		//FIXME работа с аргументами, что есть в строках с {} не правильно
		if( args == null )
			args = "";
		// Arguments are evaluated left to right; each macro argument is computed recursively
		// before the outer macro is invoked.
		List<Object> arguments = new ArrayList<Object>();
		java.util.regex.Matcher m = argumentsPattern.matcher( args );
		while( m.find() ) {
			boolean format = false;
			boolean macros = false;
			int pos = 1;

			String data;
			// Exactly one of groups 2, 5 or 7 is set per match, selecting a braced macro, a plain
			// macro or literal text.
			if( (data = m.group( 2 )) != null ) {
				pos = 2;
				format = true;
				macros = true;
			}
			else if( (data = m.group( 5 )) != null ) {
				pos = 5;
				format = false;
				macros = true;
			}
			else if( (data = m.group( 7 )) != null ) {
				pos = 7;
				format = false;
				macros = false;
			}

			if( macros ) {
				Object result;
				if( data.startsWith( "macros-" ) ) {
					result = variables.get( Utils.parseInt( data.substring( 7 ) ) );
				}
				else {
					result = invoke( data, m.group( pos+1 ), messageFormat, globalArgs, null );
				}

				if( format ) {
					// Like the braced case in formatImpl: the argument's call text inside the
					// braces is replaced by 0 to form the MessageFormat pattern.
					arguments.add( format( messageFormat, m.group( pos-1 ).replaceAll( Pattern.quote( "$"+data
							+( m.group( pos+1 )!=null ? "("+m.group( pos+1 )+")" : "" ) ), "0" ), result ) );
				}
				else {
					arguments.add( result );
				}
			}
			else {
				// Literal arguments are passed as trimmed strings; subclasses convert them, for
				// example with getInt.
				arguments.add( data );
			}
		}

		return invoke( method, arguments.toArray( new Object[arguments.size()] ), globalArgs );
	}

	protected Object invoke( String method, Object[] args )
			throws BGException
	{
		// Default returns null for every macro; subclasses override this or the three-argument
		// overload to supply values.
		return null;
	}

	protected Object invoke( String method, Object[] args, Object[] globalArgs )
			throws BGException
	{
		// Delegates by default, so a subclass may override either overload; the three-argument
		// form also receives the caller's global arguments.
		return invoke( method, args );
	}

	/**
	 * Out-of-range index or null element gives the default; anything else is converted with
	 * toString.
	 */
	protected String getString( Object[] args, int i, String def )
	{
		if( args.length <= i )
			return def;

		Object o = args[i];
		if( o == null )
			return def;

		return o.toString();
	}

	protected int getInt( Object[] args, int i, int def )
	{
		if( args.length <= i )
			return def;

		Object o = args[i];
		if( o == null )
			return def;

		// Strings are parsed with the given default; numbers are truncated by intValue, so 2.9
		// gives 2; other types give the default.
		if( o instanceof String )
			return Utils.parseInt( (String)o, def );

		if( o instanceof Number )
			return ((Number)o).intValue();

		return def;
	}

	protected double getDouble( Object[] args, int i, double def )
	{
		if( args.length <= i )
			return def;

		Object o = args[i];
		if( o == null )
			return def;

		if( o instanceof String )
			return Utils.parseDouble( (String)o, def );

		// Numbers convert with doubleValue; any type other than String or Number gives the
		// default.
		if( o instanceof Number )
			return ((Number)o).doubleValue();

		return def;
	}

	/**
	 * Demonstration: tries a standalone regular expression, then formats sample templates with
	 * subclasses whose invoke prints its call and returns a fixed value, printing some expected
	 * results alongside.
	 */
	public static void main( String[] args )
	{
		Pattern p = Pattern.compile( MACROS+"\\b(?:(?:$)|(?:[^\\(]))" );
		java.util.regex.Matcher m = p.matcher( "$asd() asd" );
		boolean find = m.find();
		System.out.println( find );
		if( find )
			System.out.println( m.group() );

		MacrosFormat f = new MacrosFormat()
		{
			@Override
			protected Object invoke( String name, Object[] args, Object[] globalArgs )
			{
				System.out.println( name+" : "+String.valueOf( Arrays.asList( args ) ) );
				return "asd";
			}
		};

		try {
			System.err.println( f.format( new StringBuffer(), "asd$$()1234" ) );

			System.err.println( f.format( new StringBuffer(),
				"set speed=$param( $option(5), speed, 100 ); echo IZMENENIE TARIFA НА НОВЫЙ;" ) );

			System.err.println( f.format( new StringBuffer(),
				"$forEach( asd; asd; $aaa $bbb(ccc); $ddd($eee) )" ) );

			System.err.println( f.format( new StringBuffer(),
				"set speed=$param( $option, speed, 100 )" ) );

			System.err.println( f.format( new StringBuffer(),
				"{$asd(1, 2, $aaa)} $asds(4, _______)" ) );

			f = new MacrosFormat()
			{
				@Override
				protected Object invoke( String name, Object[] args )
				{
					System.out.println( name );
					System.out.println( Arrays.asList( args ) );
					return "1254132.05";
				}
			};

			System.err.println( f.format( new StringBuffer(),
				"kkk $PARAM(3,____________), $PARAM(4) \"$PARAM(4,____________)\"" ) );
			System.err.println( "kkk 1254132.05, 1254132.05 \"1254132.05\"" );

			f = new MacrosFormat()
			{
				@Override
				protected Object invoke( String name, Object[] args )
				{
					System.out.println( name );
					System.out.println( Arrays.asList( args ) );
					return 2;
				}
			};

			System.err.println( f.format( new StringBuffer(),
				"{$asd( $qwe(zxc) ), choice, 1#asd|2#bbb}" ) );

			System.out.println();
			System.out.println();
			System.out.println();

			System.err.println( f.format( new StringBuffer(),
				"interface Fa 0/$iface; swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit" ) );

			System.err.println( f.format( new StringBuffer(),
				"interface Fa 0/$iface(); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit" ) );

			System.err.println( f.format( new StringBuffer(),
				"interface Fa 0/$iface($iface()); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit" ) );

			System.err.println( "interface Fa 0/2; swi access vlan 2; speed 2; exit" );

			System.err.println( f.format( new StringBuffer(),
				"$PARAM(19, ) $PARAM(22, )" ) );

			System.err.println( f.format( new StringBuffer(),
				"Входящий ночной трафик за $month{$month,date,yyyy г.}" ) );

			System.err.println( f.format( new StringBuffer(), "$setEndSequence(])" ) );

			System.err.println( f.format( new StringBuffer(), "$setEndSequence(#)" ) );

			System.err.println( f.format( new StringBuffer(), "\\$setEndSequence" ) );
		} catch( Exception ex ) {
			BGLogger.error( ex );
		}
	}
}
