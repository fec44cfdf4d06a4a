/*
 * Report groups, each carrying a display label; NA is labelled EMPTY and CategorizedReport builds
 * no list for it.
 */
package in.dortavel.otex.api.report;

@SuppressWarnings("WeakerAccess")
public enum Category {

    AUTO("Automatic"),
    SEMI_AUTOMATIC("Semi Automatic"),
    MANUAL("Manual"),
    AUDIT("Audit"),
    PRODUCT_DISCOVERY("product_discovery"),
    LG_CUST("Automatic Test"),
    LG_FE("Manual Test"),
    NA("EMPTY");

    public String label;

    Category(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
