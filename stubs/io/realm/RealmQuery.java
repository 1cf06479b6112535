// Replacement for Realm (io.realm): conditions, groups and sort order over a store's rows; AND binds
// tighter than or(), as in a boolean expression.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final List<E> rows;
    // Each group is a list of alternatives (split by or()), each alternative a list of conditions.
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(List<E> rows) {
        this.rows = rows;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return where(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return where(fieldName, v -> !"".equals(v));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> ascending = Comparator.comparing(
                row -> (Comparable<Object>) RealmStore.read(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    /**
     * The results are a fixed list, while Realm's results update as the stored objects change.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(matching());
    }

    public E findFirst() {
        List<E> found = matching();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return matching().size();
    }

    /**
     * Values that are not numbers are skipped here, while Realm throws for a field that is not
     * numeric.
     */
    public Number min(String fieldName) {
        Number min = null;
        for (E row : matching()) {
            Object value = RealmStore.read(row, fieldName);
            if (value instanceof Number && (min == null || ((Number) value).doubleValue() < min.doubleValue())) {
                min = (Number) value;
            }
        }
        return min;
    }

    private List<E> matching() {
        List<E> found = new ArrayList<>();
        for (E row : rows) {
            if (matches(groups.getLast(), row)) {
                found.add(row);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    /**
     * A field missing from a map row reads as null here, while Realm throws for a field name it
     * does not know.
     */
    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        return add(row -> test.test(RealmStore.read(row, fieldName)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> conditions : group) {
            if (conditions.stream().allMatch(condition -> condition.test(row))) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        }
        return Objects.equals(stored, value);
    }
}
