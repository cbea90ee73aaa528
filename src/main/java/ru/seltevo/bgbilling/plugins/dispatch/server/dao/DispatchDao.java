package ru.seltevo.bgbilling.plugins.dispatch.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.Dispatch;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractGroupCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractLabelCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Рассылки (таблица dispatch: id, title) и их условия отправки
 * (таблица dispatch_condition: dispatch_id, pos, type, data).
 */
public class DispatchDao {
    private final Connection con;

    public DispatchDao(Connection con) {
        this.con = con;
    }

    /**
     * Все рассылки с условиями, условия - в порядке pos.
     */
    public List<Dispatch> getList() throws SQLException {
        Map<Integer, Dispatch> result = new LinkedHashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM dispatch ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Dispatch dispatch = new Dispatch();
                dispatch.setId(rs.getInt(1));
                dispatch.setTitle(rs.getString(2));
                result.put(dispatch.getId(), dispatch);
            }
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT dispatch_id, type, data FROM dispatch_condition ORDER BY dispatch_id, pos");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Dispatch dispatch = result.get(rs.getInt(1));
                if (dispatch != null) {
                    dispatch.getConditions().add(newCondition(rs.getString(2), rs.getString(3)));
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Сохранение названия рассылки и замена её условий.
     */
    public void update(Dispatch dispatch) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("UPDATE dispatch SET title=? WHERE id=?")) {
            ps.setString(1, dispatch.getTitle());
            ps.setInt(2, dispatch.getId());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM dispatch_condition WHERE dispatch_id=?")) {
            ps.setInt(1, dispatch.getId());
            ps.executeUpdate();
        }
        if (dispatch.getConditions() == null) {
            return;
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO dispatch_condition (dispatch_id, pos, type, data) VALUES (?, ?, ?, ?)")) {
            int pos = 0;
            for (DispatchCondition condition : dispatch.getConditions()) {
                ps.setInt(1, dispatch.getId());
                ps.setInt(2, pos++);
                ps.setString(3, condition.getType());
                ps.setString(4, condition.getData());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static DispatchCondition newCondition(String type, String data) {
        DispatchCondition condition;
        if (DispatchContractGroupCondition.TYPE.equals(type)) {
            condition = new DispatchContractGroupCondition();
        } else if (DispatchContractLabelCondition.TYPE.equals(type)) {
            condition = new DispatchContractLabelCondition();
        } else {
            condition = new DispatchCondition();
            condition.setType(type);
        }
        condition.setData(data);
        return condition;
    }
}
