/*
 * Reuses the contract text filter unchanged, passing the type string through.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

public class ObjectFilter_Text extends ContractFilter_Text {
	public ObjectFilter_Text(String type) {
		super(type);
	}
}
