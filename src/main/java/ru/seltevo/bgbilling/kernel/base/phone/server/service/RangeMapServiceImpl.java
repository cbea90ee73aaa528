/*
 * Web service endpoint for range maps and their items. It can list, get, update and delete maps,
 * list items for a date, update and delete items, and import or export a map's text. Most calls
 * check that ids are positive and then pass straight through to the single RangeMapDao created in
 * init on the service connection. Import and export each build their own RangeMapDao instead.
 * Export encodes the text as cp1251 and hands it back through a Holder as an in-memory CSV
 * attachment.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService")
public class RangeMapServiceImpl extends AbstractService
    implements RangeMapService
{
    private RangeMapDao cmm;

    //
    // init
    //

    @PostConstruct
    protected void init()
    {
        cmm = new RangeMapDao(getConnection(), moduleId);
    }

    //
    // rangeMap
    //

    @Override
    public List<RangeMap> rangeMapList(String order) throws Exception
    {
        return cmm.list(order);
    }

    @Override
    public RangeMap rangeMapGet(int id) throws Exception
    {
        // Non-positive ids are rejected before any DAO call; rangeMapDelete and rangeMapItemList
        // apply the same check, while rangeMapUpdate checks nothing.
        if (id <= 0)
            throw new BGIllegalArgumentException();
        return cmm.get(id);
    }

    @Override
    public void rangeMapUpdate(RangeMap rangeMap) throws Exception
    {
        cmm.update(rangeMap);
    }

    @Override
    public void rangeMapDelete(int id) throws Exception
    {
        if (id <= 0)
            throw new BGIllegalArgumentException();
        cmm.delete(id);
    }

    //
    // rangeMapItem
    //

    @Override
    public List<RangeMapItem> rangeMapItemList(int id, Date date) throws Exception
    {
        if (id <= 0)
            throw new BGIllegalArgumentException();
        return cmm.listItems(id, date);
    }

    @Override
    public int rangeMapItemUpdate(int rangeMapId, RangeMapItem rangeMapItem) throws Exception
    {
        // Both range bounds must be non-blank; rangeMapItem itself must not be null, or
        // getRangeFrom throws NullPointerException.
        if (rangeMapId <= 0 || Utils.isBlankString(rangeMapItem.getRangeFrom()) || Utils.isBlankString(rangeMapItem.getRangeTo()))
            throw new BGIllegalArgumentException();
        cmm.updateItem(rangeMapId, rangeMapItem);
        // Returns rangeMapItem's id as read after updateItem, so a newly inserted item reports the
        // id that updateItem left on it.
        return rangeMapItem.getId();
    }

    @Override
    public void rangeMapItemDelete(int rangeMapId, int id) throws Exception
    {
        // Unlike the other id checks, bad ids here raise BGMessageException with a user-facing
        // message rather than BGIllegalArgumentException.
        if (rangeMapId <= 0 || id <= 0)
            throw new BGMessageException("Ошибка параметра запроса!");
        cmm.deleteItem(rangeMapId, id);
    }

    @Override
    public void rangeMapImport(int rangeMapId, boolean update, String prefix, String data) throws Exception
    {
        // Blank data is rejected along with a non-positive id; prefix is not checked, and update
        // is passed through unchanged.
        if (rangeMapId <= 0 || Utils.isBlankString(data))
            throw new BGMessageException("Ошибка параметра запроса!");

        RangeMapDao csmm = new RangeMapDao(getConnection(), moduleId);
        // importMap takes data before prefix and update, the reverse of this method's parameter
        // order, so a maintainer reordering arguments must match the DAO signature.
        csmm.importMap(rangeMapId, data, prefix, update);
    }

    @Override
    public void rangeMapExport(int rangeMapId, String code, @XmlMimeType("application/octet-stream") Holder<DataHandler> data) throws Exception
    {
        if(rangeMapId <= 0)
            throw new BGMessageException("Ошибка параметра запроса!");

        RangeMapDao csmm = new RangeMapDao(getConnection(), moduleId);
        // The exported text is encoded once, up front; the data source below only wraps this byte
        // array.
        byte[] result = csmm.exportMap(rangeMapId).getBytes("cp1251");

        // The anonymous DataSource reports content type text/csv and name ranges, and each
        // getInputStream call opens a new stream over result, so every read starts from the first
        // byte.
        data.value = new DataHandler(new DataSource()
        {
            @Override
            public String getContentType()
            {
                return "text/csv";
            }

            @Override
            public InputStream getInputStream() throws IOException
            {
                return new ByteArrayInputStream(result);
            }

            @Override
            public String getName()
            {
                return "ranges";
            }

            @Override
            public OutputStream getOutputStream() throws IOException
            {
                return null;
            }
        });
    }
}
