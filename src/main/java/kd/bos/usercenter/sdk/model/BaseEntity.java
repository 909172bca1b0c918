/*
 * The identifying fields shared by user-center records: id, number and name. Organisations come
 * back as plain BaseEntity values.
 */
package kd.bos.usercenter.sdk.model;

public class BaseEntity {
    private String id; // 主键
    private String number; // 编码
    private String name; // 名称

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
