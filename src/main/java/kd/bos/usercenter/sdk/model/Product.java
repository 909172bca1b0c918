/*
 * Plain mutable holder for the identifiers of one product instance: instance ID, domain code,
 * product line code and instance code. All four are strings that start null and are set without
 * checks, and unlike AuthParam the class is not Serializable.
 */
package kd.bos.usercenter.sdk.model;

public class Product {
    private String productID; // 产品实例ID
    private String softwareCode; // 产品实例网域代码
    private String productNo; // 产品产品线代码
    private String prodInstCode; // 产品实例代码

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public void setSoftwareCode(String softwareCode) {
        this.softwareCode = softwareCode;
    }

    public String getProductNo() {
        return productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public String getProdInstCode() {
        return prodInstCode;
    }

    public void setProdInstCode(String prodInstCode) {
        this.prodInstCode = prodInstCode;
    }
}
