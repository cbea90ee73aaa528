/*
 * Declares the SOAP web service contract for tables: fetching a table's data source, listing
 * tables and table components, and saving, reading or resetting a user's table settings. The three
 * user-table operations share a defaultUserTable flag. userTableGet and userTableReset address a
 * table by module and table id, while userTableSet takes the whole BGUserTable. Each operation
 * declares throws Exception.
 */
package ru.seltevo.bgbilling.kernel.table.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;

/**
 * Makes TableDto known to the JAXB binding context built for this service.
 */
@WebService
@XmlSeeAlso( {
    TableDto.class
} )
public interface TableService {

    @WebMethod
    BGUTableDataSource tableDataSourceGet(
            @WebParam(name = "component") String component,
            @WebParam(name = "componentId") int componentId,
            @WebParam(name = "tableKey") String tableKey,
            @WebParam(name = "tableParams") BGUTableParams params) throws Exception;

    // The String parameter is bound to the XML element componentId, so callers send the component
    // under that name.
    @WebMethod
    List<TableDto> tableList(
            @WebParam(name = "componentId") String component) throws Exception;

    @WebMethod
    List<TableComponentDto> tableComponentList() throws Exception;

    @WebMethod
    void userTableSet(
            @WebParam(name = "defaultUserTable") boolean defaultTable,
            @WebParam(name = "userTable") BGUserTable userTable) throws Exception;

    @WebMethod
    BGUserTable userTableGet(
            @WebParam(name = "defaultUserTable") boolean defaultTable,
            @WebParam(name = "module") String module,
            @WebParam(name = "tableId") String tableId) throws Exception;

    @WebMethod
    boolean userTableReset(
            @WebParam(name = "defaultUserTable") boolean defaultTable,
            @WebParam(name = "module") String module,
            @WebParam(name = "tableId") String tableId) throws Exception;

}
