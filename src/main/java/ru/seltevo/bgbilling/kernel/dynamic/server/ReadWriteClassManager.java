/*
 * Compiles dynamic Java sources, stores the resulting bytecode through DynamicCodeDao and loads
 * the classes into the shared loaded-class cache of DynamicClassManager. There are two entry
 * paths. A ScriptSavingEvent listener recompiles the classes named in the event, commits, and
 * publishes ScriptUpdatedEvent. recompileAll clears the tables, recompiles every stored class and
 * sends an alarm on errors. Both paths run recompile, which filters the names, compiles, writes
 * bytecode to the database, then loads each unit. The javac wrapper and the ignore list are shared
 * by every call.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.model.Pair;

public class ReadWriteClassManager extends DynamicClassManager {

    /**
     * Built from the scripts directory and the JVM temporary directory; its class output is
     * removed by deleteClassDir after each compile.
     */
    private CompilerWrapper javac = new CompilerWrapper(new File(DynamicCodeDao.getScriptsDir()), new File(System.getProperty("java.io.tmpdir")));

    /**
     * Filled during construction from data/dyn_ignore, resolved against the process working
     * directory; each line is matched against simple file names such as Foo.java.
     */
    private final List<String> dynIgnoreClasses = compileIgnoreFiles();

    public ReadWriteClassManager() {
        this(Thread.currentThread().getContextClassLoader());
    }

    public ReadWriteClassManager(ClassLoader parentClassLoader) {
        super(parentClassLoader);
    }

    /**
     * A missing file gives an empty list, so nothing is ignored; a read error is logged and the
     * list is returned as gathered so far.
     */
    private List<String> compileIgnoreFiles(){
        List<String> ignoreFiles = new ArrayList<>();
        Path dynIgnoreFile = Paths.get(
                new File("").getAbsolutePath(),
                "data",
                "dyn_ignore"
        );

        if(Files.exists(dynIgnoreFile)){
            try(Stream<String> ignoreClasses = Files.lines(dynIgnoreFile)) {
                ignoreFiles.addAll(ignoreClasses.toList());
            } catch (IOException e) {
                logError("Ошибка при формировании dynIgnoreClasses", e);
            }
        }

        return ignoreFiles;
    }

    @Override
    protected void addListeners() throws BGException {
        EventProcessor.getInstance().addListener(new EventListener<ScriptSavingEvent>() {
            @Override
            public void notify(ScriptSavingEvent e, EventListenerContext ctx) throws BGException {
                // Stays null if a non-compilation exception escapes; the finally block then
                // substitutes an empty CompilationResult, so the event always carries a non-null
                // result.
                CompilationResult result = null;
                Connection con = null;
                try {
                    con = Setup.getSetup().getDBConnectionFromPool();
                    // Auto-commit is off so the optional table clearing, bytecode updates and
                    // interface updates form one transaction.
                    con.setAutoCommit(false);

                    if (e.isClearTable()) {
                        new DynamicCodeDao(con).clearTables();
                    }

                    // The cache is flushed before compiling so stale Class objects are not served
                    // while classes are replaced.
                    flushLoadedClassCache();

                    // Passing true makes recompile commit the bytecode before loading; the commit
                    // below then covers the interface updates made during loading.
                    Pair<CompilationResult,
                            List<CompilerWrapper.CompiledUnit>> pair = recompile(con, e.getClassNames(), true);

                    result = pair.getFirst();

                    // Only units actually compiled are announced; names filtered out as excluded
                    // or ignored never appear in the ScriptUpdatedEvent.
                    List<String> classNames = pair.getSecond().stream()
                            .map(f -> f.className)
                            .collect(Collectors.toList());

                    con.commit();
                    EventProcessor.getInstance().publish(new ScriptUpdatedEvent(classNames));
                } catch (CompilerWrapper.CompilationFailedException ex) {
                    try {
                        // Compilation errors are returned to the caller in the event, not thrown;
                        // the transaction is undone, including any table clearing.
                        con.rollback();
                    } catch (SQLException ex1) {
                        throw new BGException(ex1);
                    }
                    result = ex.getCompilationResult();
                } catch (Exception ex) {
                    logError(ex);
                    throw new BGException(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                    // Runs after the connection is closed, whether the listener succeeded, failed
                    // to compile or threw.
                    e.setCompilationResult(result != null ? result : new CompilationResult());
                }
            }
        }, ScriptSavingEvent.class);
    }

    /**
     * Wraps the work in the nested logging context "script", popping it even when recompilation
     * throws.
     */
    public void recompileAll() {
        BGNestedContext.push("script");
        try {
            recompileAll0();
        } finally {
            BGNestedContext.pop();
        }
    }

    private void recompileAll0() {
        Throwable t = null;
        CompilationResult result = null;
        Connection con = null;
        try {
            con = Setup.getSetup().getDBConnectionFromPool();
            con.setAutoCommit(false);
            result = recompileAllClasses(con);
        } catch (CompilerWrapper.CompilationFailedException ex) {
            result = ex.getCompilationResult();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Dynamic class recompilation FAILED: "
                        + ex.getCompilationResult().getErrors().size() + " errors!");
            }
        } catch (Exception ex) {
            t = ex;
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Dynamic class recompilation FAILED: " + ex.getMessage() + "!", ex);
            }
        } finally {
            // An alarm is sent when the result is unknown or has errors. For example, an
            // SQLException leaves result null and t set, giving the "result unknown" text with the
            // exception attached. Two compile errors give two "message at source on line:column"
            // lines.
            if (result == null || result.getErrors().size() > 0) {
                String key = "dynamic.code.recompilation.error";
                long time = System.currentTimeMillis();
                String subject = "Компиляция динамических классов происходит с ошибками!";

                StringBuilder text = new StringBuilder();
                if (result != null) {
                    text.append("Обнаружены некомпилируемые динамические классы! Возможно, ошибки появились в результате изменения API биллинга: текущие загруженные в БД классы могут работать некорректно! Рекомендуется вручную перекомпилировать все динамические классы и исправить ошибки!\n\n");
                    for (CompilationMessage msg : result.getErrors()) {
                        text.append(msg.getMessage()).append(" at ").append(msg.getSource()).append(" on ").append(msg.getLine()).append(":").append(msg.getColumn()).append("\n");
                    }
                } else {
                    text.append("Результат компиляции неизвестен!");
                }

                AlarmErrorMessage message = t != null ? new AlarmErrorMessage(key, subject, text.toString(), t) : new AlarmErrorMessage(key, subject, text.toString());

                AlarmSender.sendAlarm(message, time);
            }
            // Always rolls back before returning the connection to the pool, since
            // recompileAllClasses runs with commit disabled.
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException ex) {
                    logError(ex);
                }
            }
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Returns the compiler's pair unchanged. Any storage or loading failure becomes a BGException
     * that names the failing class.
     */
    private Pair<CompilationResult, List<CompilerWrapper.CompiledUnit>> recompile(Connection con, List<String> targetClassNames, boolean needConnectionCommit) throws BGException  {
        DynamicCodeDao dao = new DynamicCodeDao(con);

        List<File> srcFiles = new ArrayList<>();

        for (String name : targetClassNames) {
            if (DynamicClass.isJavaSource(name)) {
                if(ExcludeCompilationResources.getInstance(false).classIsExclude(name)){
                    getLogger().debug("Класс: {} исключён из компиляции!", name);
                    continue;
                }

                // For "a.b.Foo" this takes "Foo" and appends ".java", giving "Foo.java". A name
                // without a dot yields the whole name plus ".java".
                String simpleClassName = name.substring(name.lastIndexOf('.') + 1) + ".java";
                if(dynIgnoreClasses.contains(simpleClassName)){
                    continue;
                }
                srcFiles.add(DynamicCodeDao.getClassFile(name));
            }
        }

        // With nothing to compile, the compiler is not invoked and an empty result with no units
        // is returned.
        if (srcFiles.isEmpty()) {
            return new Pair<>(new CompilationResult(), Collections.emptyList());
        }

        Pair<CompilationResult, List<CompilerWrapper.CompiledUnit>> result = javac.compile(srcFiles);
        List<CompilerWrapper.CompiledUnit> units = result.getSecond();

        // Classes are loaded only after every unit's bytecode has been stored and, when requested,
        // committed.
        final ClassLoader loader = new DatabaseClassLoader(parentClassLoader);

        // Обновляем классы в БД.
        for (CompilerWrapper.CompiledUnit unit : units) {
            try {
                // Stores the class bytes read from the compiler output, together with the source
                // file's modification time.
                dao.updateClassData(unit.className, Files.readAllBytes(unit.classFile.toPath()), unit.srcFile.lastModified());
            } catch (Exception ex) {
                throw new BGException(unit.className + ": " + ex.getMessage(), ex);
            }
        }

        if (needConnectionCommit) {
            ServerUtils.commitConnection(con);
        }

        // The compiled class files are deleted only after all their bytes have been read into the
        // database.
        javac.deleteClassDir();

        // Если сохранение в БД прошло успешно, загружаем классы.
        for (CompilerWrapper.CompiledUnit unit : units) {
            try {
                // Each loaded class is registered in the cache before its interfaces are recorded.
                // If a later unit fails, earlier units stay registered.
                Class<?> loaded = loader.loadClass(unit.className);
                addLoadedClass(unit.className, loaded);
                dao.updateClassInterfaces(loaded);
            } catch (ClassNotFoundException e) {
                throw new BGException(unit.className + ": " + e.getMessage(), e);
            } catch (Throwable e) {
                throw new BGException(unit.className + ": " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Rebuilds the whole set: clears the tables, flushes the cache, then recompiles every class
     * the DAO lists. The commit is left to the caller, so all of this stays in the caller's
     * transaction.
     */
    public CompilationResult recompileAllClasses(Connection con) throws Exception {
        DynamicCodeDao dao = new DynamicCodeDao(con);
        dao.clearTables();

        flushLoadedClassCache();

        List<String> classes = dao.getDynamicClasses().stream()
                .map(DynamicClass::getClassName)
                .collect(Collectors.toList());

        Pair<CompilationResult, List<CompilerWrapper.CompiledUnit>> pair = recompile(con, classes, false);

        CompilationResult result = pair.getFirst();

        getLogger().debug("Dynamic class recompilation OK!");

        return result;
    }

}
