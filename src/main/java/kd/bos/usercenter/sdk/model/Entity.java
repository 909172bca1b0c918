/*
 * Base of the user-center's own records, the tenant and the user, which carry the fields of
 * BaseEntity.
 */
package kd.bos.usercenter.sdk.model;

public class Entity extends BaseEntity {
}
