/*
 * The signed-in user as the user center describes it, with the fields it inherits from Entity.
 */
package kd.bos.usercenter.sdk.model;

public class User extends Entity {
}
