/*
 * Reads and writes the contract_label and contract_label_link tables through one JDBC connection
 * that is given at construction. It also keeps contract groups in step with labels. Label ids
 * below 66 are reserved for groups: group n is stored as label n+2, and group membership also sits
 * as bits in contract.gr. The tree is built in memory from flat rows under two fixed roots, id 1
 * for groups and id 100 for labels. Sort positions are repaired when items are listed and assigned
 * when new labels are inserted.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.common.Utils;

public class ContractLabelManager extends AbstractIdDao<ContractLabelItem> {

    /**
     * The first table holds the label nodes; the second holds one row per contract and label pair.
     */
    protected static final String TABLE_CONTRACT_LABEL = "contract_label";
    protected static final String TABLE_CONTRACT_LABEL_LINK = "contract_label_link";

    public ContractLabelManager(final Connection con) {
        super(con, 0, TABLE_CONTRACT_LABEL);
    }

    /**
     * Получить элементы меток.
     *
     * @param calcCount загрузить количество договоров с меткой
     */
    public List<ContractLabelItem> getContractLabelItemList(final boolean calcCount)
            throws BGException {
        // The list starts with the two fixed roots, followed by every stored row, and is then
        // reordered by sort position.
        final var result = new ArrayList<ContractLabelItem>();
        try {
            // Maps each loaded row's id to its item, so that link counts from the second query can
            // be attached without searching the list.
            final var map = new HashMap<Integer, ContractLabelItem>();
            var contractLabelItem = getRootLabelItem(
                    1,
                    "Группы договора",
                    ContractLabelType.GROUP
            );
            var labelContractItem = getRootLabelItem(
                    100,
                    "Метки договора",
                    ContractLabelType.LABEL
            );
            result.add(contractLabelItem);
            result.add(labelContractItem);

            try (var st = con.createStatement()) {
                {
                    // Получим все метки
                    var query = "SELECT * FROM " + TABLE_CONTRACT_LABEL + " ORDER BY title";
                    // Rows come in title order. That order is kept among items with equal sort
                    // positions, and it is also the order used when positions are renumbered.
                    try (var rs = st.executeQuery(query)) {
                        while (rs.next()) {
                            contractLabelItem = getFromRS(rs);
                            map.put(contractLabelItem.getId(), contractLabelItem);
                            result.add(contractLabelItem);
                        }
                    }
                }
                // Only label ids present in the map receive a count; counts for ids with no row
                // are skipped, and items with no links keep the default 0.
                if (calcCount) {
                    // посчитаем количество договоров с определёнными метками
                    var query = "SELECT label_id, count(*) FROM "
                            + TABLE_CONTRACT_LABEL_LINK + " GROUP BY label_id";
                    try (var rs = st.executeQuery(query)) {
                        while (rs.next()) {
                            contractLabelItem = map.get(rs.getInt(1));
                            if (contractLabelItem != null) {
                                contractLabelItem.setContractLinkCount(rs.getInt(2));
                            }
                        }
                    }
                }
            }

            // сортируем только метки и если sort_position одинаковые значения, то корректируем их
            // по умолчанию все значения будут у всех  все равны 0, поэтому также обновим значения
            // таким образом мы обновим порядок сортировки в базе от 0 до количества меток договора
            final var onlyLabels = result.stream()
                    .filter(label -> label.getContractLabelType().equals(ContractLabelType.LABEL_ITEM))
                    .collect(Collectors.toList());

            // The renumbering happens only when the set of plain label items fails the check of
            // exactly one zero position.
            if (!checkSorting(onlyLabels)) {
                toCorrectSortingValues(onlyLabels);
            }

            // Collections.sort is stable, so the group root (position 1) and the label root
            // (position 2) are placed among the stored rows by position, and ties keep title
            // order.
            Collections.sort(result);
            return result;
        } catch (final Exception ex) {
            // Any SQL or runtime failure while building the list is wrapped in BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Проверяет, что ровно у одной метки sort_position равен 0, иначе возвращает false,
     * чтобы сделать корректировку значений sort_position.
     * <p>
     * Например, sort_position: 59, 59, 59 -> false
     */
    private boolean checkSorting(final List<ContractLabelItem> labels) {
        // For example, positions 0, 1, 2 give true; 0, 0, 3 give false because two items are at 0;
        // 4, 5 give false because no item is at 0.
        return labels.stream().filter(item -> item.getSortPosition() == 0).count() == 1;
    }

    /**
     * Скорректировать значение sort_position у переданного списка меток от 0.
     * Например: 0, 1, 2, 3, ...
     */
    private void toCorrectSortingValues(final List<ContractLabelItem> labels) throws SQLException {
        // Batches one UPDATE per item, setting each item's position to its index in the list. For
        // three labels with ids 120, 105, 131 in that order, they get positions 0, 1 and 2.
        var query = "UPDATE " + TABLE_CONTRACT_LABEL + " SET sort_position=? WHERE id=?";
        try (var ps = con.prepareStatement(query)) {
            for (int x = 0; x < labels.size(); x++) {
                ps.setInt(1, x);
                ps.setInt(2, labels.get(x).getId());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Returns the label ids linked to the contract in the order the database returns them; the
     * list is empty when the contract has no links.
     */
    public List<Integer> getContractLabelIds(final int contractId)
            throws SQLException {
        final var result = new ArrayList<Integer>();
        var query = "SELECT label_id FROM " + TABLE_CONTRACT_LABEL_LINK
                + " WHERE contract_id=?";
        try (var ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);

            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }

        return result;
    }

    /**
     * Replaces all of a contract's label links and then rewrites the contract's group bit field
     * from the label ids below 66.
     */
    public void setContractLabelIds(final int contractId, final List<Integer> contractLabelIds)
            throws SQLException {
        // The HashSet drops duplicate ids, so each label is inserted at most once per contract.
        final var labelIds = new HashSet<Integer>(contractLabelIds);
        // Old links are deleted first, so the insert that follows leaves exactly the given set.
        var query = "DELETE FROM " + TABLE_CONTRACT_LABEL_LINK
                + " WHERE contract_id=?";
        try (var ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);

            ps.executeUpdate();
        }

        query = "INSERT INTO " + TABLE_CONTRACT_LABEL_LINK
                + " SET contract_id=?, label_id=?";
        try (var ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);

            for (final var id : labelIds) {
                ps.setInt(2, id.intValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }

        // задаём идентификаторы групп договоров из тех идентификаторов меток,
        // которые ниже 66
        final var groupIds = new ArrayList<Integer>();
        // Only the reserved ids become groups, shifted back by 2; for example, labels {3, 5, 120}
        // give group ids 1 and 3, and label 120 is left out.
        labelIds.forEach(i -> {
            if (i < 66) {
                groupIds.add(i.intValue() - 2);
            }
        });

        // The group ids are joined with commas and passed to Utils.enumToMask, and its long result
        // is what gets stored in contract.gr.
        final var groups = Utils.enumToMask(Utils.toString(groupIds, ","));

        query = "UPDATE contract SET gr=? WHERE id=?";
        try (var ps = con.prepareStatement(query)) {
            int stmId = 1;

            ps.setLong(stmId++, groups);
            ps.setInt(stmId++, contractId);

            ps.executeUpdate();
        }
    }

    /**
     * Добавить или обновить ветку метки.
     */
    public void updateContractLabelTreeItem(final ContractLabelItem contractLabelItem) throws SQLException {
        // Writes only the given item through updateImpl: an UPDATE when it has a positive id, an
        // INSERT otherwise.
        updateImpl(contractLabelItem);
    }

    /**
     * The query returns 1 when the table is empty or has no positions, and max+1 otherwise. For
     * example, if the highest stored position is 7, the result is 8.
     */
    private int getNextSortPosition() throws SQLException {
        int sortPosition = 0;
        // формируем значение sortPosition
        var query = "SELECT if( isnull( max(sort_position) ), 1, max(sort_position) + 1 ) FROM "
                + TABLE_CONTRACT_LABEL;
        try (var st = con.createStatement(); var rs = st.executeQuery(query)) {
            if (rs.next()) {
                sortPosition = rs.getInt(1);
            }
        }
        return sortPosition;
    }

    /**
     * Links are removed before the label row, so no link rows are left pointing at the deleted id.
     */
    public void removeContractLabelItem(final int contractLabelItemId) throws SQLException {
        // сначала возможно лишние связи
        var query = "DELETE FROM " + TABLE_CONTRACT_LABEL_LINK + " WHERE label_id=?";
        try (var ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setInt(index++, contractLabelItemId);

            ps.executeUpdate();
        }

        // сами данные
        query = "DELETE FROM " + TABLE_CONTRACT_LABEL + " WHERE id=?";
        try (var ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setInt(index++, contractLabelItemId);

            ps.executeUpdate();
        }

    }

    /**
     * Builds a nested tree from every stored row. The returned root has id 1, and the label root
     * with id 100 is attached as its last child.
     */
    public ContractLabelItem getTree() throws SQLException {
        final var root = getRootLabelItem(
                1,
                "Группы и метки договора",
                ContractLabelType.GROUP
        );
        final var labels = getRootLabelItem(
                100,
                "Метки",
                ContractLabelType.LABEL
        );

        var contractLabelItems = new ArrayList<ContractLabelItem>();
        final var query = "SELECT * FROM " + TABLE_CONTRACT_LABEL;
        try (var st = con.createStatement(); var result = st.executeQuery(query)) {
            while (result.next()) {
                contractLabelItems.add(getFromRS(result));
            }
        }

        // Only rows whose parent is 1 or 100 are attached directly; their descendants are pulled
        // in by the recursive addChild. Rows that cannot be reached from either root are not in
        // the tree.
        for (final var item : contractLabelItems) {
            if (item.getParentId() == root.getId()) {
                root.addChild(item);
                addChild(item.getId(), item, contractLabelItems);
            } else if (item.getParentId() == labels.getId()) {
                labels.addChild(item);
                addChild(item.getId(), item, contractLabelItems);
            }
        }

        // The label root is added after all direct children of root 1, so it comes last among
        // them.
        root.addChild(labels);

        return root;
    }

    /**
     * Rebuilds the reserved group labels from the contract_group table. The delete and the insert
     * run as two separate statements.
     */
    public void syncLabelAndGroupDirectory() throws SQLException {
        // удаление старых меточных меток для групп
        var query = "DELETE FROM " + TABLE_CONTRACT_LABEL + " WHERE id < 66";

        try (var st = con.createStatement()) {
            st.executeUpdate(query);
        }

        // вставка меточных меток для групп
        query = "INSERT INTO "
                + TABLE_CONTRACT_LABEL
                + " ( id, parent_id, type, title, comment, forbidden )"
                + " SELECT id+2, 1, 1, title, comment, IF(editable, 0, 1) FROM contract_group "
                + "WHERE enable=1";

        try (var st = con.createStatement()) {
            st.executeUpdate(query);
        }
    }

    /**
     * Rebuilds the links for reserved group labels from the bits in contract.gr, either for one
     * contract or for all contracts. Failures are wrapped in BGException.
     */
    public void syncLabelAndGroupContract(final int contractId) throws BGException {
        try {
            // A contract id of 0 or below means that every contract is synchronized.
            final boolean all = contractId < 1;

            // удаление связей
            try (var psDelete = con.prepareStatement("DELETE FROM " + TABLE_CONTRACT_LABEL_LINK + " WHERE label_id < 66" + (all ? "" : " AND contract_id=?"))) {
                if (!all) {
                    psDelete.setInt(1, contractId);
                }
                psDelete.executeUpdate();
            }
            // вставка связей
            try (var ps = con.prepareStatement("INSERT INTO " + TABLE_CONTRACT_LABEL_LINK + " ( contract_id, label_id ) SELECT id, ? FROM contract WHERE gr&(1<<?)>0");
                 var psInsert = con.prepareStatement("INSERT INTO " + TABLE_CONTRACT_LABEL_LINK + " SET contract_id=?, label_id=?");
                 var psSelect = con.prepareStatement("SELECT id, gr FROM contract WHERE gr > 0 AND id=?")) {
                if (all) {
                    // In the all-contracts case, one INSERT…SELECT runs per bit 0 to 63, linking
                    // each contract that has bit i set to label i+2.
                    for (int i = 0; i < 64; i++) {
                        ps.setInt(1, i + 2);
                        ps.setInt(2, i);
                        ps.executeUpdate();
                    }
                } else {
                    // In the single-contract case, the contract row is read only when gr is
                    // positive, and a link is inserted for each set bit.
                    psSelect.setInt(1, contractId);
                    try (var rs = psSelect.executeQuery()) {
                        while (rs.next()) {
                            psInsert.setInt(1, rs.getInt(1));
                            for (int pos = 0; pos < 64; pos++) {
                                // For example, gr = 5 has bits 0 and 2 set, so the contract gets
                                // links to labels 2 and 4.
                                if ((rs.getLong(2) & (1L << pos)) != 0) {
                                    psInsert.setInt(2, pos + 2);
                                    psInsert.executeUpdate();
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Attaches every item whose parent is up, then recurses into each one. The whole list is
     * scanned at each level, and parent links are expected to form no cycle, because there is no
     * visited check.
     */
    protected void addChild(final int up, final ContractLabelItem rootItem, final List<ContractLabelItem> list) {
        for (final ContractLabelItem listItem : list) {
            if (up == listItem.getParentId()) {
                rootItem.addChild(listItem);
                addChild(listItem.getId(), listItem, list);
            }
        }
    }

    /**
     * Makes a virtual root with parent 0 and no database row. A GROUP root gets sort position 1
     * and any other type gets 2, so groups come before labels.
     */
    private ContractLabelItem getRootLabelItem(
            final int id, final String title, final ContractLabelType type
    ) {
        return ContractLabelItem.builder().setId(id)
                .setTitle(title)
                .setContractLabelType(type)
                .setSelected(false)
                .setParentId(0)
                .setSortPosition(type.equals(ContractLabelType.GROUP) ? 1 : 2)
                .build();
    }

    /**
     * Returns a map from contract id to its linked label ids. The WHERE on label_id drops
     * contracts without links, so only contracts with at least one link appear.
     */
    public Map<Integer, List<Integer>> getContractListWithLabels() throws SQLException {
        final Map<Integer, List<Integer>> contractLabels = new HashMap<>();
        final String query = "SELECT c.id, label.label_id"
                + " FROM contract as c"
                + " LEFT JOIN contract_label_link as label ON c.id=label.contract_id"
                + " WHERE label.label_id>0"
                + " ORDER BY c.id";
        try (var statement = con.createStatement()) {
            try (var rs = statement.executeQuery(query)) {
                int curContractId = 0;
                List<Integer> labelIds = new ArrayList<>();
                // Rows arrive ordered by contract id, so a new list is started whenever the id
                // changes and later rows for the same contract are appended to it.
                while (rs.next()) {
                    final var contractId = rs.getInt("c.id");
                    if (contractId != curContractId) {
                        curContractId = contractId;
                        labelIds = new ArrayList<>();
                        contractLabels.put(contractId, labelIds);
                    }
                    labelIds.add(rs.getInt("label.label_id"));
                }
            }
        }
        return contractLabels;
    }

    /**
     * Counts the link rows for one label id; the result is 0 when none exist.
     */
    public int getContractCountByLabel(final int labelId) throws SQLException {
        int contractCount = 0;

        final String query = "select count(*) as count from contract_label_link where label_id=" + labelId;

        try (var st = con.createStatement()) {
            try (var rs = st.executeQuery(query)) {
                if (rs.next()) {
                    contractCount = rs.getInt("count");
                }
            }
        }

        return contractCount;
    }

    /**
     * Maps one contract_label row to an item. The integer type goes through
     * ContractLabelType.getType, and forbidden is true only when the stored value is 1.
     */
    @Override
    protected ContractLabelItem getFromRS(final ResultSet rs) throws SQLException {
        return ContractLabelItem.builder()
                .setId(rs.getInt("id"))
                .setParentId(rs.getInt("parent_id"))
                .setTitle(rs.getString("title"))
                .setContractLabelType(ContractLabelType.getType(rs.getInt("type")))
                .setSortPosition(rs.getInt("sort_position"))
                .setComment(rs.getString("comment"))
                .setForbiddenEdit((rs.getInt("forbidden") == 1) ? true : false)
                .build();
    }

    /**
     * Inserts or updates one row. Positive ids are updated in place. New rows get the next sort
     * position, and they get either a fixed id of 101 or an id generated by the database.
     */
    @Override
    protected void updateImpl(final ContractLabelItem contractLabelItem) throws SQLException {
        Objects.requireNonNull(contractLabelItem);

        // получаем максимальный id из таблицы contract_label
        String maxIdQuery = "SELECT MAX(id) AS maxId FROM " + TABLE_CONTRACT_LABEL;
        // MAX over an empty table gives SQL NULL, which getInt reads as 0.
        int maxIdInTable = 0;
        try (var maxSt = con.createStatement(); var maxRs = maxSt.executeQuery(maxIdQuery)) {
            if (maxRs.next()) {
                maxIdInTable = maxRs.getInt("maxId");
            }
        }

        final boolean update = contractLabelItem.getId() > 0;
        // For example, with only group rows up to id 65 stored, the maximum is 65, so the insert
        // sets id=101. With a maximum of 130, no id is set and the database assigns one.
        final boolean addAfterGroups = contractLabelItem.getId() <= 0 && maxIdInTable < 100; // меньше 100 значит, что меток с id от 100 ещё нет, и новая метка получит id 101
        var query = (update ? "UPDATE " : "INSERT INTO ")
                + TABLE_CONTRACT_LABEL
                + " SET parent_id=?, title=?, type=?, sort_position=?, comment=?, forbidden=?"
                + (update ? " WHERE id=?" : ( addAfterGroups ? ", id=101" : "")); // если update = true, то параметр =? если add = true, то вставляем после 100 id

        // On insert, any sort position the caller passed is replaced, so a new label goes after
        // all existing ones.
        if (!update) contractLabelItem.setSortPosition(getNextSortPosition());

        try (var ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;

            ps.setInt(index++, contractLabelItem.getParentId());
            ps.setString(index++, contractLabelItem.getTitle());
            ps.setInt(index++, contractLabelItem.getContractLabelType().ordinal());
            ps.setInt(index++, contractLabelItem.getSortPosition());
            ps.setString(index++, contractLabelItem.getComment());
            ps.setInt(index++, contractLabelItem.isForbiddenEdit() ? 1 : 0);
            // The index is now 7, the slot of the WHERE id placeholder that the UPDATE form of the
            // query has after its six shared parameters.
            executeUpdate(contractLabelItem, index, ps);
        }
    }
}
