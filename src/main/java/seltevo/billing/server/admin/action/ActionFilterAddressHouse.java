/*
 * Searches the house address directory using the filters from the request and writes one page of
 * results as table rows. The HouseDao query receives the request's Page, and after it runs, the
 * page's record count is written as allRecord and the paging attributes are set. The columns are
 * positional, from f0 to f13: display values first, then the ids of city, area, quarter and
 * street.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;

public class ActionFilterAddressHouse
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // City and street default to 0, while area, quarter and house default to -1. HouseDao
        // decides which of these values mean no filter.
        int cityid = getIntParameter( "cityid", 0 );
        int streetid = getIntParameter( "streetid", 0 );
        int areaid = getIntParameter( "areaid", -1 );
        int quarterid = getIntParameter( "quarterid", -1 );
        int house = getIntParameter( "house", -1 );
        String frac = getParameter( "frac", "" );
        Page page = getPage();

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        HouseDao houseDao = new HouseDao(con);
        List<House> list = houseDao.list(cityid, areaid, streetid, quarterid, house, frac, page);
        // The DAO is closed right after the query, so the loop below works only on the returned
        // list.
        houseDao.close();
        for (House h : list) {
            int houseNumber = h.getHouse();
            Element row = createElement(data, "row");
            row.setAttribute("f0", String.valueOf(h.getId()));
            row.setAttribute("f1", h.getPostIndex());
            row.setAttribute("f2", h.getCity().getTitle());
            // Area and quarter may be absent, and then the Russian label for not specified is
            // shown instead.
            row.setAttribute("f3", h.optArea().map(IdTitle::getTitle).orElse("Не указан"));
            row.setAttribute("f4", h.optQuarter().map(IdTitle::getTitle).orElse("Не указан"));
            row.setAttribute("f5", h.getStreet().getTitle());
            // A house number of 0 or less is left out, so only the fraction text is shown. For
            // example, house 12 with frac A gives 12A, and house 0 with frac A gives A.
            row.setAttribute("f6", (houseNumber > 0 ? String.valueOf(houseNumber) : "") + h.getFrac());
            row.setAttribute("f7", String.valueOf(h.getAmount()));
            row.setAttribute("f8", "");
            row.setAttribute("f9", h.getComment());
            row.setAttribute("f10", String.valueOf(h.getCity().getId()));
            row.setAttribute("f11", String.valueOf(h.getArea().getId()));
            row.setAttribute("f12", String.valueOf(h.getQuarter().getId()));
            row.setAttribute("f13", String.valueOf(h.getStreet().getId()));
        }

        // The record count is read after the query has used the page.
        table.setAttribute("allRecord", String.valueOf(page.getRecordCount()));
        setPageAttribute( table, page);
    }
}
