/*
 * Reads and writes rows of the domain table through AbstractDirectoryIdDao. It maps rows to Domain
 * beans, inserts or updates a domain with a non-blank title, and lists domains ordered by title.
 * It assembles that list into a tree with TreeUtils and uses the tree to refuse moving domains
 * beneath themselves. Deletion is allowed only for a domain with no child domains and no
 * contracts.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домены.
 */
public class DomainDao
    extends AbstractDirectoryIdDao<Domain>
{
    public DomainDao(Connection con)
    {
        super(con, 0, "domain");
    }

    @Override
    protected Domain getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        Domain result = new Domain();
        // Reads the id, parentId, title and comment columns.
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    @Override
    protected void updateImpl(Domain domain)
        throws BGException, SQLException
    {
        // A blank title is rejected before any SQL runs.
        if (Utils.isBlankString(domain.getTitle()))
            throw new BGIllegalArgumentException();

        PreparedStatement ps;
        // An id of zero or below means a new row. The insert asks for generated keys, and the
        // update binds the id as its fourth parameter.
        if (domain.getId() <= 0) {
            ps = con.prepareStatement("INSERT INTO " + tableName + " (parentId, title, comment) VALUES (?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
        }
        else {
            ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=?, title=?, comment=? WHERE id=?");
            ps.setInt(4, domain.getId());
        }

        ps.setInt(1, domain.getParentId());
        ps.setString(2, domain.getTitle());
        ps.setString(3, domain.getComment());

        ps.executeUpdate();

        // After an insert, the generated id is written back into the bean, so the caller's object
        // now refers to the stored row.
        if (domain.getId() <= 0)
            domain.setId(ServerUtils.lastInsertId(ps));

        ps.close();
    }

    @Override
    public Domain get(String title)
        throws BGException
    {
        // Looks a domain up by its title through the base get with a title condition.
        return get("title=?", title);
    }

    public List<Domain> list()
        throws BGException
    {
        return list(null, "title");
    }

    /**
     * Возвращает дерево доменов
     */
    public Domain tree()
        throws Exception
    {
        // A fresh Domain serves as the root handed to TreeUtils, together with the flat list
        // ordered by title.
        Domain root = new Domain();

        List<Domain> list = list(null, "title");

        return TreeUtils.tree(list, root);
    }

    public void move(int newParentId, Set<Integer> children)
        throws Exception
    {
        // A newParentId of 0 is allowed. A negative id or an empty or null set of children is
        // rejected.
        if (newParentId < 0 || children == null || children.size() == 0)
            throw new BGIllegalArgumentException();

        Domain root = tree();
        for (Integer id : children)
        {
            // The target parent is searched for inside each moved domain's subtree, and that
            // search includes the domain itself. Moving domain 5 under 5, or under 7 when 7 sits
            // below 5, throws.
            Domain child = find(root, id);
            if (find(child, newParentId) != null) {
                throw new BGMessageException("Невозможно переместить домен в дочерний домен.");
            }

        }

        try {
            // All children are moved in one UPDATE, with their ids written directly into the IN
            // list.
            PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET parentId=? WHERE id IN ("
                    + Utils.toString(children) + ")");
            ps.setInt(1, newParentId);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private Domain find(Domain domain, int id)
    {
        // Depth-first search that returns the first node with this id, or null when the subtree
        // has none.
        if (domain.getId() == id) {
            return domain;
        }

        if (domain.getChildren() != null)
            for (Domain child : domain.getChildren()) {
                Domain result = find(child, id);
                if (result != null) {
                    return result;
                }
            }

        return null;
    }

    @Override
    public int delete(int id)
        throws Exception
    {
        // Any domain whose parentId is this id blocks the deletion.
        List<Domain> list = super.list("parentId=?", null, id);
        if (list != null && list.size() > 0) {
            throw new BGMessageException("Невозможно удалить домен, содержащий дочерние домены.");
        }

        // A single matching contract is enough to refuse, so one row is fetched.
        final String query = "SELECT id FROM contract WHERE domainId=? LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new BGMessageException("Невозможно удалить домен, к которому привязаны договоры.");
                }
            }
        }

        // The base delete runs only after both checks have passed.
        return super.delete(id);
    }
}
