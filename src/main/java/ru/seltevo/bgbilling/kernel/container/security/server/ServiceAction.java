package ru.seltevo.bgbilling.kernel.container.security.server;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.common.Utils;

/**
 * Действие вызова сервиса (элемент service): имя сервиса и операция (регулярное выражение).
 * Действие из условия (ActionExpressionData) дополнительно проверяет условие над аргументами вызова,
 * его код - "кодСервиса#кодУсловия".
 */
public class ServiceAction
    extends ModuleAction
{
    /** Имя сервиса. */
    final String name;
    private final Pattern operation;
    private final String expression;
    private Class<? extends Script> scriptClass;

    public ServiceAction( Element element )
    {
        super( element.getAttribute( "id" ), element.getAttribute( "title" ) );
        this.name = element.getAttribute( "name" );
        this.operation = compile( element.getAttribute( "operation" ) );
        this.expression = null;
    }

    public ServiceAction( ActionExpressionData data )
    {
        super( data.getServiceId() + "#" + data.getId(), data.getTitle() );
        this.name = data.getServiceName();
        this.operation = compile( data.getServiceOperation() );
        this.expression = Utils.isBlankString( data.getServiceExpression() ) ? null : data.getServiceExpression();
    }

    private static Pattern compile( String operation )
    {
        return Utils.isBlankString( operation ) ? null : Pattern.compile( operation.trim() );
    }

    /**
     * Действие задано условием над аргументами.
     */
    boolean hasExpression()
    {
        return expression != null;
    }

    /**
     * Подходит ли операция (пустая операция действия - любая операция сервиса).
     */
    boolean matchOperation( String operationName )
    {
        return operation == null || ( operationName != null && operation.matcher( operationName ).matches() );
    }

    /**
     * Выполняется ли условие над именованными аргументами вызова (переменные - имена аргументов).
     * Без условия - всегда true, ошибка вычисления - false.
     */
    boolean matchExpression( Map<String, Object> args )
    {
        if( expression == null )
        {
            return true;
        }
        try
        {
            Binding binding = new Binding();
            if( args != null )
            {
                for( Map.Entry<String, Object> e : args.entrySet() )
                {
                    binding.setVariable( e.getKey(), e.getValue() );
                }
            }
            Script script;
            synchronized( this )
            {
                if( scriptClass == null )
                {
                    scriptClass = new GroovyShell().parse( expression ).getClass();
                }
                script = scriptClass.getDeclaredConstructor().newInstance();
            }
            script.setBinding( binding );
            Object result = script.run();
            return result instanceof Boolean ? (Boolean)result : Utils.parseBoolean( String.valueOf( result ) );
        }
        catch( Exception ex )
        {
            return false;
        }
    }
}
