/*
 * Web service endpoint for contract patterns. Each method builds a fresh DAO or manager on the
 * connection from getConnection() and delegates to it. Named numbers and sequences pass through to
 * their DAOs, while the pattern list is filtered by the caller's role domains. Parameter groups
 * and comment patterns are returned as selectable key-value lists headed by a "0" entry. Updates
 * to sequences and generators are refused unless their type is CONTRACT, so this endpoint only
 * edits contract-scoped records.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPatternNamedNumberDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.kernel.sequence.server.bean.BGSequenceDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService")
public class ContractPatternServiceImpl
        extends AbstractService
    implements ContractPatternService
{
    /**
     * A new DAO is created per call on the inherited connection, and its list is returned
     * unchanged.
     */
    @Override
    public List<ContractPatternNamedNumber> numedNumberPatternList() throws Exception {
        return new ContractPatternNamedNumberDao(getConnection()).list();
    }

    @Override
    public void updateNamedNumber(ContractPatternNamedNumber namedNumber) throws Exception {
        new ContractPatternNamedNumberDao(getConnection()).update(namedNumber);
    }

    /**
     * The next index for the given title is computed entirely by the DAO.
     */
    @Override
    public int getNextNamedNumberIndex(String namedNumberTitle) throws Exception {
        return new ContractPatternNamedNumberDao(getConnection()).getNextNamedNumberIndex(namedNumberTitle);
    }

    @Override
    public void deleteNamedNumber(int id) throws Exception {
        new ContractPatternNamedNumberDao(getConnection()).delete(id);
    }

    /**
     * Works in three steps: resolve the domains the caller may see, optionally add a default
     * entry, then append the DAO's patterns restricted to those domains. Any non-null nondef value
     * suppresses the default entry.
     */
    @Override
    public List<ContractPatternInfo> contractPatternlist(String nondef) throws Exception {
        List<ContractPatternInfo> patterns = new ArrayList<>();
        // Stays null for admins, which the DAO receives as no domain restriction.
        Set<Integer> domainIds = null;

        // non-admin users only see patterns from the domains of their permission kits
        if (!PermissionOfRoles.isAdmin(userId)) {
            Optional<Role> role = PermissionOfRoles.getRoleByUserId(userId);

            // A user without a role gets an empty list, without even the default entry.
            if (role.isEmpty()) {
                return patterns;
            } else {
                List<PermissionKit> kits = role.get().getPermissionKits();
                // A role with no permission kits also yields an empty list.
                if (Utils.isEmptyCollection(kits)) {
                    return patterns;
                }

                // Takes the union of all kits' domains, with duplicates collapsing in the set. For
                // example, kits {1,2} and {2,5} give {1,2,5}.
                Set<Integer> domainsInKits = new HashSet<>();
                for (PermissionKit kit : kits) {
                    domainsInKits.addAll(kit.getDomenIds());
                }
                // Expanded with all descendant domains, so patterns in subdomains of a kit's
                // domain are also visible.
                domainIds = DomainRuntimeMap.getInstance().getAllDescendantDomainIds(domainsInKits);
            }
        }

        // The id-0 "default" entry is added only when nondef is null and the setup flag is true;
        // an unset flag counts as true.
        if ((nondef == null)
                && Setup.getSetup().getBoolean("contract.template.default.enable", true))
        {
            patterns.add(
                    ContractPatternInfo.builder()
                            .setId(0)
                            .setTitle("По умолчанию")
                            .setPatternMode("")
                            .setTitlePattern("")
                            .build()
            );
        }

        // For non-admins the DAO receives the expanded domain set; for admins it receives null.
        patterns.addAll(new ContractPatternDao(getConnection()).getContractPatternList(domainIds));
        return patterns;
    }

    @Override
    public List<ContractParameterData> contractPatternContractParameterList(int patternId) throws Exception {
        return new ContractPatternDao(getConnection()).contractParameterDataList(patternId);
    }

    @Override
    public List<KeyValue> contractParameterGroupList() throws Exception {
        List<KeyValue> values = new ArrayList<>();
        ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao(getConnection());

        // Entry "0" comes first and stands for all parameters; group ids follow as strings.
        values.add(new KeyValue("0", "По умолчанию (все параметры)"));
        values.addAll(
                contractParameterGroupNameDao.list()
                        .stream()
                        .map(name -> new KeyValue(String.valueOf(name.getId()), name.getTitle()))
                        .toList()
        );

        return values;
    }

    @Override
    public List<KeyValue> contractCommentPatternList() throws Exception {
        List<KeyValue> values = new ArrayList<>();
        // Entry "0" uses the shared no-selection value as its display text.
        values.add(new KeyValue("0", KeyValue.NO_SELECT.getValue()));

        values.addAll(
                new CommentPatternManager(getConnection()).getContractCommentPatternList()
                        .stream()
                        .map(pattern -> new KeyValue(String.valueOf(pattern.getId()), pattern.getTitle()))
                        .toList()
        );

        return values;
    }

    /**
     * Returns null when the pattern is missing, when it has no tariff groups, when the group is
     * not found, and for any mode other than selectTariffFromGroup.
     */
    @Override
    public List<ContractTariffData> contractPatternTariffList(int patternId) throws Exception {
        ContractPattern contractPattern = new ContractPatternDao(getConnection()).getPattern(patternId);

        if (contractPattern == null) {
            return null;
        }

        String mode = contractPattern.getMasterTariffMode();
        // The mode must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (mode) {
            case "selectTariffFromGroup":
                List<Integer> tariffGroupList = contractPattern.getTariffGroupList();
                if ((tariffGroupList == null)
                        || tariffGroupList.isEmpty())
                {
                    return null;
                }

                // Only the first tariff group is consulted; any others in the list are ignored.
                Integer tariffGroupId = tariffGroupList.get(0);
                // The group is looked up in the context's TariffGroup directory under key 0, not
                // through a DAO.
                TariffGroup tariffGroup = this.context.getDirectory(TariffGroup.class, 0)
                        .get(tariffGroupId);

                if (tariffGroup == null) {
                    return null;
                }

                // Keeps only plans whose date range contains the current moment. Each result
                // carries tariffGroupId 0 rather than the group's id.
                return tariffGroup.getPlanList()
                        .stream()
                        .filter(plan -> TimeUtils.dateInRange(new Date(), plan.getDate1(), plan.getDate2()))
                        .map(plan -> ContractTariffData.builder()
                                    .setId(plan.getId())
                                    .setTitle(plan.getTitle())
                                    .setTariffGroupId(0)
                                    .build()
                        )
                        .toList();

            // selectTariffFromList shares the default branch and falls through to the final null.
            case "selectTariffFromList":
            default:
                break;
        }

        return null;
    }

    @Override
    public List<IdTitle> contractPatterns(boolean showHidden) throws Exception {
        return new ContractPatternDao(getConnection()).contractPatternTitles(showHidden);
    }

    @Override
    public PatternData patternDataGet() throws Exception {
        // Combines tariff groups and scripts into one bean for the pattern editor.
        PatternData patternData = new PatternData();

        // try-with-resources closes the TariffGroupDao once the groups are read.
        try (TariffGroupDao tariffGroupManager = new TariffGroupDao(getConnection())) {
            // The "not set" placeholder with id 0 is added before the real groups, so it always
            // heads the list. This relies on getTariffGroupList returning a mutable list.
            patternData.getTariffGroupList()
                    .add(new IdTitle(0, "<не установлена>"));
            patternData.getTariffGroupList()
                    .addAll(
                            tariffGroupManager.list()
                                    .stream()
                                    .map(IdTitle::toIdTitle)
                                    .toList()
                    );
        }

        // The script list is replaced wholesale rather than appended, unlike the tariff group list
        // above.
        patternData.setScriptList(new ScriptManager(getConnection()).getScriptList()
                .stream()
                .map(IdTitle::toIdTitle)
                .toList()
        );

        return patternData;
    }

    @Override
    public List<BGSequence> patternSequenceList() throws Exception {
        return new BGSequenceDao(getConnection())
                .list(BGSequenceType.CONTRACT);
    }

    /**
     * Uses the same contract-type query as patternSequenceList, reduced to id and title pairs.
     */
    @Override
    public List<IdTitle> patternSequenceTitles() throws Exception {
        return new BGSequenceDao(getConnection())
                .list(BGSequenceType.CONTRACT)
                .stream()
                .map(IdTitle::toIdTitle)
                .toList();
    }

    @Override
    public BGSequence patternSequenceGet(int sequenceId) throws Exception {
        return new BGSequenceDao(getConnection())
                .get(sequenceId);
    }

    @Override
    public int patternSequenceUpdate(BGSequence sequence) throws Exception {
        // Rejects any sequence that is not contract-typed before touching the database.
        if (sequence.getSequenceType() != BGSequenceType.CONTRACT) {
            throw new BGMessageException("BGSequenceType != CONTRACT");
        }

        new BGSequenceDao(getConnection()).update(sequence);

        // The id is read from the bean after the update call, so the caller receives whatever id
        // the bean holds at that point.
        return sequence.getId();
    }

    @Override
    public boolean patternSequenceDelete(int sequenceId) throws Exception {
        // The DAO's int result is converted to a boolean: any positive count gives true, and 0
        // gives false.
        return new BGSequenceDao(getConnection())
                .delete(sequenceId) > 0;
    }

    @Override
    public List<BGGenerator> patternGeneratorList() throws Exception {
        return new BGGeneratorDao(getConnection())
                .list(BGGeneratorType.CONTRACT);
    }

    @Override
    public List<IdTitle> patternGeneratorTitles() throws Exception {
        // Each title joins the generator's title and pattern. For example, title "Main" with
        // pattern "X" becomes "Main => X".
        return new BGGeneratorDao(getConnection())
                .list(BGGeneratorType.CONTRACT)
                .stream()
                .map(generator -> new IdTitle(generator.getId(), generator.getTitle() + " => " + generator.getPattern()))
                .toList();
    }

    @Override
    public BGGenerator patternGeneratorGet(int generatorId) throws Exception {
        return new BGGeneratorDao(getConnection())
                .get(generatorId);
    }

    @Override
    public int patternGeneratorUpdate(BGGenerator generator) throws Exception {
        // Only contract-typed generators may be stored through this endpoint.
        if (generator.getGeneratorType() != BGGeneratorType.CONTRACT) {
            throw new BGMessageException("BGGeneratorType != CONTRACT");
        }

        new BGGeneratorDao(getConnection()).update(generator);

        return generator.getId();
    }

    @Override
    public boolean patternGeneratorDelete(int generatorId) throws Exception {
        // A positive count from the DAO maps to true; 0 or less maps to false.
        return new BGGeneratorDao(getConnection())
                .delete(generatorId) > 0;
    }

}
