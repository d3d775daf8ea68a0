package unnamed;

/**
 * The Pro products offered in the store: a monthly and a yearly subscription and a one-time
 * lifetime purchase, by their store product ids.
 */
public class ProductCatalog {
    public static final String SKU_MONTHLY = "pro_monthly";
    public static final String SKU_YEARLY = "pro_yearly";
    public static final String SKU_LIFETIME = "pro_lifetime";

    private final String monthlySku;
    private final String yearlySku;
    private final String lifetimeSku;

    /**
     * The products under their standard ids.
     */
    public ProductCatalog() {
        this(SKU_MONTHLY, SKU_YEARLY, SKU_LIFETIME);
    }

    public ProductCatalog(String monthlySku, String yearlySku, String lifetimeSku) {
        this.monthlySku = monthlySku;
        this.yearlySku = yearlySku;
        this.lifetimeSku = lifetimeSku;
    }

    public String getMonthlySku() {
        return monthlySku;
    }

    public String getYearlySku() {
        return yearlySku;
    }

    public String getLifetimeSku() {
        return lifetimeSku;
    }
}
