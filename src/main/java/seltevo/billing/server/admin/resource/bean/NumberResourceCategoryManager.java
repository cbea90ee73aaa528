/*
 * Loads, saves and deletes number resource categories in the table named by getTableName, using
 * the connection and module id held by the base class, which also builds the category tree. Saving
 * inserts or updates depending on the category id, and after an insert the generated id is written
 * back to the object.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class NumberResourceCategoryManager extends ResourceCategoryManager<NumberResourceCategory> {

	public NumberResourceCategoryManager(Connection con, int mid) {
		super(con, mid);
	}

	@Override
	protected NumberResourceCategory getCategoryFromRs(ResultSet rs) {
		NumberResourceCategory result = new NumberResourceCategory();
		try {
			loadStandartCategoryFields(rs, result);
		} catch (Exception ex) {
			logError(ex);
		}
		return result;
	}

	/**
	 * Any SQL failure is logged and thrown on, so the caller does not take a failed save for a
	 * saved category.
	 */
	public void updateCategory(NumberResourceCategory category) {
		String query = null;
		PreparedStatement ps = null;
		try {
			// An id of zero or less means a new category. Only the insert sets parent_id, so an
			// update keeps the stored parent and changes just the title and comment, with the id
			// bound at index 3.
			if (category.getId() <= 0) {
				query = "INSERT INTO " + tableName + " ( title, comment, parent_id ) VALUES ( ?, ?, ? )";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(3, category.getParentId());
			} else {
				query = "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(3, category.getId());
			}
			ps.setString(1, category.getTitle());
			ps.setString(2, category.getComment());
			ps.executeUpdate();
			if (category.getId() <= 0)
				category.setId(ServerUtils.lastInsertId(ps));
		} catch (Exception ex) {
			logError(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void deleteCategory(int id) {
		try {
			// The statement matches on id only, not on parent_id, so it removes just this
			// category's row.
			String query = "DELETE FROM " + tableName + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			logError(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public NumberResourceCategory getCategory(int id) {
		return super.getCategory(id);
	}

	/**
	 *  возвращает список категорий (зависит от мидовости).
	 * 	@return список категорий модуля 
	 */
	public List<NumberResourceCategory> getNumberResourceCategoryList() {
		List<NumberResourceCategory> result = new ArrayList<NumberResourceCategory>();
		// Reads every row as a flat list and builds no tree. On failure the error is logged and
		// the rows read so far are returned.
		String query = "SELECT * FROM " + tableName;
		try (Statement statement = con.createStatement()) {
			ResultSet rs = statement.executeQuery(query);
			while (rs.next()) {
				NumberResourceCategory category = new NumberResourceCategory();
				loadStandartCategoryFields(rs, category);
				result.add(category);
			}
		} catch (Exception ex) {
			logError(ex);
		}
		return result;
	}

	/**
	 * возвращает дерево категорий модуля
	 */
	@Override
	public List<NumberResourceCategory> getCategoryTree() {
		return super.getCategoryTree();
	}

	@Override
	protected String getTableName() {
		return "number_resource_category";
	}
}
