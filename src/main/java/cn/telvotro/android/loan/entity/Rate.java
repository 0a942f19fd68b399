/*
 * A period count with an integer rate; getRate divides that rate by 100, so 5 gives 0.05.
 */
package cn.telvotro.android.loan.entity;

public class Rate extends BaseEntity {

    public int periods, rate;
    public float rate_month;

    public float getRate() {
        return rate / 100f;
    }

}
