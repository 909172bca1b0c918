/*
 * One licence group of an agent: its licence code and name, how many licences it holds in all and
 * how many are left.
 */
package kd.bos.usercenter.sdk.model;

public class LicenseGroup {
    private String licenseCode; // 许可分组编码
    private String name; // 许可分组名称
    private int totalNumber; // 许可总数
    private int remainNumber; // 剩余数量

    public String getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getRemainNumber() {
        return remainNumber;
    }

    public void setRemainNumber(int remainNumber) {
        this.remainNumber = remainNumber;
    }
}
