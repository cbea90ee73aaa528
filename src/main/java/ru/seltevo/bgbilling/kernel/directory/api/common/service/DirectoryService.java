/*
 * Declares the SOAP web service contract for directories. It covers reading a directory's version
 * for a module, deleting a house by id, and deleting a directory entry chosen by mode with an
 * optional flag. IdTitle is registered for XML binding alongside it.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

@WebService
@XmlSeeAlso({IdTitle.class})
public interface DirectoryService {

    public long getVersion( @WebParam(name="directoryItemClass") Class<? extends Id> directoryItemClass, @WebParam(name="moduleId") int moduleId) throws Exception;

    public void addressHouseDelete(@WebParam(name="id") int houseId) throws Exception;

    public void addressDirectoryDelete(@WebParam(name="id") int id,
                                       @WebParam(name="mode") int mode,
                                       @WebParam(name="flag") String flag) throws Exception;
}
