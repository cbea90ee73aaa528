/*
 * Compiles macro text with a sandboxed Groovy shell into closures and runs them, handing every
 * unresolved name the macro uses to the subclass's invoke. parse wraps the text in a closure
 * assignment, compiles it on one shared shell under a lock, runs the script so the closure lands
 * in a per-macro MacroBinding, and swaps the closure's metaclass for MacroMetaClassDelegate. eval
 * caches compiled closures by macro text, publishes the call arguments in a thread-local that
 * getGlobalArgs reads during invoke, and logs runtime failures instead of throwing. In string mode
 * the macro becomes the body of a double-quoted Groovy string, so only its ${...} parts are
 * evaluated.
 */
package ru.seltevo.common.groovy;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.GroovyShell;
import groovy.lang.MetaClass;
import groovy.lang.Script;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Subclasses supply invoke; each instance holds its own closure cache and thread-local, while the
 * shell, lock and name counter are static and shared by all instances.
 */
public abstract class GroovyMacro
    extends BGLogger
{
    /**
     * GroovyShell создаётся 1 раз поскольку является статическим экземпляром класса.
     */
    private static final GroovyShell SHELL = newShell();
    /**
     * Serializes SHELL.parse calls from all instances and threads; only compilation happens under
     * it, and running the script does not.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Fixed per instance: true makes parse treat every macro as a Groovy string template, false as
     * a plain expression.
     */
    private boolean string;

    public GroovyMacro(boolean string)
    {
        this.string = string;
    }

    static class MethodCallExpressionChecker
        implements SecureASTCustomizer.ExpressionChecker
    {
        /**
         * Returns false only for a method call named exit whose receiver is a class expression
         * compared against System's type name; every other expression is authorized.
         */
        @Override
        public boolean isAuthorized(final Expression expression)
        {
            if (expression instanceof MethodCallExpression &&
                ((MethodCallExpression)expression).getObjectExpression() instanceof ClassExpression &&
                ((MethodCallExpression)expression).getObjectExpression().getType().getName() == System.class.getName() &&
                "exit".equals(((MethodCallExpression)expression).getMethodAsString()))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Неизвестные переменные скрипта превращаются в замыкания, вызывающие {@link GroovyMacro#invoke}.
     */
    final class MacroBinding
        extends Binding
    {
        private final Script script;

        public MacroBinding(Script script)
        {
            this.script = script;
        }

        @Override
        public Object getVariable(String name)
        {
            // A variable that exists with a non-null value is returned as is; a missing or null
            // one is replaced by a forwarding closure.
            Object result = super.hasVariable(name) ? super.getVariable(name) : null;
            if (result != null)
                return result;

            // Calling this closure passes its variable name and the call arguments straight to
            // invoke.
            Closure c = new Closure(script, script)
            {
                private static final long serialVersionUID = -2778328821635253740L;

                @Override
                public Object call(final Object... args)
                {
                    return invoke(name, args);
                }
            };
            c.setDelegate(script);
            // Storing the closure means later reads of the same name in this macro reuse it
            // instead of building a new one.
            super.setVariable(name, c);
            return super.getVariable(name);
        }
    }

    /**
     * Builds the one compiler setup used for every macro: a star import of Math plus a
     * SecureASTCustomizer that limits imports, tokens, constant types and receiver types to the
     * listed whitelists.
     */
    private static GroovyShell newShell()
    {
        //установка импортируемых классов которые видны в скрипте и можно использовать без полной квалификации.
        ImportCustomizer imports = new ImportCustomizer()
            .addStaticStars("java.lang.Math");

        //настройка песочницы Groovy
        final SecureASTCustomizer secure = new SecureASTCustomizer();
        // Must stay enabled, since parse compiles every macro into a closure literal.
        secure.setClosuresAllowed(true);

        //Разрешён только импорт java.lang.Math.
        secure.setImportsWhitelist(Collections.singletonList("java.lang.Math"));
        //Статические импорты полностью блокируются.
        secure.setStaticImportsWhitelist(Collections.emptyList());
        secure.setStaticStarImportsWhitelist(Collections.singletonList("java.lang.Math"));
        //Вот тут указывается какие токены можно обрабатывать.
        //Всё что не указано будет обрабатываться как недоступное.
        secure.setTokensWhitelist(Arrays.asList(
            200,
            201,
            202,
            203,
            205,
            206,
            250,
            260,
            123,
            120,
            124,
            125,
            126,
            127,
            100,
            1103,
            164,
            168,
            162,
            166,
            1107,
            601,
            611,
            610,
            561,
            562,
            560,
            572,
            576,
            577,
            574,
            578
            ));
        // Constants in a macro must be of these types, and method calls are accepted only on
        // receivers of the types listed next; anything else fails compilation.
        secure.setConstantTypesClassesWhiteList(Arrays.asList(
            Object[].class,
            Object.class,
            String.class,
            Integer.class,
            Float.class,
            Long.class,
            Double.class,
            BigDecimal.class,
            Boolean.class,
            int.class,
            long.class,
            float.class,
            double.class,
            boolean.class
        ));
        secure.setReceiversClassesWhiteList(Arrays.asList(
            Object[].class,
            Object.class,
            String.class,
            Integer.class,
            Float.class,
            Long.class,
            Double.class,
            BigDecimal.class,
            Boolean.class,
            int.class,
            long.class,
            float.class,
            double.class,
            boolean.class
        ));

        //создание кофигурации для скрипта, включаются все ранее добавленные настройки.
        CompilerConfiguration config = new CompilerConfiguration();
        // Both customizers run on every SHELL.parse call, so the restrictions apply to all macros.
        config.addCompilationCustomizers(new CompilationCustomizer[]{imports, secure});

        //TODO Нужно ли подключить зависимости для скрипта, в отдельном classLoder?
        ClassLoader classLoader = null;
        //создание самого Shell с настройками для скрипта.
        GroovyShell shell = null;
        // classLoader is always null at this point, so only the first branch runs.
        if (classLoader == null)
            shell = new GroovyShell(config);
        else
            shell = new GroovyShell(classLoader, config);

        return shell;
    }

    /**
     * Called for each name a macro resolves through MacroBinding or MacroMetaClassDelegate, with
     * that call's arguments; its return value becomes the value of the call inside the macro.
     */
    protected abstract Object invoke(final String name, Object[] args);

    /**
     * Compiled closures, keyed by macro text in eval and by a caller-chosen name in addNamedMacro;
     * both uses share this one map.
     */
    private final ConcurrentMap<String, Closure<?>> macroMap = new ConcurrentHashMap<>();

    /**
     * Arguments of the macro currently running on this thread, so invoke can read them through
     * getGlobalArgs without their being passed along.
     */
    private final ThreadLocal<Object[]> globalArgsLocal = new ThreadLocal<>();

    protected Object[] getGlobalArgs()
    {
        return globalArgsLocal.get();
    }

    public Object eval(final String macro, final Object... args)
    {
        // The first eval of a given text compiles it and later ones reuse the closure; a compile
        // error is thrown here, outside the try, so it reaches the caller instead of being logged.
        final Closure<?> closure = macroMap.computeIfAbsent(macro, key -> parse(key));

        // Saved so that a nested eval, for example one made from inside invoke, can put the outer
        // macro's arguments back when it finishes.
        final Object[] parent = globalArgsLocal.get();

        globalArgsLocal.set(args);
        try
        {
            // The call arguments go to the closure's globalArgs parameter and are also visible
            // through getGlobalArgs.
            return closure.call(args);
        }
        catch (Throwable ex)
        {
            // Any failure while running is logged with the macro text and each argument, e.g.
            // args[0]=2, and eval then returns null instead of throwing.
            getLogger().error("macro = " + macro);
            if (args != null)
            {
                Stream.iterate(0, i -> i + 1).limit(args.length)
                    .forEach(i -> getLogger().error("args[" + i + "]=" + args[i]));
            }
            logError(ex);
        }
        finally
        {
            // Restoring the outer value, or removing the entry when there was none, keeps a
            // finished call from leaving its arguments behind for the next eval on this thread.
            if (parent != null)
            {
                globalArgsLocal.set(parent);
            }
            else
            {
                globalArgsLocal.remove();
            }
        }

        return null;
    }

    /**
     * Compiles the macro and runs its assignment script only to surface compile errors; the
     * closure is not cached and a fresh counter number is used up.
     */
    public void validate(final String macro)
    {
        parse(macro);
    }

    /**
     * Static so that generated closure variable names stay distinct across all instances:
     * macroGClosure1, macroGClosure2 and so on.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Metaclass put on every macro closure, and on closures passed as arguments, so method calls
     * routed through it end in invoke instead of normal Groovy dispatch.
     */
    final class MacroMetaClassDelegate
        extends MetaClassDelegate
    {
        public MacroMetaClassDelegate(MetaClass delegate)
        {
            super(delegate);
        }

        @Override
        public Object invokeMethod(final Object o, final String name, final Object[] args)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("o = " + o);
                getLogger().debug("name = " + name);
                getLogger().debug("args = " + Arrays.toString(args));
            }
            // doCall is the closure's own body being run, so it must go to the wrapped metaclass;
            // sending it to invoke would stop the macro from executing at all.
            if ("doCall".equals(name))
            {
                return super.invokeMethod(o, name, args);
            }

            // A call with no arguments, such as now(), goes to invoke with the empty array.
            if (args.length == 0)
            {
                return invoke(name, args);
            }

            // Leading closure, e.g. sum({ price() }, 2, 3): the closure runs with the remaining
            // arguments 2 and 3, GStrings turned into Strings, and invoke gets only its single
            // result.
            if (args[0] instanceof Closure)
            {
                //замыкание в параметрах, обрабатываем как часть макроса
                final Closure<?> closure = (Closure)args[0];
                final MetaClass metaClass = closure.getMetaClass();
                // Wrapping only when not yet wrapped routes calls inside the argument closure to
                // invoke without stacking delegates on repeated calls.
                if (!(metaClass instanceof MacroMetaClassDelegate))
                    closure.setMetaClass(new MacroMetaClassDelegate(metaClass));

                final Object result;
                if (args.length > 1)
                {
                    final List<?> closureArgs = resolveConstructorArguments(args, 1, args.length);
                    result = closure.call(closureArgs.toArray());
                }
                else
                {
                    result = closure.call();
                }
                return invoke(name, new Object[]{result});
            }
            //TODO Кажеться, что в params обавляються замыкания из параметров м>тода, надо разобраться зачем и, возможно, исправить.
            //TODO Кстати, замыкание всегда последний параметр или может быть произвольным, например {foo(1, {2}, 3)}? Или {foo(a: 1, {2})}?
            if (args.length > 1 && args[args.length - 1] instanceof Closure)
            {
                //замыкание в параметрах, обрабатываем как часть макроса
                final Closure<?> closure = (Closure)args[args.length - 1];
                final MetaClass metaClass = closure.getMetaClass();
                if (!(metaClass instanceof MacroMetaClassDelegate))
                    closure.setMetaClass(new MacroMetaClassDelegate(metaClass));
                final List<?> closureArgs = resolveConstructorArguments(args, 0, args.length - 1);
                final Object result = closure.call(closureArgs.toArray());
                return invoke(name, new Object[]{result});
            }

            // Plain calls pass their arguments unchanged, so GString arguments reach invoke as
            // GStrings on this path.
            return invoke(name, args);
        }
    }

    /**
     * Matches a single double quote; parse puts a backslash before each so the macro cannot end
     * the Groovy string literal early.
     */
    private static final Pattern quotePattern = Pattern.compile("\\\"");

    /**
     * Compiles an assignment such as macroGClosure7 = { Object[] globalArgs -> ... } around the
     * text and reads the variable back; in string mode ${asd(5)} becomes the body "${asd(5)}", a
     * GString built anew on each call.
     */
    private Closure<?> parse(String macro)
    {
        String macroMethodName = "macroGClosure" + counter.incrementAndGet();

        //экранирование двойных кавычек в groovy
        if (string)
            macro = quotePattern.matcher(macro).replaceAll("\\\\\"");

        final Script script;

        LOCK.lock();
        try
        {
            if (string)
            {
                script = SHELL.parse(macroMethodName + " =  { Object[] globalArgs -> \"" + macro + "\" }");
            }
            else
            {
                script = SHELL.parse(macroMethodName + " =  { Object[] globalArgs -> " + macro + " }");
            }
        }
        finally
        {
            LOCK.unlock();
        }

        // Set before run so the assignment writes the closure into this MacroBinding and unknown
        // names in this macro get forwarding closures.
        script.setBinding(new MacroBinding(script));

        // Running only executes the assignment; the macro body itself runs later, each time the
        // closure is called.
        script.run();
        //Загружаем методы созданные в скрипте, в отдельную переменную.
        Closure<?> closure = (Closure<?>)script.getBinding().getVariable(macroMethodName);
        final MetaClass metaClass = closure.getMetaClass();
        // Replaced after the script has run so every later call of the closure goes through
        // MacroMetaClassDelegate.
        closure.setMetaClass(new MacroMetaClassDelegate(metaClass));

        return closure;
    }

    /**
     * Copies args from start inclusive to end exclusive, turns GString elements into Strings, and
     * returns them as a fixed-size list backed by the copy.
     */
    protected List resolveConstructorArguments(Object[] args, int start, int end)
    {
        Object[] constructorArgs = subarray(args, start, end);
        filterGStringReferences(constructorArgs);
        return Arrays.asList(constructorArgs);
    }

    /**
     * Преобразование аргументов в массив классов
     */
    protected Class<?>[] resolveConstructorClasses(List list)
    {
        final List<Class<?>> result = new ArrayList<>();
        // Every element must be non-null, since getClass on null throws NullPointerException.
        for (Object o : list)
            result.add(o.getClass());
        Class[] res = new Class[list.size()];
        return result.toArray(res);
    }

    /**
     * GString references can't be used directly in java method calls
     */
    protected void filterGStringReferences(Object[] constructorArgs)
    {
        // Replaces elements in place, so the caller's array is changed; other elements stay as
        // they are.
        for (int i = 0; i < constructorArgs.length; i++)
        {
            Object constructorArg = constructorArgs[i];
            if (constructorArg instanceof GString)
            {
                constructorArgs[i] = constructorArg.toString();
            }
        }
    }


    /**
     * Gets a subset of elements from an array.
     *
     * That is useful when removing elements from an array, for example, the
     * first element.
     *
     */
    protected Object[] subarray(Object[] args, int i, int j)
    {
        // Checked only when assertions are enabled; j less than i makes the size negative and
        // throws NegativeArraySizeException.
        assert(j <= args.length) : ("Upper bound can't be greater than array length");
        Object[] b = new Object[j - i];
        int n = 0;
        for (int k=i; k < j; k++)
        {
            b[n] = args[k];
            n++;
        }
        return b;
    }

    /**
     * Compiles at once, so errors surface here, and replaces any closure already stored under the
     * name.
     */
    void addNamedMacro(final String name, final String macro)
    {
        final Closure<?> closure = parse(macro);
        macroMap.put(name, closure);
    }

    Object evalNamedMacro(final String name, Object... args)
    {
        // An unknown name gives null here and the call then throws NullPointerException; unlike
        // eval, failures are not logged.
        final Closure<?> closure = macroMap.get(name);
        globalArgsLocal.set(args);
        try
        {
            return closure.call(args);
        }
        finally
        {
            // The thread-local is always cleared afterwards, without restoring any value set by an
            // enclosing eval.
            globalArgsLocal.remove();
        }
    }

    /**
     * Demonstrates string mode: the subclass prints the name, global arguments and call arguments
     * it receives and returns 1, and the macro's result is printed.
     */
    public static void main(String[] args)
    {
        final GroovyMacro macro = new GroovyMacro(true)
        {
            @Override
            protected Object invoke(String name, Object[] args)
            {
                System.out.println(name);
                System.out.println(Arrays.asList(getGlobalArgs()));
                System.out.println(Arrays.asList(args));
                return 1;
            }
        };

        for (int i = 0; i < 1; i++)
        {
            System.out.println(macro.eval("${asd(5)}", 2));
        }
    }
}
