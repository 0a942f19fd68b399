/*
 * One banner's image and link strings, both defaulting to empty rather than null.
 */
package cn.telvotro.android.loan.entity;

public class Banner extends BaseEntity {

    public String img = "", link = "";

}
