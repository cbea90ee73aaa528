package seltevo.billing.server.contract.action;

/**
 * Исходный XML карточки договора (вкладка "XML" карточек): те же данные, что у ContractCard,
 * но без шаблона XSLT.
 */
public class ActionContractCardXml
	extends ActionContractCard
{
	@Override
	public void doAction()
		throws Exception
	{
		super.doAction();
		rootNode.removeAttribute( "xslt" );
	}
}
