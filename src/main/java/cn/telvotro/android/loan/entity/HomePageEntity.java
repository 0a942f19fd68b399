/*
 * Home-page state in one object: login and pay-password flags, user identity, auth and repayment
 * steps, credit limits and rates as floats, period caps, a side banner, period rates, banners and
 * auth items.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class HomePageEntity extends BaseEntity {

    public boolean is_login, is_set_pay_password;
    public String mobile, name;
    public String auth_status, repayment_step, credit_rating, auth_step,
    green_hands_guid_url, bank_card;
    public float credit_limit, usable_credit_limit, used_credit_limit;
    public float rate, rate_month, max_rate;
    public int max_period, credit_limit_by_salary, max_period_applied;
    public Banner broadside_banner;

    public List<Rate> periods;
    public List<Banner> banners;
    public List<AuthItemEntity> config;

}
