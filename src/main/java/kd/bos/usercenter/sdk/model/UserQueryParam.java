/*
 * Paged query parameters for finding users by name. The name filter comes from the constructor,
 * page size defaults to 10, page number to 0 and total counting to off, and toString shows all
 * four fields in readable form.
 */
package kd.bos.usercenter.sdk.model;

public class UserQueryParam {
    /**
     * The default applies until setPageSize is called; nothing checks for a zero or negative size.
     */
    private int pageSize = 10;
    private int pageNo;
    private String nameFilterValue;
    private boolean withTotal;

    /**
     * A null filter is accepted as it stands.
     */
    public UserQueryParam(String nameFilterValue) {
        this.nameFilterValue = nameFilterValue;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getNameFilterValue() {
        return nameFilterValue;
    }

    public void setNameFilterValue(String nameFilterValue) {
        this.nameFilterValue = nameFilterValue;
    }

    public boolean isWithTotal() {
        return withTotal;
    }

    public void setWithTotal(boolean withTotal) {
        this.withTotal = withTotal;
    }

    @Override
    public String toString() {
        return "UserQueryParam{" +
                "pageSize=" + pageSize +
                ", pageNo=" + pageNo +
                ", nameFilterValue='" + nameFilterValue + '\'' +
                ", withTotal=" + withTotal +
                '}';
    }
}
