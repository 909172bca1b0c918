/*
 * The product instance in use, with the tenant it belongs to when the caller asks for it
 * (isQueryTenant).
 */
package kd.bos.usercenter.sdk.model;

public class ProductInstance extends Product {
    private Tenant tenant; // 所属租户

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
