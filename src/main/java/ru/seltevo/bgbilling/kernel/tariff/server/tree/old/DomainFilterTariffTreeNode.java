/*
 * Tariff tree node that passes a request to its children only when the request's domainId is one
 * of the configured domains or a descendant of one. Only the first matching filter among siblings
 * of the same parent accepts. After a match it sets the response parameter "dmn_f_a_<parentId>" to
 * "true", and later filters under that parent see it and reject. A filter with no domains acts as
 * a fallback that accepts only if no earlier sibling did. The "reset" action bypasses filtering
 * entirely.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntime;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

public class DomainFilterTariffTreeNode extends DefaultTariffTreeNode {
    private Set<Integer> domainIds;
    private List<AtomicReference<DomainRuntime>> domains;



    @Override
    public void init(String data, int deep, int nodeID) {
        super.init(data, deep, nodeID);
        Map<String, String> values = getDataInHash();
        // With no "domainIds" value the set is empty, which makes this node the fallback branch in
        // check.
        domainIds = new HashSet<>(Utils.toIntegerList(Utils.maskNull(values.get("domainIds"))));
        domains = new ArrayList<>(domainIds.size());
        try {
            DomainRuntimeMap domainRuntimeMap = DomainRuntimeMap.getInstance();
            for (Integer domainId : domainIds) {
                // References are kept instead of DomainRuntime values, so descendant sets are read
                // at check time. Unknown domains with no reference are skipped.
                AtomicReference<DomainRuntime> ref = domainRuntimeMap.getRef(domainId);
                if (null != ref) {
                    domains.add(ref);
                }
            }
        } catch (Exception ex) {
            // On failure, domains keeps only the references added so far, but direct id matches
            // through domainIds still work.
            logError(ex);
        }
    }

    private boolean check(final String tariffOptionAccepted, Integer domainId) {
        // An empty filter accepts only while no sibling has accepted. A non-empty filter rejects
        // as soon as a sibling has accepted.
        if (domainIds.size() == 0) {
            if (tariffOptionAccepted == null) {
                return true;
            }
        } else if (tariffOptionAccepted != null) {
            return false;
        }

        if (domainIds.contains(domainId)) {
            return true;
        }

        // Matches a domainId found among the current descendants of any configured domain whose
        // runtime is still set.
        for (AtomicReference<DomainRuntime> ref : domains) {
            DomainRuntime domainRuntime = ref.get();
            if (null != domainRuntime) {
                if (domainRuntime.getDescendantIds().contains(domainId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void processRequest(final TariffRequest request) {
        String action = (String) request.getRequestParam("action");
        if ((action != null) && action.equals("reset")) {
            processForChilds(request);
            return;
        }
        // Relies on loadChilds having set _parent; the key is shared by every sibling under that
        // parent.
        String paramName = "dmn_f_a_" + _parent.getId();
        String tariffOptionAccepted = (String) request.getResponseParam(paramName);

        Integer domainId = (Integer) request.getRequestParam("domainId");
        if (check(tariffOptionAccepted, domainId)) {
            processForChilds(request);
            request.setResponseParam(paramName, "true");
        }
    }
}
