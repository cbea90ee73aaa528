package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

/**
 * Методы веб-сервиса обновления скриптов
 */
@WebService
public interface ScriptService
{
    /**
     * Возвращает текущие редакции всех скриптов (без самих скриптов)
     */
    @WebMethod
    List<ScriptLibrary> list()
            throws Exception;
    
    /**
     * Возвращает текущую редакцию пакета, включая текст скрипта
     */
    @WebMethod
    ScriptLibrary getLibrary( int id )
            throws Exception;
    
    /**
     * Возвращает редакцию пакета с указанным id, включая текст скрипта
     */
    @WebMethod
    Revision getRevision( int revisionId )
            throws Exception;


    /**
     * Возвращает пакеты без скриптов
     */
    @WebMethod
	public List<ScriptLibrary> pureList()
            throws Exception;

    /**
     * Takes the same library id that getLibrary accepts.
     */
    @WebMethod
    public void deleteLibrary(int libraryId)
            throws Exception;

    /**
     * The only method here that declares no checked exception. It takes and returns a single int.
     */
    @WebMethod
    public int test(
                @WebParam( name = "value" )
                final int value );

    /**
     * Returns a Revision rather than the ScriptLibrary that was passed in.
     */
    @WebMethod
    public Revision update(ScriptLibrary scriptLibrary)
            throws Exception;

    /**
     * Сохранение бекапа скрипта
     */
    @WebMethod
    public void backup(ScriptBackup scriptBackup)
            throws  Exception;

    /**
     * Список бекапов скрипта
     * @param scriptId идентифкатор скрипта
     * @param type тип скрипта, к которому относятся бекапы
     */
    @WebMethod
    public List<ScriptBackup> listBackup(int scriptId, int type)
            throws  Exception;

    /**
     * Удаление бекапа скрипта
     */
    @WebMethod
    public void deleteBackup(int backupId)
            throws  Exception;

    /**
     * Возвращает скрипт по бэкапу
     */
    @WebMethod
    public ScriptBackup getBackup(int backupId)
            throws  Exception;
}
