/*
 * Date filter fixed to type o5, both for loading parameters and for the search request.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import org.w3c.dom.Element;

public class ObjectFilter_Date extends ContractFilter_Date {
	@Override
    public void setParametersList(Element el) {
		setParameters(el, "o5", true, false);
	}

	@Override
    public void doFilter(boolean new_page) {
		doFilter("o5", new_page);
	}
}
