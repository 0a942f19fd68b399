/*
 * Splits auth items into required and selectable lists, each with its own step string, plus a note
 * and a credit limit.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class MyAuthEntity extends BaseEntity {

    public List<AuthItemEntity> required;
    public List<AuthItemEntity> selectable;

    public String required_step, selectable_step, note;
    public float credit_limit;
}
