/*
 * Holds the paging state of a result: page size, 1-based page index, page count and total record
 * count. It turns that state into an SQL LIMIT/OFFSET clause, sublist bounds, a JSON object and
 * JSON-like text. setRecordCount is the only member that derives pageCount, so it must run after
 * pageSize is set, or the count falls back to 1. Static helpers read the same values back from the
 * attributes of an XML paging element, with defaults when an attribute can't be parsed.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Постраничный просмотр результата.
 */
public class Page {
	/**
	 * Index 0 with size Integer.MAX_VALUE: because the index is 0, sqlLimit returns an empty
	 * string and getPageFirstRecordNumber returns 0, so the whole result is read.
	 */
	public static final Page INFINITE = new Page(0, Integer.MAX_VALUE);

	/**
	 * These key names are used by toJson, and the XML helpers below read the same names as literal
	 * strings.
	 */
	public static final String RECORD_COUNT = "recordCount";
	
	public static final String PAGE_COUNT = "pageCount";
	
	public static final String PAGE_INDEX = "pageIndex";
	
	public static final String PAGE_SIZE = "pageSize";

	/** Число записей на странице */
	private int pageSize = 0;

	/** Номер текущей страницы, начиная с 1. */
	private int pageIndex = 0;

	/** Число страниц. */
	private int pageCount = 0;

	/** Всего записей */
	private int recordCount = 0;

	public Page() {
	}

	/**
	 * The index comes before the size. recordCount and pageCount stay 0 until setRecordCount is
	 * called.
	 */
	public Page(int pageIndex, int pageSize) {
		this.pageSize = pageSize;
		this.pageIndex = pageIndex;
	}

	@XmlAttribute
	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	@XmlAttribute
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@XmlAttribute
	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Номер записи, с которой начинается вывод текущей страницы.
	 */
	public int getPageFirstRecordNumber() {
		// Example: index 3 and size 20 give (3 - 1) * 20 = 40, a zero-based offset. An index of 0
		// or below gives 0.
		return getPageIndex() <= 0 ? 0 : (getPageIndex() - 1) * getPageSize();
	}

	@XmlAttribute
	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Устанавливает число записей и число страниц
	 */
	public Page setRecordCount(int recordCount) {
		this.recordCount = recordCount;
		// Example: 45 records with size 20 give ceil(2.25) = 3 pages. Zero records or an unset
		// size give 1, so an empty result still reports one page.
		if (recordCount > 0 && pageSize > 0) {
			pageCount = (int) Math.ceil((double) recordCount / (double) pageSize);
		} else {
			pageCount = 1;
		}

		return this;
	}

	public String sqlLimit() {
		StringBuilder result = new StringBuilder(40);

		// Only a positive index and a positive size produce a clause; otherwise the text is empty
		// and the query has no limit. The leading space lets callers append the text straight to a
		// query.
		if (pageIndex > 0 && pageSize > 0) {
			result
					.append(" LIMIT ").append(pageSize)
					.append(" OFFSET ").append(getPageFirstRecordNumber());
		}

		return result.toString();
	}

	public static String toSqlLimit(Page page) {
		// A null page yields an empty clause, so callers can concatenate the result without a
		// check.
		return page != null ? page.sqlLimit() : "";
	}

	/**
	 * Число записей из атрибута элемента XML пейджинга.
	 *
	 * @param element
	 *            - элемент пейджинга в XML
	 *
	 * @return значение атрибута recordCount, -1 если не удалось его получить
	 */
	public static int getRecordCount(Element element) {
		int result = -1;

		if (element != null) {
			// -1 covers both a null element and an attribute that can't be parsed.
			result = Utils.parseInt(element.getAttribute("recordCount"), -1);
		}
		return result;
	}

	public static int getPageIndex(Element element) {
		int result = -1;

		if (element != null) {
			// A missing or unparsable pageIndex defaults to 1, the first page, while a null
			// element still gives -1.
			result = Utils.parseInt(element.getAttribute("pageIndex"), 1);
		}
		return result;
	}

	public static int getPageSize(Element element) {
		int result = -1;

		if (element != null) {
			result = Utils.parseInt(element.getAttribute("pageSize"), -1);
		}
		return result;
	}

	public static int getPageCount(Element element) {
		int result = -1;

		if (element != null) {
			// Like pageIndex, an unparsable pageCount defaults to 1, but a null element gives -1.
			result = Utils.parseInt(element.getAttribute("pageCount"), 1);
		}
		return result;
	}

	/**
	 * Преобразовать в JSON.
	 */
	public static JSONObject toJson(Page page) {
		final JSONObject pageJsonObject = new JSONObject();
		// A null page yields an empty JSON object rather than null.
		if (page != null) {
			pageJsonObject.put(Page.PAGE_INDEX, page.getPageIndex());
			pageJsonObject.put(Page.PAGE_SIZE, page.getPageSize());
			pageJsonObject.put(Page.PAGE_COUNT, page.getPageCount());
			pageJsonObject.put(Page.RECORD_COUNT, page.getRecordCount());
		}
		return pageJsonObject;
	}

	/**
	 *
	 * @return индекс первой строки page, для использования при sublist
	 */
	public int indexStart(){
		// Example: index 2 and size 10 give 10 here and 20 from indexEnd, a half-open range as
		// List.subList expects. The end is not limited by recordCount.
		return pageSize * (pageIndex - 1);
	}

	/**
	 *
	 * @return индекс последней строки page для использования  при sublist 
	 */
	public int indexEnd(){
		return pageSize * pageIndex;
	}		
	
    @Override
    public String toString() {
        // Writes the four fields as JSON-like text in the order size, index, count, records.
        final StringBuilder buf = new StringBuilder();

        buf.append("{ \"pageSize\" : ");
        buf.append(pageSize);
        buf.append(", \"pageIndex\" : ");
        buf.append(pageIndex);
        buf.append(", \"pageCount\" : ");
        buf.append(pageCount);
        buf.append(", \"recordCount\" : ");
        buf.append(recordCount);
        buf.append(" }");

        return buf.toString();
    }

}
