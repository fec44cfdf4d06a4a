/*
 * Maps the server's category text onto the report Category enum, one constant for each. NONE is
 * the catch-all for any value that matches nothing.
 */
package in.dortavel.otex.diagnose.model;

import in.dortavel.otex.api.report.Category;

/**
 * The category a test belongs to, as the server sends it in "tcg". The wire value is the label of
 * the matching report Category; any other value is NONE.
 */
public enum TestCategory {
    AUTO(Category.AUTO),
    SEMI(Category.SEMI_AUTOMATIC),
    MANUAL(Category.MANUAL),
    AUDIT(Category.AUDIT),
    PRODUCT_DISCOVERY(Category.PRODUCT_DISCOVERY),
    LG_CUST(Category.LG_CUST),
    LG_FE(Category.LG_FE),
    NONE(Category.NA);

    public final Category category;

    TestCategory(Category category) {
        this.category = category;
    }

    public String getValue() {
        return category.getLabel();
    }

    /**
     * Never null: an unknown, empty or null value gives NONE.
     */
    public static TestCategory fromValue(String value) {
        // A linear scan in declaration order, so if two categories shared a label the first one
        // declared would win. For example, the label of Category.MANUAL gives MANUAL.
        for (TestCategory testCategory : values()) {
            if (testCategory.getValue().equals(value)) {
                return testCategory;
            }
        }
        return NONE;
    }
}
