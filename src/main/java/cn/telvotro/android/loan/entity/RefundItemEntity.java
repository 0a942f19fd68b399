/*
 * One bill's amounts, dates and status; deadline_day defaults to 100, not zero.
 */
package cn.telvotro.android.loan.entity;

public class RefundItemEntity {

    public int deadline_day = 100;
    public float money, overdue_fine;
    public String _id, deadline, pay_status, sequence;

}
