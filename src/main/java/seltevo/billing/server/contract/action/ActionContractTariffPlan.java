/*
 * Produces the tariff plan choices for a contract. For a positive id it first writes the
 * contract's existing plan assignment and remembers its plan id. The plan list then comes either
 * from every plan or, when useFilter is on, from the plans matching the contract's labels, person
 * type and title. In both branches the remembered plan is always listed, and the others pass the
 * usage, module and tariff group filters.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.TimeUtils;

public class ActionContractTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );
        // Values below -1 are rejected, while -1 and 0 both mean no existing assignment is loaded.
        if( id < -1 )
        {
            throw new BGIllegalArgumentException();
        }

        // Stays 0 unless an assignment is loaded, and is passed as the default id to both listing
        // methods.
        int tpid = 0;

        if( id > 0 )
        {
            ContractTariffDao contractTariffDao = new ContractTariffDao( con );
            ContractTariff contractPlan = contractTariffDao.get( id );

            tpid = contractPlan.getTariffPlanId();

            Element tariffPlan = createElement( rootNode, "tariffPlan" );

            tariffPlan.setAttribute( "tpid", String.valueOf( tpid ) );
            tariffPlan.setAttribute( "date1", TimeUtils.formatDate( contractPlan.getPeriod().getDateFrom() ) );
            tariffPlan.setAttribute( "date2", TimeUtils.formatDate( contractPlan.getPeriod().getDateTo() ) );
            tariffPlan.setAttribute( "comment", contractPlan.getComment() );
            tariffPlan.setAttribute( "pos", String.valueOf( contractPlan.getPosition() ) );
        }

        // Read directly from the request here, not from the mid field; -1 disables the module
        // filter in the listing methods.
        int moduleId = getIntParameter( "mid", -1 );
        // Each flag is on only for the value 1; any other value, or absence, turns it off.
        boolean showUsed = getIntParameter( "showUsed", 0 ) == 1;
        boolean useFilter = getIntParameter( "useFilter", 0 ) == 1;
        boolean tariffGroupFilter = getIntParameter( "tariffGroupFilter", 0 ) == 1;

        Element plansElement = createElement( rootNode, "tariffPlans" );

        // The unfiltered branch does not need the contract, so it runs even when cid is negative.
        if( !useFilter )
        {
            listAvaliableTariffPlans( plansElement, tpid, showUsed, tariffGroupFilter, moduleId );
        }
        else
        {
            // In filtered mode a negative contract id leaves the tariffPlans element, already
            // created above, empty.
            if( cid < 0 )
                return;

            // The contract supplies the person type and title passed to the filtered plan query,
            // along with its label ids.
            ContractDao contractDao = new ContractDao( con, 0 );
            Contract contract = contractDao.get( cid );
            List<Integer> contractLabelIds = new ContractLabelManager( con ).getContractLabelIds( cid );
            listAvaliableTariffPlans(plansElement, tpid, showUsed, moduleId, contractLabelIds, contract.getPersonType(), contract.getTitle(), tariffGroupFilter);

            contractDao.close();
        }
    }

    /**
     * Walks every plan from TariffPlanDao.list and appends the ones that pass the filters; both
     * DAOs are closed by try-with-resources when the loop ends or throws.
     */
    private void listAvaliableTariffPlans(Element element, int defaultID, boolean getUsed, boolean tariffGroupFilter, int mid) throws Exception {
        try (
            TariffPlanDao planManager = new TariffPlanDao(con);
            TariffGroupDao tariffGroupDao = new TariffGroupDao(con)
        ) {
            for(TariffPlan plan : planManager.list()) {
                // the current plan is always listed, filters apply to the others
                if (plan.getId() == defaultID) {
                    addListItem(element, plan.getId(), plan.getTitle());
                    continue;
                }
                // A plan is skipped when showUsed is on and it is unused, or when mid is 0 or more
                // and the plan does not use that module. With mid -1 the usesModule result is
                // still fetched but ignored.
                if ((getUsed && !plan.isUsed()) || (!planManager.usesModule(plan.getId(), mid) && mid >= 0)) {
                    continue;
                }

                // Runs only after the cheaper checks pass, and it queries the contract's tariff
                // group once for each plan it checks.
                if (tariffGroupFilter && !isPlanInContractTariffGroup(plan, tariffGroupDao)) {
                    continue;
                }

                addListItem(element, plan.getId(), plan.getTitle());
            }
        }
    }

    /**
     * Same filtering as the other overload, but the candidates come from getTariffPlanList,
     * narrowed by the current plan id, label ids, person type and title.
     */
    private void listAvaliableTariffPlans(Element element, int defaultID, boolean getUsed, int moduleId, List<Integer> contracLabelIds,int face,
                                                 String title, boolean tariffGroupFilter) throws Exception {
        try (
            TariffPlanDao planManager = new TariffPlanDao(con);
            TariffGroupDao tariffGroupDao = new TariffGroupDao(con)
        ) {
            for(TariffPlan plan : planManager.getTariffPlanList(defaultID, contracLabelIds, face, title)) {
                // the current plan is always listed, filters apply to the others
                if (plan.getId() == defaultID) {
                    addListItem(element, plan.getId(), plan.getTitle());
                    continue;
                }

                // Same rule as the unfiltered list: showUsed drops unused plans, and a moduleId of
                // 0 or more drops plans that do not use that module.
                if ((getUsed && !plan.isUsed()) || (!planManager.usesModule(plan.getId(), moduleId) && moduleId >= 0)) {
                    continue;
                }

                if (tariffGroupFilter && !isPlanInContractTariffGroup(plan, tariffGroupDao)) {
                    continue;
                }

                addListItem(element, plan.getId(), plan.getTitle());
            }
        }
    }

    /**
     * Returns true only when the current contract has a tariff group whose plan list holds an
     * entry with this plan's id and whose date1 to date2 range contains the current moment. A
     * contract without a group yields false, so with the filter on only the current plan survives.
     */
    private boolean isPlanInContractTariffGroup(TariffPlan plan, TariffGroupDao tariffGroupDao) throws Exception {
        boolean result = false;
        // Taken once per call, so every entry in the loop is tested against the same moment.
        Date dt = new Date();
        ContractTariffGroupDao contractTariffGroupDao = new ContractTariffGroupDao(con);
        // Uses the action's cid field, so the check refers to the current contract even in the
        // unfiltered listing.
        ContractTariffGroup contractTariffGroup = contractTariffGroupDao.get(cid);

        if(contractTariffGroup != null) {
            TariffGroup tariffGroup = tariffGroupDao.getTariffGroupById(contractTariffGroup.getTariffGroupId());
            List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();

            for(TariffGroupTariff tariffItem : tariffGroupItems) {
                if(TimeUtils.dateInRange(dt, tariffItem.getDate1(), tariffItem.getDate2())) {
                    // Only entries valid today are compared; the loop stops at the first one whose
                    // id equals the plan's id.
                    if(tariffItem.getId() == plan.getId()) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }
}
