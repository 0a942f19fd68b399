package cn.telvotro.android.loan.entity;

/**
 * Data holder for one listed item's name, jump, icon, colour, step and dot flag.
 */
public class AuthItemEntity {

    public String name, jump, icon, font_color;
    public String step;
    public boolean dot;

}
