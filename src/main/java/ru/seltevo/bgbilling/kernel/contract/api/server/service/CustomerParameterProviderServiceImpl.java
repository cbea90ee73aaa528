/*
 * Looks up company details by a tax identifier through a selectable provider and writes chosen
 * fields back into contract parameters. Providers live in a static map keyed by their GUI title,
 * filled on first use with the DaData and PB singletons plus every dynamic class registered for
 * the CustomerParameterProvider interface. searchParameters returns the provider's JSON with a
 * "bgMapping" object of parameter ids taken from Setup. updateContractParameters reads that same
 * mapping from the JSON it is given to decide which contract parameter each field updates.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProvider;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderDaData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderPB;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService")
public class CustomerParameterProviderServiceImpl
         extends AbstractService
         implements CustomerParameterProviderService
{
    /**
     * Shared by all instances, keyed by getGuiTitle, and filled by initCache the first time it is
     * found empty; a later put with the same title replaces the earlier provider.
     */
    private static final Map<String, CustomerParameterProvider> CACHE = new HashMap<>();

    @Override
    public String searchParameters(String data, String searchImplementation) throws Exception {
        // Blank input is rejected before any provider or cache is touched.
        if (Utils.isBlankString(data)) {
            throw new RuntimeException("Не указаны ИНН или ОГРН для поиска! ");
        }

        CustomerParameterProvider parameterProvider = defineParameterProvider(searchImplementation);

        // a 10-character value is searched as an INN, anything else as an OGRN
        JSONObject companyData = data.length() == 10 ? parameterProvider.searchDataByINN(data) :
                                 parameterProvider.searchDataByOGRN(data);

        // updateContractParameters reads this same key back, so the mapping travels with the data
        // between the two calls.
        companyData.put("bgMapping", parametersMapping());

        return companyData.toString();
    }

    /**
     * A blank name, or a name not among the cached titles, yields the DaData singleton; for
     * example "" and "Unknown" both fall back to DaData.
     */
    private CustomerParameterProvider defineParameterProvider(String className) throws Exception{
        if (CACHE.isEmpty()) {
            initCache();
        }
        if (Utils.isBlankString(className)) {
            return CustomerParameterProviderDaData.getInstance();
        }

        return CACHE.getOrDefault(className, CustomerParameterProviderDaData.getInstance());
    }

    /**
     * Each field gets a parameter id from a "pb." Setup key, or -1 when the key is absent; the
     * update helpers skip any pid <= 0, so an unconfigured field is never written. The two
     * supervisor entries read pb.supervisor and pb.supervisorPosition.
     */
    private JSONObject parametersMapping() {
        var setup = Setup.getSetup();
        var bgMapping = new JSONObject();
        bgMapping.put("title", setup.getInt("pb.title", -1));
        bgMapping.put("fullTitle", setup.getInt("pb.fullTitle", -1));
        bgMapping.put("regDate", setup.getInt("pb.regDate", -1));
        bgMapping.put("ogrn", setup.getInt("pb.ogrn", -1));
        bgMapping.put("inn", setup.getInt("pb.inn", -1));
        bgMapping.put("kpp", setup.getInt("pb.kpp", -1));
        bgMapping.put("address", setup.getInt("pb.address", -1));
        bgMapping.put("postIndex", setup.getInt("pb.postIndex", -1));
        bgMapping.put("supervisor.name", setup.getInt("pb.supervisor", -1));
        bgMapping.put("supervisor.position", setup.getInt("pb.supervisorPosition", -1));
        return bgMapping;
    }

    /**
     * Built-ins are put first, so a dynamic provider reporting the same title overrides them. If
     * one dynamic class fails to instantiate, the BGException is rethrown as a RuntimeException
     * and the loop stops. Entries already put stay in the map, and because it is then non-empty,
     * initCache is not run again.
     */
    private void initCache() throws Exception {
        CACHE.put(CustomerParameterProviderDaData.getInstance().getGuiTitle(), CustomerParameterProviderDaData.getInstance());
        CACHE.put(CustomerParameterProviderPB.getInstance().getGuiTitle(), CustomerParameterProviderPB.getInstance());

        DynamicCodeService dynamicCodeService = context.getService(DynamicCodeService.class, 0);

        DynamicClassManager dynamicClassManager = DynamicClassManager.getInstance();
        dynamicCodeService.getDynamicClassesByInterface(CustomerParameterProvider.class.getName()).forEach(clazz -> {
            try {
                var implClass = dynamicClassManager.newInstance(CustomerParameterProvider.class, clazz.getClassName());
                CACHE.put(implClass.getGuiTitle(), implClass);
            } catch (BGException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public List<String> getParametersSearchImplementation() throws Exception {
        if(CACHE.isEmpty()) {
            initCache();
        }
        // The titles returned are exactly the values searchParameters accepts as
        // searchImplementation; HashMap key order is unspecified.
        return CACHE.keySet().stream().toList();
    }

    @Override
    public void updateContractParameters(int contractId, String parameters) throws Exception {
        // The payload must be JSON that carries the "bgMapping" object produced by
        // searchParameters.
        var data = new JSONObject(parameters);
        var bgMapping = data.optJSONObject("bgMapping");
        ContractService contractService = context.getService(ContractService.class, 0);
        // optInt without a default returns 0 for a missing key, which fails the pid > 0 check just
        // as the explicit -1 does, so unmapped fields are skipped.
        updateParameterText(contractService, bgMapping.optInt("title", -1), contractId, data.optString("title"));
        updateParameterText(contractService, bgMapping.optInt("fullTitle"), contractId, data.optString("fullTitle"));
        // regDate is expected as dd.MM.yyyy text, which updateParameterDate parses.
        updateParameterDate(contractService, bgMapping.optInt("regDate"), contractId, data.optString("regDate"));
        updateParameterText(contractService, bgMapping.optInt("ogrn"), contractId, data.optString("ogrn"));
        updateParameterText(contractService, bgMapping.optInt("inn"), contractId, data.optString("inn"));
        updateParameterText(contractService, bgMapping.optInt("kpp"), contractId, data.optString("kpp"));
        updateParameterText(contractService, bgMapping.optInt("address"), contractId, data.optString("address"));
        updateParameterText(contractService, bgMapping.optInt("postIndex"), contractId, data.optString("postIndex"));
        updateParameterText(contractService, bgMapping.optInt("supervisor.name"), contractId, data.optString("supervisor.name"));
        updateParameterText(contractService, bgMapping.optInt("supervisor.position"), contractId, data.optString("supervisor.position"));
    }

    /**
     * Returns without writing when the parameter id or contract id is not positive or the value is
     * blank, so an empty field never clears an existing value.
     */
    private void updateParameterText(ContractService contractService, int pid, int contractId, String value) throws Exception {
        if (pid <= 0 || contractId <= 0 || Utils.isBlankString(value)) {
            return;
        }
        contractService.contractParameterTextUpdate(contractId, new EntityAttrText(contractId, pid, value));

    }

    private void updateParameterDate(ContractService contractService, int pid, int contractId, String value) throws Exception {
        if (pid <= 0 || Utils.isBlankString(value)) {
            return;
        }
        // For example "15.03.2020" parses to that day; when parseDate returns null the update is
        // skipped.
        var date = TimeUtils.parseDate(value, "dd.MM.yyyy");
        if (date == null) {
            return;
        }
        contractService.contractParameterDateUpdate(contractId, new EntityAttrDate(contractId, pid, date));
    }
}
