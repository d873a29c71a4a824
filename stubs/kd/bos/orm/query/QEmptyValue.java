// Stand-in for the host platform: the empty value of a filter (matches null or empty text).
package kd.bos.orm.query;

public class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "''";
    }
}
