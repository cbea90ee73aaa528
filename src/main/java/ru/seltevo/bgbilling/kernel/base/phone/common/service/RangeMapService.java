/*
 * Declares a SOAP web service for range maps and their items. It lists maps through a filter
 * string, reads, updates and deletes maps, and does the same for items within one map. It also
 * imports items from text and exports a map as binary data. MTOM is enabled so that the export
 * payload can travel as a binary attachment instead of inline XML.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.soap.MTOM;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

@WebService
@MTOM(enabled = true)
public interface RangeMapService {

    public List<RangeMap> rangeMapList( String filter ) throws Exception;

    RangeMap rangeMapGet( int id ) throws Exception;

    public void rangeMapUpdate( final RangeMap rangeMap ) throws Exception;

    public void rangeMapDelete( final int id ) throws Exception;

    public List<RangeMapItem> rangeMapItemList( final int rangeMapId, final Date pageRequestDate ) throws Exception;

    public int rangeMapItemUpdate( final int rangeMapId, final RangeMapItem rangeMapItem ) throws Exception;

    void rangeMapItemDelete( final int rangeMapId, final int rangeMapItemId ) throws Exception;

    /**
     * When update is false the existing items of the map are replaced rather than merged; prefix
     * is put before every imported number, and data holds the imported text.
     */
    void rangeMapImport( int rangeMapId, boolean update, final String prefix, final String data ) throws Exception;

    /**
     * The exported content comes back through the Holder out-parameter, not a return value, and
     * the octet-stream MIME type lets MTOM send it as a raw binary attachment.
     */
    public void rangeMapExport( final int rangeMapId, final String encoding, @XmlMimeType( "application/octet-stream" ) Holder<DataHandler> data ) throws Exception;
}
