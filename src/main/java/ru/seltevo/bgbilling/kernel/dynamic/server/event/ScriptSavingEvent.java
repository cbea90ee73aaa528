package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос перекомпиляции динамического кода: обработчик компилирует классы и возвращает результат.
 */
@XmlRootElement
public class ScriptSavingEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ScriptSavingEvent.class );

    private List<String> classNames;

    /**
     * Очистить таблицы кода перед перекомпиляцией (полная пересборка).
     */
    private boolean clearTable;

    private CompilationResult compilationResult;

    protected ScriptSavingEvent()
    {
    }

    public ScriptSavingEvent( List<String> classNames, boolean clearTable )
    {
        super( 0, -1, -1 );
        this.classNames = classNames;
        this.clearTable = clearTable;
    }

    public List<String> getClassNames()
    {
        return classNames;
    }

    public boolean isClearTable()
    {
        return clearTable;
    }

    public CompilationResult getCompilationResult()
    {
        return compilationResult;
    }

    public void setCompilationResult( CompilationResult compilationResult )
    {
        this.compilationResult = compilationResult;
    }
}
