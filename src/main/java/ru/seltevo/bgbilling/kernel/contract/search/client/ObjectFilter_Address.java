/*
 * Reuses the contract address filter unchanged, passing the type string through.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

public class ObjectFilter_Address extends ContractFilter_Address {
	public ObjectFilter_Address(String type) {
		super(type);
	}
}
