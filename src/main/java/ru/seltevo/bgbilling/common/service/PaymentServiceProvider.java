/*
 * Declares the web-service contract that a payment provider implements. For a contract and an
 * amount, a transaction is begun and then ended. The url, mode and params parameters are INOUT
 * holders, so an implementation can read the caller's values and replace them with its own. The
 * autopayment operations are default methods, so a provider that lacks them compiles without
 * overriding them.
 */
package ru.seltevo.bgbilling.common.service;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.jws.WebParam;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.container.ws.server.JsonWsHandler;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.common.model.MapHolder;

/**
 * The two ContractAutopaymentMode subclasses are listed so the XML binding knows them. Without
 * this, a parameter declared with the base type, such as autopaymentMode, would not resolve to a
 * subclass.
 */
@XmlSeeAlso({
    ContractAutopaymentMode.ContractAutopaymentModeAuto.class,
    ContractAutopaymentMode.ContractAutopaymentModePeriodic.class
})
public interface PaymentServiceProvider {

    // Each holder carries a value in from the caller, and whatever the implementation stores in it
    // is returned as that parameter's output.
    public void beginTransaction(@WebParam(name = "contractId") int contractId,
                                 @WebParam(name = "amount") BigDecimal amount,
                                 @WebParam(name = "url", mode = WebParam.Mode.INOUT) Holder<String> url,
                                 @WebParam(name = "mode", mode = WebParam.Mode.INOUT) Holder<String> mode,
                                 @WebParam(name = "params", mode = WebParam.Mode.INOUT) Holder<MapHolder<String, String>> params)
             throws Exception;

    // The JsonDeserialize annotation names the deserializer that decides which
    // ContractAutopaymentMode subclass a JSON request becomes.
    default void beginAutopaymentTransaction(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "amount") BigDecimal amount,
                                     @WebParam(name = "url", mode = WebParam.Mode.INOUT) Holder<String> url,
                                     @WebParam(name = "mode", mode = WebParam.Mode.INOUT) Holder<String> mode,
                                     @WebParam(name = "params", mode = WebParam.Mode.INOUT) Holder<MapHolder<String, String>> params,
                                             @JsonDeserialize(using = JsonWsHandler.ContractAutopaymentModeDeserializer.class)
                                     @WebParam(name = "autopaymentMode") ContractAutopaymentMode autopaymentMode)
                                    throws Exception {
        // A provider that does not override this method fails on every call, instead of silently
        // ignoring the autopayment.
        throw new UnsupportedOperationException();
    }

    // Takes the same parameters and INOUT holders as beginTransaction, so both methods exchange
    // data in the same shape.
    public void endTransaction(@WebParam(name = "contractId") int contractId,
                               @WebParam(name = "amount") BigDecimal amount,
                               @WebParam(name = "url", mode = WebParam.Mode.INOUT) Holder<String> url,
                               @WebParam(name = "mode", mode = WebParam.Mode.INOUT) Holder<String> mode,
                               @WebParam(name = "params", mode = WebParam.Mode.INOUT) Holder<MapHolder<String, String>> params)
             throws Exception;

    default public Autopayment autopaymentGet(@WebParam(name = "contractId") int contractId)
            throws Exception {
        // This default returns null rather than throwing, so callers must treat null as "no
        // autopayment data".
        return null;
    }

    default public void autopaymentDeactivate(@WebParam(name = "contractId") int contractId)
            throws Exception {
        // Like beginAutopaymentTransaction, this default fails with UnsupportedOperationException
        // unless a provider overrides it.
        throw new UnsupportedOperationException();
    }

}
