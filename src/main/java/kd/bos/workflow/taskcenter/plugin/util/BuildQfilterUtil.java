package kd.bos.workflow.taskcenter.plugin.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 将列表过滤条件转换为SQL.
 */
public class BuildQfilterUtil {

    private static final String FTLIKE = "ftlike";

    private static final List<String> CPS = Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=", "like", "not like",
        "in", "not in", "is null", "is not null");

    private BuildQfilterUtil() {
    }

    /**
     * Turns the filters into one SQL condition with "?" parameters. The returned map has a single
     * entry: the condition's text, and its parameter values in order; it is empty when there is
     * no filter. The filters are joined with "and", each with its own and/or nests, which are
     * applied left to right, e.g. a.and(b).or(c) gives ((a and b) or c).
     * Properties are turned into columns only through fieldToColumn: a property the map lacks, or
     * a compare operator not known here, is refused, so no text from a filter reaches the SQL
     * other than as a parameter.
     * "ftlike" with the value "text#subject,billno" looks for text in every field named after
     * the last '#' (or in the filter's own property without '#'), e.g. (b.FSUBJECT like ? or
     * a.fbillno like ?) with "%text%" twice.
     *
     * @param flag true to start the condition with " and ", to follow a where clause's own
     *        conditions
     */
    public static Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> fieldToColumn,
                                                         Boolean flag) {
        Map<String, List<Object>> result = new HashMap<>(1);
        if (filters == null || filters.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(" and ");
            }
            sql.append(toSql(filter, fieldToColumn, params));
        }
        if (sql.length() == 0) {
            return result;
        }
        String condition = Boolean.TRUE.equals(flag) ? " and " + sql : sql.toString();
        result.put(condition, params);
        return result;
    }

    private static String toSql(QFilter filter, Map<String, String> fieldToColumn, List<Object> params) {
        String sql = compareToSql(filter, fieldToColumn, params);
        List<QFilterNest> nests = filter.getNests(false);
        if (nests == null || nests.isEmpty()) {
            return sql;
        }
        for (QFilterNest nest : nests) {
            String nestSql = toSql(nest.getFilter(), fieldToColumn, params);
            sql = "(" + sql + (nest.isAnd() ? " and " : " or ") + nestSql + ")";
        }
        return sql;
    }

    private static String compareToSql(QFilter filter, Map<String, String> fieldToColumn, List<Object> params) {
        String cp = filter.getCP() == null ? "" : filter.getCP().trim().toLowerCase(Locale.ENGLISH);
        Object value = filter.getValue();
        if (FTLIKE.equals(cp)) {
            return ftlikeToSql(filter, fieldToColumn, params);
        }
        if (!CPS.contains(cp)) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("不支持的比较符：%s",
                "BuildQfilterUtil_1", "bos-wf-formplugin"), filter.getCP()));
        }
        String column = getColumn(filter.getProperty(), fieldToColumn);
        // The empty value matches null or empty text with "=" and "is null", and anything else
        // with every other operator.
        if (value instanceof QEmptyValue) {
            params.add("");
            if ("=".equals(cp) || "is null".equals(cp)) {
                return "(" + column + " is null or " + column + " = ?)";
            }
            return "(" + column + " is not null and " + column + " <> ?)";
        }
        switch (cp) {
            case "is null":
                return column + " is null";
            case "is not null":
                return column + " is not null";
            case "=":
                if (value == null) {
                    return column + " is null";
                }
                params.add(toParam(value));
                return column + " = ?";
            case "<>":
            case "!=":
                if (value == null) {
                    return column + " is not null";
                }
                params.add(toParam(value));
                return column + " <> ?";
            case "in":
            case "not in":
                return inToSql(column, cp, value, params);
            default:
                params.add(toParam(value));
                return column + " " + cp + " ?";
        }
    }

    private static String inToSql(String column, String cp, Object value, List<Object> params) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        if (values.isEmpty()) {
            // Nothing is in an empty set: "in" matches no row and "not in" every row.
            return "in".equals(cp) ? "1 = 0" : "1 = 1";
        }
        StringBuilder sql = new StringBuilder(column).append(' ').append(cp).append(" (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(toParam(values.get(i)));
        }
        return sql.append(')').toString();
    }

    private static String ftlikeToSql(QFilter filter, Map<String, String> fieldToColumn, List<Object> params) {
        String value = filter.getValue() == null ? "" : filter.getValue().toString();
        String text = value;
        String fields = filter.getProperty();
        int index = value.lastIndexOf('#');
        if (index >= 0) {
            text = value.substring(0, index);
            fields = value.substring(index + 1);
        }
        StringBuilder sql = new StringBuilder();
        for (String field : fields.split(",")) {
            if (WfUtils.isEmpty(field.trim())) {
                continue;
            }
            sql.append(sql.length() == 0 ? "(" : " or ");
            sql.append(getColumn(field.trim(), fieldToColumn)).append(" like ?");
            params.add("%" + text + "%");
        }
        if (sql.length() == 0) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("过滤字段%s不支持查询。",
                "BuildQfilterUtil_2", "bos-wf-formplugin"), fields));
        }
        return sql.append(')').toString();
    }

    private static String getColumn(String property, Map<String, String> fieldToColumn) {
        String column = property == null ? null : fieldToColumn.get(property);
        if (column == null && property != null) {
            column = fieldToColumn.get(property.toLowerCase(Locale.ENGLISH));
        }
        if (WfUtils.isEmpty(column)) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("过滤字段%s不支持查询。",
                "BuildQfilterUtil_2", "bos-wf-formplugin"), property));
        }
        return column;
    }

    private static Object toParam(Object value) {
        // A base data value filters by its primary key.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
