package ru.seltevo.bgbilling.kernel.script.server.bean;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.Parser;
import bsh.Token;
import bsh.TokenMgrError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Экземпляр скрипта BeanShell со своим интерпретатором: выполнение кода скрипта и вызов
 * определённых в нём методов.
 */
public class ScriptInstance
{
	/** Пакет команд BeanShell биллинга (includeBGBS и др.). */
	private static final String COMMANDS_PACKAGE = "ru.seltevo.bgbilling.kernel.script.server.bsh.commands";

	/**
	 * Ошибка разбора скрипта с позицией в тексте.
	 */
	public static class ValidationException
		extends Exception
	{
		private static final long serialVersionUID = 1L;

		private final int beginLine;
		private final int beginColumn;
		private final int endLine;
		private final int endColumn;

		public ValidationException( String message, int beginLine, int beginColumn, int endLine, int endColumn )
		{
			super( message );
			this.beginLine = beginLine;
			this.beginColumn = beginColumn;
			this.endLine = endLine;
			this.endColumn = endColumn;
		}

		public int getBeginLine()
		{
			return beginLine;
		}

		public int getBeginColumn()
		{
			return beginColumn;
		}

		public int getEndLine()
		{
			return endLine;
		}

		public int getEndColumn()
		{
			return endColumn;
		}
	}

	/**
	 * Проверка скрипта на использование устаревших (@Deprecated) классов.
	 */
	public static class DeprecatedCheker
	{
		private static final Pattern IMPORT = Pattern.compile( "^\\s*import\\s+(?:static\\s+)?([\\w.]+)\\s*;", Pattern.MULTILINE );
		private static final Pattern QUALIFIED = Pattern.compile( "\\b((?:[a-z_][\\w]*\\.)+[A-Z][\\w]*)" );

		/**
		 * Дописывает в warnings по строке на каждый устаревший класс, упомянутый в тексте скрипта
		 * (в import или полным именем).
		 */
		public static void checkOnDeprecated( Interpreter interpreter, ScriptInstance instance, StringBuilder warnings )
		{
			String text = instance.getScript() != null ? instance.getScript().getScript() : null;
			if( text == null )
			{
				return;
			}
			Set<String> names = new LinkedHashSet<>();
			Matcher m = IMPORT.matcher( text );
			while( m.find() )
			{
				names.add( m.group( 1 ) );
			}
			m = QUALIFIED.matcher( text );
			while( m.find() )
			{
				names.add( m.group( 1 ) );
			}
			for( String name : names )
			{
				try
				{
					Class<?> clazz = Class.forName( name, false, ScriptInstance.class.getClassLoader() );
					if( clazz.isAnnotationPresent( Deprecated.class ) )
					{
						warnings.append( "Используется устаревший класс " ).append( name ).append( '\n' );
					}
				}
				catch( Throwable ex )
				{
					// не класс (пакет, переменная) - пропускаем
				}
			}
		}
	}

	private final Script script;
	private final Interpreter interpreter;

	public ScriptInstance( Script script )
	{
		this.script = script;
		this.interpreter = new Interpreter();
		this.interpreter.setClassLoader( Thread.currentThread().getContextClassLoader() );
		this.interpreter.getNameSpace().importCommands( COMMANDS_PACKAGE );
	}

	public Script getScript()
	{
		return script;
	}

	public Interpreter getInterpreter()
	{
		return interpreter;
	}

	/**
	 * Выполняет код скрипта, предварительно задав переменные vars (может быть null).
	 */
	public synchronized Object eval( PrintStream out, PrintStream err, Map<String, Object> vars )
		throws EvalError
	{
		if( script == null || script.getScript() == null )
		{
			throw new EvalError( "Скрипт не найден", null, null );
		}
		setStreams( out, err );
		if( vars != null )
		{
			for( Map.Entry<String, Object> entry : vars.entrySet() )
			{
				interpreter.set( entry.getKey(), entry.getValue() );
			}
		}
		NameSpace nameSpace = interpreter.getNameSpace();
		return interpreter.eval( new StringReader( script.getScript() ), nameSpace, String.valueOf( script ) );
	}

	/**
	 * Вызов метода, определённого в скрипте (скрипт уже выполнен eval).
	 */
	public synchronized Object invoke( String method, Object[] args )
		throws EvalError
	{
		return interpreter.getNameSpace().getThis( interpreter ).invokeMethod( method, args != null ? args : new Object[0] );
	}

	public synchronized Object invoke( String method, Object[] args, PrintStream out, PrintStream err )
		throws EvalError
	{
		setStreams( out, err );
		return invoke( method, args );
	}

	private void setStreams( PrintStream out, PrintStream err )
	{
		if( out != null )
		{
			interpreter.setOut( out );
		}
		if( err != null )
		{
			interpreter.setErr( err );
		}
	}

	/**
	 * Синтаксическая проверка скрипта без выполнения.
	 *
	 * @throws ValidationException при ошибке разбора, с позицией ошибки
	 */
	public static void validateScript( Script script )
		throws ValidationException
	{
		String text = script.getScript() != null ? script.getScript() : "";
		Parser parser = new Parser( new StringReader( text ) );
		try
		{
			while( !parser.Line() )
			{
				parser.popNode();
			}
		}
		catch( ParseException ex )
		{
			Token token = ex.currentToken != null && ex.currentToken.next != null ? ex.currentToken.next : ex.currentToken;
			if( token != null )
			{
				throw new ValidationException( ex.getMessage(), token.beginLine, token.beginColumn, token.endLine, token.endColumn );
			}
			int line = ex.getErrorLineNumber();
			throw new ValidationException( ex.getMessage(), line, 0, line, 0 );
		}
		catch( TokenMgrError ex )
		{
			int line = parser.token != null ? parser.token.endLine : 0;
			int column = parser.token != null ? parser.token.endColumn : 0;
			throw new ValidationException( ex.getMessage(), line, column, line, column );
		}
	}

	@Override
	public String toString()
	{
		return "ScriptInstance[" + (script != null ? script.getId() + ": " + script.getTitle() : "null") + "]";
	}
}
