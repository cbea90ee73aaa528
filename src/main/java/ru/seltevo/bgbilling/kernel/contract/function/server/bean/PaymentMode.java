package ru.seltevo.bgbilling.kernel.contract.function.server.bean;


// SKELETON
public enum PaymentMode
{
	;
}
