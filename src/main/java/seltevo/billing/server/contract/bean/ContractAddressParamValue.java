/*
 * Serializable value object for one address parameter value of a contract. It holds a house id,
 * flat, room, pod, floor, the address text, a comment, a format key, and the owning contract and
 * parameter ids. Every setter stores its argument and returns this, so a value can be built in one
 * chained expression. Nothing cross-checks the fields, so the address text is not derived from
 * houseId or the other parts.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;

import ru.seltevo.common.model.ContractIdable;

public class ContractAddressParamValue
	implements Serializable, ContractIdable
{
	private int houseId;
	private String flat;
	private String room;
	/**
	 * Int fields read as 0 until they are set.
	 */
	private int pod, floor;
	private String address;
	private String comment;
	private String formatKey;
	/**
	 * Exposed through getContractId, which is how the ContractIdable interface is met.
	 */
	private int contractId;
	private int parameterId;

	public String getAddress()
	{
		return address;
	}
	public ContractAddressParamValue setAddress( String address )
	{
		this.address = address;
		return this;
	}
	public String getFlat()
	{
		return flat;
	}
	public ContractAddressParamValue setFlat( String flat )
	{
		this.flat = flat;
		return this;
	}
	public int getFloor()
	{
		return floor;
	}
	public ContractAddressParamValue setFloor( int floor )
	{
		this.floor = floor;
		return this;
	}
	public int getHouseId()
	{
		return houseId;
	}
	public ContractAddressParamValue setHouseId( int houseId )
	{
		this.houseId = houseId;
		return this;
	}
	public int getPod()
	{
		return pod;
	}
	public ContractAddressParamValue setPod( int pod )
	{
		this.pod = pod;
		return this;
	}
	public String getRoom()
	{
		return room;
	}
	public ContractAddressParamValue setRoom( String room )
	{
		this.room = room;
		return this;
	}
	public String getComment()
	{
		return comment;
	}
	public ContractAddressParamValue setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
	public String getFormatKey()
	{
		return formatKey;
	}
	public ContractAddressParamValue setFormatKey( String formatKey )
	{
		this.formatKey = formatKey;
		return this;
	}
	public int getContractId()
	{
		return contractId;
	}
	public ContractAddressParamValue setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}
	public int getParameterId()
	{
		return parameterId;
	}
	public ContractAddressParamValue setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
		return this;
	}
}
