/*
 * An agent (智能体) the user may use or holds a licence for, identified by its number and name.
 */
package kd.bos.usercenter.sdk.model;

public class Agent extends BaseEntity {
}
