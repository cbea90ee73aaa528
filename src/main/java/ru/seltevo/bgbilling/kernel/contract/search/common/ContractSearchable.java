/*
 * Declares one pluggable contract search: a display title, a JSON metadata object, a yes/no test
 * on a search string, and a paged search that returns JSON rows. The Holder passes the page by
 * reference, so an implementation can hand back a changed page along with the rows.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import jakarta.xml.ws.Holder;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.common.model.Page;

/**
 * Interface for search condition
 */
public interface ContractSearchable {

    String COLOR_RED = "red";
    String COLOR_BLUE = "blue";
    String COLOR_GREEN = "green";
    // titles constants
    String CONTRACT_ID = "cid";
    String CONTRACT_TITLE = "contractTitle";
    String CONTRACT_COMMENT = "contractComment";
    String CONTRACT_BALANCE = "balance";
    String COMMENT = "comment";
    String COLOR = "color";
    String WIDTH = "width";

    String TITLES = "titles";

    String LIST_LAYOUT = "listLayout";
    String LIST_GRID = "grid";

    String getTitle();

    JSONObject metadata();

    boolean check(String search);

    List<JSONObject> search(String search, int contractType, ContractSearchableFilters contractSearchableFilters, Holder<Page> pageHolder) throws Exception;

}
