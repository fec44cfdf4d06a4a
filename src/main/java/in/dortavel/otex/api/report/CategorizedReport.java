/*
 * Parses a diagnostic report and groups its tests into per-category lists stored in a map. The
 * parent constructor parses the JSON into items first, then each category list is built by
 * filtering those items with a predicate on the test's category set. An item carrying several
 * categories appears in every matching list, and NA gets no entry.
 */
package in.dortavel.otex.api.report;

import androidx.annotation.NonNull;

import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.TestCategory;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class CategorizedReport extends DiagnosticReport {

    /**
     * Filled only in the constructor; getItemsByCategory returns this same map, so changes made by
     * callers are visible here.
     */
    public HashMap<Category, List<DiagnoseTest>> itemsByCategory = new HashMap<>();

    public CategorizedReport(String result) throws InvalidObjectException, JSONException {
        super(result);

        final List<DiagnoseTest> items = getItems();

        final List<DiagnoseTest> auto = new ArrayList<>(filter(items, matching(TestCategory.AUTO)));
        sortByOrder(auto);
        final List<DiagnoseTest> semi = new ArrayList<>(filter(items, matching(TestCategory.SEMI)));
        sortByOrder(semi);

        final List<DiagnoseTest> manual = new ArrayList<>(filter(items, matching(TestCategory.MANUAL)));
        sortByOrder(manual);

        final List<DiagnoseTest> lgCust = new ArrayList<>(filter(items, matching(TestCategory.LG_CUST)));
        sortByOrder(lgCust);

        final List<DiagnoseTest> lgFe = new ArrayList<>(filter(items, matching(TestCategory.LG_FE)));
        sortByOrder(lgFe);

        itemsByCategory.put(Category.AUTO, auto);
        itemsByCategory.put(Category.SEMI_AUTOMATIC, semi);
        itemsByCategory.put(Category.MANUAL, manual);
        itemsByCategory.put(Category.LG_CUST, lgCust);
        itemsByCategory.put(Category.LG_FE, lgFe);
        // Audit and product discovery lists are not sorted, so they keep the order of the parsed
        // report.
        itemsByCategory.put(Category.AUDIT, new ArrayList<>(filter(items, matching(TestCategory.AUDIT))));
        itemsByCategory.put(Category.PRODUCT_DISCOVERY, new ArrayList<>(filter(items, matching(TestCategory.PRODUCT_DISCOVERY))));


    }

    /**
     * Returns a new list of the elements that pass the predicate, in their original order; an
     * empty input gives an empty list.
     */
    public static <T> Collection<T> filter(Collection<T> target, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<>();
        for (T element : target) {
            if (predicate.matches(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Sorts in place by ascending type, so types 3, 1, 2 become 1, 2, 3; Collections.sort is
     * stable, so equal types keep their filtered order.
     */
    public static void sortByOrder(List<DiagnoseTest> list) {
        Collections.sort(list, new Comparator<DiagnoseTest>() {
            @Override
            public int compare(DiagnoseTest o1, DiagnoseTest o2) {
                return o1.getType() - o2.getType();
            }
        });
    }

    @NonNull
    public final Predicate<DiagnoseTest> matching(TestCategory c) {
        return new Predicate<DiagnoseTest>() {
            @Override
            public boolean matches(DiagnoseTest item) {
                return item.getCategories().contains(c);
            }
        };
    }

    public HashMap<Category, List<DiagnoseTest>> getItemsByCategory() {
        return itemsByCategory;
    }

    public interface Predicate<T> {
        boolean matches(T item);
    }
}
